/*
 * Lets the user set a display name and a profile picture, starting from the name and photo path
 * stored in app preferences. Choosing camera or gallery runs ImageChooserManager. The chosen file
 * is sent to CropImage for a square crop, and the cropped path becomes filePath and the shown
 * picture. Continue stores the name (falling back to the phone number) and the path. It then saves
 * a ProfileInformation through PresenceIMHandler at once if IM is logged in; otherwise it sets
 * needToSaveInfo, and the broadcast receiver makes the save and finishes when IM reports online.
 * onResume starts the IM login when it is needed.
 */
package com.landeto.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ProfileInformation;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.Methods;
import com.landeto.app.utils.ZaldatiaPreference;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

@SuppressLint("NewApi")
public class EditProfileScreen extends ActionBarActivity implements ImageChooserListener
{
	private static final int TAKE_PICTURE = 0;

	private static final int SELECT_PICTURE = 1;

	/**
	 * Bitmap sent with the profile; it is set from the stored photo, the cropped image, or
	 * readFromFile.
	 */
	private Bitmap bitmap;

	EditText etName;

	ImageView ivPic;

	ImageChooserManager imageChooserManager;

	/**
	 * First the chooser's output path, then the cropped image path. It is stored on Continue only
	 * when non-empty.
	 */
	private String filePath;

	/**
	 * 294 for camera, 291 for gallery. It is kept so reinitializeImageChooser can rebuild the
	 * manager with the same type.
	 */
	private int chooserType;

	Zaldatia zaldatia;

	ProfileInformation info;

	/**
	 * Set when Continue is pressed while IM is offline; the receiver then performs the pending
	 * save.
	 */
	boolean needToSaveInfo = false;

	PresenceIMHandler imHandler;

	private static final int REQUEST_CODE_CROP_IMAGE = 2;

