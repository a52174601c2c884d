package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.RCSPackageDownloadTask;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.UnzipFileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A downloaded sticker package as DownloadListenerService takes it from the DownloadManager:
 * UnzipFileUtility unpacks the zip (the backend's shape: <id>.json and the pictures at its root)
 * into <DirectoryName>/<id>/ and the package is loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class PackageUnzipTest {

	private static final String MANIFEST = "{\"packageID\":\"%s\",\"packageName\":\"Test %s\",\"type\":\"sticker\","
			+ "\"icon\":\"icon.png\",\"preview\":\"preview.png\",\"images\":[\"1.png\",\"2.png\"]}";

	@Test
	public void aDownloadedPackageIsUnzippedAndLoaded() throws Exception {
		String id = "2901";
		Intent event = download(id, id + ".json", String.format(MANIFEST, id, id), "icon.png", "i", "preview.png", "p",
				"1.png", "one", "2.png", "two");

		assertTrue(event.getBooleanExtra(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED, false));
		File folder = new File(UnzipFileUtility.DirectoryName, id);
		assertEquals("two", read(new File(folder, "2.png")));
		assertTrue(new File(folder, id + ".json").exists());
		assertFalse(zip(id).exists());
	}

	/**
	 * Asks the app to download the package as its package screen does, plays the DownloadManager
	 * finishing it with a zip of these entries (name, content, ...), and returns the app's
	 * package-download event.
	 */
	private Intent download(String id, String... entries) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("rcs_download_type", "sticker").commit();
		final AtomicReference<String> enqueued = new AtomicReference<String>();
		new RCSPackageDownloadTask(app, id, "Test " + id, new ITaskListener<String>() {
			@Override
			public void onTaskResult(String result, Exception ex) {
				enqueued.set(result);
			}

			@Override
			public void onPreExecute() {
			}
		}).execute();
		await(enqueued);
		long downloadId = PreferenceManager.getDefaultSharedPreferences(app).getLong(RCSPackageDownloadTask.Download_ID, -1);

		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		shadowOf(shadowOf(manager).getRequest(downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		zip(id).getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip(id)));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));

		AtomicReference<Intent> event = new AtomicReference<Intent>();
		long end = System.currentTimeMillis() + 10000;
		while (event.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if ("com.landeto.app.chat.message.package.download.EVENT".equals(sent.getAction())) {
					event.set(sent);
				}
			}
		}
		assertNotNull("no package-download event", event.get());
		return event.get();
	}

	private static void await(AtomicReference<String> result) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (result.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNotNull("the download was not enqueued", result.get());
	}

	private static File zip(String id) {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + id + ".zip");
	}

	private static String read(File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
