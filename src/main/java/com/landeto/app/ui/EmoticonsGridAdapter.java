/*
 * Supplies the cells of one page of an emoticon picker grid, drawn from an
 * EmoticonHelper.ImImagePage. Each getView call binds one ImImageIcon. When the selected tab is of
 * type MINK, the cell shows the icon with a name and preview row; otherwise it shows only the
 * sticker image. The image is fetched through the shared ImageLoader and, once it arrives, the
 * view is sized from screen density and the page's column count. Taps go to the KeyClickListener
 * with a string flag naming the tapped control.
 */
package com.landeto.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.utils.EmoticonHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class EmoticonsGridAdapter extends BaseAdapter {

	/**
	 * Bitmaps are decoded as ARGB_8888 and cached in memory only, so scrolling back over a page
	 * avoids reloading while nothing is written to disk.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().bitmapConfig(
			Bitmap.Config.ARGB_8888).cacheInMemory(true).cacheOnDisk(false).build();
	ImageLoader imageLoader = ImageLoader.getInstance();
	Context mContext;
	private EmoticonHelper.ImImagePage emoticons;
	private int pageNumber;
	KeyClickListener mListener;
 int keyBoardHeight =0;
	/**
	 * Read in getView for the selected tab's image type; of the constructors, only the
	 * six-argument one sets it.
	 */
	EmoticonHelper.ImImages images;

	/**
	 * Receives the tapped icon and a flag string: "false" from the name text, "true" from the
	 * preview text, and an empty string from the sticker image.
	 */
	public interface KeyClickListener {
		public void keyClickedIndex(EmoticonHelper.ImImageIcon emoticon, String isPreview);
	}

	/**
	 * Cell width in pixels: screen width divided by the page's column count, e.g. 1080 px over 4
	 * columns gives 270.0, cast to int when applied to sticker views.
	 */
	float emoWidthHeight;

	public EmoticonsGridAdapter(Context context, EmoticonHelper.ImImagePage imagePage,
			int PageNumber, KeyClickListener listener) {
		mContext = context;
		emoticons = imagePage;
		pageNumber = PageNumber;
		mListener = listener;
		emoWidthHeight =
				(float) context.getResources().getDisplayMetrics().widthPixels / emoticons.getColumns();
	}

	public EmoticonsGridAdapter(Context context, EmoticonHelper.ImImagePage imagePage,
			int PageNumber, KeyClickListener listener, int keyboardHeight) {
		mContext = context;
		emoticons = imagePage;
		pageNumber = PageNumber;
		mListener = listener;
		keyBoardHeight = keyboardHeight;
		emoWidthHeight =
				(float) context.getResources().getDisplayMetrics().widthPixels / emoticons.getColumns();
	}
	
	public EmoticonsGridAdapter(Context context, EmoticonHelper.ImImagePage imagePage,
			int PageNumber, KeyClickListener listener, int keyboardHeight , EmoticonHelper.ImImages imImages) {
		mContext = context;
		emoticons = imagePage;
		pageNumber = PageNumber;
		mListener = listener;
		keyBoardHeight = keyboardHeight;
		images = imImages;
		emoWidthHeight =
				(float) context.getResources().getDisplayMetrics().widthPixels / emoticons.getColumns();
	}

	/**
	 * convertView is reused when given, so the image, visibility and every click listener are set
	 * again on each call; otherwise a recycled cell would still report the icon it showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v =
					vi.inflate( com.landeto.app.R.layout.emoticons_item, null);
		}
		final EmoticonHelper.ImImageIcon emo = emoticons.getEmoticons().get(position);

		final LinearLayout ll_name = (LinearLayout) v.findViewById( com.landeto.app.R.id.mink_layout);
		final TextView tvName = (TextView) v.findViewById( com.landeto.app.R.id.mink_send_text);
		final TextView tvPreview = (TextView) v.findViewById( com.landeto.app.R.id.mink_preview_text);
		final ImageView ivEmoticon = (ImageView) v.findViewById( com.landeto.app.R.id.mink_img);
		final ImageView ivStickerEmoticon = (ImageView) v.findViewById(
				com.landeto.app.R.id.item);
		final ImageView only;
		// MINK cells show the icon inside the name layout with 30 px side padding and hide the
		// sticker view; every other type shows only the sticker view.
		if(images.getSelTab().getImageType().equals( EmoticonHelper.ImImageType.MINK)){
			only = ivEmoticon;
			ll_name.setVisibility(View.VISIBLE);
			ivStickerEmoticon.setVisibility(View.GONE);
			ivEmoticon.setPadding(30, 0, 30, 0);
			
			tvName.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.keyClickedIndex(emo,"false");
					
				}
			});
			
			tvPreview.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.keyClickedIndex(emo,"true");	
					
				}
			});
			
		}else{
			only = ivStickerEmoticon;
			ll_name.setVisibility(View.GONE);
			ivStickerEmoticon.setVisibility(View.VISIBLE);

		}
		
		String stickerEmo = emo.getFilename();

		// A filename without the PNG_EXTENSION suffix gets it appended; one already ending with it
		// is passed to the loader unchanged.
		if (!stickerEmo.endsWith(EmoticonHelper.PNG_EXTENSION)) {
			stickerEmo = stickerEmo + EmoticonHelper.PNG_EXTENSION;
		}

		imageLoader.displayImage(stickerEmo, only, displayOptions,
				new ImageLoadingListener() {
					public void onLoadingStarted(String imageUri, View view) {
					}

					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						DisplayMetrics dm =
								mContext.getResources().getDisplayMetrics();
						// Default used when no density case below matches. Densities are compared
						// for exact equality, so a sticker at 400 dpi matches none and keeps 45,
						// while an emoticon at 480 dpi is above DENSITY_XHIGH and gets 70.
						float actualScale = 45;
						if (emoticons
								.getParent()
								.getParent()
								.getImageType()
								.equals(EmoticonHelper.ImImageType.EMOTICON)) {
							if (dm.densityDpi == DisplayMetrics.DENSITY_XHIGH)
								actualScale = 50;
							else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
								actualScale = 25;
							else if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH)
								actualScale = 35;
							else if (dm.densityDpi > DisplayMetrics.DENSITY_XHIGH)
								actualScale = 70;

						} else if (emoticons
								.getParent()
								.getParent()
								.getImageType()
								.equals(EmoticonHelper.ImImageType.STICKER)) {
							if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
								actualScale = 60;
							else if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH)
								actualScale = 156;
							else if (dm.densityDpi == DisplayMetrics.DENSITY_XHIGH)
								actualScale = 234;
							else if (dm.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
								actualScale = 350;
							else if (dm.densityDpi == DisplayMetrics.DENSITY_XXXHIGH)
								actualScale = 830;
						}

						try {
							ImageView imageView =
									(ImageView) view;

							// MINK images are set as a BitmapDrawable at their own size; other
							// types keep the loader's image but resize the view to the cell width
							// and to the first value from getScaledDimension.
							if(emoticons.getParent().getParent().getImageType().equals( EmoticonHelper.ImImageType.MINK)){
								if (loadedImage != null) {
									Drawable d =
											new BitmapDrawable(
													mContext.getResources(), loadedImage);
									imageView.setImageDrawable(d);
								}
							}else{
								float[] dimen =
										EmoticonHelper.getScaledDimension(loadedImage.getWidth(),
												loadedImage.getHeight(), actualScale);
								imageView.getLayoutParams().width = (int) emoWidthHeight;
								imageView.getLayoutParams().height = (int) dimen[0];
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onLoadingCancelled(String imageUri,
							View view) {
					}
				});

		ivStickerEmoticon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mListener.keyClickedIndex(emo, "");
			}

		});

		return v;

	}

	public int getCount() {
		return emoticons.getEmoticons().size();
	}

	public EmoticonHelper.ImImageIcon getItem(int position) {
		return emoticons.getEmoticons().get(position);

	}

	public long getItemId(int position) {
		return position;
	}

	public int getPageNumber() {
		return pageNumber;
	}

}
