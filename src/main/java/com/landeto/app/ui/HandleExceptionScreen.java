/*
 * Shown after a crash: it reads the log from the "crash_log" extra and raises a dialog the user
 * cannot cancel, offering report or cancel. Report puts the log in the body of a plain-text send
 * intent addressed to a fixed crash-report mailbox. Both buttons then finish the activity, and
 * onDestroy clears all notifications and kills the app process, so leaving this screen ends the
 * app.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.widget.ZaldatiaDialog;

import java.util.List;

import resource.whitelabel.vender.AppVenderResource;

public class HandleExceptionScreen extends Activity {

    /**
     * Crash log text, kept for the body of the report email.
     */
    String body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        body = bundle.getString("crash_log");
        // Dialog id 1 is built by onCreateDialog below.
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The app name fills both the description format and the email subject format.
        final String appName = getString(AppVenderResource.string.app_name);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(AppVenderResource.layout.dialog_message, null);
        TextView messageView = (TextView) layout.findViewById(AppVenderResource.id.tv_dialog_message);
        final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
        btelDialog.setIcon(AppVenderResource.drawable.cross_icon);

           // The description format receives the app name and the package name.
           messageView.setText(getString(AppVenderResource.string.lbl_crash_desc, appName, "com.landeto.app"));

        messageView.setGravity(Gravity.LEFT);
        // The back key cannot dismiss the dialog, so the user must pick one of the two buttons.
        btelDialog.setCancelable(false);
        btelDialog.setTitle(getString(AppVenderResource.string.lbl_crash_title));
        btelDialog.setView(layout);

        btelDialog.setLeftButton(getString(AppVenderResource.string.lbl_report), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                btelDialog.dismiss();
                // removeDialog makes the activity drop its managed copy of dialog 1 so that it is
                // not kept or restored later.
                removeDialog(1);
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "crash_report@vendor.example" });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(AppVenderResource.string.lbl_crash_email_subject, appName));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                startActivity(emailIntent);
                finish();
            }
        });

        btelDialog.setRightButton(getString(AppVenderResource.string.cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                btelDialog.dismiss();
                removeDialog(1);
                finish();
            }
        });
        // The dialog is shown here and also returned for the activity to manage.
        btelDialog.show();
        return btelDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SystemServicesUtil.getInstance().cancelAllNotifications();
        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        List<RunningAppProcessInfo> pids = am.getRunningAppProcesses();

        // Find the app's own process and kill it
        int pid = -1;
        // Scans every running process and keeps the pid of the last one whose name matches the app
        // package, ignoring case; with no match, pid stays -1.
        for (int i = 0; i < pids.size(); i++) {

            RunningAppProcessInfo info = pids.get(i);
            if (info.processName.equalsIgnoreCase("com.landeto.app")) {
                pid = info.pid;
            }
        }
        android.os.Process.killProcess(pid);
    }

}
