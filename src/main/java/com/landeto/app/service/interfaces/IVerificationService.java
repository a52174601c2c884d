/*
 * Declares sending a verification PIN to a number and checking a submitted PIN with device
 * details.
 */
package com.landeto.app.service.interfaces;

public interface IVerificationService {

	public String sendVerificationPin(String senderNumber);

	public String verify(String userName,String serviceName,String Pin,String retries,String deviceType,String vopDeviceId,String vopPhoneno);

}
