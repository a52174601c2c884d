package com.landeto.app.im;

/**
 * Interface that declares a single method. This is used to pass an event to a higher level, indicating that the connection has been lost or closed.
 */
public interface IConnectionClosed
{
	
	/**
	 * Indicates that the connection has been lost or closed.
	 */
	public void connectionClosed();
}
