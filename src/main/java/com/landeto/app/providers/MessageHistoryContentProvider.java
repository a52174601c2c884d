package com.landeto.app.providers;

import com.landeto.app.data.db.DBUtility;

public class MessageHistoryContentProvider extends ZaldatiaContentProvider {

	public MessageHistoryContentProvider() {
		super(DBUtility.TABLE_NAME_MESSAGE_HISTORY, MessageHistory.PhoenixMessageHistory.CONTENT_URI);
	}

	/**
	 * Message info queries join the history rows, and the chat and service message screens
	 * observe the message info URI, so history changes are told there too.
	 */
	@Override
	protected void notifyChange() {
		super.notifyChange();
		getContext().getContentResolver().notifyChange(MessageInfo.PhoenixMessageInfo.CONTENT_URI, null, false);
	}
}
