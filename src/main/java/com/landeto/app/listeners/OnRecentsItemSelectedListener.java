/*
 * Reports a selected recents entry by its name and number.
 */
package com.landeto.app.listeners;

public interface OnRecentsItemSelectedListener {

    public void onItemSelected(String name, String number);
}
