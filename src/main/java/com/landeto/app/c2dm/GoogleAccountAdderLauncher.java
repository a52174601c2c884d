/*
 * Starts the system flow for adding a Google account and closes itself at once. When the flow
 * returns a bundle whose account type is "com.google", it calls C2DMessaging.register with this
 * activity. Cancellation, authenticator and I/O failures raised by the result are only logged.
 */
package com.landeto.app.c2dm;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.landeto.app.log.Logger;

import java.io.IOException;

public class GoogleAccountAdderLauncher extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        AccountManager accountManager = AccountManager.get(this);

        AccountManagerCallback<Bundle> callbackRunner = new AccountManagerCallback<Bundle>() 
        {
            @Override
            public void run(AccountManagerFuture<Bundle> accountManagerHandle) 
            {
                try 
                {
                    // The callback runs once the flow ends, so getResult either returns at once or
                    // throws the exception for a cancelled or failed flow.
                    Bundle result = accountManagerHandle.getResult();

                    if (result.getString(AccountManager.KEY_ACCOUNT_TYPE).equalsIgnoreCase("com.google")) 
                    {
                        C2DMessaging.register(GoogleAccountAdderLauncher.this);
                    }
                } 
                catch (OperationCanceledException e) 
                {
                    Logger.e(e.getMessage(), e);
                } 
                catch (AuthenticatorException e) 
                {
                    Logger.e(e.getMessage(), e);
                } 
                catch (IOException e) 
                {
                    Logger.e(e.getMessage(), e);
                }
            }
        };
        accountManager.addAccount("com.google", null, null, null, this, callbackRunner, null);
        // finish runs right after the request, without waiting for the callback.
        finish();
    }
}
