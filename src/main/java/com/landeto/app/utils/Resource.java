package com.landeto.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Button;

import com.landeto.app.widget.ZaldatiaStateListDrawable;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Builds backgrounds and sizes views from the vendor drawables. Every call decodes a new Bitmap;
 * nothing is cached.
 */
public class Resource {
	public static final int LARGE_HEADER = 0;
	public static final int MEDIUM_HEADER = 1;
	public static final int SMALL_HEADER = 2;
	public static final int PINK_HEADER = 3;
	public static final int BLAC_RED_DRAWABLE = 4;
	public static final int RED_BLACK_DRAWABLE = 5;
	public static final int CALL_QUALLITY_FEEDBACK_BLAC_RED_DRAWABLE = 6;

	/**
	 * Sets the background image for the given layout.
	 * 
	 * @param pActivity
	 *            The activity. This activity window must be already created.
	 * @param pViewGruop
	 *            The view group.
	 * @param pHeaderType
	 *            The header type id : Resource.LARGE_HEADER,
	 *            Resource.MEDIUM_HEADER or Resource.SMALL_HEADER.
	 */
	public static void setComponentBackground(Activity pActivity, ViewGroup pViewGruop, int pHeaderType) {
		Bitmap lBitmap = null;
		Drawable lDrawableImage = null;
		int lImageId = -1;

		// Only the three header types are handled; any other value leaves the background and
		// height unchanged.
		switch (pHeaderType) {
		case LARGE_HEADER:
		case MEDIUM_HEADER:
			lImageId = AppVenderResource.drawable.black_lines_strip;
			lBitmap = getBitmap(pActivity, AppVenderResource.drawable.black_lines_strip);
			lDrawableImage = getDrawable(lBitmap);
			break;
		case SMALL_HEADER:
			lImageId = AppVenderResource.drawable.black_lines_header_strip;
			lBitmap = getBitmap(pActivity, AppVenderResource.drawable.black_lines_header_strip);
			lDrawableImage = getDrawable(lBitmap);
			break;
		}
		if (lDrawableImage != null) {
			pViewGruop.setBackgroundDrawable(lDrawableImage);
		}

		
		Display lDisplay = pActivity.getWindow().getWindowManager().getDefaultDisplay();
		// On small displays of 320 pixels or less the view height is pinned to the decoded bitmap
		// height, with 2 extra pixels for the header strip. For example, a 40 pixel strip gives a
		// 42 pixel view.
		if (lDisplay.getHeight() <= 320) {
			if (lBitmap != null) {
				// Changes the existing LayoutParams in place without calling setLayoutParams, so
				// it takes effect at the next layout pass.
				ViewGroup.LayoutParams lLayoutParams = pViewGruop.getLayoutParams();
				lLayoutParams.height = lBitmap.getHeight()
						+ (lImageId == AppVenderResource.drawable.black_lines_header_strip ? 2 : 0);
			}
		}

	}

	/**
	 * Sets the view height in according to the background image height for the
	 * given view.
	 * 
	 * @param pActivity
	 *            The activity. This activity window must be already created.
	 * @param pViewGruop
	 *            The view group.
	 * @param pImageId
	 *            The image id.
	 */
	public static void setViewBackground(Activity pActivity, ViewGroup pViewGruop, int pImageId) {
		Bitmap lBitmap = getBitmap(pActivity, pImageId);
		Drawable lDrawableImage = getDrawable(lBitmap);
		if (lDrawableImage != null) {
			pViewGruop.setBackgroundDrawable(lDrawableImage);
		}
		ViewGroup.LayoutParams lLayoutParams = pViewGruop.getLayoutParams();
		// decodeResource returns null for an id that cannot be decoded, so this line then throws;
		// callers must pass bitmap drawables.
		lLayoutParams.height = lBitmap.getHeight();
	}

	/**
	 * Sets the height the button as the background image.
	 * 
	 * @param pActivity
	 *            The activity. This activity window must be already created.
	 * @param pButton
	 *            The button.
	 * @param pImageId
	 *            The image id.
	 */
	public static void setButtonHeight(Activity pActivity, Button pButton, int pImageId) {
		Bitmap lBitmap = getBitmap(pActivity, pImageId);
		// Same as above: a non-bitmap resource id gives a null bitmap and a NullPointerException
		// here.
		pButton.getLayoutParams().height = lBitmap.getHeight();
	}

