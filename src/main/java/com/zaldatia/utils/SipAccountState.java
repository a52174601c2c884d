/*
 * Receives account callbacks from the pjsua2 SIP stack and passes them on to the listener held by
 * VSipManager. Registration results are sorted by expiration (zero means an unregister) and by SIP
 * status class, then reported from VSipManager's executor. Registration start and incoming calls
 * go to the listener directly on the callback thread. Incoming instant messages are only logged.
 */
package com.zaldatia.utils;

import com.zaldatia.log.StackLogger;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;

public class SipAccountState extends Account {


	/**
	 * Set only after super.create returns, so it stays null if account creation throws.
	 */
	AccountConfig acc_cfg;
	@Override
	public void create(AccountConfig cfg) throws Exception {
		super.create(cfg);
		acc_cfg = cfg;
	}
	
	@Override
	public void onRegState(OnRegStateParam prm) {
		String msgStr = "";
		// The status class is code/100. For example, 200 gives 2 and counts as success, while 401
		// gives 4 and 503 gives 5, and both count as failure.
		final int sipCode = prm.getCode().swigValue();
		StackLogger.d("sipCode = "+sipCode);		
		if (prm.getExpiration() == 0)
			msgStr += "SIP Unregisteration";
		else
			msgStr += "Registration";
		if (sipCode/100 == 2)
			msgStr += " successful";
		else
			msgStr += " failed: " + prm.getReason();
		// Copied into a final local so the Runnable below can read it.
		final int expiry = prm.getExpiration();
		VSipManager.getInstance().getExecutor().execute(new Runnable() {			
			@Override
			public void run() {
				if (expiry == 0) 
				{
					if(sipCode/100 == 2)
					{						
						StackLogger.d("UnRegisteration Done");
						VSipManager.getInstance().getVSipManagerStateListner().onUnregistered();
					}
					else
					{
						StackLogger.d("UnRegisteration Failed");
					}
				}
				else
				{
					if (sipCode/100 == 2)
					{						
						StackLogger.d("Registeration Done");
						VSipManager.getInstance().getVSipManagerStateListner().onRegistrationDone();
					}
					else
					{
						StackLogger.d("Registeration Failed: sipCode = "+sipCode);
						VSipManager.getInstance().getVSipManagerStateListner().onRegistrationFailed();
						// After a failed registration the listener is told first, and then the
						// account is unregistered.
						VSipManager.getInstance().unRegisterSip();						
					}					
				}				
			}
		});
		
		StackLogger.i(msgStr);
	}

	@Override
	public void onRegStarted(OnRegStartedParam prm) {
		VSipManager.getInstance().getVSipManagerStateListner().onRegistering();
	}	
	
	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {
		StackLogger.d("======== Call ID Incoming call ======== ID:  " + prm.getCallId());
		
		VSipManager.getInstance().getVSipManagerStateListner().onIncomingCall(new VSipCall(this, prm.getCallId(), VSipCall.CallType.Incoming));
	}
	
	@Override
	public void onInstantMessage(OnInstantMessageParam prm) {
		StackLogger.v("======== Incoming pager ======== ");
		StackLogger.v("From \t\t: " + prm.getFromUri());
		StackLogger.v("To\t\t\t: " + prm.getToUri());
		StackLogger.v("Contact\t\t: " + prm.getContactUri());
		StackLogger.v("Mimetype\t: " + prm.getContentType());
		StackLogger.v("Body\t\t: " + prm.getMsgBody());
		
	}
	
}
