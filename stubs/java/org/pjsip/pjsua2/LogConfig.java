// Stand-in for pjsua2's LogConfig (pjsip SIP library): levels, writer and line decoration of the
// engine's log.
package org.pjsip.pjsua2;

public class LogConfig {
	int level = 5;
	int consoleLevel = 4;
	LogWriter writer;
	private long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue();

	public void setLevel(long value) {
		level = (int) value;
	}

	public void setConsoleLevel(long value) {
		consoleLevel = (int) value;
	}

	public void setWriter(LogWriter value) {
		writer = value;
	}

	public long getDecor() {
		return decor;
	}

	public void setDecor(long value) {
		decor = value;
	}

	/**
	 * Of pjsip's decorations only the line ends apply here.
	 */
	String decorate(String msg) {
		return msg + ((decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0 ? "\r" : "")
				+ ((decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0 ? "\n" : "");
	}
}
