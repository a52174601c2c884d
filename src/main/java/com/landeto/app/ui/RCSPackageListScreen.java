/*
 * Shows a catalogue of purchasable packages in three tabs, Top, New and Free, and lets the user
 * gift a package to a contact. Each tab owns a ListView built in code. The first time a tab is
 * selected, an RCSPackagelistGetterTask starts, and its listener fills that list and puts it at
 * index 0 of listContainer; later selections only swap the filled list back in. Picking a row
 * opens RCSPackageDetailScreen with the package's fields as extras. Gifting runs from
 * onSendGiftClicked through the contact picker result, a confirmation dialog and
 * SubscribeaPackageTask, whose listener notifies the recipient and handles balance and session
 * failures. Every task shows the DIALOG_CONNECTING progress dialog before it runs and removes it
 * when its result arrives.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.RCSCategory;
import com.landeto.app.data.beans.RCSPackage;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.RCSPackagelistGetterTask;
import com.landeto.app.task.SubscribeaPackageTask;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.widget.RCSCategorylistAdapter;
import com.landeto.app.widget.RCSPackagelistAdapter;
import com.landeto.app.widget.ZaldatiaDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Keeps one list per tab for the life of the activity, so returning to a filled tab reuses its
 * adapter instead of fetching again. listContainer holds the visible package list at index 0 and,
 * once the category listener has run, the category list after it.
 */
public class RCSPackageListScreen extends Activity {

	/**
	 * Hold the values for number of views
	 */
	public static final int NUM_VIEWS = 0;

	/**
	 * String to hold the package heading
	 */
	public static final String PACKAGE_HEADING = "pkgHeading";

	/**
	 * Extra key for the package name; row clicks put the same getName() value under both this key
	 * and PACKAGE_HEADING.
	 */
	public static String PACKAGE_NAME = "packageName";

	/**
	 * String to hold the package preview image url
	 */
	public static final String PACKAGE_PREVIEW_IMAGE_URL = "pkgPreviewImageURL";

	/**
	 * String to hold the package cover image url
	 */
	public static final String PACKAGE_COVER_IMAGE_URL = "pkgCoverImageURL";

	/**
	 * String to hold the package id
	 */
	public static final String PACKAGE_ID = "pkgID";

	/**
	 * String to hold the package price
	 */
	public static final String PACKAGE_PRICE = "pkgPrice";

	/**
	 * String to hold the package type
	 */
	public static final String PACKAGE_TYPE = "pkgType";

	/**
	 * String to hold the category Id
	 */
	public static final String CATEGORY_ID = "categoryId";
	/**
	 * String to hold the category heading
	 */
	public static final String CATEGORY_HEADING = "pkgHeading";

	/**
	 * String to hold the package desc
	 */
	public static final String PACKAGE_DESC = "packageDesc";

	/**
	 * String to hold the package size
	 */
	public static final String PACKAGE_SIZE = "packageSize";

	/**
	 * String to hold the package downloaded status
	 */
	public static final String PACKAGE_DOWNLOADED_STATUS = "packageDownloadedStatus";

	/**
	 * String to hold the package preview sound
	 */
	public static final String PACKAGE_PREVIEW_SOUND = "packagePreviewSound";

	/**
	 * String to hold the package featured image bytearray
	 */
	public static final String FEATURED_IMAGE_BYTEARRAY = "featuredImageByteArray";

	/**
	 * String to hold the package icon
	 */
	public static final String PACKAGE_ICON = "packageIcon";

	/**
	 * To save the selected package type.
	 */
	private AllPackagesListScreen.PackageTypes PackageType;

	/**
	 * Dialog identifier
	 */
	public final int DIALOG_CONNECTING = 1;

	/**
	 * List type keys
	 */
	public final String TOP = "top";
	/**
	 * NEW and FREE are sent only from the rbNew and rbFree listeners, each paired with its own
	 * result listener, while TOP also drives the first fetch in onCreate.
	 */
	public final String NEW = "new";
	public final String FREE = "free";

