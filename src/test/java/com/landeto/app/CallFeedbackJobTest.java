package com.landeto.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.landeto.app.ui.CallQualityOptions;
import com.landeto.app.ui.FeedbackThankScreen;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Call-quality feedback. No code of the app starts CallQualityOptions, so it is opened as the
 * manifest lets any caller open it; the options ticked reach the backend as a=appfeedback.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFeedbackJobTest {

	@Test
	public void feedbackReachesBackend() throws Exception {
		Phone phone = CallJobTest.home("7700900631");
		phone.open(new Intent(RuntimeEnvironment.getApplication(), CallQualityOptions.class).putExtra("main_feedback_id", "3"));
		phone.screen.findViewById(R.id.checkbox_1).performClick();
		phone.screen.findViewById(R.id.checkbox_3).performClick();
		phone.tap("Send feedback");
		assertTrue(phone.follow(5000) instanceof FeedbackThankScreen);
		Phone.waitFor(() -> backendLog().contains("FEEDBACK call 7700900631 of=3 cp=1,6 up=2,8,10,12"));
	}

	static String backendLog() {
		try {
			return new String(Files.readAllBytes(new File("target/backend.log").toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
