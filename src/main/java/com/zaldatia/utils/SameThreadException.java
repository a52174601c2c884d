package com.zaldatia.utils;

/**
 * Thrown by SIP stack work that must run on the SIP executor thread.
 */
public class SameThreadException extends Exception {

	private static final long serialVersionUID = 1L;
}
