package com.landeto.app;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Test set-up only: Robolectric 4.18.1 (CppApkAssets.ForEachFile) lists a file below a sub-folder of
 * the asked folder by its relative path ("emoticon/emoticons/emoticons.json") where Android lists the
 * sub-folder ("emoticon"), since aapt's zip has no folder entries. This keeps the first path part once.
 * Use with @Config(shadows = ShadowAssetList.class).
 */
@Implements(AssetManager.class)
public class ShadowAssetList extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
		if (names == null) {
			return null;
		}
		Set<String> out = new LinkedHashSet<String>();
		for (String name : names) {
			out.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		}
		return out.toArray(new String[0]);
	}
}
