/*
 * Holds presence flags for a destination plus an error code; every flag defaults to false.
 */
package com.landeto.app.data.beans;

public class PresenceFinderResponse {

	public boolean dest_on_sip = false;
	public boolean dest_on_net = false;
	public boolean dest_on_push = false;
	public boolean block_sms_im = false;
	public int error=0;
	public String destination = "";

}
