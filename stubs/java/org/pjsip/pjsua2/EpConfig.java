// Stand-in for pjsua2's EpConfig (pjsip SIP library): the settings of the engine.
package org.pjsip.pjsua2;

public class EpConfig {
	private final LogConfig logConfig = new LogConfig();
	private final UaConfig uaConfig = new UaConfig();

	public LogConfig getLogConfig() {
		return logConfig;
	}

	public UaConfig getUaConfig() {
		return uaConfig;
	}

	/**
	 * Frees the native object in pjsua2; nothing is native here.
	 */
	public void delete() {
	}
}
