/*
 * Declares one remote call that turns a missed-call request bean into a response bean, failing
 * with connection or I/O exceptions.
 */
package com.landeto.app.service.interfaces;

import com.landeto.app.data.beans.MissedCallServiceRequest;
import com.landeto.app.data.beans.MissedCallServiceResponse;

import java.io.IOException;
import java.net.ConnectException;

public interface IMissedCallService {

	MissedCallServiceResponse fetchMissedCalls(MissedCallServiceRequest request)throws ConnectException, IllegalArgumentException, IOException;

}
