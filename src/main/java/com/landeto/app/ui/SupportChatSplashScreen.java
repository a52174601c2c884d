/*
 * Shows a waiting screen while a support chat request is in progress. It takes the topic from the
 * intent, then connectIM either starts the IM login or sends the topic to a fixed number and
 * starts a nine-minute timer that logs IM out when it ends. Three receivers take over from there:
 * IM state changes resend the topic or reconnect; a CRM event carrying killsplash closes the
 * screen; chat messages from the fixed number either close the screen with a toast for known
 * status texts or open the chat window. The static topicText and packetID, plus flags in Utils,
 * carry state between these paths. Back is blocked for 15 seconds unless an agent has replied.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;

import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;

import resource.whitelabel.vender.AppVenderResource;

public class SupportChatSplashScreen extends Activity {

	/**
	 * Incoming message texts are matched against these with contains, so a status text can appear
	 * inside a longer message.
	 */
	public static final String NO_AGENT_AVAILABLE = "no agent available try later";
	public static final String SESSION_ENDED_BY_AGENT = "Your chat session has been ended";
	public static final String SESSION_TIMED_OUT = "Session Time out";
	public static final String REQUEST_REJECTED_BY_AGENT = "Agent rejecting your request, please retry later";
	public static final String PREVIOUS_SESSION_ENDED = "Disconnected from server ,ending previous chat session and sending new request";
	private boolean paused = false;
	/**
	 * Static, so it outlives this activity instance; an empty packetID means the topic has not
	 * been sent yet.
	 */
	public static String topicText = "";
	public static String packetID = "";
	private MyCountDownTimer countDownTimer = null;
	private Timer disableTimer = null;
	/**
	 * 9 * 60 * 1000 = 540000 ms before onFinish logs out of IM; the 1000 ms interval only drives
	 * the empty onTick.
	 */
	private final long startTime = 9 * 60 * 1000;
	private final long interval = 1 * 1000;
	/**
	 * Set to true by the Timer thread 15000 ms after onCreate, and read by onKeyDown.
	 */
	public boolean enableBackButton = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.support_chat_splash);
		View viewTopHeader = findViewById(AppVenderResource.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_SUPPORT_CHAT_SPLASH_SCREEN, viewTopHeader);
		Bundle b = getIntent().getExtras();
		// Only a launch with extras resets the shared state; without extras, the previous topic
		// and packetID are kept.
		if (b != null) {
			Utils.isAgentReplied = false;
			topicText = b.getString("supporttopic");
			packetID = "";
		}
		connectIM();
		// All three receivers are unregistered in onDestroy.
		registerReceiver(chatReceivedReceiver, new IntentFilter("com.landeto.app.chat.message.EVENT"));
		registerReceiver(imOnlineStatusNotification, new IntentFilter(
				"com.landeto.app.ui.im.STATE_CHANGED"));
		registerReceiver(crmChatReceivedReceiver, new IntentFilter("com.landeto.app.chat.message.crm.EVENT"));
		
		disableTimer = new Timer();
		disableTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				enableBackButton = true;
				
			}
		}, 15000);
	}

	public void connectIM() {

		// If login is needed, nothing is sent here; the topic goes out when the online broadcast
		// reaches imOnlineStatusNotification. Otherwise the topic is sent only if it is non-empty
		// and packetID is still empty, so repeated calls do not resend it.
		if (ZaldatiaPreference.isZaldatiaServiceOn(SupportChatSplashScreen.this) && NetworkUtils.isDataPlanAvailable()
				&& !PresenceIMHandler.getInstance().isImLoggedIn()) {
			PresenceIMHandler.getInstance().startLogin();
		} else {
			if (topicText != null && topicText.length() > 0 && packetID.equals("")) {
				try {
					packetID =PresenceIMHandler.getInstance().sendImMessage("+15550100000", topicText, "");
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					ToastNotificationUtil.showMessageToast(getApplicationContext(),
							getString(AppVenderResource.string.gprs_wifi_not_available));
					finish();
					return;
				}
			}

			// Cancels the previous timer so only one logout countdown runs.
			if (countDownTimer != null)
				countDownTimer.cancel();
			countDownTimer = new MyCountDownTimer(startTime, interval);
			countDownTimer.start();
			// Set to true on every call that takes this branch, including when the service is off
			// or there is no data plan.
			Utils.imOnlineStatus = true;
		}

	}

	@Override
	protected void onDestroy() {
		if (countDownTimer != null)
			countDownTimer.cancel();
		if (disableTimer != null)
			disableTimer.cancel();
		unregisterReceiver(chatReceivedReceiver);
		unregisterReceiver(imOnlineStatusNotification);
		unregisterReceiver(crmChatReceivedReceiver);
		super.onDestroy();
	}

	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// Logs out only if IM is still logged in when the nine minutes end.
			if (ZaldatiaPreference.isZaldatiaServiceOn(SupportChatSplashScreen.this) && NetworkUtils.isDataPlanAvailable()
					&& PresenceIMHandler.getInstance().isImLoggedIn()) {
				PresenceIMHandler.getInstance().logOutIm(false);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	private BroadcastReceiver imOnlineStatusNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A missing extra counts as offline.
			Utils.imOnlineStatus = intent.getBooleanExtra("key_im_online", false);

			if (Utils.imOnlineStatus) {
				// Unlike connectIM, this does not check packetID, so each online broadcast sends
				// the topic again and replaces packetID.
				if (topicText != null && topicText.length() > 0)
					try {
						packetID = PresenceIMHandler.getInstance().sendImMessage("+15550100000",
							topicText, "");
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}

				if (countDownTimer != null)
					countDownTimer.cancel();
				countDownTimer = new MyCountDownTimer(startTime, interval);
				countDownTimer.start();
			} else {
				// On going offline, clears the reply state and calls connectIM again, which either
				// logs in or resends.
				Utils.isAgentReplied = false;
				packetID = "";
				connectIM();
			}
			// Stops lower-priority receivers of the ordered broadcast from also handling it.
			abortBroadcast();
		}

	};

	private BroadcastReceiver crmChatReceivedReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Aborts before checking the extras, so every matching broadcast is consumed, even one
			// that does not close the screen.
			abortBroadcast();
			if (intent != null) {
				final boolean killSplash = intent.getExtras().getBoolean("killsplash");
				final String killSplashMsg  = intent.getExtras().getString("killsplashmsg");
				if (killSplash) {
					ToastNotificationUtil.showMessageToast(getApplicationContext(), killSplashMsg);
					finish();
				}
			}
		}

	};
	
	private BroadcastReceiver chatReceivedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			StringBuilder str = new StringBuilder();
			com.landeto.app.log.Logger.d("New chat Message notification");

			// While paused, messages are neither handled nor aborted here, so other receivers
			// still get them.
			if (!paused) {
				com.landeto.app.log.Logger.d("New chat Message notification---" + paused);
				if (intent.getExtras() != null) {
					String from = intent.getExtras().getString("messageSender");
					// Only messages from the fixed number are handled and consumed.
					if ("+15550100000".equals(from)) {

						abortBroadcast();

						String messageText = intent.getExtras().getString("messageText");
						@SuppressWarnings("unused")
						String messagePacketId = intent.getExtras().getString("messagePacketId");
						@SuppressWarnings("unused")
						long messageTime = intent.getExtras().getLong("messageTime");
						@SuppressWarnings("unused")
						int reportType = intent.getExtras().getInt("messageReportType");
						@SuppressWarnings("unused")
						boolean isGroupChat = intent.getExtras().getBoolean("extra_message_type");
						if (messageText != null && messageText.length() > 0) {
							Utils.isAgentReplied = true;
							// The first matching status text wins. The first four reset the state
							// and close the screen; PREVIOUS_SESSION_ENDED only toasts and keeps
							// waiting.
							if (messageText.contains(NO_AGENT_AVAILABLE)) {
								Utils.isAgentReplied = false;
								packetID = "";
								ToastNotificationUtil.showMessageToast(getApplicationContext(),
										"No agent available try later");
								finish();
							} else if (messageText.contains(SESSION_TIMED_OUT)) {
								Utils.isAgentReplied = false;
								packetID = "";
								ToastNotificationUtil.showMessageToast(getApplicationContext(),
										"Session Time out");
								finish();
							} else if (messageText.contains(SESSION_ENDED_BY_AGENT)) {
								Utils.isAgentReplied = false;
								packetID = "";
								ToastNotificationUtil.showMessageToast(getApplicationContext(),
										"Your chat session has been ended");
								finish();
							} else if (messageText.contains(REQUEST_REJECTED_BY_AGENT)) {
								Utils.isAgentReplied = false;
								packetID = "";
								ToastNotificationUtil
										.showMessageToast(getApplicationContext(),
												"Agent rejecting your request, please retry later");
								finish();
							} else if (messageText.contains(PREVIOUS_SESSION_ENDED)) {
								Utils.isAgentReplied = false;
								packetID = "";
								ToastNotificationUtil
										.showMessageToast(
												getApplicationContext(),
												"Disconnected from server ,ending previous chat session and sending new request");
							} else {
								// Any other non-empty text counts as an agent reply. It opens the
								// chat window with the sent packetID as message_id and closes this
								// screen, but only when data is available.
								if (com.landeto.app.utils.NetworkUtils.isDataPlanAvailable()) {
									String contactNumber = com.landeto.app.utils.ZaldatiaUtil
											.excludeDashesFromNumber("+15550100000");
									String contactName = com.landeto.app.service.ServiceFactory
											.getInstance().getContactsContentService()
											.getContactName(getApplicationContext(), contactNumber);

									Intent i = new Intent(getApplicationContext(),
											com.landeto.app.ui.ImprovedChatWindow.class);
									i.putExtra("message_id", packetID);
									i.putExtra("seen", 1);
									i.putExtra("contact_name", contactName);
									i.putExtra("contact_number", contactNumber);
									i.putExtra("roomName", contactNumber);
									i.putExtra("chat_status", true);
									i.putExtra("sms_rate", "-1");
									startActivity(i);
									finish();
								} else {
									ToastNotificationUtil.showMessageToast(
											getApplicationContext(),
											getString(AppVenderResource.string.gprs_wifi_not_available));
								}

							}
						} else {
							// An empty or missing text clears the reply flag, which keeps Back
							// blocked until the 15 seconds pass.
							Utils.isAgentReplied = false;
						}
						str.append("abortMessageNotificationReceiver -----------").append(
								messageText);
						com.landeto.app.log.Logger.i(str.toString());
					}
				}
			}
		}
	};

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen once 15 seconds have passed or an agent has replied; before
			// that it only shows a toast.
			if(enableBackButton || Utils.isAgentReplied)
			{
				finish();
				return super.onKeyDown(keyCode, event);
			}
			else
			{
				ToastNotificationUtil.showMessageToast(getApplicationContext(),"Back button would be enabled in 15 seconds");
			}
			

		}
		// Returns true for every key, so all keys other than Back are consumed without reaching
		// the default handling.
		return true;
	}

}
