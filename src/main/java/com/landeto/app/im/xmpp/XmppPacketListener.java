/*
 * Routes incoming Smack traffic to one IMXmppListener. As a packet filter it admits only presence
 * packets of four types, and processPacket sends subscribe and subscribed to onSubscribeEvent and
 * available and unavailable to onStatusEvent. Chat messages reach onMessageEvent once chatCreated
 * has attached this object to the chat. Roster presence changes also go to onStatusEvent, while
 * roster entry additions, updates and deletions are only logged.
 */
package com.landeto.app.im.xmpp;

import com.landeto.app.log.Logger;

import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class XmppPacketListener implements PacketFilter, PacketListener, MessageListener,
	RosterListener, ChatManagerListener {
	
	private IMXmppListener imXmppListener;
	
	/**
	 * processPacket handles exactly these four types, so a type added here would pass the filter
	 * but reach no callback.
	 */
	protected final static Presence.Type[] presenceTypes = 
		{
			Presence.Type.subscribe, 
			Presence.Type.subscribed ,
			Presence.Type.available, 
			Presence.Type.unavailable
		};

	public XmppPacketListener(IMXmppListener imXmppListener){
		
		this.imXmppListener = imXmppListener;
	}
	
	/**
	 * Compares each listed type with the packet's presence type, so a packet passes only when it
	 * is a Presence whose type is one of presenceTypes.
	 */
	public boolean accept(Packet pkt) {
		boolean tp=false;
		for(int a=0;a<presenceTypes.length;a++){
			if(pkt instanceof Presence && presenceTypes[a] == ((Presence)pkt).getType()){
				tp=true;
				break;
			}
		}
		return tp;
	}

	public void processPacket(Packet pkt) {
		
		// The cast depends on packets having passed accept first; a packet of any other kind would
		// throw ClassCastException here.
		Presence presence = (Presence)pkt;
		Logger.x("--XMPPprocessPacket--"+pkt.toXML());
		

		if(presence.getType() == Presence.Type.subscribe ||
				presence.getType() == Presence.Type.subscribed)
		{
			imXmppListener.onSubscribeEvent(presence);
		}else{
		
			if(presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable){
				imXmppListener.onStatusEvent(presence);
				
			}
		}
		
	}

	public void processMessage(Chat chat, Message msg) {
		Logger.x("--XMPPprocessMessage--"+msg.toXML());
		imXmppListener.onMessageEvent(msg);
	}

	public void presenceChanged(Presence presence) {

		// Uses the same onStatusEvent as the available and unavailable packets handled in
		// processPacket.
		imXmppListener.onStatusEvent(presence);
	}


	public void entriesAdded(Collection<String> entry) {
		Logger.x("--entriesAdded--");
		Iterator<String> itr = entry.iterator();
		while(itr.hasNext()){
			Logger.x("entry>>"+itr.next());

		}
	}

	public void entriesUpdated(Collection<String> entry) {
		Logger.x("--entriesUpdated--");
		Iterator<String> itr = entry.iterator();
		while(itr.hasNext()){
			Logger.x("entry>>"+itr.next());

		}

	}

	public void entriesDeleted(Collection<String> entry) {
		Logger.x("--entriesDeleted--");
		Iterator<String> itr = entry.iterator();
		while(itr.hasNext()){
			Logger.x("entry>>"+itr.next());

		}

	}
	
	public void chatCreated(Chat chat, boolean arg1) {
		// Attaching this object to each new chat, whether created locally or not, is what routes
		// its messages to processMessage.
		chat.addMessageListener(this);
	}

}
