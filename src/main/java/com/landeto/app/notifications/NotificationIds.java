/*
 * Fixed integer IDs passed to NotificationManager, so a later notify or cancel with the same ID
 * replaces or removes that notification.
 */
package com.landeto.app.notifications;

public interface NotificationIds {

	public static final int NOTIFICATION_STATUS         = 100; // Sticky notifications
	public static final int NOTIFICATION_MISSED_CALL    = 101;
	public static final int NOTIFICATION_CALL           = 102;
	public static final int NOTIFICATION_CONTACTS_SYNC  = 103;
	public static final int NOTIFICATION_SMS			= 104;
}
