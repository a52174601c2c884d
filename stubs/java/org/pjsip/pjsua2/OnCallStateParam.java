// Stand-in for pjsua2's OnCallStateParam (pjsip SIP library): the call's new state is read from
// Call.getInfo().
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
