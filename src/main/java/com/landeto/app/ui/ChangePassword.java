/*
 * Lets the user change the account password. The form shows three password fields, and tapping
 * confirm checks them in a fixed order; the first failing check shows a toast and stops. If every
 * check passes, a ChangePasswordTask runs with the stored credentials plus the old and new
 * passwords. The activity is the task's listener: onPreExecute shows a managed progress dialog,
 * and onTaskResult removes it and branches on the JSON resultCode. A success dialog is built
 * through showDialog and onCreateDialog, keyed by the two dialog ids.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ChangePasswordTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ZaldatiaDialog;

import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class ChangePassword extends Activity implements ITaskListener<String> {
    EditText oldPassword;
    EditText newPassword;
    EditText confirmPassword;
    Button btnConfirm;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog switches on them to build each
     * dialog.
     */
    private final int DIALOG_SUCCESS = 100;
    private final int DIALOG_PROGRESS = 101;
    /**
     * Loaded in onCreate before the button exists; it supplies the username and stored password
     * that go with every request.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        userInfo = ZaldatiaPreference.getUserInfo(ChangePassword.this);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.txtOldPass)).setText(Html.fromHtml(getString
                (R.string.lbl_oldPasswordStared)));
        ((TextView) findViewById(R.id.txtNewPass)).setText(Html.fromHtml(getString
                (R.string.lbl_newPasswordStared)));
        ((TextView) findViewById(R.id.txtconfirmPass)).setText(Html.fromHtml(getString
                (R.string.lbl_confirmPasswordStared)));
        oldPassword = (EditText) findViewById(R.id.edtOldPassword);
        newPassword = (EditText) findViewById(R.id.edtNewPassword);
        confirmPassword = (EditText) findViewById(R.id.edtconfirmPassword);

        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: empty fields, then length, then mismatch, then same-as-old.
                // For example, old "abcd", new "abc", confirm "abc" fails the length check, and
                // new "abcd" with confirm "abce" fails as a mismatch.
                if (oldPassword.getText().toString().length() <= 0) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R
                            .string
                            .lbl_enterOldPass));
                } else if (newPassword.getText().toString().length() <= 0) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(),
                            getString(R.string.lbl_enterNewPassword));
                } else if (confirmPassword.getText().toString().length() <= 0) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(),
                            getString(R.string.lbl_enterConfirm));
                } else if (newPassword.getText().toString().length() < 4) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(),
                            getString(R.string.password_length));
                } else if (confirmPassword.getText().toString().length() < 4) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(),
                            getString(R.string.password_length));
                } else if (!confirmPassword.getText().toString().equals(newPassword.getText()
                        .toString())) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(),
                            getString(R.string.lbl_bothMismatch));
                } else if (oldPassword.getText().toString().equals(newPassword.getText()
                        .toString())) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(),
                            getString(R.string.lbl_differentPassDesc));
                } else {
                    // Sends both the stored password from userInfo and the typed old password,
                    // with the new one; the result comes back through onTaskResult.
                    new ChangePasswordTask(ChangePassword.this, getApplicationContext(),
                            userInfo.getUsername(), userInfo.getPassword(), oldPassword.getText()
                            .toString(), newPassword.getText().toString()).execute();
                }
            }
        });
    }

    @Override
    public void onPreExecute() {
        showDialog(DIALOG_PROGRESS);
    }

    @Override
    public void onTaskResult(String response, Exception exception) {
        // Removed first so the progress dialog is gone whatever the response holds.
        removeDialog(DIALOG_PROGRESS);
        Logger.d(response);
        try {
            // A response that is not JSON goes to the catch block and shows the generic error
            // toast.
            JSONObject jsonObject = new JSONObject(response);
            // optInt gives 0 when the key is missing, which falls through to the final branch and
            // shows resultDesc, possibly empty.
            int resultCode = jsonObject.optInt("resultCode");
            String resultDesc = jsonObject.optString("resultDesc");
            // For this code the new password is saved only when the user taps OK in the success
            // dialog.
            if (resultCode == 100500) {
                showDialog(DIALOG_SUCCESS);
            } else if (resultCode == 100501) {
                // This code saves the new password at once under "password" in the default
                // preferences, shows the server's description and closes the screen.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                settings.edit().putString("password", newPassword.getText()
                        .toString()).commit();
                ToastNotificationUtil.showMessageToast(getApplicationContext(), resultDesc);
                finish();
            } else {
                ToastNotificationUtil.showMessageToast(getApplicationContext(), resultDesc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.error_while_prcessing));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null only if no branch assigns it; every case sets it, and unknown ids go to the
        // superclass.
        Dialog finalDialog = null;
        switch (id) {
            case DIALOG_SUCCESS: {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);
                View messageLayout = inflater.inflate(R.layout.dialog_message, null);
                final TextView contentText = (TextView) messageLayout.findViewById(R.id
                        .tv_dialog_message);

                // Built fresh each time because removeDialog in the OK handler discards the cached
                // instance.
                final ZaldatiaDialog btelDialog = new ZaldatiaDialog(ChangePassword.this);

                btelDialog.setIcon(R.drawable.tick_icon);
                contentText.setText(getString(R.string.lbl_changedSuccess));
                contentText.setGravity(Gravity.CENTER);
                btelDialog.setTitle(getString(R.string.lbl_success));
                btelDialog.setView(messageLayout);
                btelDialog.setSingleButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(ChangePassword.this);
                        // Saved on OK, before finish, while the EditText still holds the new
                        // password.
                        settings.edit().putString("password", newPassword.getText
                                ().toString()).commit();
                        btelDialog.dismiss();
                        // Removing the managed dialog stops the framework from restoring this
                        // instance later.
                        removeDialog(DIALOG_SUCCESS);
                        finish();
                    }
                });
                finalDialog = btelDialog;
                if (!isFinishing()) {
                    btelDialog.show();
                }
            }
            break;
            case DIALOG_PROGRESS:
                // ProgressDialog.show both creates and displays the dialog; onTaskResult removes
                // it by id.
                finalDialog = ProgressDialog.show(ChangePassword.this, null, getString(R.string
                        .please_wait));
                break;
            default:
                finalDialog = super.onCreateDialog(id);
                break;
        }
        return finalDialog;
    }

}
