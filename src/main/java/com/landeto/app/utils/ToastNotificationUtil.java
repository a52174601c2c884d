/*
 * Shows a long custom toast with an icon and a message, and colors part of the message white (bold
 * too in one case) when it contains one of two localized marker strings. showFailureMessageToast
 * picks an error string from the exception's type and passes it to showMessageToast, so both paths
 * end in the same view. The view is inflated and filled on the calling thread, but the Toast
 * itself is created and shown on the context's main looper.
 */
package com.landeto.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.app.R;

import java.net.ConnectException;
import java.net.UnknownHostException;

import resource.whitelabel.vender.AppVenderResource;

public class ToastNotificationUtil {

	public static void showMessageToast(final Context context, String msg) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(
				AppVenderResource.layout.toast_layout, null);

		TextView text = (TextView) view
				.findViewById(AppVenderResource.id.toast_message);
		ImageView image = (ImageView) view
				.findViewById(AppVenderResource.id.toast_image);
		// Colors everything after the last space, e.g. "Rate check 42" colors "42"; with no space
		// lastIndexOf gives -1, so the span starts at 0 and covers the whole text.
		if (msg.contains(context
				.getString(R.string.rate_verify_check))) {
			SpannableString stageUp = new SpannableString(msg);
			stageUp.setSpan(new ForegroundColorSpan(Color.WHITE),
					msg.lastIndexOf(" ") + 1, msg.length(), 0);
			text.setMovementMethod(null);
			text.setText(stageUp, TextView.BufferType.SPANNABLE);
		} else if (msg
				.contains(context.getString(R.string.free_))) {
			// Styles from the first capital F through the last "!", e.g. "Get Free calls!" styles
			// "Free calls!".
			SpannableString stageUp = new SpannableString(msg);
			stageUp.setSpan(
					new StyleSpan(android.graphics.Typeface.BOLD), // Span
																	// to add
					msg.indexOf("F"),
					msg.lastIndexOf("!") + 1,
					0);
			stageUp.setSpan(new ForegroundColorSpan(Color.WHITE),
					msg.indexOf("F"), msg.lastIndexOf("!") + 1, 0);
			text.setMovementMethod(null);
			text.setText(stageUp, TextView.BufferType.SPANNABLE);
		} else {
			text.setText(msg);
		}
		image.setImageResource(AppVenderResource.drawable.app_icon);

		Handler mHandler = new Handler(context.getMainLooper());
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast toast = new Toast(context);
				toast.setView(view);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();

			}
		});
	}

	/**
	 * A null exception shows nothing; any type other than the three tested, including other
	 * IOExceptions, gets the network-connection message.
	 */
	public static void showFailureMessageToast(Context context, Exception e) {
		if (e == null)
			return;

		if (e instanceof IllegalArgumentException)
			showMessageToast(
					context,
					context.getString(AppVenderResource.string.error_invalid_params));
		else if (e instanceof UnknownHostException)
			showMessageToast(
					context,
					context.getString(AppVenderResource.string.error_while_prcessing));
		else if (e instanceof ConnectException)
			showMessageToast(
					context,
					context.getString(AppVenderResource.string.error_service_down));
		else
			showMessageToast(
					context,
					context.getString(AppVenderResource.string.error_network_connection));
		return;
	}
}