	/**
	 * Temp Bitmap
	 */
	Bitmap featuredBitmap = null;
	/**
	 * List to hold Packages
	 */
	ListView listTop;
	/**
	 * Each tab list is created in onCreate and stays detached until its result listener or its
	 * radio button adds it to listContainer.
	 */
	ListView listNew;
	ListView listFree;

	/**
	 * List to hold Categories
	 */
	ListView listCategories = null;

	/**
	 * Layout holding the displayed lists
	 */
	LinearLayout listContainer = null;

	/**
	 * Variable to hold Top Header
	 */
	View viewTopHeader;

	/**
	 * Variable to hold cover image urls
	 */
	String coverImageURLs[] = null;

	/**
	 * Package id sent with a gift and embedded in the IM notice; it starts empty, and while it is
	 * empty no IM is sent.
	 */
	private String id = "";
	/**
	 * Raw type from the launching intent's AllPackagesListScreen.EXTRA_TYPE extra; it is passed
	 * unchanged to every list fetch and is mapped to PackageType for the header title.
	 */
	String packageType = "";
	/**
	 * Default shared preferences, read for "session_id" when a gift subscription is sent.
	 */
	private SharedPreferences settings;
	/**
	 * Recipient number from the contact picker, kept with any leading "+"; the plus is stripped
	 * only in the value passed to SubscribeaPackageTask.
	 */
	private String giftedPhoneNumber;
	/**
	 * Handles the gift subscription response. On the OK result code it notifies the recipient over
	 * IM, records the sent gift as a message and shows a confirmation toast. An
	 * insufficient-balance code opens a dialog offering top up, an authentication failure logs out
	 * and closes the screen, and any other code shows the gift-failed toast.
	 */
	private ITaskListener<String> subscribeForGiftedListener = new ITaskListener<String>() {

		// Id returned by sendImMessage. It keeps its previous value, initially empty, when the IM
		// is skipped or the connection is down, and that value is what saveMessage records.
		private String packetID = "";
		// Fixed gift type written into the IM text, so the notice reads "gift|sticker|<id>"
		// whatever packageType is.
		private String type = "sticker";
		@Override
		public void onPreExecute() {
			// Shows the progress dialog built in onCreateDialog while the subscription request
			// runs.
			showDialog(DIALOG_CONNECTING);
		}

		@Override
		public void onTaskResult(String result, Exception ex) {
			try {
				// Guarded so that a failure while removing the progress dialog cannot stop the
				// response from being handled.
				removeDialog(DIALOG_CONNECTING);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// A failed request or a response without "resultCode" shows a failure toast.
				if (ex != null) {
					// An exception takes precedence over any result text. When both the exception
					// and the result are null, the method ends without any message.
					ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), ex);
				} else if (result != null) {
					JSONObject obj = new JSONObject(result);
					String statusCode = obj.getString("resultCode");
					// Result codes are compared case-insensitively against server strings held in
					// resources, so which branch runs depends on those resource values.
					if (statusCode
							.equalsIgnoreCase(getString(R.string.server_java_ok_resp))) {
						// Example: with id "42" the text sent is "gift|sticker|42".
						String message = "gift|" + type + "|" + id;

						if (id != null && id.length() > 0) {
							try {
								// The number passed here keeps its leading "+", unlike the one
								// sent in the subscription request.
								packetID = PresenceIMHandler.getInstance()
								.sendImMessage(giftedPhoneNumber, message,
										"");
							} catch (SmackException.NotConnectedException e) {
								// A dropped IM connection is only logged. The gift is still saved
								// and confirmed below, with packetID unchanged.
								e.printStackTrace();
							}
						}							

						// Stores a local record of the sent gift under the recipient's number,
						// with the IM packet id and the current time in milliseconds.
						ServiceFactory.getInstance().getMessageService().saveMessage(getApplicationContext(),
								getString(R.string.msg_you_sent_gift), giftedPhoneNumber, giftedPhoneNumber,
								false, false, packetID, System.currentTimeMillis(), 0, "plain", false); 
						ToastNotificationUtil.showMessageToast(
								getApplicationContext(),
								getString(R.string.msg_gift_sent));
					} else if (statusCode
							.equalsIgnoreCase(getString(R.string.server_insufficient_balance))) {
						// Builds the insufficient-balance dialog from the subscribe layout and
						// relabels its button as the top-up action.
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(
								R.layout.dialog_subscribe, null);
						TextView line1 = (TextView) view
								.findViewById(R.id.sub_line_1);
						Button button = (Button) view
								.findViewById(R.id.subscribe_now_btn);
						button.setText(getString(R.string.lbl_topup_now));
						line1.setText(getString(
								R.string.lbl_insufficent_balance_desc, ""));
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
								RCSPackageListScreen.this);
						// The top-up button dismisses the dialog before opening TopUpScreen;
						// onResume refreshes the header balance when the user comes back.
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								btelDialog.dismiss();
								Intent intent = new Intent(
										getApplicationContext(),
										TopUpScreen.class);
								startActivity(intent);
							}
						});
						btelDialog
								.setTitle(getString(R.string.lbl_insufficent_balance));
						btelDialog
								.setIcon(AppVenderResource.drawable.exclaimation);
						btelDialog.setView(view);
						// The single button only dismisses the dialog, so the gift stays unsent.
						btelDialog.setSingleButton(
								getString(R.string.lbl_verify_later),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										btelDialog.dismiss();
									}
								});
						// Showing a dialog for a finishing activity can fail with a bad window
						// token, so the dialog is skipped in that case.
						if (!isFinishing()) {
							btelDialog.show();
						}
					} else if (statusCode
							.equalsIgnoreCase(getString(R.string.java_code_aut_failure))) {
						// Clears the session through Utils.Logout and closes this screen.
						onSessionExpired();
					} else {
						ToastNotificationUtil
								.showMessageToast(
										getApplicationContext(),
										getString(R.string.lbl_gift_failed));
					}
				}
			} catch (JSONException e) {
				// A response that is not valid JSON also ends up here.
				e.printStackTrace();
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.lbl_gift_failed));
			}
		}
	};

	/**
	 * This method is called when the option activity started.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rcs_package_list_screen);
		viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(
				HeaderUtils.HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN,
				viewTopHeader);
		settings = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		// The package lists and the category list are plain ListViews created in code. They share
		// one wrap-content LayoutParams object and white one-pixel dividers, and are not inflated
		// from the layout.
		listTop = new ListView(getApplicationContext());
		listTop.setDivider(getResources().getDrawable(R.color.white));
		listTop.setDividerHeight(1);
		listContainer = (LinearLayout) findViewById(R.id.listContainer);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listTop.setLayoutParams(params);
		listTop.setVerticalFadingEdgeEnabled(false);

		listNew = new ListView(getApplicationContext());
		listNew.setDivider(getResources().getDrawable(R.color.white));
		listNew.setDividerHeight(1);
		listNew.setLayoutParams(params);
		listNew.setVerticalFadingEdgeEnabled(false);

		listFree = new ListView(getApplicationContext());
		listFree.setDivider(getResources().getDrawable(R.color.white));
		listFree.setDividerHeight(1);
		listFree.setLayoutParams(params);
		listFree.setVerticalFadingEdgeEnabled(false);

		listCategories = new ListView(getApplicationContext());
		listCategories.setLayoutParams(params);

		RadioButton rbTop = (RadioButton) findViewById(R.id.rb_Top);
		RadioButton rbNew = (RadioButton) findViewById(R.id.rb_New);
		RadioButton rbFree = (RadioButton) findViewById(R.id.rb_Free);
		// Top is checked before any listener is registered below, so no listener fires for it, and
		// its first fetch has to be started explicitly.
		rbTop.setChecked(true);

		// Without extras, packageType stays "", which matches no type and leaves PackageType null.
		// With extras that lack the key it becomes null, and the title update is skipped.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			packageType = extras.getString(AllPackagesListScreen.EXTRA_TYPE);
		}

		// "sticker", "mink" and "rbt" map to STICKERS, MINKS and RBT, ignoring case. Any other
		// non-null value leaves PackageType null when updateTitle is called.
		if (packageType != null) {
			if (packageType.equalsIgnoreCase("sticker")) {
				PackageType = AllPackagesListScreen.PackageTypes.STICKERS;
			} else if (packageType.equalsIgnoreCase("mink")) {
				PackageType = AllPackagesListScreen.PackageTypes.MINKS;
			} else if (packageType.equalsIgnoreCase("rbt")) {
				PackageType = AllPackagesListScreen.PackageTypes.RBT;
			}
			HeaderUtils.updateTitle(viewTopHeader, PackageType);
		}
		// A freshly created ListView has no child views, so on creation this always starts the Top
		// fetch.
		if (rbTop.isChecked() && listTop.getChildCount() <= 0) {
			new RCSPackagelistGetterTask(getApplicationContext(),
					categoriesTopOnTaskResult, TOP, packageType).execute();
		}

		// Each radio listener ignores the unchecked event. A list with no child views is treated
		// as not loaded and is fetched. Otherwise it replaces whatever sits at index 0 of
		// listContainer, and an empty container is left as it is.
		rbTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked && listTop.getChildCount() <= 0) {
					new RCSPackagelistGetterTask(getApplicationContext(),
							categoriesTopOnTaskResult, TOP, packageType)
							.execute();
				} else if (isChecked && listContainer != null
						&& listContainer.getChildCount() > 0) {
					// addView appends, so the list ends up at index 0 only when the view removed
					// here was the container's only child.
					listContainer.removeViewAt(0);
					listContainer.addView(listTop);
				}
			}
		});

		rbNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Same rules as the Top tab, using listNew, the NEW key and its own result
				// listener.
				if (isChecked && listNew.getChildCount() <= 0) {
					new RCSPackagelistGetterTask(getApplicationContext(),
							categoriesNewOnTaskResult, NEW, packageType)
							.execute();
				} else if (isChecked && listContainer != null
						&& listContainer.getChildCount() > 0) {
					listContainer.removeViewAt(0);
					listContainer.addView(listNew);
				}
			}
		});

		rbFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Same rules as the Top tab, using listFree, the FREE key and its own result
				// listener.
				if (isChecked && listFree.getChildCount() <= 0) {
					new RCSPackagelistGetterTask(getApplicationContext(),
							categoriesFreeOnTaskResult, FREE, packageType)
							.execute();
				} else if (isChecked && listContainer != null
						&& listContainer.getChildCount() > 0) {
					listContainer.removeViewAt(0);
					listContainer.addView(listFree);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Re-finds the header if it is missing, then refreshes the balance shown in it each time
		// the screen returns to the foreground.
		if (viewTopHeader == null) {
			viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		}
		HeaderUtils.updateBalance(viewTopHeader,
				HeaderUtils.HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN);
		super.onResume();
	}

	/**
	 * Fills listCategories from a category result and appends it after the package list, first
	 * removing any view already at index 1. An empty or null result changes nothing on screen. A
	 * tapped row opens RCSPackageListinCategoryScreen with the category's name and id.
	 */
	ITaskListener<ArrayList<RCSCategory>> categoriesOnTaskResult = new ITaskListener<ArrayList<RCSCategory>>() {

		@Override
		public void onTaskResult(final ArrayList<RCSCategory> categoryList,
				final Exception ex) {
			try {
				removeDialog(DIALOG_CONNECTING);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (categoryList != null && categoryList.size() > 0) {
				if (listContainer != null && listContainer.getChildCount() > 1) {
					listContainer.removeViewAt(1);
				}
				ArrayAdapter<RCSCategory> categorylistAdapter = new RCSCategorylistAdapter(
						getApplicationContext(),
						AppVenderResource.layout.rcs_package_list_screen_item,
						categoryList);
				listCategories.setAdapter(categorylistAdapter);
				listCategories
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> a,
									final View v, final int position,
									final long id) {
								Intent intent = new Intent(
										RCSPackageListScreen.this,
										RCSPackageListinCategoryScreen.class);
								// PACKAGE_HEADING and CATEGORY_HEADING hold the same key string
								// "pkgHeading", so the receiver can read the name under either
								// constant.
								intent.putExtra(PACKAGE_HEADING,
										categoryList.get(position).getName());
								intent.putExtra(CATEGORY_ID, categoryList.get(
										position).getId());
								startActivity(intent);
							}
						});
				listContainer.addView(listCategories);
			}
		}

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_CONNECTING);
		}
	};

	/**
	 * Result listener for the Top tab; the New and Free listeners below repeat it for their own
	 * lists. A non-empty result gets a fresh adapter, scroll and click listeners, and replaces
	 * index 0. An empty result re-shows listTop. A null result changes nothing, and the exception
	 * argument is never read.
	 */
	ITaskListener<ArrayList<RCSPackage>> categoriesTopOnTaskResult = new ITaskListener<ArrayList<RCSPackage>>() {

		@Override
		public void onTaskResult(final ArrayList<RCSPackage> rcsPackages,
				final Exception ex) {
			try {
				removeDialog(DIALOG_CONNECTING);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (rcsPackages != null && rcsPackages.size() > 0) {
				if (listContainer != null && listContainer.getChildCount() > 0) {
					listContainer.removeViewAt(0);
				}
				ArrayAdapter<RCSPackage> packagelistAdapter = new RCSPackagelistAdapter(
						getApplicationContext(),
						AppVenderResource.layout.rcs_package_list_screen_item,
						rcsPackages);

				// Once laid out, the adapter gives listTop child views, and the radio listener's
				// child-count check then treats the tab as loaded.
				listTop.setAdapter(packagelistAdapter);
				// Image loads through the shared ImageLoader continue during ordinary scrolling
				// but pause during a fling.
				boolean pauseOnScroll = false; // or true
				boolean pauseOnFling = true; // or false
				PauseOnScrollListener listener = new PauseOnScrollListener(
						ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
				listTop
						.setOnScrollListener(listener);
				listTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> a,
							final View v, final int position, final long id) {

						Intent intent = new Intent(getApplicationContext(),
								RCSPackageDetailScreen.class);
						System.out.println("POSITION***  :" + position);
						intent.putExtra(PACKAGE_HEADING, rcsPackages.get(
								position).getName());
						intent.putExtra(PACKAGE_TYPE, rcsPackages.get(position)
								.getType());
						// Price text example: price 0.0 gives the lbl_free string; a currency
						// symbol "$" with price 2.5 gives "$ 2.5".
						float price = rcsPackages.get(position).getPrice();
						String priceText = "";
						if (price == 0.0) {
							priceText = getString(R.string.lbl_free);
						} else {
							priceText = rcsPackages.get(position)
									.getCurrencySymbol()
									+ " "
									+ price;
						}
						intent.putExtra(PACKAGE_PRICE, priceText);
						intent.putExtra(PACKAGE_ID, rcsPackages.get(position).getId());
						intent.putExtra(PACKAGE_NAME, rcsPackages.get(position).getName());
						intent.putExtra(PACKAGE_PREVIEW_IMAGE_URL, rcsPackages
								.get(position).getPreviewImageURL());
						intent.putExtra(PACKAGE_COVER_IMAGE_URL, rcsPackages
								.get(position).getCoverImageURL());
						startActivity(intent);
					}
				});
				listContainer.addView(listTop);
			} else if (rcsPackages != null) { // POPULATE THE ORIGINAL LIST
				// REMOVED FROM CONTAINER
				if (listContainer != null && listContainer.getChildCount() > 0) {
					// An empty but non-null result still shows listTop, which has no adapter yet,
					// so the tab appears empty instead of keeping the previous tab's list.
					listContainer.removeViewAt(0);
				}
				listContainer.addView(listTop);
			}
		}

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_CONNECTING);
		}
	};

	/**
	 * Same handling as the Top listener, applied to listNew, including showing the bare list on an
	 * empty result.
	 */
	ITaskListener<ArrayList<RCSPackage>> categoriesNewOnTaskResult = new ITaskListener<ArrayList<RCSPackage>>() {

		@Override
		public void onTaskResult(final ArrayList<RCSPackage> rcsPackages,
				final Exception ex) {
			try {
				removeDialog(DIALOG_CONNECTING);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (rcsPackages != null && rcsPackages.size() > 0) {
				if (listContainer != null && listContainer.getChildCount() > 0) {
					listContainer.removeViewAt(0);
				}
				ArrayAdapter<RCSPackage> packagelistAdapter = new RCSPackagelistAdapter(
						getApplicationContext(),
						AppVenderResource.layout.rcs_package_list_screen_item,
						rcsPackages);
				listNew.setAdapter(packagelistAdapter);
				boolean pauseOnScroll = false; // or true
				boolean pauseOnFling = true; // or false
				PauseOnScrollListener listener = new PauseOnScrollListener(
						ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
				listNew
						.setOnScrollListener(listener);
				listNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> a,
							final View v, final int position, final long id) {

						Intent intent = new Intent(getApplicationContext(),
								RCSPackageDetailScreen.class);
						System.out.println("POSITION***  :" + position);
						intent.putExtra(PACKAGE_HEADING, rcsPackages.get(
								position).getName());
						intent.putExtra(PACKAGE_TYPE, rcsPackages.get(position)
								.getType());
						float price = rcsPackages.get(position).getPrice();
						String priceText = "";
						if (price == 0.0) {
							priceText = getString(R.string.lbl_free);
						} else {
							priceText = rcsPackages.get(position)
									.getCurrencySymbol()
									+ " "
									+ price;
						}
						intent.putExtra(PACKAGE_PRICE, priceText);
						intent.putExtra(PACKAGE_ID, rcsPackages.get(position)
								.getId());
						intent.putExtra(PACKAGE_NAME, rcsPackages.get(position).getName());
						intent.putExtra(PACKAGE_PREVIEW_IMAGE_URL, rcsPackages
								.get(position).getPreviewImageURL());
						intent.putExtra(PACKAGE_COVER_IMAGE_URL, rcsPackages
								.get(position).getCoverImageURL());
						startActivity(intent);
					}
				});
				listContainer.addView(listNew);
			} else if (rcsPackages != null) { // POPULATE THE ORIGINAL LIST
				// REMOVED FROM CONTAINER
				if (listContainer != null && listContainer.getChildCount() > 0) {
					listContainer.removeViewAt(0);
				}
				listContainer.addView(listNew);
			}
		}

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_CONNECTING);
		}
	};

	/**
	 * Same handling as the Top listener, applied to listFree, including showing the bare list on
	 * an empty result.
	 */
	ITaskListener<ArrayList<RCSPackage>> categoriesFreeOnTaskResult = new ITaskListener<ArrayList<RCSPackage>>() {

		@Override
		public void onTaskResult(final ArrayList<RCSPackage> rcsPackages,
				final Exception ex) {
			try {
				removeDialog(DIALOG_CONNECTING);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (rcsPackages != null && rcsPackages.size() > 0) {
				if (listContainer != null && listContainer.getChildCount() > 0) {
					listContainer.removeViewAt(0);
				}
				ArrayAdapter<RCSPackage> packagelistAdapter = new RCSPackagelistAdapter(
						getApplicationContext(),
						AppVenderResource.layout.rcs_package_list_screen_item,
						rcsPackages);
				listFree.setAdapter(packagelistAdapter);
				boolean pauseOnScroll = false; // or true
				boolean pauseOnFling = true; // or false
				PauseOnScrollListener listener = new PauseOnScrollListener(
						ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
				listFree
						.setOnScrollListener(listener);
				listFree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> a,
							final View v, final int position, final long id) {

						Intent intent = new Intent(getApplicationContext(),
								RCSPackageDetailScreen.class);
						System.out.println("POSITION***  :" + position);
						intent.putExtra(PACKAGE_HEADING, rcsPackages.get(
								position).getName());
						intent.putExtra(PACKAGE_TYPE, rcsPackages.get(position)
								.getType());
						float price = rcsPackages.get(position).getPrice();
						String priceText = "";
						if (price == 0.0) {
							priceText = getString(R.string.lbl_free);
						} else {
							priceText = rcsPackages.get(position)
									.getCurrencySymbol()
									+ " "
									+ price;
						}
						intent.putExtra(PACKAGE_PRICE, priceText);
						intent.putExtra(PACKAGE_ID, rcsPackages.get(position)
								.getId());
						intent.putExtra(PACKAGE_NAME, rcsPackages.get(position).getName());
						intent.putExtra(PACKAGE_PREVIEW_IMAGE_URL, rcsPackages
								.get(position).getPreviewImageURL());
						intent.putExtra(PACKAGE_COVER_IMAGE_URL, rcsPackages
								.get(position).getCoverImageURL());
						startActivity(intent);
					}
				});
				listContainer.addView(listFree);
			} else if (rcsPackages != null) { // POPULATE THE ORIGINAL LIST
				// REMOVED FROM CONTAINER
				if (listContainer != null && listContainer.getChildCount() > 0) {
					listContainer.removeViewAt(0);
				}
				listContainer.addView(listFree);
			}
		}

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_CONNECTING);
		}
	};

	/**
	 * Gift Command Handling
	 */

	private String giftedUserName;
	private String giftedContactID;

	/**
	 * Starts the gift flow; the chosen contact comes back through onActivityResult under request
	 * code 1.
	 */
	public void onSendGiftClicked(View view) {
		Intent intent = new Intent(getApplicationContext(),
				AtmeContactsSelectionScreen.class);
		intent.putExtra("respond_back_on_atme_contacts_selection", true);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK goes on to the confirmation dialog. A cancelled pick
		// leaves the stored recipient fields as they were.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				// Reads the phone number, display name and contact id extras. Only the phone
				// number is used later, by the subscription request and the IM notice.
				giftedPhoneNumber = data.getExtras().getString("phone_number");
				giftedUserName = data.getExtras().getString("display_name");
				giftedContactID = data.getExtras().getString("contact_id");

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater
						.inflate(AppVenderResource.layout.dialog_message, null);
				TextView messageText = (TextView) view
						.findViewById(AppVenderResource.id.tv_dialog_message);
				final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
						RCSPackageListScreen.this);

				btelDialog
						.setTitle(getString(R.string.lbl_package_purchase));
				btelDialog
				.setIcon(AppVenderResource.drawable.exclaimation);
				btelDialog.setView(view);
				btelDialog
						.setLeftButton(
								getString(AppVenderResource.string.lbl_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										btelDialog.dismiss();
										// The request is sent only when a data connection is
										// available; otherwise a toast reports that no GPRS or
										// Wi-Fi is available, and nothing is sent.
										if (NetworkUtils.isDataPlanAvailable()) {
											// Sends the saved session id, empty when none is
											// stored, the package id, the flag "N" and the
											// recipient number without its leading plus; for
											// example, "+12345" becomes "12345".
											new SubscribeaPackageTask(
													getApplicationContext(),
													subscribeForGiftedListener,
													settings.getString(
															"session_id",
															""), id + "",
															"N", (giftedPhoneNumber
																	.startsWith("+")) ? giftedPhoneNumber
																			.substring(1)
																			: giftedPhoneNumber)
																			.execute();
										} else {
											ToastNotificationUtil
													.showMessageToast(
															getApplicationContext(),
															getString(R.string.gprs_wifi_not_available));
										}
									}
								});
				btelDialog
						.setRightButton(
								getString(AppVenderResource.string.lbl_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										btelDialog.dismiss();
									}
								});

				if (!isFinishing()) {
					btelDialog.show();
				}
			}
		}
	}

	/**
	 * Reached only from the authentication-failure result code. It logs the user out and finishes
	 * this activity.
	 */
	private void onSessionExpired() {
		Utils.Logout(getApplicationContext());
		finish();
	}

	/**
	 * ProgressDialog.show builds the dialog and displays it at once. It is cancelable, and no
	 * cancel listener is set, so cancelling hides it without stopping the running task. Unknown
	 * ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CONNECTING:
			dialog = ProgressDialog.show(this, getString(R.string.connecting),
					getString(R.string.please_wait));
			((ProgressDialog) dialog).setCancelable(true);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