	/**
	 * Acts only on an online notice while a save is pending. It clears the flag before saving, so
	 * a second notice cannot save twice.
	 */
	private BroadcastReceiver imOnlineStatusNotification = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean imOnlineStatus = intent.getBooleanExtra("key_im_online", false);
			if (imOnlineStatus)
				if (needToSaveInfo && info != null)
				{
					needToSaveInfo = false;
					PresenceIMHandler.getInstance().saveUserProfile(info);
					finish();
				}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_screen);
		zaldatia = (Zaldatia) getApplicationContext();
		ivPic = (ImageView) findViewById(R.id.avatar);
		etName = (EditText) findViewById(R.id.idetFullName);
		String imgPath = ZaldatiaPreference.getAppPrefs().getString("profile_photo_path", "");
		if (imgPath != null && imgPath.length() > 0)
		{
			// Decodes the stored photo and shows it with rounded corners at the profile-image
			// size.
			bitmap = Imageutils.getImageBitmapHandlingOOME(imgPath, -1, -1);

			ivPic.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, BitmapUtils.getResolutionForProfileImage(), BitmapUtils.getResolutionForProfileImageRadius()));
		}
		etName.setText(ZaldatiaPreference.getAppPrefs().getString("userFullName", ""));
		// Registered here and unregistered in onDestroy, so a save held back while IM is offline
		// is still made when the welcome screen of the registration flow covers this one.
		registerReceiver(imOnlineStatusNotification, new IntentFilter("com.landeto.app.ui.im.STATE_CHANGED"));

		etName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Enter key-down or the IME Done action acts like Continue. Returning false leaves
				// the editor's default handling in place.
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE ){
					onContinueClicked(null);
				}
				return false;
			}
		});

	}

	@Override
	protected void onResume()
	{
		// imHandler is set here, before any click can happen; onContinueClicked relies on it.
		imHandler = PresenceIMHandler.getInstance();
		if (!imHandler.isImLoggedIn())
			imHandler.startLogin();
		super.onResume();

	}

	@Override
	protected void onDestroy()
	{
		if (imOnlineStatusNotification != null)
		{
			unregisterReceiver(imOnlineStatusNotification);
		}
		super.onDestroy();
	}

	public void onContinueClicked(View view)
	{
		String name = etName.getText().toString().trim();
		// A blank name, for example "   " after trimming, is replaced by the stored fullPhoneNo.
		if (name.length() <= 0)
		{
			name = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");
		}
		ZaldatiaPreference.putString("userFullName", name);
		// With no new picture chosen, the previously stored photo path is left unchanged.
		if (filePath != null && filePath.length() > 0)
		{
			ZaldatiaPreference.putString("profile_photo_path", filePath);
		}
		getIntent().getExtras();
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			boolean isFromRegistrationFlow = extras.getBoolean(EnterPINScreen.KEY_isFromRegistration);
			if (isFromRegistrationFlow)
			{
				Intent intent = new Intent(getApplicationContext(), WelcomeLandetoActivity.class);
				startActivity(intent);
			}
		}
		// info is kept in a field so the receiver can save it later if IM is offline now.
		info = new ProfileInformation();
		info.setUserFullName(name);
		info.setUserImage(bitmap);
		if (imHandler.isImLoggedIn())
		{
			PresenceIMHandler.getInstance().saveUserProfile(info);
			finish();
		}
		else
		{
			needToSaveInfo = true;
		}
	}

	/**
	 * Decodes a file from the app's private storage, also storing the result in the bitmap field.
	 * Any exception is printed and null is returned.
	 */
	private Bitmap readFromFile(String filePath)
	{
		try
		{
			FileInputStream fis = openFileInput(filePath);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			return bitmap;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 291 = pick from gallery, 294 = capture with camera
		if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294))
		{

			// The manager is null when the activity was recreated during the chooser. It is
			// rebuilt from the saved chooserType and filePath.
			if (imageChooserManager == null)
			{
				reinitializeImageChooser();
			}

			// For camera captures on Samsung or Sony devices, the image path comes from Methods
			// rather than from the returned intent. An empty path shows the invalid-image toast
			// instead.
			if ((imageChooserManager.isSamsung() || imageChooserManager.isSony()) && (requestCode == 294))

			{
				filePath = Methods.getImagePathForSamsungPhones(this);

				if (filePath != null && (filePath.length() > 0))
				{
					imageChooserManager.submit(requestCode, data, filePath);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.invalid_image, Toast.LENGTH_LONG).show();
				}
			}
			else
				imageChooserManager.submit(requestCode, data);
		}
		else if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == RESULT_OK)
		{
			// CropImage returns the cropped file's path under the same image-path key it was
			// given.
			String path = data.getStringExtra("image-path");
			handleCroppedImage(path);
		}
	}

	private void reinitializeImageChooser()
	{
		// The pending filePath is passed back so the manager can find the file being chosen.
		imageChooserManager = new ImageChooserManager(this, chooserType, "Example Photos", true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

	public void OnProfilePicClicked(View view)
	{
		// Index 0 is the camera and index 1 the gallery; picSourcelistener relies on this order.
		String[] content = new String[] { getString(R.string.lbl_camera), getString(R.string.lbl_gallery) };
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setAdapter(new ArrayAdapter<String>(this, R.layout.city_spinner_dropdown_item, content), picSourcelistener);
		alertDialogBuilder.create();
		alertDialogBuilder.show();

	}

	private DialogInterface.OnClickListener picSourcelistener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Each choice builds a new manager for its type and records the path that choose()
			// returns. Failures are only printed, so the screen stays as it was.
			if (which == 0)
			{
				chooserType = 294;
				imageChooserManager = new ImageChooserManager(EditProfileScreen.this, chooserType, "Example Photos", false);
				imageChooserManager.setImageChooserListener(EditProfileScreen.this);
				try
				{
					filePath = imageChooserManager.choose();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (which == 1)
			{
				chooserType = 291;
				imageChooserManager = new ImageChooserManager(EditProfileScreen.this, chooserType, "Example Photos", true);
				imageChooserManager.setImageChooserListener(EditProfileScreen.this);
				try
				{
					filePath = imageChooserManager.choose();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Chooser errors are ignored; the picture stays as it was.
	 */
	@Override
	public void onError(final String reason)
	{

	}

	@Override
	public void onImageChosen(final ChosenImage image)
	{
		System.gc();
		// The original full-size file, not a thumbnail, is handed to the cropper.
		if (image != null)
		{
			String originalPath = image.getFilePathOriginal();
			startCropIntent(originalPath);
		}

	}

	private void startCropIntent(String filePath)
	{
		// Asks for a scaled 1:1 crop with a 200 by 200 output.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", filePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	private void handleCroppedImage(String path)
	{
		if (path != null)
		{
			// filePath is updated before decoding, so Continue stores this path even if the decode
			// below fails.
			filePath = path;
			Log.e("MyProfileScreen->CroppedImage", filePath);
			try
			{
				// Decodes at 150 by 150; running out of memory is logged and leaves the previous
				// picture shown.
				bitmap = Imageutils.getImageBitmapHandlingOOME(filePath, 150, 150);
				setDisplayPicture(bitmap);
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				Logger.e("Not enough memory.");
			}
			catch (Exception e)
			{
				System.gc();
				e.printStackTrace();
			}
		}
	}

	private void setDisplayPicture(final Bitmap bitmap)
	{

		// Posting to the view runs the rounding and display on the UI thread.
		ivPic.post(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					if (bitmap != null)
						ivPic.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, BitmapUtils.getResolutionForProfileImage(), BitmapUtils.getResolutionForProfileImageRadius()));
				}
				catch (Exception e)
				{
					System.gc();
					e.printStackTrace();
				}
			}

		});
	}
}
