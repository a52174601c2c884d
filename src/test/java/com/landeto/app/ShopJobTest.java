package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.task.RCSPackageDownloadTask;
import com.landeto.app.ui.EnterNumberScreen;
import com.landeto.app.ui.PackageHistoryScreen;
import com.landeto.app.ui.TopUpScreen;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.UnzipFileUtility;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 13 to 16 from the launcher, logged in, against the backend replacement: My account, the shop
 * (bought from the balance, downloaded, used, given to a contact picked in the app, already owned, too
 * little balance), a received gift's download offer, package history, Google Play billing (unpaid
 * here), the already-subscribed answer, and top-up. Numbers +49 153000000xx.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAssetList.class, ShopJobTest.PostingWebView.class})
public class ShopJobTest {

	private final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void logOut() throws Exception {
		IMCommunicationHandler.getInstance().logOut();
		if (phone.peer != null) {
			phone.peer.disconnect();
		}
	}

	@Test
	public void myAccountShowsBalanceAndAnExpiredSessionLogsOut() throws Exception {
		Activity main = phone.signedIn("15300000001", "Shopper");
		more(main, "My account");
		waitFor("$5.00");
		// The same number logs in on another phone, so the backend ends this phone's session.
		Phone.backendSignUp("49", "15300000001");
		more(main, "My account");
		// Utils.Logout starts ZaldatiaMain, which finishes in onCreate (logged out) and starts Splash,
		// which starts EnterNumberScreen.
		phone.screen = Robolectric.buildActivity(ZaldatiaMain.class, phone.started(10000)).create().get();
		assertTrue(phone.screen.isFinishing());
		phone.open(phone.started(10000));
		assertEquals(EnterNumberScreen.class.getName(), phone.started(10000).getComponent().getClassName());
	}

	@Test
	public void shop() throws Exception {
		// As on a phone, the public Download folder lies in the external storage directory.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Activity main = phone.signedIn("15300000002", "Shopper");
		Activity shop = openShop(main);
		item("1.49");
		phone.follow(5000);
		waitFor("SMS 50");
		click(in(phone.screen.getWindow().getDecorView(), "SMS 50", R.id.btn_buy));
		click(dialog(), "Confirm");
		waitForDialog("SMS 50");

		phone.screen = shop;
		item("Party Faces");
		Activity sticker = phone.follow(5000);
		click(sticker.findViewById(R.id.purchase));
		assertTrue(Phone.texts(dialog()).contains("Buy this package for $ 1.0?"));
		click(dialog(), "OK");
		waitFor("Download");
		click(sticker.findViewById(R.id.purchase));
		click(dialog(), "OK");
		deliverDownload();
		waitFor("Downloaded");
		assertEquals("The package was downloaded", Phone.toast());
		// The chat's sticker panel and received stickers take the pictures from the unpacked package.
		String picture = EmoticonHelper.getInstance(app).getImImageIcon("1.png").getFilename().replace("file://", "");
		assertEquals(new File(UnzipFileUtility.DirectoryName, "202/1.png"), new File(picture));
		assertTrue(new File(picture).exists());

		phone.screen = shop;
		item("Classic Bells");
		Activity tone = phone.follow(5000);
		click(tone.findViewById(R.id.btn_buy));
		assertTrue(Phone.texts(dialog()).contains("Buy this package for $ 1.0?"));
		click(dialog(), "Cancel");

		phone.screen = shop;
		phone.tap("Purchased items");
		phone.follow(5000);
		waitFor("Party Faces");
		// PackageHistoryScreen has no caller: it is opened as the manifest declares it.
		phone.open(new Intent(app, PackageHistoryScreen.class));
		waitFor("SMS 50");
		waitFor("Party Faces");
		more(main, "My account");
		waitFor("$2.51"); // 5.00 - 1.49 - 1.00
		waitFor("SMS 50");
		more(main, "Buy package");
		waitFor("Talk 100");
		((ListView) phone.screen.findViewById(R.id.packages_list)).setSelection(2);
		waitFor("SMS 50");
		click(in(phone.screen.getWindow().getDecorView(), "SMS 50", R.id.buyPackage));
		waitForDialog(app.getString(R.string.desc_pkg_already_subscribed));
	}