	/**
	 * Getter for the resource width.
	 * 
	 * @param pContext
	 *            The context. This context must be already created.
	 * @param pImageId
	 *            The image id.
	 * @return The resource width.
	 */
	public static int getResourceWidth(Context pContext, int pImageId) {
		Bitmap lBitmap = getBitmap(pContext, pImageId);
		return lBitmap.getWidth();
	}

	/**
	 * Getter for the resource height.
	 * 
	 * @param pContext
	 *            The context. This context must be already created.
	 * @param pImageId
	 *            The image id.
	 * @return The resource height.
	 */
	public static int getResourceHeight(Context pContext, int pImageId) {
		Bitmap lBitmap = getBitmap(pContext, pImageId);
		return lBitmap.getHeight();
	}

	/**
	 * Getter for the user info background image.
	 * 
	 * @param pContext
	 *            The context. This activity window must be already created.
	 * @return The user info background image.
	 */
	public static Drawable getUserInfoSelectorDrawable(Context pContext) {
		return getSelectorDrawable(getBlackLinesStripBitmap(pContext), getBlackLinesStripHoverBitmap(pContext));
	}

	/**
	 * Getter for the balance background image.
	 * 
	 * @param pContext
	 *            The context. This activity window must be already created.
	 * @return The balance background image.
	 */
	public static Drawable getBalanceSelectorDrawable(Context pContext) {
		// The normal state is a fully transparent bitmap, so only the pressed or selected state
		// shows the hover strip.
		return getSelectorDrawable(getTransparentBitmap(), getBlackLinesStripHoverBitmap(pContext));
	}

	/**
	 * Getter for the tab background image.
	 * 
	 * @param pContext
	 *            The context. This activity window must be already created.
	 * @return The tab background image.
	 */
	public static Drawable getTabSelectorDrawable(Context pContext) {
		return getTabSelectorDrawable(getBlackLinesStripBitmap(pContext), getTabSelectedStateDrawable(pContext));
	}

	private static Drawable getSelectorDrawable(Bitmap pNormalStateBitmap, Bitmap pSelectedStateBitmap) {
		return new ZaldatiaStateListDrawable(pNormalStateBitmap, pSelectedStateBitmap);
	}

	private static Drawable getTabSelectorDrawable(Bitmap pNormalStateBitmap, Drawable pSelectedStateDrawable) {
		return new ZaldatiaStateListDrawable(pNormalStateBitmap, pSelectedStateDrawable);
	}

	private static Drawable getTabSelectedStateDrawable(Context pContext) {
		Resources lResources = pContext.getResources();
		return lResources.getDrawable(AppVenderResource.drawable.tab_selector_on);
	}

	/**
	 * Getter for the large progress image.
	 * 
	 * @param pContext
	 *            The context. This activity window must be already created.
	 * @return The large progress image.
	 */
	public static Bitmap getLargeProgressBitmap(Context pContext) {
		return getBitmap(pContext, AppVenderResource.drawable.progress1);
	}

	/**
	 * Getter for the small progress image.
	 * 
	 * @param pContext
	 *            The context. This activity window must be already created.
	 * @return The small progress image.
	 */
	public static Bitmap getSmallProgressBitmap(Context pContext) {
		return getBitmap(pContext, AppVenderResource.drawable.small_progress1);
	}

	private static Bitmap getTransparentBitmap() {
		// 60 by 60 with ARGB_4444 keeps the placeholder small; the drawable size is what counts
		// here, not the image quality.
		Bitmap lTransparentBitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_4444);
		int lTransparentColor = Color.TRANSPARENT;
		// Fill the bitmap with the transparent color
		lTransparentBitmap.eraseColor(lTransparentColor);

		return lTransparentBitmap;
	}

	private static Bitmap getBlackLinesStripHoverBitmap(Context pContext) {
		return getBitmap(pContext, AppVenderResource.drawable.black_lines_strip_hover);
	}

	private static Bitmap getBlackLinesStripBitmap(Context pContext) {
		return getBitmap(pContext, AppVenderResource.drawable.black_lines_strip);
	}

	private static Drawable getDrawable(Bitmap pBitmap) {
		return new ZaldatiaStateListDrawable(pBitmap);
	}

	private static Bitmap getBitmap(Context pContext, int pImageId) {
		return BitmapFactory.decodeResource(pContext.getResources(), pImageId);
	}
}
