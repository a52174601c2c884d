/*
 * Describes the audio codecs the SIP layer can offer. Each enum constant carries an id, a display
 * name, a codec type string, an enabled flag and a priority. The flag and the priority live on the
 * enum constants themselves, so any change made through setEnabled, setPriority or the static
 * enable, disable and setPriorities helpers is seen process-wide by every reader of these
 * constants. All six constants start enabled, with priorities set as offsets from BASE_PRIORITY.
 */
package com.zaldatia.sip;

public class ZaldatiaCodecs {


    /**
     * Identifiers handed to the enum constants and returned by getCodecId.
     */
    public static final int ID_CODEC_GSM = 872093;
    public static final int ID_CODEC_G722 = 872098;
    public static final int ID_CODEC_G7221 = 872099;
    public static final int ID_CODEC_ILBC = 872094;
    public static final int ID_CODEC_PCMA = 872091;
    public static final int ID_CODEC_PCMU = 872092;
    public static final int ID_CODEC_G729 = 872090;
    public static final int ID_CODEC_SPEEX_NB = 872095;
    public static final int ID_CODEC_SPEEX_WB = 872096;
    public static final int ID_CODEC_SPEEX_UWB = 872097;


    /**
     * 0x80 is 128, so the offsets below give GSM 135, PCMA and PCMU 134, Speex narrow-band 133,
     * wide-band 126 and ultra-wide-band 124. This ranks the 8 kHz codecs above the wider Speex
     * ones.
     */
    public static final int BASE_PRIORITY = 0x80;


    public static enum ZaldatiaCodec {

        /**
         * The type string gives the encoding, the clock rate in hertz and the channel count, and
         * its rate matches the display name, here 8000 for 8 KHz.
         */
        GSM(ID_CODEC_GSM, "GSM (8 KHz)", "GSM/8000/1", true, (BASE_PRIORITY + 7)),

        PCMA(ID_CODEC_PCMA, "PCMA (8 KHz)", "PCMA/8000/1", true, (BASE_PRIORITY + 6)),

        PCMU(ID_CODEC_PCMU, "PCMU (8 KHz)", "PCMU/8000/1", true, (BASE_PRIORITY + 6)),

        Speex_NB(ID_CODEC_SPEEX_NB, "Speex Narrow-Band (8 KHz)", "speex/8000/1", true, (BASE_PRIORITY + 5)),

        Speex_WB(ID_CODEC_SPEEX_WB, "Speex Wide-Band (16 KHz)", "speex/16000/1", true, (BASE_PRIORITY - 2)),

        Speex_UWB(ID_CODEC_SPEEX_UWB, "Speex (32 KHz)", "speex/32000/1", true, (BASE_PRIORITY - 4));

        private final String codecName;
        private final String codecType;
        /**
         * Mutable, unlike the name and type, so the enabled flag and the priority can change after
         * the class loads.
         */
        private boolean enabled;
        private int priority;
        private int id;

        ZaldatiaCodec(int id, String name, String codecType, boolean isEnabled, int priority) {

            this.codecName = name;
            this.codecType = codecType;
            this.enabled = isEnabled;
            this.priority = priority;
            this.id = id;

        }

        public String getCodecName() {
            return codecName;
        }

        public String getCodecType() {
            return codecType;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getPriority() {
            return priority;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public int getCodecId() {
            return id;
        }

        /**
         * Sets the flag on the constant the switch matches, which is the argument itself. A null
         * argument throws NullPointerException when the switch reads it.
         */
        public static void enable(ZaldatiaCodec codecsToEnable) {

            switch (codecsToEnable) {
                case GSM:
                    GSM.setEnabled(true);
                    break;
                case PCMA:
                    PCMA.setEnabled(true);
                    break;
                case PCMU:
                    PCMU.setEnabled(true);
                    break;
                case Speex_NB:
                    Speex_NB.setEnabled(true);
                    break;
                case Speex_UWB:
                    Speex_UWB.setEnabled(true);
                    break;
                case Speex_WB:
                    Speex_WB.setEnabled(true);
                    break;
            }

        }

        /**
         * Handles every constant, so any codec can be disabled.
         */
        public static void disable(ZaldatiaCodec codecsToDisable) {

            // Mirrors enable with false, and likewise throws on a null argument.
            switch (codecsToDisable) {
                case GSM:
                    GSM.setEnabled(false);
                    break;
                case PCMA:
                    PCMA.setEnabled(false);
                    break;
                case PCMU:
                    PCMU.setEnabled(false);
                    break;
                case Speex_NB:
                    Speex_NB.setEnabled(false);
                    break;
                case Speex_UWB:
                    Speex_UWB.setEnabled(false);
                    break;
                case Speex_WB:
                    Speex_WB.setEnabled(false);
                    break;
            }

        }

        public static void setPriorities(ZaldatiaCodec codecsToSetPriority, int priority) {

            // Only GSM, PCMA and PCMU are matched here, so for any Speex constant the call leaves
            // the priority unchanged.
            switch (codecsToSetPriority) {
                case GSM:
                    GSM.setPriority(priority);
                    break;
                case PCMA:
                    PCMA.setPriority(priority);
                    break;
                case PCMU:
                    PCMU.setPriority(priority);
                    break;
            }
        }
    };
}
