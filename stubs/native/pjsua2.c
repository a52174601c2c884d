/* Stand-in for pjsip's native libpjsua2.so: VSipManager loads it with System.loadLibrary("pjsua2");
 * the engine itself is the pure-Java stand-in in stubs/java/org/pjsip/pjsua2. */
void pjsua2_stub(void)
{
}
