/*
 * Holds one bonus entry; strings default empty, amount zero.
 */
package com.landeto.app.data.beans;

public class BonusHistory {
	public String date = "";

	public String information = "";

	public int bonusAmount = 0;
}
