// Stand-in for pjsua2's pjmedia_type (pjsip SIP library, SWIG enum).
package org.pjsip.pjsua2;

public enum pjmedia_type {
	PJMEDIA_TYPE_AUDIO
}
