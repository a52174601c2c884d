/*
 * Watches the device's contact list and copies changes into the app's local contact tables. Every
 * notification first clears the in-memory cache. A five-second window and a busy flag then decide
 * whether the change is handled or ignored. A handled change refreshes numbers, asks for a server
 * sync if the user is logged in, refreshes names, and broadcasts that the local update is done.
 * The single shared instance is created without a Handler, so onChange runs on whatever thread
 * delivers the notification.
 */
package com.landeto.app.observer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.landeto.app.providers.AppContactData;
import com.landeto.app.syncadapter.ContactsManager;
import com.landeto.app.utils.ZaldatiaPreference;

/**
 * This class Observes for changes in Native Contact List and triggers synchronization with Server
 * in case of any change.
 */

public class ContactsObserver extends ContentObserver {

    /**
     * Lazily created shared instance; volatile so the double-checked locking in getInstance sees a
     * fully built object.
     */
    private static volatile ContactsObserver instance = null;
    private static final long THRESHOLD_CHANGES = 5000L; // five second
    /**
     * Time in milliseconds of the last handled change; starting at 0 lets the first change always
     * pass the threshold check.
     */
    long previousTime = 0;
    /**
     * True while an update is running, so a callback arriving during it is dropped instead of
     * starting a second update.
     */
    private boolean inUse = false;
    Context context;

    private ContactsObserver(Context context,Handler handler) {
        super(handler);
        this.context = context;
    }

    /**
     * Only the context passed on the very first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static ContactsObserver getInstance(Context context) {
        if (instance == null) {
            synchronized (ContactsObserver.class) {
                if (instance == null) {
                    instance = new ContactsObserver(context, null);
                }
            }
        }
        return instance;
    }

    /**
     * Returning true makes the app's own writes to the observed data trigger onChange as well.
     */
    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger.i("change in contacts");

        // The cache is emptied on every notification, even one the throttle below then ignores.
        if(Zaldatia.mMemoryCache != null && Zaldatia.mMemoryCache.size()>0)
            Zaldatia.mMemoryCache.evictAll();

        long currentTime = System.currentTimeMillis();
        // Example: a change at t=10000 is handled, one at 13000 is ignored (gap 3000 < 5000), one
        // at 15000 is handled; previousTime moves only when a change is handled.
        if((currentTime-previousTime)>=THRESHOLD_CHANGES && !inUse) {
            inUse = true;
            previousTime = currentTime;

            try {
                Logger.i("updating numbers");
                ContactsManager.updateLocalDBNumbersFromNative(context);

                // The sync is skipped when not logged in, but names are still refreshed and the
                // broadcast is still sent.
                if(ZaldatiaPreference.getBoolean("isLoggedIn", false)) {
                    triggerSyncAdapter();
                }

                Logger.i("updating names");
                ContactsManager.updateLocalDBNamesFromNative(context);
                sendBroadcast();

            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so a failed update does not block every later change.
                inUse = false;
            }
        } else {
            Logger.i("Ignoring the change request");
        }
    }

    /** certain changes need to trigger the sync Adapter to sync local database changes with
     remote server*/
    private void triggerSyncAdapter() {
        AccountManager accountManager = AccountManager.get(context);
        // Only the first account of the app's type is synced; with no such account nothing is
        // requested.
        Account accounts[] = accountManager.getAccountsByType(context.getResources().getString(R.string.zaldatia_account_type));
        if(accounts.length > 0) {
            // Pass the settings flags by inserting them in a bundle
            Bundle settingsBundle = new Bundle();
            // The manual and expedited extras ask the sync framework to run this request at once
            // instead of waiting for its normal schedule.
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            /*
             * Request the sync for the default account, authority, and
             * manual sync settings
             */
            ContentResolver.requestSync(accounts[0], AppContactData.AUTHORITY, settingsBundle);
        }
    }

    private void sendBroadcast() {
        // Receivers must register for this exact action string to learn that local contact data
        // has been refreshed.
        Intent intent = new Intent("com.landeto.app.action.LOCAL_SYNC_COMPLETE");
        context.sendBroadcast(intent);
        Logger.i("sending local sync completion broadcast");
    }
}
