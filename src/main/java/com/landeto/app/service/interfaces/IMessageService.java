/*
 * Declares sending an SMS through a remote call that returns the server reply, and storing a
 * message locally with its direction, seen, delivery and Zaldatia flags. It also declares an IM
 * chat send that takes no arguments.
 */
package com.landeto.app.service.interfaces;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

public interface IMessageService {

	String sendSMS(String senderNumber, String recieverNumber, String vopiuSmskey,
			String vopiuCloseFriendMessage,String vopiuReffernceId, String Dtype, String zaldatiaPin,String vopiumrevhash) throws IllegalArgumentException, ConnectException, IOException;

	void saveMessage(Context context, String messageText, String contactName,
			String fullNumber, boolean isIncoming, boolean isSeen, String messageDate,
			long timeOutMessage, int deliverOutMessage, String zaldatiaFlag, boolean revflag);

	String sendIMChat();

}
