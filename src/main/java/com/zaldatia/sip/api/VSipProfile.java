/*
 * Holds one SIP account's settings: credentials, domain and port, proxy and realm choices, STUN
 * and ICE switches, a NAT type for SDP, a user agent and a retry interval. Most fields are final
 * and fixed by one of two constructors. The full constructor takes every option, while the short
 * one fills the rest with defaults. Only retryInterval has a setter, so it alone can change after
 * construction.
 */
package com.zaldatia.sip.api;

public class VSipProfile {

	private final String userName;
	private final String password;
	private final String domain;
	private final int port;
	private final boolean edgeEnabled;
	private final boolean wifiCall;
	private final boolean useProxy;
	/**
	 * The constructor stores the caller's array and getProxies returns that same array, so changes
	 * to its elements are shared both ways.
	 */
	private final String [] proxies;
	private final boolean useRealm;
	private final String realm;
	private final boolean useStun;
	private final boolean useICE;
	/**
	 * Starts at 60 in both constructors and is the only field with a setter.
	 */
	private long retryInterval;
	
	/**
	 * Not final, but only the constructors assign it.
	 */
	private String userAgent;
	private int natTypeInSDP;
	
	public String getRealm() {
	
		return realm;
		
	}
	
	public String[] getProxies() {
	
		return proxies;
		
	}

	public boolean isUseProxy() {
	
		return useProxy;
		
	}
	
	public boolean isUseRealm() {
	
		return useRealm;
		
	}

	
	public int getNatTypeInSDP() {
		
		return natTypeInSDP;
		
	}

	/**
	 * @param retryInterval the retryInterval to set
	 */
	public void setRetryInterval(long retryInterval) {
		
		this.retryInterval = retryInterval;
		
	}

	public long getRetryInterval() {
		
		return retryInterval;
		
	}

	public VSipProfile(String userName, 
			String password, 
			String domain, 
			String realmName, 
			String [] proxyList, 
			int port, 
			boolean userRealm, 
			boolean useProxy,
			boolean edgeEnabled, 
			boolean wifiCall, 
			boolean enableStun, 
			boolean enableICE,
			int natTypeInSdp,
			String agent) {
		
		this.userName = userName;
		this.password = password;
		this.domain = domain;
		this.port = port;
		this.edgeEnabled = edgeEnabled;
		this.wifiCall = wifiCall;
		this.useProxy = useProxy;
		// The userRealm parameter feeds useRealm. The realm string is stored either way, even when
		// useRealm is false.
		this.useRealm = userRealm;
		this.realm = realmName;
		this.proxies = proxyList;
		this.useStun = enableStun;
		this.useICE = enableICE;
		this.retryInterval = 60;
		this.userAgent = agent;
		this.natTypeInSDP = natTypeInSdp;
		
	}

	public VSipProfile(String userName, String password, String domain, int port, boolean edgeEnabled,
			boolean wifiCall, String userAgent) {
		
		this.userName = userName;
		this.password = password;
		this.domain = domain;
		this.port = port;
		this.edgeEnabled = edgeEnabled;
		this.wifiCall = wifiCall;
		// Defaults for the short form are no proxy and no realm, STUN off, ICE on, and a NAT type
		// value of 2.
		this.useProxy = false;
		this.useRealm = false;
		this.useStun = false;
		this.realm = "";
		// An empty array rather than null, so callers can loop over getProxies without a null
		// check.
		this.proxies = new String[0];
		this.retryInterval = 60;
		this.useICE = true;
		this.userAgent = userAgent;
		this.natTypeInSDP = 2;

	}

	public String getUserAgent() {
	
		return userAgent;
		
	}

	public boolean isUseStun() {
	
		return useStun;
	
	}

	public boolean isUseICE() {
	
		return useICE;
		
	}

	public String getUserName() {
		return this.userName;
	}

	public String getPassword() {
		return this.password;
	}

	public int getPort() {
		return this.port;
	}

	public String getDomain() {
		return this.domain;
	}

	public boolean isEdgeEnabled() {
		return this.edgeEnabled;
	}

	public boolean isWifiCall() {
		return this.wifiCall;
	}

	
}
