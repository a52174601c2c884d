// Stand-in for pjsua2's Account (pjsip SIP library): registration is answered 200 OK at once, for the
// expiry the registration config asks; onRegState reports it.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public class Account {
	/** Calls offered to this account by Endpoint.receiveCall, by id, until a Call takes them. */
	final Map<Integer, String> offered = new HashMap<Integer, String>();
	private AccountConfig config;
	boolean registered;

	public void create(AccountConfig cfg) throws Exception {
		if (Endpoint.lib == null || !Endpoint.lib.started)
			throw new Exception("Account.create: pjsua is not started");
		config = cfg;
		Endpoint.lib.accounts.add(this);
		// As in pjsua, an account with no registrar does not register.
		if (cfg.getRegConfig().registrarUri.length() > 0)
			register(cfg.getRegConfig().timeoutSec);
	}

	/**
	 * Registers for expiration seconds, or unregisters with 0.
	 */
	void register(int expiration) {
		if (expiration > 0)
			onRegStarted(new OnRegStartedParam());
		registered = expiration > 0;
		Endpoint.log(4, "REGISTER " + config.idUri + " at " + config.getRegConfig().registrarUri + ", expires "
				+ expiration + ": 200 OK");
		OnRegStateParam prm = new OnRegStateParam();
		prm.code = pjsip_status_code.PJSIP_SC_OK;
		prm.reason = "OK";
		prm.expiration = expiration;
		onRegState(prm);
	}

	public void delete() {
		if (Endpoint.lib != null)
			Endpoint.lib.accounts.remove(this);
	}

	public void onRegState(OnRegStateParam prm) {
	}

	public void onRegStarted(OnRegStartedParam prm) {
	}

	public void onIncomingCall(OnIncomingCallParam prm) {
	}

	public void onInstantMessage(OnInstantMessageParam prm) {
	}
}
