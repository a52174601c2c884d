/*
 * One typed rule made of a regular expression, kept both as text and compiled, plus an allowed
 * flag; isInit tells the containing objects whether the rule is usable.
 */
package com.landeto.app.data.beans.country;

import android.util.Log;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RE {
	private static final String THIS_FILE = "RE";
	private String type;
	Pattern pattern;
	private String patternStr;
	private boolean allowed;

	public String getPattern() {
		return patternStr;
	}

	public String getType() {
		return type;
	}

	public boolean isAllowed() {
		return allowed;
	}

	/**
	 * Compiled case-insensitively. On a syntax error the trace is printed and the previous pattern
	 * and text stay as they were, so isInit still reflects the last good pattern.
	 */
	public void setPattern(String pat) {
		try {
			pattern = Pattern.compile(pat, Pattern.CASE_INSENSITIVE);
			if (pattern != null) {
				patternStr = pat;
			}
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		}
	}

	public void setType(String typ) {
		type = typ;
	}

	public void setAllowed(boolean isAllowed) {
		allowed = isAllowed;
	}

	public String toString() {
		return "Type:" + type + ", Pattern:" + patternStr + ", Allowed:" + allowed;
	}

	public boolean isInit() {
		boolean result = false;
		if (pattern != null && patternStr != null && patternStr.length() > 0 && type != null
				&& type.length() > 0) {
			result = true;
		} else {
			Log.i(THIS_FILE, "isInit() --- its NOT init");
			result = false;
		}
		return result;
	}

}
