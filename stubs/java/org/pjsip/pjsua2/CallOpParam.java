// Stand-in for pjsua2's CallOpParam (pjsip SIP library): the parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
	private final CallSetting opt;
	private final SipTxOption txOption = new SipTxOption();
	pjsip_status_code statusCode;
	private long options;

	public CallOpParam() {
		this(false);
	}

	public CallOpParam(boolean useDefaultCallSetting) {
		opt = new CallSetting(useDefaultCallSetting);
	}

	public CallSetting getOpt() {
		return opt;
	}

	public SipTxOption getTxOption() {
		return txOption;
	}

	public void setStatusCode(pjsip_status_code value) {
		statusCode = value;
	}

	public void setOptions(long value) {
		options = value;
	}
}
