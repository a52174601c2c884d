// Stand-in for pjsua2's SipHeaderVector (pjsip SIP library, SWIG std::vector).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class SipHeaderVector {
	final List<SipHeader> headers = new ArrayList<SipHeader>();

	public void add(SipHeader header) {
		headers.add(header);
	}
}
