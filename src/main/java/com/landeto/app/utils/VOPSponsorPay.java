package com.landeto.app.utils;

import android.content.Context;

public class VOPSponsorPay
{
	private static VOPSponsorPay vopSponsorPay;
	
	private Context context;

	private VOPSponsorPay(Context pContext)
	{
		context = pContext;
	}
	
	/**
	 * @param pContext
	 * @return should return VOPSponsorPay object
	 */
	public static VOPSponsorPay getInstance(Context pContext)
	{
		// This check is not synchronized. Only the first context passed in is kept; later
		// arguments are ignored.
		if(vopSponsorPay == null)
			vopSponsorPay = new VOPSponsorPay(pContext);
		
		return vopSponsorPay;
	}

	public final void register() {
		// Only the flag is read; the call has no other effect.
		if (!ZaldatiaPreference
				.isSponserPayRegisteredOnce(context)) {
			// No registration action is performed here.
		}
	}
	
	/**
	 * save success registration
	 */
	public void saveSuccessOfRegistration()
	{
		// Records that registration has succeeded once, which register() checks.
		ZaldatiaPreference
				.setSponserPayRegisteredOnce(context, true);
	}
}
