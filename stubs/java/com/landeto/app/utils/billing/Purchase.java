package com.landeto.app.utils.billing;

/**
 * Part of the billing stand-in (see IabHelper): one purchase as the store reports it.
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String developerPayload;

	/**
	 * Keeps the four values as given; originalJson is never parsed here.
	 */
	public Purchase(String itemType, String originalJson, String signature, String developerPayload) {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		this.developerPayload = developerPayload;
	}

	public String getItemType() {
		return itemType;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
