// Stand-in for pjsua2's CodecInfoVector (pjsip SIP library, SWIG std::vector).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CodecInfoVector {
	private final List<CodecInfo> items = new ArrayList<CodecInfo>();

	void add(CodecInfo codec) {
		items.add(codec);
	}

	public long size() {
		return items.size();
	}

	public CodecInfo get(int i) {
		return items.get(i);
	}
}
