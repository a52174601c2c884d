/*
 * Callback that receives the full list of loaded chat messages once loading finishes.
 */
package com.landeto.app.im.muc;

import com.landeto.app.im.muc.ChatORMManager.RemadeMessage;

import java.util.ArrayList;

public interface ChatCursorJoinerQueryListener {
	public void cursorOnQueryCompletee(ArrayList<RemadeMessage> loadedMessages);
}
