package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.ui.RCSPackageDetailScreen;
import com.landeto.app.ui.RCSPackageListScreen;
import com.landeto.app.ui.TopUpScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The rules the shop and balance screens rest on: the balance answer, and a too-low balance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class ShopRulesTest {

	@Test
	public void balanceAnswer() {
		CheckBalanceResponse balance = CheckBalanceResponse.parseFromString("{\"statusCode\":100500,\"balance\":2.51,"
				+ "\"currencysymbol\":\"$\",\"responseString\":\"Your balance is $2.51\",\"userPackagesList\":["
				+ "{\"name\":\"Party Faces\",\"packageId\":\"202\",\"duration\":0,\"sms\":0,"
				+ "\"expirydate\":\"2036-12-15 10:00:00\",\"isRichMedia\":\"Y\",\"richMediaType\":\"sticker\"},"
				+ "{\"name\":\"SMS 50\",\"packageId\":\"103\",\"duration\":0,\"sms\":50,"
				+ "\"expirydate\":\"2027-01-17 10:00:00\",\"isRichMedia\":\"N\"}]}");
		assertEquals(2.51, balance.getAmount(), 0);
		assertEquals("$", balance.getCurrency());
		assertEquals("SMS 50", balance.getPackageName());
		assertEquals(103, balance.getPackageId());
		assertEquals(50, balance.getSmsCount());
		assertEquals("17/01/2027", balance.getExpiryDate());
		assertEquals(1, balance.getRcsPkgList().size());
		assertEquals("Party Faces", balance.getRcsPkgList().get(0).getName());
		assertEquals("202", balance.getRcsPkgList().get(0).getId());
		assertEquals("sticker", balance.getRcsPkgList().get(0).getType());

		// An ended session is status -1 (the screens log out); any other answer is no balance.
		assertEquals(-1, CheckBalanceResponse.parseFromString("{\"resultCode\":100000,\"resultDesc\":\"expired\"}").getStatusCode());
		assertNull(CheckBalanceResponse.parseFromString("{\"statusCode\":100401,\"description\":\"no\"}"));
		assertNull(CheckBalanceResponse.parseFromString("408 Read timed out"));
	}

	/**
	 * The backend's too-low-balance answer to a gift offers the top-up page, and the package screen stays
	 * (a purchase with too little balance closes it: ShopJobTest).
	 */
	@Test
	public void aGiftWithTooLittleBalanceOffersTopUp() {
		Activity screen = Robolectric.buildActivity(RCSPackageDetailScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), RCSPackageDetailScreen.class).putExtra("pkgHeading", "Animals")
						.putExtra("pkgType", "sticker").putExtra("pkgPrice", "$ 2.0").putExtra("pkgID", "203")
						.putExtra(RCSPackageListScreen.PACKAGE_NAME, "Animals")).setup().get();
		ITaskListener<String> gift = ReflectionHelpers.getField(screen, "subscribeForGiftedListener");
		gift.onTaskResult("{\"statusCode\":" + screen.getString(R.string.server_insufficient_balance)
				+ ",\"description\":\"Your balance is too low for Animals.\"}", null);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.lbl_topup_now));
		ShadowLooper.idleMainLooper();
		assertEquals(TopUpScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertFalse(screen.isFinishing());
	}

	private static boolean tap(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
