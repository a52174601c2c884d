/*
 * Callbacks for general chat data changes and for one new message.
 */
package com.landeto.app.im.muc;

public interface ChatORMChangeListener {
     void onORMChanged();
     void onORMChangedForNewMessage(String jid,ChatORMManager.RemadeMessage msg);
}
