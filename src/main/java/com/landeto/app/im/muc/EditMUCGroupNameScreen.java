/*
 * Lets the user rename a group room and pick, crop and upload a new avatar for it. onCreate reads
 * the room jid and name from the intent extras and fills the name field and the avatar, taking the
 * avatar from the memory cache or loading it from disk on a single-thread executor. A camera or
 * gallery pick goes through ImageChooserManager: the activity result is handed to submit, which
 * leads to onImageChosen; that opens the crop screen, and the crop result sets filePath and the
 * preview. Saving sends the new name to MUCUtil and ChatORMManager, uploads the image at filePath
 * when there is one and a data connection, and then finishes. chooserType and filePath are written
 * to the saved state so the chooser can be rebuilt if the activity is recreated while a picker is
 * open.
 */
package com.landeto.app.im.muc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.ImageDiskLoaderWorker;
import com.landeto.app.task.UploadGroupAvatarTask;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.Methods;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMUCGroupNameScreen extends ActionBarActivity implements
		ITaskListener<String>, ImageChooserListener {

	private static final int TAKE_PICTURE = 0;

	private static final int SELECT_PICTURE = 1;

	/**
	 * Request code for the crop screen, kept apart from the chooser codes 291 and 294 so
	 * onActivityResult can tell a crop result from a pick result.
	 */
	private static final int REQUEST_CODE_CROP_IMAGE = 2;

	/**
	 * Chooser type of the last pick (291 or 294); it is saved with the instance state so
	 * reinitializeImageChooser can rebuild the manager with the same type.
	 */
	private int chooserType;

	/**
	 * Use to handle multiple task
	 */
	public ExecutorService executorService = null;

	// chooser variable
	private ImageChooserManager imageChooserManager;
	/**
	 * Image to upload as the avatar when saving. It is set by choose(), replaced by the
	 * Samsung/Sony camera path or the cropped file, and reset to empty when a pick or crop is
	 * cancelled; empty means no upload.
	 */
	private String filePath = "";

	/**
	 * Avatar preview, assigned in onCreate and updated by setDisplayPicture after a crop.
	 */
	ImageView groupAvatar;

	Uri mImageCaptureUri = null;

	/**
	 * Dialog callback: 0 captures a photo from the camera, 1 picks one from
	 * the gallery.
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				// chooserType is set before choose() so onSaveInstanceState can store it if the
				// activity is destroyed while the picker is open.
				chooserType = 294;
				imageChooserManager = new ImageChooserManager(
						EditMUCGroupNameScreen.this, 294, "Sample Messenger",
						false);
				imageChooserManager
						.setImageChooserListener(EditMUCGroupNameScreen.this);
				try {
					// choose() opens the external picker and returns a path; the picked image
					// itself arrives later through onActivityResult and onImageChosen. On an
					// exception the trace is printed and filePath keeps its old value.
					filePath = imageChooserManager.choose();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (which == 1) {
				chooserType = 291;
				imageChooserManager = new ImageChooserManager(
						EditMUCGroupNameScreen.this, 291, "Sample Messenger",
						true);
				imageChooserManager
						.setImageChooserListener(EditMUCGroupNameScreen.this);
				try {
					filePath = imageChooserManager.choose();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group_name_layout);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.co_menu_edit_group_info));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		
		// One worker thread loads avatars from disk one at a time; it is shut down in onDestroy.
		executorService = Executors.newFixedThreadPool(1);

		// Requires the extras "contact_number" (the room jid) and "roomName"; the code does not
		// handle missing extras.
		Bundle extras = getIntent().getExtras();
		String roomjid = extras.getString("contact_number");
		String groupName = extras.getString("roomName");
		String roomAvatar = roomjid;

		// The room jid is used as the cache key, the view tag and the load key, so nothing is
		// looked up when it is null or empty.
		if (roomAvatar != null && roomAvatar.length() > 0) {
			groupAvatar = (ImageView) findViewById(R.id.img_Group_Avatar);

			groupAvatar.setTag(roomjid);
			// A cache hit shows the bitmap at once; a miss queues a disk load on the executor.
			Bitmap bitmap = Zaldatia.getBitmapFromMemCache(roomjid);

			if (bitmap != null) {
				groupAvatar.setImageBitmap(bitmap);
			} else {
				PhotoToLoad photo = new PhotoToLoad(groupAvatar, roomjid,
						roomjid);
				executorService.execute(new ImageDiskLoaderWorker(photo));
			}
		}

		EditText group_name = (EditText) findViewById(R.id.groupnameInputField);
		group_name.setText(groupName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_save_group, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		// Respond to the action bar's Up/Home button
		if (id == android.R.id.home) {
			onBackPressed();
			result = true;
		} else {
			// After onNextBtnClick runs, the item is still passed to super, which gives the
			// method's return value.
			if (id == R.id.idmenu_save_group)
				onNextBtnClick(item);

			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void onCancelBtnClick(View v) {
		finish();
	}

	public void onNextBtnClick(MenuItem item) {

		TextView group_name = (TextView) findViewById(R.id.groupnameInputField);
		// Disabled so a second tap cannot save twice; it is enabled again only when the name is
		// empty, because a valid save finishes the activity.
		item.setEnabled(false);

		if (group_name.getText().length() == 0) {
			ToastNotificationUtil.showMessageToast(getApplicationContext(),
                    getString(R.string.lbl_enter_group_name));
			item.setEnabled(true);
		} else {
			hideKeyboard();
			String roomjid = getIntent().getExtras().getString("contact_number");
			// The new name is sent to the room as its subject and also stored locally.
			MUCUtil.getInstance().changeSubject(roomjid,
					group_name.getText().toString());
			ChatORMManager.getInstance().roomSubjectChanged(roomjid,
					group_name.getText().toString());

			// Check for GPRS/WiFi
			if (NetworkUtils.isDataPlanAvailable() && filePath != null
					&& filePath.length() > 0) {
				new UploadGroupAvatarTask(filePath, roomjid)
						.execute(new Void[] {});
			}

			finish();
		}
	}

	/**
	 * Hides the soft keyboard.
	 */
	public void hideKeyboard() {
		TextView group_name = (TextView) findViewById(R.id.groupnameInputField);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(group_name.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		// shutdownNow drops queued disk loads and interrupts a running one, since the views they
		// would fill are being destroyed.
		executorService.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Hit when user want to capture a photo from camera
	 * 
	 * @param view
	 */
	public void onCameraClicked(View view) {
		// A new manager is built for each pick; the listener set here is the one submit calls back
		// through onImageChosen.
		chooserType = 294;
		imageChooserManager = new ImageChooserManager(this,
				294, "Sample Messenger",
				false);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hit when user want to select a photo from gallery
	 * 
	 * @param view
	 */
	public void onGalleryClicked(View view) {
		chooserType = 291;
		imageChooserManager = new ImageChooserManager(this,
				291, "Sample Messenger",
				true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 291 and 294 are the chooser types given to ImageChooserManager, and the same values come
		// back here as request codes.
		if (resultCode == RESULT_OK
				&& (requestCode == 291 || requestCode == 294)) {

			// The manager is null when the activity was recreated while the picker was open; it is
			// rebuilt from the restored chooserType and filePath.
			if (imageChooserManager == null) {
				reinitializeImageChooser();
			}
			// For a Samsung or Sony camera result the photo path comes from
			// Methods.getImagePathForSamsungPhones and is passed to submit. An empty path shows an
			// invalid-image toast and submits nothing.
			if ((imageChooserManager.isSamsung() || imageChooserManager
					.isSony()) && requestCode == 294) {
				filePath = Methods.getImagePathForSamsungPhones(this);
				if (filePath != null && filePath.length() > 0)
					imageChooserManager.submit(requestCode, data, filePath);
				else {
					Toast.makeText(getApplicationContext(),
							R.string.invalid_image, Toast.LENGTH_LONG).show();
				}
			} else {
				imageChooserManager.submit(requestCode, data);
			}
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE
				&& resultCode == RESULT_OK) {
			// The crop screen returns the cropped file under the same "image-path" key that
			// startCropIntent sent.
			String path = data.getStringExtra("image-path");
			handleCroppedImage(path);
		} else if (resultCode != RESULT_OK
				&& (requestCode == 291 || requestCode == 294 || requestCode == REQUEST_CODE_CROP_IMAGE)) {
			// A cancelled capture, pick or crop leaves no new avatar to upload.
			filePath = "";
		}
	}

	/**
	 * Process the cropped image captured as a result of REQUEST_CODE_CROP_IMAGE
	 * Request
	 * 
	 * @param cropImagePath
	 */
	private void handleCroppedImage(String cropImagePath) {
		// A null path leaves filePath and the preview as they were.
		if (cropImagePath != null) {
			filePath = cropImagePath;
			// Decoded at 120x120, the same size set as the crop output in startCropIntent.
			Bitmap b = Imageutils.getImageBitmapHandlingOOME(filePath, 120, 120);
			setDisplayPicture(b);
		}
	}

	/**
	 * Sets the group avatar image view to the given bitmap.
	 * 
	 * @param bitmap
	 */
	private void setDisplayPicture(final Bitmap bitmap) {
		if (bitmap != null) {

			Log.e("Groupname screen", filePath);
			try {
				// post runs the update on the thread that owns the view.
				groupAvatar.post(new Runnable() {

					@Override
					public void run() {
						groupAvatar.setImageBitmap(bitmap);
					}
				});
			} catch (OutOfMemoryError e) {
				System.gc();
				Logger.e("Not enough memory.");
			} catch (Exception e) {
				System.gc();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onTaskResult(String result, Exception exception) {
		// Shows the "msg" of the second element of the "Response" array: for
		// {"Response":[{},{"msg":"Saved"}]} the toast reads "Saved". A failed task or a response
		// without that shape shows nothing.
		if (exception == null) {

			try {
				JSONObject response = new JSONObject(result);

				JSONArray array = response.getJSONArray("Response");
				String msg = array.getJSONObject(1).optString("msg");
				ToastNotificationUtil.showMessageToast(getApplicationContext(), msg);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Callback when image is selected from both gallery or camera capture
	 * intent. Just take to the crop activity screen, for orientation etc.
	 */
	@Override
	public void onImageChosen(ChosenImage image) {
		System.gc();
		// The small thumbnail, not the full image, is what gets cropped and later uploaded.
		String originalPath = image.getFileThumbnailSmall();
		startCropIntent(originalPath);
	}

	/**
	 * Start the Crop activity screen for given image
	 * 
	 * @param src
	 *            original file path
	 */
	private void startCropIntent(String src) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", src);
		intent.putExtra("scale", true);
		// A 1:1 aspect ratio with a 120x120 output gives a square avatar.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);

		// The result comes back to onActivityResult under REQUEST_CODE_CROP_IMAGE.
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	public void onError(String reason) {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads back the values written in onSaveInstanceState so reinitializeImageChooser can use
		// them after recreation.
		if (savedInstanceState != null) {
			if (savedInstanceState
					.containsKey("chooser_type"))
				chooserType = savedInstanceState
						.getInt("chooser_type");

			if (savedInstanceState.containsKey("media_path"))
				filePath = savedInstanceState
						.getString("media_path");

		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
	}

	/**
	 * Re-initialize image chooser automatically on configuration changes like
	 * orientation change.
	 */
	private void reinitializeImageChooser() {
		// Built from the saved chooserType; reinitialize gives the manager the path returned by
		// the earlier choose().
		imageChooserManager = new ImageChooserManager(this, chooserType,
				"Sample Messenger", true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

}
