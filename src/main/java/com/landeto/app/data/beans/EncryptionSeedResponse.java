/*
 * Holds an encrypted seed string together with its fid. Both are given to the constructor and can
 * be replaced later through the setters.
 */
package com.landeto.app.data.beans;

public class EncryptionSeedResponse {
	private String encryptedSeed;
	private String fid;
	
	public EncryptionSeedResponse(final String encryptedSeedPa, final String fidPa)
	{
		setEncryptedSeed(encryptedSeedPa);
		setFid(fidPa);
	}

	public void setEncryptedSeed(String encryptedSeed) {
		this.encryptedSeed = encryptedSeed;
	}

	public String getEncryptedSeed() {
		return encryptedSeed;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFid() {
		return fid;
	}
	
}
