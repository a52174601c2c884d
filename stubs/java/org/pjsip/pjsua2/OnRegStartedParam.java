// Stand-in for pjsua2's OnRegStartedParam (pjsip SIP library).
package org.pjsip.pjsua2;

public class OnRegStartedParam {
}
