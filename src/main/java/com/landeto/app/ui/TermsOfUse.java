/*
 * Shows the terms-of-use help page together with the app's versionName and versionCode read from
 * `PackageManager`. The terms text is cached in the static `Utils.termsText`. When the cache is
 * empty, `onPostCreate` starts a `GenericTask` with the terms action string under key "a". As the
 * task's `ITaskListener`, this activity shows progress dialog 1 in `onPreExecute`. In
 * `onTaskResult` it parses the JSON reply, caches `Response.body` and renders it URL-decoded as
 * HTML. Later visits reuse the cache and send no request.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.landeto.app.task.GenericTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.Utils;

import java.net.URLDecoder;

import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class TermsOfUse extends Activity implements ITaskListener<String> {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.help_terms_of_use);

		View header = findViewById(AppVenderResource.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_HELP_TERMS_SCREEN, header);

		// Any failure here, including a missing package entry, is printed and leaves the version
		// views as the layout defines them.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			TextView atmeVersionName = (TextView) findViewById(AppVenderResource.id.tvAtmeVersionCode);
			atmeVersionName.setText(getString(AppVenderResource.string.atme_version,
					pInfo.versionName));

			TextView atmeBuildVersion = (TextView) findViewById(AppVenderResource.id.tvAtmeVersionDate);
			// Prefixing "" turns the int versionCode into a String; passing the int itself would
			// make `setText` treat it as a resource id.
			atmeBuildVersion.setText("" + pInfo.versionCode);

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Bundle bundle = new Bundle();
		bundle.putString("a", getString(AppVenderResource.string.termsOfUse_url_action));
		// Both null and an empty string count as not loaded and trigger a request.
		if (Utils.termsText == null || Utils.termsText.length() == 0) {
			new GenericTask(getApplicationContext(), this, bundle)
					.execute(new Void[0]);
		} else {
			TextView createCommunityDescTV = (TextView) findViewById(AppVenderResource.id.tvTerms);
			createCommunityDescTV.setText(Html.fromHtml(URLDecoder
					.decode(Utils.termsText)));
		}
	}

	public void onTopBarBackClicked(View v) {
		finish();
	}

	public void onTopBarSearchClicked(View v) {
	}

	@Override
	public void onPreExecute() {
		showDialog(1);
	}

	@Override
	public void onTaskResult(String result, Exception exp) {
		try {
			// The dialog is removed before any checks so it closes on failure too.
			removeDialog(1);
			if (exp == null) {
				// A null result throws on `trim()` and lands in the catch below, like malformed
				// JSON does.
				JSONObject resJ = new JSONObject(result.trim());
				String resCode = resJ.getString("ResponseCode");
				// Only a `ResponseCode` equal to `srvr_code_ok` (case ignored) updates the cache.
				// Any other code, or a task exception, leaves the terms view unfilled and the
				// cache empty, so the next visit requests again.
				if (resCode.equalsIgnoreCase(getString(AppVenderResource.string.srvr_code_ok))) {
					JSONObject resCObj = resJ.getJSONObject("Response");
					// `optString` yields an empty string when "body" is absent, which keeps the
					// cache counted as empty.
					Utils.termsText = resCObj.optString("body");
					TextView createCommunityDescTV = (TextView) findViewById(AppVenderResource.id.tvTerms);
					createCommunityDescTV.setText(Html.fromHtml(URLDecoder
									.decode(Utils.termsText)));
				}
			}
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = ProgressDialog.show(this, getString(AppVenderResource.string.connecting),
					getString(AppVenderResource.string.please_wait));
			break;
		default:
			break;
		}
		return dialog;
	}
}
