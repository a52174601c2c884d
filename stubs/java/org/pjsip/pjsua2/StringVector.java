// Stand-in for pjsua2's StringVector (pjsip SIP library, SWIG std::vector<std::string>).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
	private final List<String> items = new ArrayList<String>();

	public void clear() {
		items.clear();
	}
}
