/*
 * Ignores every broadcast; it only carries a registration flag that callers set and read
 * themselves, and nothing here updates it.
 */
package com.landeto.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZaldatiaBroadcastReceiver extends BroadcastReceiver
{
	
	private boolean isRegistered = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		
	}
	
	public boolean isRegistered()
	{
		return this.isRegistered;
	}
	
	/**
	 * @param state
	 */
	public void setRegisterationState(boolean state)
	{
		this.isRegistered = state;
	}
	
}
