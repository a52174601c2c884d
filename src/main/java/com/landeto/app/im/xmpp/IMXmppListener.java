/*
 * Callbacks through which the XMPP layer reports messages, contacts, subscriptions, presence,
 * vCards, connection failures and login results; XmppPacketListener calls the message, subscribe
 * and status callbacks from Smack packets.
 */
package com.landeto.app.im.xmpp;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public interface IMXmppListener {
    
	public void onMessageEvent(Message message);
	
	public void onContactEvent(String contact, String name, String Status, String photo);
	public void onContactOverEvent();

	
	public void onSubscribeEvent(Presence presence);
	public void onUnsubscribeEvent(String contact);
	public void onStatusEvent(Presence presence);
	public void onVcardEvent(String contact, String name, String photo);
	public void onConnFailed(String str);
	
	public void onSuccessfullAuthentication();
	public void onAuthenticationFailed(String username,String password,boolean create);
	
	
	

}
