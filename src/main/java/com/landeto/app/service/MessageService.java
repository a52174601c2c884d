/*
 * Sends SMS through the HTTP API and records chat messages in the local store. saveMessage finds
 * the sender's thread through the factory's message content service, updates it or creates it,
 * then adds a history row tied to that thread id, so every saved message lands in both a thread
 * and its history.
 */
package com.landeto.app.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.landeto.app.data.beans.ContactData;
import com.landeto.app.http.IHttpApi;
import com.landeto.app.service.interfaces.IMessageService;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MessageService implements IMessageService {
	private IHttpApi httpApi;
	
	public MessageService(IHttpApi aHttpApi){
		httpApi  = aHttpApi;
	}
	
	public String sendIMChat() {
		return null;
	}

	/**
	 * Posts seven form fields to url and returns the raw response body; the reply is not parsed
	 * here, and IO failures propagate to the caller.
	 */
	public String sendSMS(String url, String username, String sessionid,
			String toNumbers, String smsText, String useragent, String language, String multilang) throws IllegalArgumentException,
			ConnectException, IOException {
		List<NameValuePair> listRequestParams = new ArrayList<NameValuePair>();
		listRequestParams.add(new BasicNameValuePair("username", username));
		listRequestParams.add(new BasicNameValuePair("sessionid",
				sessionid));
		listRequestParams.add(new BasicNameValuePair("tophone", toNumbers));
		listRequestParams.add(new BasicNameValuePair("message", smsText));
		listRequestParams.add(new BasicNameValuePair("language", language));
		listRequestParams.add(new BasicNameValuePair("multilang", multilang));
		listRequestParams.add(new BasicNameValuePair("useragent", useragent));

		HttpPost httpPost = httpApi.createHttpPost(url, listRequestParams);
		return httpApi.doHttpRequest(httpPost);
	}	
	
	public void saveMessage(Context context,String packetBody,String fromBareJid, String toApptextNumber, boolean  isnewThreadCreated, boolean direction, String packetId, long createdDate, int deliverySeen, String MessageType, boolean isGroupMsg) {
		ContentValues values = new ContentValues();
		// from and to both start as the sender's JID. For group messages to is cut at the first
		// slash, e.g. room@host/alice becomes room@host, and the history row keeps the part after
		// it, alice, as the group sender.
		String from = fromBareJid, to = fromBareJid, dialed_number_to=toApptextNumber;
		if(isGroupMsg && to.indexOf("/")>-1)
			to = to.substring(0, to.indexOf("/"));
		// getContactData must return an object; when it has no name, the bare address stands in as
		// the contact name.
		ContactData contactData = ServiceFactory.getInstance().getContactsContentService().getContactData(context, to);	
		
		if (TextUtils.isEmpty(contactData.getContactName())) {
			contactData.setContactName(to);
		}
		Cursor chatCP = ServiceFactory.getInstance().getMessageContentService().getMessageInfo(context, to);
		try {
		if (chatCP != null && chatCP.moveToFirst()) {			
			int newUnreadCount = 0;
			int unreadCount = chatCP.getInt(chatCP
					.getColumnIndex("unread_count"));
			values.put("last_update", createdDate);
			values.put("contact_name", contactData.getContactName());
			// Only incoming messages (direction true) raise unread_count, e.g. 2 becomes 3, and
			// clear seen; outgoing ones just refresh last_update and the name.
			if (direction) {
				newUnreadCount = unreadCount + 1;
				values.put("unread_count", newUnreadCount);
				values.put("seen", false);
			}
			int id = chatCP.getInt(chatCP
					.getColumnIndex("_id"));
			ServiceFactory.getInstance().getMessageContentService().updateMessageInfo(context,
					values, id);
			// isnewThreadCreated fills the int direction argument and direction fills makeSeen,
			// the same mapping as in the branch below.
			ServiceFactory.getInstance().getMessageContentService().insertMessageHistory(context,
					id, "", packetBody, 
					isnewThreadCreated == true ? 1 : 0, 
					direction, "", createdDate,
					packetId, deliverySeen, MessageType, isGroupMsg ? (from.indexOf("/")>-1?from.substring(from.indexOf("/")+1):from ):"",0);
		} else {
			// A new thread starts with unread 1 for incoming and 0 for outgoing, seen set to the
			// opposite, and both numbers stored without any part after a slash.
			Uri uri = ServiceFactory.getInstance().getMessageContentService().insertMessageInfo(context,
					contactData.getContactName(),
					to.indexOf("/")>-1?to.substring(0, to.indexOf("/")):to,
					dialed_number_to.indexOf("/")>-1?dialed_number_to.substring(0, dialed_number_to.indexOf("/")):dialed_number_to,
					direction ? 1 : 0, !direction,
					createdDate, isnewThreadCreated == true ? 1 : 0,
					contactData.getId(),
					System.currentTimeMillis(), isGroupMsg);
			// The insert URI must end in the numeric row id; a null URI or a non-numeric segment
			// throws here, after the thread row already exists.
			int lastInsertId = Integer.parseInt(uri.getLastPathSegment());
			ServiceFactory.getInstance().getMessageContentService().insertMessageHistory(context, lastInsertId,
					"", packetBody, isnewThreadCreated == true ? 1 : 0, direction,
					"",  createdDate, packetId,  deliverySeen, MessageType, isGroupMsg ? (from.indexOf("/")>-1?from.substring(from.indexOf("/")+1):from ):"",0);
		}
		} finally {
		// The cursor is closed at the end, also when an exception is thrown above.
		if(chatCP!= null){
			chatCP.close();
		}
		}	
	}	
}
