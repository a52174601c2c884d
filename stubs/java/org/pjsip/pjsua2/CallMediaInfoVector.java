// Stand-in for pjsua2's CallMediaInfoVector (pjsip SIP library, SWIG std::vector).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {
	final List<CallMediaInfo> items = new ArrayList<CallMediaInfo>();

	public long size() {
		return items.size();
	}

	public CallMediaInfo get(int i) {
		return items.get(i);
	}
}
