/*
 * Turns Smack connection lifecycle callbacks into two flags on the PresenceIMHandler singleton,
 * imLoggedIn and startedLogin, and logs each event. connected and reconnectingIn mark a login as
 * in progress, authenticated and reconnectionSuccessful mark it complete, and closing or a failed
 * reconnect clears both flags. Only reconnectionSuccessful also notifies IMCommunicationHandler.
 */
package com.landeto.app.im.xmpp;

import com.landeto.app.im.IConnectionClosed;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.log.Logger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class XmppConnectionListener implements ConnectionListener{

	private IConnectionClosed connectionClosed;
	public XmppConnectionListener(IConnectionClosed connectionClosed){
		
		this.connectionClosed = connectionClosed;
	}
	
	public void connectionClosed() {
		
		PresenceIMHandler.getInstance().setImLoggedIn(false);
		PresenceIMHandler.getInstance().setStartedLogin(false);
		Logger.i("XmppConnectionListener connectionClosed>>>");
	}

	/**
	 * Leaves the same state as a normal close: both flags false, so the app is neither logged in
	 * nor mid-login.
	 */
	public void connectionClosedOnError(Exception e) {
		PresenceIMHandler.getInstance().setStartedLogin(false);
		PresenceIMHandler.getInstance().setImLoggedIn(false);
		
		Logger.i("XmppConnectionListener (connectionClosedOnError)>>"+e.getMessage());
	}
	
	
	/**
	 * A pending reconnect counts as a login in progress, with startedLogin true and imLoggedIn
	 * false; arg0 is only logged.
	 */
	public void reconnectingIn(int arg0) {
		PresenceIMHandler.getInstance().setImLoggedIn(false);
		PresenceIMHandler.getInstance().setStartedLogin(true);
		Logger.i("XmppConnectionListener (reconnecting in)>>"+arg0);

		
	}

	public void reconnectionFailed(Exception arg0) {
		PresenceIMHandler.getInstance().setImLoggedIn(false);
		PresenceIMHandler.getInstance().setStartedLogin(false);
		Logger.i("XmppConnectionListener (reconnectionFailed)>>"+arg0.getMessage());

		
	}
	
	/**
	 * Notifies IMCommunicationHandler, then sets the flags to logged in (authenticated has
	 * already set imLoggedIn).
	 */
	public void reconnectionSuccessful() {
		// Runs before the flags are set, so the handler sees whatever flag values the previous
		// callback left.
		IMCommunicationHandler.getInstance().onSuccessfullAuthentication();
		Logger.i("XmppConnectionListener (reconnectionSuccessful)>>");
		PresenceIMHandler.getInstance().setImLoggedIn(true);
		PresenceIMHandler.getInstance().setStartedLogin(false);
		
	}
	
	/**
	 * Marks login as in progress, not yet logged in, on socket connect; authenticated,
	 * reconnectionSuccessful or a close clears startedLogin.
	 */
	public void connected(XMPPConnection arg0) {
		PresenceIMHandler.getInstance().setImLoggedIn(false);
		PresenceIMHandler.getInstance().setStartedLogin(true);
		Logger.i("XmppConnectionListener (connected)");
		
	}
	
	/**
	 * Completes the login that connected started: logged in, and no longer starting.
	 */
	public void authenticated(XMPPConnection arg0) {
		PresenceIMHandler.getInstance().setImLoggedIn(true);
		PresenceIMHandler.getInstance().setStartedLogin(false);
		Logger.i("XmppConnectionListener (authenticated)");
	}
}
