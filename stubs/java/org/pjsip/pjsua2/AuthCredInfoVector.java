// Stand-in for pjsua2's AuthCredInfoVector (pjsip SIP library, SWIG std::vector).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
	private final List<AuthCredInfo> items = new ArrayList<AuthCredInfo>();

	public void add(AuthCredInfo cred) {
		items.add(cred);
	}

	public void clear() {
		items.clear();
	}
}
