package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.ui.EnterNumberScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Plays the phone and its user for the start and the job tests: launches, follows screens, reads them. */
public class Phone {

	private static final String IM_STATE = "com.landeto.app.ui.im.STATE_CHANGED";

	public Activity screen;

	private ActivityController<? extends Activity> controller;
	private boolean resumed;

	/** The second phone that peer() signed up, if any. */
	public XMPPTCPConnection peer;

	/** The screens opened, in order. */
	public final List<String> trail = new ArrayList<String>();

	/** A phone connected by Wi-Fi, with the system's sticky connectivity broadcast. */
	public Phone() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A new app process: no country list kept in a static field by an earlier test's screen.
		EnterNumberScreen.countryNameCodeMap = null;
		// Nor a database handle kept from an earlier test's application.
		ReflectionHelpers.setStaticField(DBWrapper.class, "dbWrapper", null);
	}

	/** Starts the manifest's launcher activity, the way the host does. */
	public Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return open(launcher);
	}

	/**
	 * Opens the screen the intent names (not resumed if it finishes in onCreate, as on a phone); the one
	 * before is paused and stopped, and destroyed if it finished. Robolectric hands a sticky broadcast
	 * to a receiver inside registerReceiver, where Android posts it to the main thread: the chat screen
	 * registers for the sticky IM state in onCreate before its views are bound, so the state (also one
	 * that the IM threads send meanwhile) is held back until the screen is up, then sent again.
	 */
	public Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (controller != null) {
				if (resumed) {
					controller.pause().stop();
				}
				if (screen.isFinishing()) {
					controller.destroy();
				}
			}
			trail.add(cls.getSimpleName());
			HeldState sticky = HeldState.install();
			sticky.hold();
			controller = Robolectric.buildActivity(cls, intent).create();
			screen = controller.get();
			resumed = !screen.isFinishing();
			if (resumed) {
				controller.start().postCreate(null).resume().visible();
			}
			sticky.holding = false;
			if (sticky.held != null && !sticky.containsKey(IM_STATE)) {
				RuntimeEnvironment.getApplication().sendStickyBroadcast(sticky.held);
			}
			return screen;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Robolectric's sticky broadcasts, where the IM state sent while holding waits in held. */
	@SuppressWarnings("serial")
	private static class HeldState extends LinkedHashMap<String, Intent> {
		volatile boolean holding;
		volatile Intent held;

		static HeldState install() {
			Object shadow = shadowOf(ShadowInstrumentation.getInstrumentation());
			Map<String, Intent> sticky = ReflectionHelpers.getField(shadow, "stickyIntents");
			if (!(sticky instanceof HeldState)) {
				HeldState held = new HeldState();
				held.putAll(sticky);
				ReflectionHelpers.setField(shadow, "stickyIntents", held);
				return held;
			}
			return (HeldState) sticky;
		}

		/** From now on, and the state already sent (unless a newer one comes meanwhile). */
		synchronized void hold() {
			held = null;
			holding = true;
			Intent before = remove(IM_STATE);
			if (held == null) {
				held = before;
			}
		}

		@Override
		public synchronized Intent put(String action, Intent intent) {
			if (holding && IM_STATE.equals(action)) {
				held = intent;
				return null;
			}
			return super.put(action, intent);
		}
	}

	/** Lets time pass on the main looper. */
	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Waits (bounded) until the current screen or the application starts an activity; its intent, or null. */
	public Intent started(long timeoutMillis) {
		AtomicReference<Intent> next = new AtomicReference<Intent>();
		boolean started = await(() -> {
			Intent i = shadowOf(screen).getNextStartedActivity();
			next.set(i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			return next.get() != null && next.get().getComponent() != null;
		}, timeoutMillis);
		return started ? next.get() : null;
	}

	/** Waits (bounded) until the current screen starts another activity, and opens it. */
	public Activity follow(long timeoutMillis) {
		Intent next = started(timeoutMillis);
		return next == null ? null : open(next);
	}

	/**
	 * Signs up and logs in as a new user does: launcher and Splash (unless EnterNumberScreen is shown),
	 * EnterNumberScreen (country picked in the spinner, number typed, Register tapped), EnterPINScreen
	 * (the PIN from the backend log typed, confirm tapped). Returns the screen the PIN screen opens:
	 * ZaldatiaMain for the backend's answer DASHBOARD, EditProfileScreen for PROFILE (a number's first
	 * verification); it stops there.
	 */
	public Activity logIn(String countryCode, String nationalNumber) throws Exception {
		if (!(screen instanceof EnterNumberScreen)) {
			launch();
			follow(5000);
			// The IM login the app starts at launch, with no user yet, runs out first, as it does
			// while a person types the number.
			await(() -> !PresenceIMHandler.getInstance().isStartedLogin(), 10000);
		}
		enterNumber(countryCode, nationalNumber);
		follow(10000);
		enterPin(pin(countryCode.replace("+", "") + nationalNumber));
		return follow(10000);
	}

	/** On EnterNumberScreen: picks the country by its calling code once the list is shown, types the number, taps Register. */
	public void enterNumber(String countryCode, String nationalNumber) {
		final Spinner spinner = (Spinner) screen.findViewById(R.id.city_spinner_thumb);
		await(() -> spinner.getAdapter() != null, 10000);
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (countryCode.replace("+", "").equals(EnterNumberScreen.countryNameCodeMap.get(spinner.getAdapter().getItem(i)))) {
				spinner.setSelection(i);
			}
		}
		idle(100);
		((EditText) screen.findViewById(R.id.et_enter_phone_number)).setText(nationalNumber);
		tap("Register");
	}

	/** On EnterPINScreen: types the 4 digits and taps confirm. */
	public void enterPin(String pin) {
		int[] digits = {R.id.et_digit_1, R.id.et_digit_2, R.id.et_digit_3, R.id.et_digit_4};
		for (int i = 0; i < 4; i++) {
			((EditText) screen.findViewById(digits[i])).setText(pin.substring(i, i + 1));
		}
		screen.findViewById(R.id.iv_confirm_btn).performClick();
	}

	/** Idles the main looper until the condition holds (bounded); tells whether it did. */
	public static boolean await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	/** Waits (20 s at most) for work on other threads, idling the main looper; fails if the condition never holds. */
	public static void waitFor(BooleanSupplier condition) {
		assertTrue("timed out", await(condition, 20000));
		ShadowLooper.idleMainLooper();
	}

	/** Signs up (+49), names the profile, passes the welcome screen; waits for the IM login. */
	public Activity signedIn(String number, String name) throws Exception {
		Activity profile = logIn("+49", number);
		((EditText) profile.findViewById(R.id.idetFullName)).setText(name);
		tap("Continue");
		follow(5000);
		tap("Continue");
		Activity main = follow(5000);
		waitFor(() -> PresenceIMHandler.getInstance().isImLoggedIn());
		return main;
	}

	/**
	 * Adds a contact to the phone's address book in one batch, as a contacts app does, with any other
	 * changes given; returns its raw contact id.
	 */
	public static long addContact(String name, String number, ContentProviderOperation... more) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, number)
				.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
		ops.addAll(Arrays.asList(more));
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
	}

	/** Posts a form to a page of the backend replacement, as another phone would; returns the answer. */
	public static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Posts a form to the backend's dispatcher. */
	public static String post(String form) throws Exception {
		return post("http://localhost:8089/api", form);
	}

	/** Signs a number up at the backend as the app does (signup, then login with the PIN); returns the login's Response. */
	public static JSONObject backendSignUp(String countryCode, String nationalNumber) throws Exception {
		post("a=signup&phonecode=" + countryCode + "&phoneno=" + nationalNumber);
		String pin = pin(countryCode + nationalNumber);
		for (int i = 0; i < 50 && pin == null; i++) {
			Thread.sleep(100);
			pin = pin(countryCode + nationalNumber);
		}
		String answer = post("a=login&phoneno=" + countryCode + nationalNumber + "&pincode=" + pin);
		return new JSONObject(answer).getJSONObject("Response");
	}

	/** A second phone: signed up at the backend, logged in to XMPP with Smack with the SIP password its login carries. */
	public static XMPPTCPConnection otherPhone(String countryCode, String nationalNumber) throws Exception {
		String sip = new String(Base64.getDecoder().decode(backendSignUp(countryCode, nationalNumber).getString("sipPassword")),
				StandardCharsets.UTF_8);
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection c = new XMPPTCPConnection(config);
		c.connect();
		c.login(countryCode + nationalNumber, sip.substring(2, sip.length() - 3), "phone");
		return c;
	}

	/** Signs a second phone up through the backend and logs it in (kept in peer); collects the messages with a body that reach it. */
	public PacketCollector peer(String countryCode, String nationalNumber) throws Exception {
		peer = otherPhone(countryCode, nationalNumber);
		return messages(peer);
	}

	/** Collects the messages with a body that reach this connection. */
	public static PacketCollector messages(XMPPTCPConnection c) {
		return c.createPacketCollector(new PacketFilter() {
			public boolean accept(Packet p) {
				return p instanceof Message && ((Message) p).getBody() != null;
			}
		});
	}

	/** The activity's fragment of this type. */
	@SuppressWarnings("unchecked")
	public static <T> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The last PIN the backend wrote to its log for this number (digits, country code first). */
	public static String pin(String phoneNo) throws Exception {
		String pin = null;
		for (String line : Files.readAllLines(new File("target/backend.log").toPath())) {
			int i = line.indexOf(" PIN " + phoneNo + " ");
			if (i >= 0) {
				pin = line.substring(i + phoneNo.length() + 6).trim();
			}
		}
		return pin;
	}

	/** The message of the latest toast (the app's toasts show it in their own view). */
	public static String toast() {
		ShadowLooper.idleMainLooper();
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
	}

	/** Picks an item of the options menu that the screen made, as a user does; the item must be shown. */
	public void menu(Activity activity, int id) {
		idle(100);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
		idle(100);
	}

	/** Taps the first view on the screen showing this text. */
	public void tap(String text) {
		find(screen.getWindow().getDecorView(), text).performClick();
	}

	/** The first view under this one showing this text, or null. */
	public static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts shown on the current screen. */
	public List<String> texts() {
		return texts(screen.getWindow().getDecorView());
	}

	/** The texts shown in this view (a dialog's decor view, for example). */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Draws the current screen into a PNG file. */
	public File screenshot(File file) throws Exception {
		View root = screen.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
