/*
 * Lets AccountManager add the app's account without any sign-in step. addAccount creates and
 * stores the account at once with no password. The credential, token, label and feature requests
 * all throw, except confirmCredentials, which returns null.
 */
package com.landeto.app.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.landeto.app.R;

/**
 * Authenticator of the app's account, which has no credentials: it only exists so that contacts
 * can be synced under it. addAccount adds it at once, named after the app.
 */
public class Authenticator extends AbstractAccountAuthenticator {
	/**
	 * Supplies the app_name string and the AccountManager that addAccount uses.
	 */
	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		// The name is always the app_name string, so repeated adds give the same name and type.
		Account account = new Account(mContext.getString(R.string.app_name), accountType);
		// The boolean result is ignored. If an account with this name and type already exists, the
		// bundle below still names that account.
		AccountManager.get(mContext).addAccountExplicitly(account, null, null);
		// A result holding the name and type, rather than an intent, tells AccountManager the
		// account was added without showing any screen.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		// The account has no credentials to confirm.
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		throw new UnsupportedOperationException();
	}
}