	@Test
	public void giftOwnedPackageAndTooLittleBalance() throws Exception {
		PhoneContactsProvider.install();
		Phone.addContact("Friend", "+4915300000009");
		PacketCollector friend = phone.peer("49", "15300000009");
		Activity shop = openShop(phone.signedIn("15300000003", "Shopper"));
		Phone.waitFor(() -> ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false));
		item("Hearts");
		Activity mink = phone.follow(5000);
		click(mink.findViewById(R.id.send_gift));
		pickFriend(mink);
		click(dialog(), "OK");
		waitForToast("Your gift was sent");
		assertEquals("gift|mink|302", ((Message) friend.nextResult(10000)).getBody());

		click(mink.findViewById(R.id.purchase));
		click(dialog(), "OK");
		waitFor("Download");
		phone.screen = shop;
		item("Hearts");
		Activity again = phone.follow(5000);
		click(again.findViewById(R.id.purchase));
		click(dialog(), "OK");
		waitForToast("You already have Hearts.");

		// A gift with too little balance offers top-up and the package screen stays.
		phone.screen = shop;
		item("Animals");
		Activity animals = phone.follow(5000);
		click(animals.findViewById(R.id.send_gift));
		pickFriend(animals);
		click(dialog(), "OK");
		waitForDialog("Top up now");
		click(dialog(), "Top up now");
		assertEquals(TopUpScreen.class.getName(), phone.started(10000).getComponent().getClassName());
		assertFalse(animals.isFinishing());
		click(animals.findViewById(R.id.purchase));
		click(dialog(), "OK");
		waitForDialog("Top up now");
		click(dialog(), "Top up now");
		assertEquals(TopUpScreen.class.getName(), phone.started(10000).getComponent().getClassName());
	}

	@Test
	public void googlePlayStaysUnpaid() throws Exception {
		Activity main = phone.signedIn("15300000004", "Shopper");
		more(main, "Buy package");
		// The billing stand-in answers unpaid: the store cannot be set up, so Buy starts no purchase.
		waitForDialog("Problem setting up in-app billing");
		waitFor("Talk 100");
		int receipts = receipts();
		click(in(phone.screen.getWindow().getDecorView(), "Talk 100", R.id.buyPackage));
		phone.idle(1000);
		assertEquals(receipts, receipts());
	}

	@Test
	public void topUp() throws Exception {
		openShop(phone.signedIn("15300000005", "Shopper"));
		item("9.99");
		phone.follow(5000);
		waitFor("Talk 500");
		click(in(phone.screen.getWindow().getDecorView(), "Talk 500", R.id.btn_buy));
		click(dialog(), "Confirm");
		waitForDialog("Top up now");
		click(dialog(), "Top up now");
		Activity topUp = phone.follow(5000);
		// Plays the web view: the page the app posted to, and its way back.
		WebView web = (WebView) topUp.findViewById(R.id.topUpWebView);
		PostingWebView page = Shadow.extract(web);
		assertEquals("http://localhost:8089/j/topup", page.url);
		web.getWebViewClient().shouldOverrideUrlLoading(web, "http://backToApp/");
		assertTrue(topUp.isFinishing());
	}

	@Test
	public void receivedGiftRowOffersThePackage() throws Exception {
		phone.peer("49", "15300000010");
		Activity main = phone.signedIn("15300000011", "Friend");
		Message gift = new Message("4915300000011@localhost", Message.Type.chat);
		gift.setBody("gift|mink|302");
		phone.peer.sendPacket(gift);
		InviteJobTest.tab(main, 3);
		waitFor("gift|mink|302");
		click(main.getWindow().getDecorView(), "gift|mink|302");
		Activity chat = phone.follow(5000);
		waitFor("gift|mink|302");
		click(chat.getWindow().getDecorView(), "gift|mink|302");
		assertTrue(Phone.texts(dialog()).contains("Download this Package now?"));
		click(dialog(), "OK");
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(queued()));
		assertTrue(request.getUri().toString(), request.getUri().toString().endsWith("&package_id=302"));
	}

	/** In the contact picker the gift button opens, taps the friend's row; the picker's result goes back to the gift screen. */
	private void pickFriend(Activity giftScreen) {
		Intent pick = shadowOf(giftScreen).getNextStartedActivityForResult().intent;
		Activity picker = phone.open(pick);
		ListView list = (ListView) picker.findViewById(R.id.idlvContacts);
		Phone.waitFor(() -> Phone.texts(list).contains("Friend"));
		list.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		shadowOf(giftScreen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		phone.screen = giftScreen;
	}

	private Activity openShop(Activity main) throws Exception {
		phone.screen = main;
		phone.tap(main.getString(R.string.ttl_shop));
		Activity shop = phone.follow(5000);
		waitFor("Party Faces");
		return shop;
	}

	/** Swipes ZaldatiaMain to the More tab and taps an item there. */
	private Activity more(Activity main, String item) {
		phone.screen = main;
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
		phone.idle(500);
		click(main.getWindow().getDecorView(), item);
		return phone.follow(5000);
	}

	/** Taps the picture above a shop item's caption. */
	private void item(String caption) {
		View text = Phone.find(phone.screen.getWindow().getDecorView(), caption);
		click(((View) text.getParent()).findViewById(R.id.img_image));
	}

	private void waitFor(String text) {
		Phone.waitFor(() -> String.join("\n", phone.texts()).contains(text));
	}

	private View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private void waitForDialog(String text) {
		Phone.waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.isShowing() && String.join("\n", Phone.texts(d.getWindow().getDecorView())).contains(text)));
	}

	private void waitForToast(String text) {
		Phone.waitFor(() -> text.equals(Phone.toast()));
	}

	/** The view with this id in the row (or other group) that shows the text. */
	private static View in(View root, String text, int id) {
		View v = Phone.find(root, text);
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}

	private static void click(View root, String text) {
		click(Phone.find(root, text));
	}

	/** Clicks the view, or the nearest of its parents that takes clicks. */
	private static void click(View v) {
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Plays the download service: Robolectric's DownloadManager only queues, so the test fetches the URL
	 * the app enqueued from the backend into the request's destination, marks it successful and sends
	 * DOWNLOAD_COMPLETE with its id, as the platform does.
	 */
	private void deliverDownload() throws Exception {
		long id = queued();
		ShadowDownloadManager manager = downloads();
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(manager.getRequest(id));
		File zip = new File(request.getDestination().getPath());
		zip.getParentFile().mkdirs();
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The system's download list holds an empty description where the app set none;
		// Robolectric's query fails on a missing one.
		manager.getRequest(id).setDescription("");
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/** The id of the package download the app queued, once the app keeps it. */
	private long queued() {
		Phone.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong(RCSPackageDownloadTask.Download_ID, -1) >= 0);
		return PreferenceManager.getDefaultSharedPreferences(app).getLong(RCSPackageDownloadTask.Download_ID, -1);
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/** How many Google Play receipts the backend has been sent. */
	private static int receipts() throws Exception {
		return new String(Files.readAllBytes(new File("target/backend.log").toPath()), StandardCharsets.UTF_8)
				.split("-> send_iap_google_receipt_url", -1).length - 1;
	}

	/** Robolectric's web view loads nothing; this one keeps what the app posts. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String url;
		byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			this.url = url;
			this.data = data;
		}
	}
}
