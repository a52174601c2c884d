// Stand-in for pjsua2's pjmedia_aud_dev_route (pjsip SIP library, SWIG enum).
package org.pjsip.pjsua2;

public enum pjmedia_aud_dev_route {
	PJMEDIA_AUD_DEV_ROUTE_DEFAULT, PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER, PJMEDIA_AUD_DEV_ROUTE_EARPIECE,
	PJMEDIA_AUD_DEV_ROUTE_BLUETOOTH
}
