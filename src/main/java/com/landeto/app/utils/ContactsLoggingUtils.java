/*
 * Pads text to a fixed width and opens files under external storage, while dumpTable returns
 * without writing anything.
 */
package com.landeto.app.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class ContactsLoggingUtils {
	private static final String COMMON_FILE = "mycontacts.txt";

	private static final boolean ENABLE_LOGGING = false;
	
	private static String setLength(String text) {
		String toReturn = text;

		if (null == text) {
			toReturn = "";
		}

		int maxLength = 15;
		// Pads to 15 characters; null becomes 15 spaces, and text already 15 or longer comes back
		// unchanged.
		int itrCnt = maxLength - toReturn.length();
		for (int i = 0; i < itrCnt; i++) {
			toReturn = toReturn + " ";
		}

		return toReturn;
	}

	private static FileOutputStream getStreamWriter(String filePath, boolean onStart) {
		FileOutputStream fileWriter = null;

		try {
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath);
			if (!file.exists()) {
				file.createNewFile();
			}

			// onStart is passed as the append flag, and any exception leaves the returned stream
			// null.
			fileWriter = new FileOutputStream(file, onStart);
		} catch (Exception e) {

		}

		return fileWriter;
	}

	public static void dumpTable(String data, String filePath, String headerInfo, boolean onAppStart) {
		if (!ENABLE_LOGGING) {
			return;
		}
	}
}
