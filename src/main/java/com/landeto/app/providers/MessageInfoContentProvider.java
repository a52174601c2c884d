package com.landeto.app.providers;

import com.landeto.app.data.db.DBUtility;

/**
 * Readers project and select message history columns through this URI ("mi._id=message_id",
 * "mh._id"), so queries join each thread row to its messages; a thread without messages still
 * gives one row.
 */
public class MessageInfoContentProvider extends ZaldatiaContentProvider {

	public MessageInfoContentProvider() {
		super(DBUtility.TABLE_NAME_MESSAGE_INFO,
				"message_info mi LEFT OUTER JOIN message_history mh ON mi._id=mh.message_id",
				MessageInfo.PhoenixMessageInfo.CONTENT_URI);
	}
}
