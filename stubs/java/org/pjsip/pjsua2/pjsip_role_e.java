// Stand-in for pjsua2's pjsip_role_e (pjsip SIP library, SWIG enum): caller (UAC) or callee (UAS).
package org.pjsip.pjsua2;

public enum pjsip_role_e {
	PJSIP_ROLE_UAC, PJSIP_ROLE_UAS
}
