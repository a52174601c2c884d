package com.landeto.app;

import static org.junit.Assert.assertNull;

import com.landeto.app.data.beans.CheckBalanceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rule the balance screens rest on: an answer other than a balance gives no balance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class ShopRulesTest {

	@Test
	public void anAnswerOtherThanABalanceIsNoBalance() {
		assertNull(CheckBalanceResponse.parseFromString("{\"statusCode\":100401,\"description\":\"no\"}"));
		assertNull(CheckBalanceResponse.parseFromString("408 Read timed out"));
	}
}
