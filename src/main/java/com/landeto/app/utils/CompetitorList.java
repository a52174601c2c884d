/*
 * Keeps names in insertion order without duplicates by checking contains before each add, and
 * renders the list as an HTML fragment.
 */
package com.landeto.app.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

// a list of competitor names without duplicates
public class CompetitorList extends ArrayList<String> {
	
	private static final long serialVersionUID = 120L;
	
	/**
	 * Adds each element through add, so duplicates inside the given collection are dropped too;
	 * returns true even when nothing was added.
	 */
	@Override
	public boolean addAll(Collection<? extends String> collection) {
		Iterator<? extends String > it = collection.iterator();
		while (it.hasNext()) {
			String packageName = it.next();
			if (!super.contains(packageName)) {
				add(packageName);
			}
		}
		return true;
	}

	@Override
	public boolean add(String object) {
		boolean result = false;
		if (!super.contains(object))
			result = super.add(object);
		return result;
	}
	
	/**
	 * Each name becomes '<BR/><B>name</B>', and an empty list renders as just '<BR/>'.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String competitor : this) {
			sb.append("<BR/><B>").append(competitor).append("</B>");
		}
		sb.append("<BR/>");
		return sb.toString();
	}
}
