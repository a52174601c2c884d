// Stand-in for pjsua2's Media (pjsip SIP library): the base of the media ports.
package org.pjsip.pjsua2;

public class Media {
}
