// Stand-in for pjsua2's OnCallMediaStateParam (pjsip SIP library): the media state is read from
// Call.getInfo().
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
