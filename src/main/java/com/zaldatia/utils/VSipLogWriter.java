/*
 * Prints the message of each pjsua2 log entry to standard output.
 */
package com.zaldatia.utils;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class VSipLogWriter extends LogWriter{
	@Override
	public void write(LogEntry entry) {
		System.out.println(entry.getMsg());
	}
}
