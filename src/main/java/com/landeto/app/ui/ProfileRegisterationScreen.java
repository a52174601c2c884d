/*
 * Empty activity with no layout and no behaviour beyond the Activity defaults.
 */
package com.landeto.app.ui;

import android.app.Activity;

public class ProfileRegisterationScreen extends Activity
{
}
