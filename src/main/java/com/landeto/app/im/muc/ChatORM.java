/*
 * Holds one conversation's message list, unread count, display name and creation time, and
 * resolves that display name from a contact number. The constructor reads the first message to
 * tell rooms from plain contacts, asks MUCUtil to set the subject for rooms, and otherwise uses
 * MUCUtil's cached name or looks the name up on a background thread and stores the result back in
 * that cache. getContactNameOnDemand repeats the lookup and writes the result into a TextView on
 * its UI thread.
 */
package com.landeto.app.im.muc;

import android.text.TextUtils;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.service.ServiceFactory;

import java.util.ArrayList;

public class ChatORM {
    ArrayList<ChatORMManager.RemadeMessage> messages;
    int unreadCount;
    String contactName;
    long creationDateTime;

    /**
     * The list must hold at least one message, since the first one is read to decide how the name
     * is resolved; the name starts as the given number and the creation time is the time of
     * construction.
     */
    public ChatORM(ArrayList<ChatORMManager.RemadeMessage> messages, int unreadCount, final String contactNumber) {
        this.messages = messages;
        this.unreadCount = unreadCount;
        this.contactName = contactNumber;
        this.creationDateTime = System.currentTimeMillis();
        ChatORMManager.RemadeMessage msg = messages.get(0);
        if (msg.getToNumber().contains(MUCUtil.MUC_DOMAIN)
                && contactNumber.contains(MUCUtil.MUC_DOMAIN))
            MUCUtil.setRoomSubject(this, msg.getToNumber());
        // A room message under a number that is not a room JID keeps the number as the name and
        // does no lookup.
        if (msg.getToNumber().contains(MUCUtil.MUC_DOMAIN)
                && !contactNumber.contains(MUCUtil.MUC_DOMAIN))
            return;
        // A cached non-empty name is used at once; otherwise the lookup thread sets the name
        // later, so until it finishes getContactName returns the number.
        if (MUCUtil.getInstance().getContactName(contactNumber) != null && MUCUtil.getInstance().getContactName(contactNumber).length() > 0)
            this.contactName = MUCUtil.getInstance().getContactName(contactNumber);
        else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final String contactName = ServiceFactory.getInstance().getContactsContentService().getContactName(Zaldatia.getMainApplciationContext(), contactNumber);

                    // An empty result falls back to the number, and either way the value is cached
                    // in MUCUtil so later conversations with this number skip the lookup.
                    if (!TextUtils.isEmpty(contactName)) {
                        ChatORM.this.contactName = contactName;
                        MUCUtil.getInstance().setConactName(contactNumber, contactName);
                    } else {
                        ChatORM.this.contactName = contactNumber;

                        MUCUtil.getInstance().setConactName(contactNumber, contactNumber);
                    }

                }
            });
            thread.start();
        }

    }

    public ArrayList<ChatORMManager.RemadeMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<ChatORMManager.RemadeMessage> messages) {
        this.messages = messages;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getContactName() {
        return contactName;
    }

    /**
     * Always queries the contacts service, even when a name is cached, and falls back to the
     * number when none is found.
     */
    public void getContactNameOnDemand(final String contactNumber, final TextView textview) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String contactName = ServiceFactory.getInstance().getContactsContentService().getContactName(Zaldatia.getMainApplciationContext(), contactNumber);

                if (!TextUtils.isEmpty(contactName)) {
                    ChatORM.this.contactName = contactName;
                    MUCUtil.getInstance().setConactName(contactNumber, contactName);
                    // The TextView is only changed inside post, so the text is set on the view's
                    // UI thread rather than on this worker thread.
                    textview.post(new Runnable() {
                        public void run() {
                            textview.setText(contactName);
                        }
                    });
                } else {
                    ChatORM.this.contactName = contactNumber;
                    MUCUtil.getInstance().setConactName(contactNumber, contactNumber);
                    textview.post(new Runnable() {
                        public void run() {
                            textview.setText(contactNumber);
                        }
                    });
                }

            }
        });
        thread.start();
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public long getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(long creationDateTime) {
        this.creationDateTime = creationDateTime;
    }
}
