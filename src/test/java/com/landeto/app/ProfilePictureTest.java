package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.landeto.app.ui.EditProfileScreen;
import com.landeto.app.utils.BitmapUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * EditProfileScreen's picture choice: the gallery's answer goes through the image chooser to the
 * crop step, and the cropped picture is shown as the rounded avatar (AvatarRoundingTest checks the
 * rounding's pixels).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

	@Test
	public void aPickedPictureIsCroppedAndShownRounded() throws Exception {
		EditProfileScreen screen = Robolectric.buildActivity(EditProfileScreen.class).setup().get();
		ImageView avatar = (ImageView) screen.findViewById(R.id.avatar);
		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

		// The gallery answers with a content Uri of a 300x200 picture.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media.test/images/1");
		shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

		IntentForResult crop = null;
		long end = System.currentTimeMillis() + 10000;
		while (crop == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			crop = shadowOf(screen).getNextStartedActivityForResult();
		}
		assertNotNull("the crop step was not started", crop);
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
		ShadowLooper.idleMainLooper();

		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals(BitmapUtils.getResolutionForProfileImage(), shown.getWidth());
	}
}
