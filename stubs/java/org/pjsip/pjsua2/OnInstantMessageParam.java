// Stand-in for pjsua2's OnInstantMessageParam (pjsip SIP library): a SIP MESSAGE; the stand-in
// receives none.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
	private String fromUri;
	private String toUri;
	private String contactUri;
	private String contentType;
	private String msgBody;

	public String getFromUri() {
		return fromUri;
	}

	public String getToUri() {
		return toUri;
	}

	public String getContactUri() {
		return contactUri;
	}

	public String getContentType() {
		return contentType;
	}

	public String getMsgBody() {
		return msgBody;
	}
}
