// Stand-in for pjsua2's LogWriter (pjsip SIP library): the application's receiver of the engine's log.
package org.pjsip.pjsua2;

public abstract class LogWriter {
	public abstract void write(LogEntry entry);
}
