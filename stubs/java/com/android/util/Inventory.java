package com.android.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the billing helper's inventory (see IabHelper): empty unless a test adds a purchase. */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Only a test calls this. */
	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
