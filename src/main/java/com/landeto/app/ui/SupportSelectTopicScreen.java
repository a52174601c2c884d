/*
 * Shows a list of support topics and, when one is tapped, checks
 * `NetworkUtils.isDataPlanAvailable()`. If data is available, it opens `SupportChatSplashScreen`
 * with that topic's localized label as the "supporttopic" extra and closes itself. If not, it
 * shows a toast and stays open. The five click handlers run the same steps and differ only in the
 * string resource they put into `topicText`. Each is public and takes a single `View`, a signature
 * that lets it be bound by name from a layout's onClick attribute.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;

import resource.whitelabel.vender.AppVenderResource;

public class SupportSelectTopicScreen extends Activity{

	/**
	 * Extra key under which the chosen topic label travels to the chat splash screen; the
	 * receiving screen must read the same key.
	 */
	public static final String KEY_SUPPORT_TOPIC = "supporttopic";	
	public static final String SUPPORT_CHAT_NUMBER = "+620000000000";
	/**
	 * Label of the most recently tapped topic. It is overwritten on every tap, even when no
	 * connection is available, and it is not kept if the activity is recreated.
	 */
	private  String topicText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.support_select_topic);
	}
	
	public void onCallIssueClicked(View v){
		topicText = getString(AppVenderResource.string.lbl_call_issue);	
		if(NetworkUtils.isDataPlanAvailable()){
			startActivity(new Intent(getApplicationContext(), SupportChatSplashScreen.class).
					putExtra(KEY_SUPPORT_TOPIC, topicText));
			// Finishing removes this list from the back stack, so backing out of the chat does not
			// return to topic selection.
			finish();
		} else{
			// With no data connection nothing is launched; the user stays on the list and can tap
			// again once connected.
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(AppVenderResource.string.gprs_wifi_not_available));
		} 
	}
	public void onMessagesIssueClicked(View v){
		topicText = getString(AppVenderResource.string.lbl_messages_issue);	
		if(NetworkUtils.isDataPlanAvailable()){
			startActivity(new Intent(getApplicationContext(), SupportChatSplashScreen.class).
					putExtra(KEY_SUPPORT_TOPIC, topicText));
			finish();
		} else{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(AppVenderResource.string.gprs_wifi_not_available));
		} 
	}
	public void onEditProfileIssueClicked(View v){
		topicText = getString(AppVenderResource.string.lbl_profile_edit_issue);	
		if(NetworkUtils.isDataPlanAvailable()){
			startActivity(new Intent(getApplicationContext(), SupportChatSplashScreen.class).
					putExtra(KEY_SUPPORT_TOPIC, topicText));
			finish();
		} else{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(AppVenderResource.string.gprs_wifi_not_available));
		} 
	}
	public void onChangePwdIssueClicked(View v){
		topicText = getString(AppVenderResource.string.lbl_change_pwd_issue);	
		if(NetworkUtils.isDataPlanAvailable()){
			startActivity(new Intent(getApplicationContext(), SupportChatSplashScreen.class).
					putExtra(KEY_SUPPORT_TOPIC, topicText));
			finish();
		} else{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(AppVenderResource.string.gprs_wifi_not_available));
		}  
	}
	public void onOthersIssueClicked(View v){
		topicText = getString(AppVenderResource.string.lbl_others_issue);	
		if(NetworkUtils.isDataPlanAvailable()){
			startActivity(new Intent(getApplicationContext(), SupportChatSplashScreen.class).
					putExtra(KEY_SUPPORT_TOPIC, topicText));
			finish();
		} else{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(AppVenderResource.string.gprs_wifi_not_available));
		}  
	}
}
