package com.landeto.app.service.interfaces;

import com.landeto.app.Zaldatia;

/**
 * Computes an int call type from the Zaldatia state and whether the network is currently reachable.
 */
public interface ICallService {
	
	public int calculateCallType(Zaldatia zaldatia, boolean isNetworkAlive);

}
