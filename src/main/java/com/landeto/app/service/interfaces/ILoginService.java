/*
 * Declares a boolean credential check, and a request that fetches an encryption seed from device
 * identifiers, a PIN and a retry count.
 */
package com.landeto.app.service.interfaces;

import com.landeto.app.data.beans.EncryptionSeedResponse;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public interface ILoginService {

	public boolean login(String userName, String password);
	public EncryptionSeedResponse getEncryptedSeed(String imei,String phoneNo,String pin,String retries,String deviceType)throws ClientProtocolException, IOException;

}
