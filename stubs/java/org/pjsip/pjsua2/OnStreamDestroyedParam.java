// Stand-in for pjsua2's OnStreamDestroyedParam (pjsip SIP library).
package org.pjsip.pjsua2;

public class OnStreamDestroyedParam {
}
