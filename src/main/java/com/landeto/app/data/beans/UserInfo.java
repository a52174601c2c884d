package com.landeto.app.data.beans;

/**
 * The signed-in user's credentials, as ZaldatiaPreference.getUserInfo reads them.
 */
public class UserInfo {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Leaves the password out, since the result is logged.
	 */
	@Override
	public String toString() {
		return "UserInfo [username=" + username + "]";
	}
}
