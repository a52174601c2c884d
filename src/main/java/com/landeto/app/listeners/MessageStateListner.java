/*
 * Single callback signalling that a message was received.
 */
package com.landeto.app.listeners;

public interface MessageStateListner {

	void  onMessageReceived();
	
}
