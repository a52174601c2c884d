/*
 * Callbacks for sending a file and for a finished send, tagged with one of the FILE_TYPE codes.
 */
package com.landeto.app.interfaces;

import android.net.Uri;

public interface FileTransferListener {

	int FILE_TYPE_IMAGE = 101;
	int FILE_TYPE_VIDEO = 102;
	int FILE_TYPE_AUDIO = 103;

	void onSendingFile(String transactionID, Uri imageUri, String
			message_type_key, long transferID_key, int senderImage);
	
	void onFileSent(String imagePath, int file_type, Uri imageUri,
			long transferID, int SentReceivedImage);
}
