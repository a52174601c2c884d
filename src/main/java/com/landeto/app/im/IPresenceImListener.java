/*
 * Callback contract through which presence and messaging events reach observers: logout, incoming
 * messages, presence changes, contact details, successful authentication and incoming
 * file-transfer requests.
 */
package com.landeto.app.im;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

public interface IPresenceImListener {
	
	public void onLogOut();
	
    public void onMessageReceived(final Message message);
    
    public void onStatusEvent(final Presence presence);
    
    public void onContactEvent(String jid,
			String name);

	/**
	 * INFORM TO ALL OBSERVERS AFTER LOGIN
	 */
	public void onAuthentication();

	public void onFileRequestReceived(FileTransferRequest request);
}
