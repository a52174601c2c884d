/*
 * Callback for the sign-up and login buttons, each taking no arguments.
 */
package com.landeto.app.ui;

public interface SignUpLoginButtonsListener {

    public void onSignUpButtonPressed();

    public void onLoginButtonPressed();
}
