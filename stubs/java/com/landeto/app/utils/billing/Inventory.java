package com.landeto.app.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the billing stand-in (see IabHelper): the purchases owned, by product id. The stand-in
 * never owns any.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
