package com.landeto.app.im.muc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Turns a conversation into plain text and sends it as an attached file by e-mail. The file is
 * kept in the app's cache folder and reaches the mail app through the FileProvider with the
 * authority package name plus ".cachedfiles".
 */
public class EmailConversation {

	private ArrayList<ChatORMManager.RemadeMessage> messages;
	private String conversationName;

	public EmailConversation(ArrayList<ChatORMManager.RemadeMessage> messages, String conversationName) {
		this.messages = messages;
		this.conversationName = conversationName;
	}

	/**
	 * One line per message with text, oldest first: date, sender and text, for example
	 * "12/03/2015 14:05 +15550100: hello". Own messages name the sender as "me".
	 */
	public String emailConversation() {
		StringBuilder builder = new StringBuilder(conversationName).append("\n\n");
		String me = Zaldatia.getMainApplciationContext().getString(R.string.email_conversation_me);
		for (ChatORMManager.RemadeMessage msg : messages) {
			String text = msg.getMsg();
			if (text == null || text.length() == 0) {
				continue;
			}
			if (text.startsWith("plain|")) {
				text = text.substring(6);
			}
			String from = me;
			if (msg.isReceived()) {
				from = msg.isGroupMsg() ? msg.getGroupMsgFrom() : msg.getToNumber();
			}
			builder.append(DateFormat.format("dd/MM/yyyy kk:mm", new Date(msg.getCreatedTime())))
					.append(' ').append(from).append(": ").append(text).append('\n');
		}
		return builder.toString();
	}

	public static void createCachedFile(Context context, String fileName, String content)
			throws IOException {
		FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), fileName));
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * An e-mail with the cached file attached; without a mail app, startActivity throws
	 * ActivityNotFoundException.
	 */
	public static Intent getSendEmailIntent(Context context, String email, String subject,
			String body, String fileName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
				context.getPackageName() + ".cachedfiles", new File(context.getCacheDir(), fileName)));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
