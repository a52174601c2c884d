/*
 * Shows the packages of one category, fetched in the background, under a cover image for that
 * category. onCreate builds the cover view and the list view in code and starts
 * RCSPackagelistGetterTask with the category id from the intent. The listener below shows a
 * progress dialog while the task runs. On a non-empty result it fills the list and swaps both
 * views into the layout's container. Tapping a row opens RCSPackageDetailScreen with that
 * package's fields and the cover bitmap as PNG bytes. The bitmap is only available once the image
 * loader has delivered the cover.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.RCSPackage;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.RCSPackagelistGetterTask;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.widget.RCSPackagelistAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RCSPackageListinCategoryScreen extends Activity {

	public static String PACKAGE_NAME = "packageName";
	/**
	 * Intent extra keys. PACKAGE_HEADING is read from the incoming intent, and with the others it
	 * is written to the detail screen's intent.
	 */
	public static final String PACKAGE_HEADING = "pkgHeading";
	public static final String PACKAGE_TYPE = "pkgType";
	public static final String PACKAGE_PRICE= "pkgPrice";
	public final static String FEATURED_IMAGE_BYTEARRAY = "featuredImageByteArray";
	public final static String PACKAGE_ID = "pkgID";
	public final static String PACKAGE_PREVIEW_IMAGE_URL = "pkgPreviewImageURL";
    /**
     * Id shared by showDialog, removeDialog and onCreateDialog for the progress dialog.
     */
    public final int DIALOG_CONNECTING = 1;
    /**
     * Last cover bitmap delivered by AnimateFirstDisplayListener. It stays null until the first
     * cover load completes.
     */
    Bitmap featuredBitmap=null;
    /**
     * Stays 0 when the intent carries no extras, and is passed as is to the fetch task.
     */
    int categoryId =0;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rcs_package_list_screen);
		
		categoryCover =new ImageView(getApplicationContext());
		// With zero height, the weights decide the split: the cover gets 4 of 10 weight units and
		// the list gets 6.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		llp.weight = 4;		
		categoryCover.setLayoutParams(llp);
		// Both views are only created here. They are not attached to listContainer until a
		// non-empty result arrives.
		listCategories=new ListView(getApplicationContext());
		listContainer = (LinearLayout)findViewById(R.id.listContainer);

		LinearLayout.LayoutParams llp1= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		llp1.weight = 6;		
		listCategories.setLayoutParams(llp1);
		
		TextView listTitle = (TextView)findViewById(R.id.listTitle);
		
		// Without extras the title keeps its layout text and categoryId stays 0.
		if(getIntent().getExtras()!=null){
			final String receivedText=  getIntent().getExtras().getString(PACKAGE_HEADING);
			categoryId = getIntent().getExtras().getInt("categoryId");
			
			listTitle.setText(receivedText);
		}
		
		LinearLayout tabContainer = (LinearLayout) findViewById(R.id.tab_container);
		tabContainer.setVisibility(View.GONE);
		
		// The list was created just above, so its child count is 0 here. In practice the fetch
		// depends only on the data plan check, and without it nothing is loaded and no dialog is
		// shown.
		if (NetworkUtils.isDataPlanAvailable() && listCategories.getChildCount()<=0) {
			new RCSPackagelistGetterTask(getApplicationContext(), categoriesOnTaskResult, categoryId).execute();
		}

	}


	ImageView categoryCover = null;
	ListView listCategories = null;
	private LinearLayout listContainer = null;

	ITaskListener<ArrayList<RCSPackage>> categoriesOnTaskResult = new ITaskListener<ArrayList<RCSPackage>>() {

		@Override
		public void onTaskResult(final ArrayList<RCSPackage> rcsPackages, Exception e) {
			
			
			// A failure while removing the progress dialog is only printed, so the result below is
			// still handled.
			try
			{
				removeDialog(DIALOG_CONNECTING);
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}

			// A null or empty result leaves the container with whatever the layout put in it.
			if (rcsPackages != null && rcsPackages.size() > 0) {
                boolean pauseOnScroll = false; // or true
                boolean pauseOnFling = true; // or false

				RCSPackagelistAdapter mAdapter = new RCSPackagelistAdapter(getApplicationContext(),R.layout.rcs_package_list_screen_item, rcsPackages);
				listCategories.setAdapter(mAdapter);

                ImageLoader imageLoader = ImageLoader.getInstance();
                // Image loading keeps running during a slow scroll and pauses only during a fling.
                PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling);
                listCategories.setOnScrollListener(listener);
				listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int currentPosition, long id) {

						// The position indexes straight into the captured rcsPackages list, which
						// is the same list the adapter shows.
						Intent platformIntent = new Intent(getApplicationContext(), RCSPackageDetailScreen.class);
						System.out.println("POSITION***  :"+currentPosition);
						platformIntent.putExtra(PACKAGE_HEADING, rcsPackages.get(currentPosition).getName());
						platformIntent.putExtra(PACKAGE_TYPE, rcsPackages.get(currentPosition).getType());
						platformIntent.putExtra(PACKAGE_PRICE, rcsPackages.get(currentPosition).getPrice());
						// If the cover has not finished loading, featuredBitmap is null and the
						// detail screen receives an empty byte array. PNG is lossless, so the
						// quality value 100 has no effect.
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						if(featuredBitmap != null)
							featuredBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						platformIntent.putExtra(FEATURED_IMAGE_BYTEARRAY, byteArray);					
						platformIntent.putExtra(PACKAGE_ID, rcsPackages.get(currentPosition).getId());
						platformIntent.putExtra(RCSPackageListScreen.PACKAGE_NAME, rcsPackages.get(currentPosition).getName());
						platformIntent.putExtra(PACKAGE_PREVIEW_IMAGE_URL,rcsPackages.get(currentPosition).getPreviewImageURL());
						startActivity(platformIntent);
					}
				});
                // RGB_565 stores 2 bytes per pixel instead of 4, and results are cached in memory
                // and on disc.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .cacheInMemory(true).cacheOnDisc(true)
                        .build();

				// The category cover is taken from the first package in the list.
				ImageLoader.getInstance().displayImage(rcsPackages.get(0).getCoverImageURL(), categoryCover, options, new AnimateFirstDisplayListener());
				// The container is cleared so the cover and then the list are its only children.
				listContainer.removeAllViews();
				listContainer.addView(categoryCover);
				listContainer.addView(listCategories);
			}
			
		}

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_CONNECTING);			
		}
	};

    /**
     * Captures each loaded cover into featuredBitmap for the click handler. It sets FIT_XY on a
     * view only the first time a given URI is seen.
     */
    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        final List<String> displayedImages = new LinkedList<String>();

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
            	featuredBitmap = loadedImage;
                ImageView imageView = (ImageView) view;
                // The scale type is set once per URI, while featuredBitmap is refreshed on every
                // successful load.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_CONNECTING:
			dialog = ProgressDialog.show(this, getString(com.landeto.app.R.string.connecting),
					getString(com.landeto.app.R.string.please_wait));
			dialog.setCancelable(true);
			break;

		}

		return dialog;
	}
}
