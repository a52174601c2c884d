/*
 * Callback that passes an incoming group chat message to its implementer.
 */
package com.landeto.app.im.muc;

import org.jivesoftware.smack.packet.Message;

public interface MUCChatListener {
	void onGroupMessegeReceived(Message userMessage);
}
