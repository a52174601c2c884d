/*
 * Applies a font loaded from the app's assets to spanned text. A process-wide map caches each
 * loaded font by asset name, so any number of spans share one Typeface per name.
 */
package com.landeto.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text in a font from the app's assets, e.g. "Signika-Regular.otf". Each font is
 * loaded once.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	/**
	 * Shared by every span and guarded by synchronizing on the map itself, so two spans built on
	 * different threads cannot both load the same asset.
	 */
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private final Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		synchronized (typefaces) {
			Typeface loaded = typefaces.get(typefaceName);
			if (loaded == null) {
				// Loads through the application context's asset manager.
				loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
						typefaceName);
				typefaces.put(typefaceName, loaded);
			}
			typeface = loaded;
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Measuring and drawing both set the same font, so the widths used for layout match the
		// glyphs drawn.
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
