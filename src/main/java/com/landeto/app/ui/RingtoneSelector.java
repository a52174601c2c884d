/*
 * Lets the user pick either the call ringtone or the new-message tone, chosen by the "type" extra,
 * from a list built as None, Default, the system's tones of the matching kind, and tones described
 * by JSON files in downloaded packages. onCreate adds the first two rows and their lsSelected
 * flags on the UI thread. A worker thread then adds the system and package tones to the static
 * lsRingtones, and the UI thread hands that list to the adapter. A tap previews the tone and
 * stores its name and URI at once, and OK stores them again if any row was tapped. The adapter's
 * static selectedPosition is saved in onPause and read back in onCreate.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.CustomRingtone;
import com.landeto.app.log.Logger;
import com.landeto.app.ui.adapter.CallRingtoneAdapter;
import com.landeto.app.ui.adapter.RingtoneAdapter;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.UnzipFileUtility;
import com.landeto.app.utils.ZaldatiaPreference;
import com.zaldatia.log.StackLogger;
import com.zaldatia.utils.Ringer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class RingtoneSelector extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * The value of this extra, matched ignoring case against TYPE_CALL or TYPE_NEW_MESSAGE, picks
	 * the tone kind, the preference keys and which of the two adapters is built; any other value
	 * leaves both adapters null.
	 */
	public static final String TYPE = "type";
	public static final String TYPE_NEW_MESSAGE = "type-new-message";
	public static final String TYPE_CALL = "type-call";
	/**
	 * Reassigned to the application context on every onCreate.
	 */
	public static Context context;
	private RingtoneAdapter adapter;
	private CallRingtoneAdapter callRingtoneAdapter;
	private String type = "";

	/**
	 * Passed to the adapter constructors while still empty; it gets all of lsRingtones appended
	 * once the background load ends.
	 */
	ArrayList<CustomRingtone> lsChaipi = new ArrayList<CustomRingtone>();
	RingtoneManager ringtoneManager = null;
	/**
	 * Starts at -1, which makes both save paths write nothing until a saved name is matched or a
	 * row is tapped.
	 */
	private int ringtone_pos = -1; // 0:
									// none,
									// 1:default,
									// 2>native

	public static ArrayList<CustomRingtone> lsRingtones = new ArrayList<CustomRingtone>();
	private AudioManager audioManager;
	/**
	 * Plays the preview of a tapped tone; built once per onCreate.
	 */
	private Ringer ringer;

	String prefKey = "";
	String savedRingtoneName = "";
	/**
	 * Set by the first tap; while false, OK leaves the stored preferences untouched.
	 */
	private boolean blChanged = false;
	
	/**
	 * Only logs; the same instance is passed when focus is requested in onCreate and when it is
	 * abandoned in stopRing, because audio focus is released per listener.
	 */
	private android.media.AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			StackLogger.d("Focus changed");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.ringtone_selector);
		final TextView tvTitle = (TextView) findViewById(AppVenderResource.id.tv_to_chat);
		context = getApplicationContext();
		ringtoneManager = new RingtoneManager(this);

		final Bundle b = getIntent().getExtras();
		if (b != null) {
			type = b.getString(TYPE);
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ringer = new Ringer(getApplicationContext(), false);

		// lsRingtones is static and keeps rows from earlier instances of this screen, so it is
		// emptied before row 0 (None) is added.
		lsRingtones.clear();
		lsChaipi.clear();

		// prefKey is only set in the branches below, so the saved name is read here under the key
		// that matches the type.
		savedRingtoneName = ZaldatiaPreference
				.getString(type.equalsIgnoreCase(TYPE_CALL) ? "call-ringtone-name"
						: type.equalsIgnoreCase(TYPE_NEW_MESSAGE) ? "new-message-ringtone-name" : "", "");
		lsRingtones.add(new CustomRingtone("None", null));

		final ListView lv = (ListView) findViewById(AppVenderResource.id.lvRingtones);
		// Kept hidden until the worker thread finishes and the full list is set on the adapter.
		lv.setVisibility(View.INVISIBLE);
		lv.setOnItemClickListener(this);

		if (type.equalsIgnoreCase(TYPE_CALL)) {
			prefKey = "call-ringtone-name";
			ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
			// Transient focus on the ring stream for previews; stopRing gives it back on a None
			// tap and in onStop.
			audioManager.requestAudioFocus(focusChangedListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			tvTitle.setText(getString(AppVenderResource.string.setting_ringtone));
			callRingtoneAdapter = new CallRingtoneAdapter(
					getApplicationContext(), lsChaipi);

			// One flag is added to lsSelected for None, Default and each system row, true only
			// where the row's name equals the saved name ignoring case.
			if (savedRingtoneName.equalsIgnoreCase("None")) {
				callRingtoneAdapter.lsSelected.add(true);
				ringtone_pos = 0;
			} else
				callRingtoneAdapter.lsSelected.add(false);

			addDefaultToneForCall();

			// Restores the highlighted row saved by the last onPause; 0, the None row, when
			// nothing was stored.
			CallRingtoneAdapter.selectedPosition = ZaldatiaPreference
					.getAppPrefs().getInt("callTonePos", 0);

			lv.setAdapter(callRingtoneAdapter);

		} else if (type.equalsIgnoreCase(TYPE_NEW_MESSAGE)) {
			prefKey = "new-message-ringtone-name";
			ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			audioManager.requestAudioFocus(focusChangedListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			tvTitle.setText(getString(AppVenderResource.string.setting_notification_tone));
			adapter = new RingtoneAdapter(getApplicationContext(), lsChaipi);
			if (savedRingtoneName.equalsIgnoreCase("None")) {
				adapter.lsSelected.add(true);
				ringtone_pos = 0;
			} else
				adapter.lsSelected.add(false);

			addDefaultToneForMessage();

			RingtoneAdapter.selectedPosition = ZaldatiaPreference
					.getAppPrefs().getInt("msgTonePos", 0);

			lv.setAdapter(adapter);
		}

		// Shown while the worker thread queries the system tones and reads package files.
		final ProgressDialog pd = ProgressDialog.show(this, "", getString(AppVenderResource.string.please_wait));

		new Thread() {
			public void run() {
				Looper.prepare();
				addTonesFromNative();
				addTonesFromPackages();
				// The list and view changes are posted back to the UI thread, since only that
				// thread may touch views.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						
						// lsChaipi receives the loaded rows, and the adapter is also given
						// lsRingtones itself before redrawing.
						lsChaipi.addAll(lsRingtones);
						lv.setVisibility(View.VISIBLE);
						if (type.equalsIgnoreCase(TYPE_NEW_MESSAGE)) {
							adapter.setAdapterList(lsRingtones);
							adapter.notifyDataSetChanged();
						} else if (type.equalsIgnoreCase(TYPE_CALL)) {
							callRingtoneAdapter.setAdapterList(lsRingtones);
							callRingtoneAdapter.notifyDataSetChanged();
						}
					}
				});
			};
		}.start();
	}

	public void onBackClicked(View v) {
		super.onBackPressed();
	}

	/**
	 * Adds row 1 with the system default-ringtone alias URI, so the preview follows whatever the
	 * device default is; it appends to callRingtoneAdapter.lsSelected, so it must run after that
	 * adapter is built.
	 */
	private void addDefaultToneForCall() {
		String name = "Default";
		String strUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI
				.toString();
		lsRingtones.add(new CustomRingtone(name, strUri));
		if (savedRingtoneName.equalsIgnoreCase(name)) {
			callRingtoneAdapter.lsSelected.add(true);
			ringtone_pos = 1;
		} else
			callRingtoneAdapter.lsSelected.add(false);
	}

	/**
	 * Same as the call version but with the default-notification alias URI and the message
	 * adapter, which must already exist.
	 */
	private void addDefaultToneForMessage() {
		String name = "Default";
		String strUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI
				.toString();
		lsRingtones.add(new CustomRingtone(name, strUri));
		if (savedRingtoneName.equalsIgnoreCase(name)) {
			adapter.lsSelected.add(true);
			ringtone_pos = 1;
		} else
			adapter.lsSelected.add(false);
	}

	/**
	 * Runs on the worker thread and walks the RingtoneManager cursor for the type set in onCreate,
	 * skipping titles equal to Default or incoming_ringtone in any case, so Default is not listed
	 * twice. A StaleDataException ends the walk, keeping the rows already added.
	 */
	private void addTonesFromNative() {
		try {
			Cursor cursor = ringtoneManager.getCursor();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// pos is the cursor row, used to fetch both the Ringtone and its URI.
						int pos = cursor.getPosition();
						Ringtone ringtone = ringtoneManager.getRingtone(pos);
						String name = ringtone.getTitle(
								getApplicationContext()).trim();
						String strUri = ringtoneManager.getRingtoneUri(pos)
								.toString();
						if (!name.equalsIgnoreCase("Default")
								&& !name.equalsIgnoreCase("incoming_ringtone")) {
							lsRingtones.add(new CustomRingtone(name, strUri));

							if (type.equalsIgnoreCase(TYPE_CALL)) {
								if (savedRingtoneName.equalsIgnoreCase(name)) {
									callRingtoneAdapter.lsSelected.add(true);
									ringtone_pos = pos;
								} else
									callRingtoneAdapter.lsSelected.add(false);

							} else if (type.equalsIgnoreCase(TYPE_NEW_MESSAGE)) {
								if (savedRingtoneName.equalsIgnoreCase(name)) {
									adapter.lsSelected.add(true);
									ringtone_pos = pos;
								} else
									adapter.lsSelected.add(false);

							}
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (StaleDataException e) {
		}
	}

	/**
	 * Leaves without the OK save; any tap has already stored its choice in onItemClick.
	 */
	public void onTopBarBackClicked(View v) {
		finish();
	}

	/**
	 * Same as the top-bar back: closes without saving again.
	 */
	public void onRingtoneSelectCancelClicked(View v) {
		finish();
	}

	/**
	 * Picks the preference keys by type, then, only after a tap, stores the row at ringtone_pos:
	 * its name and URI above 0, the literal None for both keys at 0, nothing at -1. With any other
	 * type both keys are empty strings.
	 */
	public void onRingtoneSelectOKClicked(View v) {
		String selectedUriKey = "";
		String selectedNameKey = "";
		if (type.equalsIgnoreCase(TYPE_CALL)) {
			selectedUriKey = "call-ringtone-uri";
			selectedNameKey = "call-ringtone-name";
		} else if (type.equalsIgnoreCase(TYPE_NEW_MESSAGE)) {
			selectedUriKey = "new-message-ringtone-uri";
			selectedNameKey = "new-message-ringtone-name";
		}

		if (blChanged) {
			if (ringtone_pos > 0) {
				ZaldatiaPreference.putString(
						selectedNameKey, lsRingtones.get(ringtone_pos).name);
				String uri = lsRingtones.get(ringtone_pos).strUri;
				Logger.i("selected ringtone uri:" + uri);
				ZaldatiaPreference.putString(selectedUriKey, uri);
			} else if (ringtone_pos == 0) {
				ZaldatiaPreference.putString(selectedNameKey,
						"None");
				ZaldatiaPreference.putString(selectedUriKey, "None");
			} else if (ringtone_pos == -1) {
				// do nothing
			}
		}

		finish();
	}

	/**
	 * Positions above 0 are previewed, stopping any tone already playing; position 0 stops
	 * playback and releases focus. The adapter's static selectedPosition is then set, the row's
	 * flag is set, and initializeSelected is called before redrawing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		blChanged = true;
		ringtone_pos = position;
		if (position > 0)
			playRingtone();
		else
			stopRing();

		if (type.equalsIgnoreCase(TYPE_CALL)) {
			CallRingtoneAdapter adapter2 = (CallRingtoneAdapter) adapter
					.getAdapter();
			CallRingtoneAdapter.selectedPosition = position;
			adapter2.lsSelected.set(CallRingtoneAdapter.selectedPosition, true);
			adapter2.initializeSelected();
			adapter2.notifyDataSetChanged();
		} else if (type.equalsIgnoreCase(TYPE_NEW_MESSAGE)) {
			RingtoneAdapter adapter2 = (RingtoneAdapter) adapter.getAdapter();
			RingtoneAdapter.selectedPosition = position;
			adapter2.lsSelected.set(RingtoneAdapter.selectedPosition, true);
			adapter2.initializeSelected();
			adapter2.notifyDataSetChanged();
		}
		
		// The same save as the OK button runs here, so a tap is stored at once; tapping row 3, for
		// example, writes lsRingtones.get(3)'s name and URI under the type's keys.
		String selectedUriKey = "";
		String selectedNameKey = "";
		if (type.equalsIgnoreCase(TYPE_CALL)) {
			selectedUriKey = "call-ringtone-uri";
			selectedNameKey = "call-ringtone-name";
		} else if (type.equalsIgnoreCase(TYPE_NEW_MESSAGE)) {
			selectedUriKey = "new-message-ringtone-uri";
			selectedNameKey = "new-message-ringtone-name";
		}

		if (blChanged) {
			if (ringtone_pos > 0) {
				ZaldatiaPreference.putString(
						selectedNameKey, lsRingtones.get(ringtone_pos).name);
				String uri = lsRingtones.get(ringtone_pos).strUri;
				Logger.i("selected ringtone uri:" + uri);
				ZaldatiaPreference.putString(selectedUriKey, uri);
			} else if (ringtone_pos == 0) {
				ZaldatiaPreference.putString(selectedNameKey,
						"None");
				ZaldatiaPreference.putString(selectedUriKey, "None");
			} else if (ringtone_pos == -1) {
				// do nothing
			}
		}
	}

	/**
	 * Reads the URI at ringtone_pos, so that index must be set first; a preview already playing is
	 * stopped before ring starts the new one.
	 */
	public void playRingtone() {
		String strUri = lsRingtones.get(ringtone_pos).strUri;
		if (ringer.isRinging()) {
			stopRing();
		}
		ringer.ring("", strUri);
	}

	/**
	 * The null checks allow calls before onCreate has set these fields; focus is abandoned even
	 * when nothing was playing.
	 */
	public void stopRing() {
		if (ringer != null && ringer.isRinging())
			ringer.stopRing();

		if (audioManager != null) {
			audioManager.abandonAudioFocus(focusChangedListener);
		}
	}

	public boolean isRinging() {
		return ringer != null && ringer.isRinging();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any preview once the screen is no longer visible.
		stopRing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Parses one package descriptor. packageID (0 if absent, per optInt) is registered with
	 * EmoticonHelper, and each rbts entry becomes a row named rbtName at
	 * RBT_DIRECTORY_NAME/packageID/rbtSound, e.g. ID 12 and a.mp3 give <dir>/12/a.mp3. It returns
	 * true only when rbts has entries. A parse error is printed and returns false, but rows added
	 * before it stay.
	 */
	public boolean loadRingTonesFromJSON(final String rbt_packageJSON) {
		try {
			JSONObject jsonObject = new JSONObject(rbt_packageJSON);
			int packageID = jsonObject.optInt("packageID");
			EmoticonHelper.getInstance(getApplicationContext())
					.addInPackageIDList("" + packageID);
			JSONArray rbtsPkgList = jsonObject.optJSONArray("rbts");
			if (rbtsPkgList != null && rbtsPkgList.length() > 0) {
				for (int i = 0; i < rbtsPkgList.length(); i++) {
					String rbtName = rbtsPkgList.getJSONObject(i).optString(
							"rbtName");
					String rbtSound = rbtsPkgList.getJSONObject(i).optString(
							"rbtSound");
					lsRingtones.add(new CustomRingtone(rbtName,
							UnzipFileUtility.RBT_DIRECTORY_NAME + "/"
									+ packageID + "/" + rbtSound));
				}
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike the loader, this adds no rows and fails when packageID is absent, since getString
	 * throws. It registers the ID with EmoticonHelper before checking that rbts is non-empty.
	 */
	public static boolean isRBTJSONValid(final String rbt_packageJSON) {
		try {
			JSONObject jsonObject = new JSONObject(rbt_packageJSON);
			String packageID = jsonObject.getString("packageID");
			JSONArray rbtsPkgList = jsonObject.optJSONArray("rbts");
			EmoticonHelper.getInstance(Zaldatia.context)
					.addInPackageIDList(packageID);
			if (rbtsPkgList != null && rbtsPkgList.length() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Treats each entry of RBT_DIRECTORY_NAME as a package folder and reads <name>/<name>.json
	 * inside it, so folder 7 gives 7/7.json. The text goes to loadRingTonesFromJSON; an unreadable
	 * file is printed and skipped, and the reader is closed in finally.
	 */
	public void addTonesFromPackages() {
		File filetoCheck = new File(UnzipFileUtility.RBT_DIRECTORY_NAME);
		if (filetoCheck.exists()) {
			for (int i = 0; i < filetoCheck.list().length; i++) {
				File file = new File(UnzipFileUtility.RBT_DIRECTORY_NAME + "/",
						filetoCheck.listFiles()[i].getName()
								+ "/"
								+ filetoCheck.listFiles()[i].getName()
								+ ".json");
				StringBuilder text = new StringBuilder();

				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					loadRingTonesFromJSON(text.toString());
				} catch (IOException exception) {
					exception.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the static selectedPosition under the per-type key so the next onCreate can restore
	 * the highlighted row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (type.equalsIgnoreCase(TYPE_NEW_MESSAGE)) {
			ZaldatiaPreference.getAppPrefEditor()
					.putInt("msgTonePos", RingtoneAdapter.selectedPosition).commit();
		} else if (type.equalsIgnoreCase(TYPE_CALL)) {
			ZaldatiaPreference.getAppPrefEditor()
					.putInt("callTonePos", CallRingtoneAdapter.selectedPosition).commit();
		}
	}

}
