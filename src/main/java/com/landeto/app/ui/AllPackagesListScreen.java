/*
 * Screen that shows purchasable packages: a swipeable pager of featured cover images at the top,
 * and rows of sticker, mink, rbt and call/SMS package tiles below it. onCreate fills the pager
 * from the shared ZaldatiaMain.rcsPackages list, or fetches that list with
 * RCSPackagelistGetterTask. It fills the rows from the cached JSON text in
 * ZaldatiaMain.rcsCallSMSPackagesJSON, or fetches them with AllPackagesListGetterTask. Each fetch
 * listener writes its result back into those ZaldatiaMain fields, so a later visit can skip the
 * network. Tapping a tile or a pager page starts a detail screen and passes the package's fields
 * as Intent extras.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.data.beans.RCSPackage;
import com.landeto.app.task.AllPackagesListGetterTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.RCSPackagelistGetterTask;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.HeaderUtils.HeaderTypes;
import com.landeto.app.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class AllPackagesListScreen extends Activity{

	/**
	 * Extra key under which a tapped call/SMS tile passes its position in the response's
	 * "packagesPojos" array to CallSMSPackageDetailScreen.
	 */
	protected static final String EXTRA_CALL_SMS_PKG_INDEX="call_sms_pkg_index";
	protected static final String EXTRA_TYPE=null;
	ViewPager featuredPager;
	private FeaturedPagerAdapter featuredPagerAdapter;
	View viewTopHeader;
	LinearLayout callSMSPackagesContainer,stickerPackagesContainer,minkPackagesContainer;
	public LinearLayout rbtsPackagesContainer;
	private TextView tvSeeMore,tvSeeMoreStickers,tvSeeMoreMink,tvSeeMoreRbt;
	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
	 */
	public final int DIALOG_CONNECTING=1;
	/**
	 * Holds cover URLs of featured packages only, in the same order as the list given to
	 * FeaturedPagerAdapter. The adapter reads this field for its page count and images, so it must
	 * be assigned before setAdapter is called.
	 */
	String [] coverImageURLs=null;
	RelativeLayout.LayoutParams params,linearParams;
	private RelativeLayout.LayoutParams linearParamsMink,linearParamsCS;
	/**
	 * These values are passed to RCSPackageListScreen by the "see more" links so it knows which
	 * kind of package to list.
	 */
	public static final String STICKER="sticker";
	public static final String MINK="mink";
	public static final String RBT="rbt";

	Bitmap featuredBitmap=null;

	public final String TOP="top";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.all_packages_list_screen);
		viewTopHeader=findViewById(AppVenderResource.id.id_ViewTopHeader);
		// Configures the header for this screen type; onResume later refreshes the balance using
		// the same type.
		HeaderUtils.initializeTopBarVisibilities(HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN, viewTopHeader);
		featuredPager=(ViewPager)findViewById(AppVenderResource.id.featured_pager);
		callSMSPackagesContainer=(LinearLayout)findViewById(AppVenderResource.id.callsms_packages_container);
		stickerPackagesContainer=(LinearLayout)findViewById(AppVenderResource.id.sticker_packages_container);
		minkPackagesContainer=(LinearLayout)findViewById(AppVenderResource.id.mink_packages_container);
		rbtsPackagesContainer=(LinearLayout)findViewById(AppVenderResource.id.rbt_packages_container);
		tvSeeMore=(TextView)findViewById(AppVenderResource.id.tvseemore);
		tvSeeMoreStickers=(TextView)findViewById(AppVenderResource.id.tvseemore_stickers);
		tvSeeMoreMink=(TextView)findViewById(AppVenderResource.id.tvseemore_mink);
		tvSeeMoreRbt=(TextView)findViewById(AppVenderResource.id.tvseemore_rbt);
		// Opens the call/SMS detail screen without EXTRA_CALL_SMS_PKG_INDEX, unlike the call/SMS
		// tiles built later, which pass their position.
		tvSeeMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),CallSMSPackageDetailScreen.class));
			}
		});

		tvSeeMoreStickers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),RCSPackageListScreen.class).putExtra(EXTRA_TYPE, STICKER));
			}
		});

		tvSeeMoreMink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),RCSPackageListScreen.class).putExtra(EXTRA_TYPE,MINK));
			}
		});

		tvSeeMoreRbt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),RCSPackageListScreen.class).putExtra(EXTRA_TYPE, RBT));
			}
		});

		// On the first visit there is no shared list, so it is fetched and
		// featuredCoverImagesOnTaskResult builds the pager when the result arrives. Otherwise the
		// pager is built at once. Example: if the shared list has 5 packages and those at
		// positions 1 and 3 are featured, coverImageURLs gets 2 entries, and page 0 opens the
		// package from position 1.
		if(ZaldatiaMain.rcsPackages==null)
			new RCSPackagelistGetterTask(getApplicationContext(), featuredCoverImagesOnTaskResult, true).execute();
		else
		{
			// coverImageURLs has one slot per featured package; packages that aren't featured
			// get no page.
			ArrayList<RCSPackage> featuredPackages=new ArrayList<RCSPackage>();
			ArrayList<String> featuredURLs=new ArrayList<String>();
			for(int i=0; i<ZaldatiaMain.rcsPackages.size();i++)
			{
				if(ZaldatiaMain.rcsPackages.get(i).isFeatured()){
					// Each slot matches the same index of the list passed to the adapter, which is
					// how a pager position maps back to its RCSPackage on click.
					featuredPackages.add(ZaldatiaMain.rcsPackages.get(i));
					featuredURLs.add(ZaldatiaMain.rcsPackages.get(i).getCoverImageURL());
				}

			}
			coverImageURLs=featuredURLs.toArray(new String[featuredURLs.size()]);
			featuredPagerAdapter = new FeaturedPagerAdapter(featuredPackages);
			featuredPager.setAdapter(featuredPagerAdapter);
		}
		// The rows are built from the cached text only when shouldLoadFromCache finds non-empty
		// stickers and minks arrays in it. Only the raw string is cached, so it is parsed again on
		// every visit.
		if(!shouldLoadFromCache())
			new AllPackagesListGetterTask(getApplicationContext(), allPackagesListResponseListener).execute();
		else
			try {
				JSONObject jsonObj=new JSONObject(ZaldatiaMain.rcsCallSMSPackagesJSON);
				parseAllPackagesListResponse(jsonObj);
			} catch (JSONException e) {
				// Malformed cached JSON leaves the rows empty, and no fetch is started to replace
				// it.
				e.printStackTrace();
			}
	}

	@Override
	protected void onResume() {
		if(viewTopHeader == null)
			viewTopHeader=findViewById(AppVenderResource.id.id_ViewTopHeader);
		// Runs on every resume, so the balance is re-read whenever the screen comes back to the
		// foreground, not only when it is first created.
		HeaderUtils.updateBalance(viewTopHeader,HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN);
		super.onResume();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_CONNECTING returns null.
		ProgressDialog pDialog=null;
		switch(id){
		case DIALOG_CONNECTING:
			// ProgressDialog.show displays the dialog right away. Making it cancelable lets the
			// back key dismiss it if a task never calls removeDialog.
			pDialog = ProgressDialog.show(AllPackagesListScreen.this, getString(AppVenderResource.string.connecting), getString(AppVenderResource.string.please_wait));
			pDialog.setCancelable(true);
			break;
		}
		return pDialog;
	}

	/**
	 * The public signature with a View parameter is the form an android:onClick attribute in a
	 * layout requires.
	 */
	public void onPurchasedItemsClicked(View v){
		startActivity(new Intent(getApplicationContext(),RCSSettingScreen.class));
	}

	/**
	 * Receives the featured package list. Its onPreExecute is empty, so this task never shows the
	 * connecting dialog.
	 */
	private ITaskListener<ArrayList<RCSPackage>> featuredCoverImagesOnTaskResult = new ITaskListener<ArrayList<RCSPackage>>(){

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskResult(ArrayList<RCSPackage> result, Exception exp) {
			try{
				// Wrapped so that an error while dismissing the dialog cannot stop the pager from
				// being built.
				removeDialog(DIALOG_CONNECTING);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// A null or empty result leaves the pager empty and ZaldatiaMain.rcsPackages
			// unchanged, so if it was still null the next onCreate fetches again.
			if(result!=null && result.size()>0)
			{

				// The fetched list replaces the shared ZaldatiaMain.rcsPackages, so the next time
				// this screen opens it builds the pager without a new request.
				ArrayList<RCSPackage> featuredPackages=new ArrayList<RCSPackage>();
				ArrayList<String> featuredURLs=new ArrayList<String>();
				for(int i=0; i<result.size();i++)
				{
					if(result.get(i).isFeatured()){
						featuredPackages.add(result.get(i));
						featuredURLs.add(result.get(i).getCoverImageURL());
					}

				}
				coverImageURLs=featuredURLs.toArray(new String[featuredURLs.size()]);
				ZaldatiaMain.rcsPackages=result;
				featuredPagerAdapter = new FeaturedPagerAdapter(featuredPackages);
				featuredPager.setAdapter(featuredPagerAdapter);
			}
		}
	};

	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory but
	 * drops transparency. Memory and disk caching lets tiles and pages reloaded on later visits
	 * come from cache. The same options serve every tile icon and every pager page.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565)
	.cacheInMemory(true)
	.cacheOnDisc(true).build();

	/**
	 * Its onPreExecute shows the connecting dialog and its onTaskResult removes it, so the dialog
	 * covers the whole fetch.
	 */
	ITaskListener<String> allPackagesListResponseListener=new ITaskListener<String>(){

		@Override
		public void onTaskResult(String result, Exception exp) {
			try{
				removeDialog(DIALOG_CONNECTING);
			}catch(Exception ex){
				ex.printStackTrace();
			}

			if(result!=null && result.length()>0)
			{
				try{
					JSONObject jsonObj=new JSONObject(result);
					// If "ResponseCode" is missing, getString throws; the catch below then
					// swallows it and no rows are built.
					String responseCode=jsonObj.getString("ResponseCode");
					// Rows are built first and the raw text is cached afterwards.
					// parseAllPackagesListResponse catches its own JSONException, so the text is
					// cached whenever the code is OK, even if parsing built nothing.
					if(responseCode.equalsIgnoreCase(getString(AppVenderResource.string.srvr_code_ok))){
						parseAllPackagesListResponse(jsonObj);
						ZaldatiaMain.rcsCallSMSPackagesJSON=result;
					}
					else if(responseCode.equalsIgnoreCase(getString(AppVenderResource.string.php_code_aut_failure)))
					{
						onSessionExpired();
					}
				}
				catch(JSONException exception){
					exception.printStackTrace();
				}
			}
		}

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_CONNECTING);
		}
	};


	/**
	 * Builds one tile per array entry and appends it to its container. Nothing here removes
	 * earlier tiles, so each call adds to what is already shown.
	 */
	private void parseAllPackagesListResponse(JSONObject jsonObj) {

		try{
			// "currencySymbol" and "Response" are required: getString and getJSONObject throw and
			// nothing gets built. The arrays use optJSONArray, which gives null when the key is
			// missing, so a missing array is treated as empty.
			final String currencySymbol=jsonObj.getString("currencySymbol");
			JSONObject allPkgListObj=jsonObj.getJSONObject("Response");
			JSONArray stickersPkgList=allPkgListObj.optJSONArray("stickers");
			JSONArray minksPkgList=allPkgListObj.optJSONArray("minks");
			JSONArray rbtsPkgList=allPkgListObj.optJSONArray("rbts");
			JSONArray callSMSpackagesList=allPkgListObj.optJSONArray("packagesPojos");
			// A missing array gives a length of 0, so its loop is skipped.
			int len=stickersPkgList!=null?stickersPkgList.length():0;
			for(int i=0;i<len;i++)
			{
				final String packageId=stickersPkgList.getJSONObject(i).optString("id");
				final String packageName=stickersPkgList.getJSONObject(i).optString("name");
				// optInt returns 0 for a missing or non-numeric price and truncates decimals, so
				// 2.5 becomes 2. The value is then widened to float.
				final float packagePrice=stickersPkgList.getJSONObject(i).optInt("price");
				final String packageType=stickersPkgList.getJSONObject(i).optString("type");
				final String packageIcon=stickersPkgList.getJSONObject(i).optString("icon");
				final String packagePreview=stickersPkgList.getJSONObject(i).optString("preview");
				final String packageCover=stickersPkgList.getJSONObject(i).optString("cover");
				LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout.LayoutParams params;
				ImageView imageView;
				TextView txtView;
				// The view is inflated without a parent, so its layout params are set by hand. A
				// width of 0 with weight 1 splits the row evenly; four tiles each get a quarter of
				// the width.
				final View itemView=inflator.inflate(AppVenderResource.layout.all_packages_list_screen_item, null);
				params= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				itemView.setLayoutParams(params);
				imageView=(ImageView)itemView.findViewById(AppVenderResource.id.img_image);
				txtView=(TextView) itemView.findViewById(AppVenderResource.id.tv_text);
				ImageLoader.getInstance().displayImage(packageIcon, imageView, displayOptions);
				txtView.setText(packageName);
				txtView.setGravity(Gravity.CENTER);
				// Only the icon is clickable, not the label. Every value the listener uses is a
				// final local, so each tile keeps its own package's data.
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(getApplicationContext(),RCSPackageDetailScreen.class);
						intent.putExtra("pkgHeading", packageName);
						intent.putExtra("pkgType",packageType);
						String price="";
						// A price of 0, which includes a missing price, shows the lbl_free string.
						// Otherwise float concatenation applies: with currencySymbol "$" and price
						// 3, the text is "$ 3.0".
						if(packagePrice == 0)
							price = getString(AppVenderResource.string.lbl_free);
						else
							price = currencySymbol+" "+packagePrice;
						intent.putExtra("pkgPrice", price);
						intent.putExtra("pkgID", packageId);
						intent.putExtra(RCSPackageListScreen.PACKAGE_NAME,packageName);
						intent.putExtra("pkgPreviewImageURL",packagePreview);
						intent.putExtra("pkgCoverImageURL",packageCover);
						startActivity(intent);
					}
				});

				// An entry whose type is not "sticker" (ignoring case) gets a tile built but never
				// added; a missing type reads as "" and is dropped the same way.
				if(packageType.equalsIgnoreCase("sticker")){
					stickerPackagesContainer.addView(itemView);
				}

			}

			len=minksPkgList!=null?minksPkgList.length():0;
			for(int i=0;i<len;i++)
			{
				final String packageId=minksPkgList.getJSONObject(i).optString("id");
				final String packageName=minksPkgList.getJSONObject(i).optString("name");
				final float packagePrice=minksPkgList.getJSONObject(i).optInt("price");
				final String packageType=minksPkgList.getJSONObject(i).optString("type");
				final String packageIcon=minksPkgList.getJSONObject(i).optString("icon");
				final String packagePreview=minksPkgList.getJSONObject(i).optString("preview");
				final String packageCover=minksPkgList.getJSONObject(i).optString("cover");
				LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout.LayoutParams params;
				ImageView imageView;
				TextView txtView;
				final View itemView=inflator.inflate(AppVenderResource.layout.all_packages_list_screen_item, null);
				params= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				itemView.setLayoutParams(params);
				imageView=(ImageView)itemView.findViewById(AppVenderResource.id.img_image);
				txtView=(TextView) itemView.findViewById(AppVenderResource.id.tv_text);
				ImageLoader.getInstance().displayImage(packageIcon, imageView, displayOptions);
				txtView.setText(packageName);
				txtView.setGravity(Gravity.CENTER);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(getApplicationContext(),RCSPackageDetailScreen.class);
						intent.putExtra("pkgHeading", packageName);
						intent.putExtra("pkgType",packageType);
						String price="";
						if(packagePrice == 0)
							price = getString(AppVenderResource.string.lbl_free);
						else
							price = currencySymbol+" "+packagePrice;
						intent.putExtra("pkgPrice", price);
						intent.putExtra("pkgID", packageId);
						intent.putExtra(RCSPackageListScreen.PACKAGE_NAME,packageName);
						intent.putExtra("pkgPreviewImageURL",packagePreview);
						intent.putExtra("pkgCoverImageURL",packageCover);
						startActivity(intent);
					}
				});

				// Same filter as the sticker loop: only entries typed "mink", ignoring case, are
				// added to the mink row.
				if(packageType.equalsIgnoreCase("mink")){
					minkPackagesContainer.addView(itemView);
				}

			}

			len=rbtsPkgList!=null?rbtsPkgList.length():0;
			for(int i=0;i<len;i++)
			{
				final String packageId=rbtsPkgList.getJSONObject(i).optString("id");
				final String packageName=rbtsPkgList.getJSONObject(i).optString("name");
				// Size, preview sound, description and downloaded status are read only for rbt
				// entries, because only RBTPackageDetailScreen receives them.
				final int packageSize=rbtsPkgList.getJSONObject(i).optInt("size");
				final float packagePrice=rbtsPkgList.getJSONObject(i).optInt("price");
				final String packageType=rbtsPkgList.getJSONObject(i).optString("type");
				final String packageIcon=rbtsPkgList.getJSONObject(i).optString("icon");
				final String packagePreview=rbtsPkgList.getJSONObject(i).optString("preview");
				final String packagePreviewSound=rbtsPkgList.getJSONObject(i).optString("previewSound");
				final String packageDesc=rbtsPkgList.getJSONObject(i).optString("package_desc");
				final String packageCover=rbtsPkgList.getJSONObject(i).optString("cover");
				final String isDownloaded=rbtsPkgList.getJSONObject(i).optString("downloaded");

				LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout.LayoutParams params;
				ImageView imageView;
				TextView txtView;
				final View itemView=inflator.inflate(AppVenderResource.layout.all_packages_list_screen_item, null);
				params= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				itemView.setLayoutParams(params);
				imageView=(ImageView)itemView.findViewById(AppVenderResource.id.img_image);
				txtView=(TextView) itemView.findViewById(AppVenderResource.id.tv_text);
				ImageLoader.getInstance().displayImage(packageIcon, imageView, displayOptions);
				txtView.setText(packageName);
				txtView.setGravity(Gravity.CENTER);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(getApplicationContext(),RBTPackageDetailScreen.class);
						intent.putExtra("pkgHeading", packageName);
						intent.putExtra("pkgType",packageType);
						// Unlike the sticker and mink tiles, there is no free label here, so a
						// price of 0 is sent as the symbol followed by "0.0".
						intent.putExtra("pkgPrice", currencySymbol+" "+packagePrice);
						intent.putExtra("pkgID", packageId);
						intent.putExtra(RCSPackageListScreen.PACKAGE_NAME,packageName);
						intent.putExtra("pkgPreviewImageURL",packagePreview);
						intent.putExtra("pkgCoverImageURL",packageCover);
						intent.putExtra("packageDesc",packageDesc);
						intent.putExtra("packageDownloadedStatus",isDownloaded);
						intent.putExtra("packagePreviewSound",packagePreviewSound);
						intent.putExtra("packageSize",packageSize);
						intent.putExtra("packageIcon",packageIcon);
						startActivity(intent);
					}
				});

				// Only entries typed "rbt", ignoring case, reach the row that is exposed through
				// the public rbtsPackagesContainer field.
				if(packageType.equalsIgnoreCase("rbt")){
					rbtsPackagesContainer.addView(itemView);
				}

			}

			// Call/SMS tiles use a separate layout and a fixed icon, and show the price instead of
			// the name. They are added whatever their content.
			len=callSMSpackagesList!=null?callSMSpackagesList.length():0;
			for(int i=0;i<len;i++)
			{
				final String packagename=callSMSpackagesList.getJSONObject(i).optString("packageName");
				final String packagePrice=callSMSpackagesList.getJSONObject(i).optString("packagePrice");
				LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout.LayoutParams params;
				ImageView imageView;
				TextView txtView;
				final View itemView=inflator.inflate(AppVenderResource.layout.all_packages_list_screen_item_wor, null);
				params= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				itemView.setLayoutParams(params);
				imageView=(ImageView)itemView.findViewById(AppVenderResource.id.img_image);
				txtView=(TextView) itemView.findViewById(AppVenderResource.id.tv_text);
				imageView.setImageResource(AppVenderResource.drawable.world_call_icon);
				txtView.setText(packagePrice);
				txtView.setGravity(Gravity.CENTER);
				// The loop variable i changes on each pass, so it is copied into a final local
				// that the listener can capture; each tile therefore sends its own array position.
				final int tempIndex = i;
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent callSMSPackageDetailScreen = new Intent(getApplicationContext(),CallSMSPackageDetailScreen.class);
						callSMSPackageDetailScreen.putExtra(EXTRA_CALL_SMS_PKG_INDEX, tempIndex);
						startActivity(callSMSPackageDetailScreen);
					}
				});

				callSMSPackagesContainer.addView(itemView);

			}

		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one cover page per featured package. The package list it holds and the outer
	 * coverImageURLs array are built in the same loop, so the same position refers to the same
	 * package in both.
	 */
	private class FeaturedPagerAdapter extends PagerAdapter {
		private ArrayList<RCSPackage> rcsPackages=null;
		public FeaturedPagerAdapter(ArrayList<RCSPackage> rcsPackages) {
			this.rcsPackages = rcsPackages;
		}

		@Override
		public int getCount() {
			// The count comes from coverImageURLs, not from the adapter's own list; both are
			// rebuilt together before each new adapter is created.
			return coverImageURLs!=null && coverImageURLs.length>0?coverImageURLs.length:0;
		}

		/**
		 * Create the page for the given position.  The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from
		 * {@link #finishUpdate(android.view.View)}.
		 *
		 * @param collection The containing View in which the page will be shown.
		 * @param position The page position to be instantiated.
		 * @return Returns an Object representing the new page.  This does not
		 * need to be a View, but can be some other container of the page.
		 */
		@Override
		public Object instantiateItem(View collection, final int position) {
			// FIT_XY stretches the cover to fill the page without keeping its aspect ratio.
			ImageView view=new ImageView(AllPackagesListScreen.this);
			view.setScaleType(ScaleType.FIT_XY);
			if(coverImageURLs!=null && coverImageURLs.length>0)
			{
				// The image loads asynchronously into the view, which is added to the pager at
				// once so the page exists before the bitmap arrives.
				ImageLoader.getInstance().displayImage(coverImageURLs[position], view, displayOptions);
				((ViewPager)collection).addView(view,0);

				// The click reads the package at the same position. pkgPrice here is the raw
				// getPrice() value, not the currency-prefixed text the tiles build.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(getApplicationContext(),RCSPackageDetailScreen.class);
						intent.putExtra("pkgHeading", rcsPackages.get(position).getName());
						intent.putExtra("pkgType", rcsPackages.get(position).getType());
						intent.putExtra("pkgPrice", rcsPackages.get(position).getPrice());
						intent.putExtra("pkgID", rcsPackages.get(position).getId());
						intent.putExtra(RCSPackageListScreen.PACKAGE_NAME, rcsPackages.get(position).getName());
						intent.putExtra("pkgPreviewImageURL", rcsPackages.get(position).getPreviewImageURL());
						intent.putExtra("pkgCoverImageURL", rcsPackages.get(position).getCoverImageURL());
						startActivity(intent);
					}
				});
			}
			return view;
		}

		/**
		 * Remove a page for the given position.  The adapter is responsible
		 * for removing the view from its container, although it only must ensure
		 * this is done by the time it returns from {@link #finishUpdate(android.view.View)}.
		 *
		 * @param collection The containing View from which the page will be removed.
		 * @param position The page position to be removed.
		 * @param view The same object that was returned by
		 * {@link #instantiateItem(android.view.View, int)}.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView((ImageView)view);
		}

		/**
		 * Determines whether a page View is associated with a specific key object
		 * as returned by instantiateItem(android.view.View, int). This method is
		 * required for a PagerAdapter to function properly.
		 *
		 * @param view Page View to check for association with object
		 * @param object Object to check for association with view
		 * @return Returns true if view is associated with the key object object.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a reference
			// comparison is enough.
			return view==((ImageView)object);
		}

		/**
		 * Called when a change in the shown pages has been completed.  At this
		 * point you must ensure that all of the pages have actually been added or
		 * removed from the container as appropriate.
		 * @param arg0 The containing View which is displaying this adapter's
		 * page views.
		 */
		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		/**
		 * Returns null, so the pager stores no adapter state, and restoreState above ignores
		 * whatever it receives.
		 */
		@Override
		public Parcelable saveState() {return null;}

		@Override
		public void startUpdate(View arg0) {}
	}

	/**
	 * Logs out, then finishes so the user does not stay on a screen that relies on the expired
	 * session.
	 */
	private void onSessionExpired(){
		Utils.Logout(getApplicationContext());
		finish();
	}

	/**
	 * Returns true only when the cached text parses and both its stickers and minks arrays are
	 * non-empty. A null or empty string returns false. A missing array makes optJSONArray return
	 * null, so length() throws; the catch then leaves the result false and a fetch follows.
	 */
	private boolean shouldLoadFromCache()
	{
		boolean fetchData=false;
		String json=ZaldatiaMain.rcsCallSMSPackagesJSON;
		if(json!=null && json.length()!=0)
			try{
				JSONObject jobj=new JSONObject(json);
				jobj=jobj.getJSONObject("Response");
				JSONArray jstick=jobj.optJSONArray("stickers");
				JSONArray jmink=jobj.optJSONArray("minks");
				// Only stickers and minks are checked, so a cached response with no "rbts" or
				// "packagesPojos" array still counts as usable; parseAllPackagesListResponse
				// treats a missing one as empty.
				if(jstick.length()!=0 && jmink.length()!=0)
					fetchData=true;
			}catch( Exception ex){};
			return fetchData;

	}

	public enum PackageTypes{
		STICKERS,MINKS,PACKAGES,RBT;
	}
}
