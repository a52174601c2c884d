/*
 * Binds a list of Package beans to package_list_item rows, and opens the dialogs that the row taps
 * and task results call for. Each row shows the name, the price and up to six "~" separated
 * description fields. A buy tap checks the subscription flag and expiry date, then either passes
 * the package id, position and price to the KeyClickListener or shows an already-subscribed
 * dialog. Info taps show a dialog with the price next to currencySymbol; the balance listener can
 * update that symbol. The subscription listener turns a server result code into an activated,
 * session-expired, not-allowed or top-up dialog.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.ui.TopUpScreen;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description responsible for creating and managing views for Package list
 *              screen
 */
public class PackagesListAdapter extends BaseAdapter {

	public static final String THIS_FILE = "PackagesListAdapter";
	Activity mContext;
	ArrayList<com.landeto.app.data.beans.Package> mPackages;
	/**
	 * Used only by the package info dialog; it keeps this default until setCurrencySymbol is given
	 * a non-null value.
	 */
	String currencySymbol = "Rp";
	KeyClickListener listener;
	String autoRenew = "N";

	/**
	 * Keeps the passed list reference as the data source; a null list makes getCount return zero.
	 */
	public PackagesListAdapter(Activity pContext,
			ArrayList<com.landeto.app.data.beans.Package> packages, KeyClickListener listener) {
		mContext = pContext;
		mPackages = packages;
		this.listener = listener;
	}

	/**
	 * A null argument is ignored, so the previous symbol stays in place.
	 */
	public void setCurrencySymbol(String currencySymbol) {
		if (currencySymbol != null) {
			this.currencySymbol = currencySymbol;
		}
	}

	/**
	 * Returns count of available items in the list.
	 */
	@Override
	public int getCount() {
		// Zero on a null list keeps the ListView from calling getView at all.
		int count = 0;
		if (mPackages != null) {
			count = mPackages.size();
		}
		return count;
	}

	/**
	 * Returns the position itself as the item.
	 */
	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Package; callers needing the bean must index
		// mPackages themselves.
		return position;
	}

	/**
	 * Returns position id of an item.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds view for each item in the package list.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Only a missing row is inflated. A recycled row keeps its old text, so every label below
		// is set or cleared on each bind.
		if (row == null) {
			row = View.inflate(mContext, R.layout.package_list_item, null);
		}

		TextView packageName = (TextView) row.findViewById(R.id.productTitle);
		// String concatenation turns a null name into the text "null" rather than throwing.
		packageName.setText(""
				+ mPackages.get(position).getPackageName());

		TextView packagePrice = (TextView) row.findViewById(R.id.productPrice);
		// Short name and price are joined by one space, e.g. "X" and "5" give "X 5".
		packagePrice.setText(mPackages.get(position).getCurrencyShortName()
				+ " " +mPackages.get(position).getPackagePrice());

		String description = mPackages.get(position).getDescription();
		if (description != null && !description.isEmpty()) {
			// String.split drops trailing empty fields, so "a~b~c~d~e~f" gives six fields but
			// "a~b~c~d~e~" gives five and the row is cleared. Fields past the sixth are ignored.
			String []descriptionArray = description.split("~");

			TextView pkgDesc1 = (TextView) row
					.findViewById(R.id.productDescription);
			TextView pkgDesc2 = (TextView) row
					.findViewById(R.id.productDescription_2);
			TextView pkgDesc3 = (TextView) row
					.findViewById(R.id.productDescription_3);
			TextView pkgDesc4 = (TextView) row
					.findViewById(R.id.productDescription_4);
			TextView tvLblValidity = (TextView) row
					.findViewById(R.id.tv_lbl_validity);
			TextView tvLblTaxCharge = (TextView) row
					.findViewById(R.id.tv_lbl_tax_charge);

			// Fewer than six fields clears the labels, so a recycled row never shows another
			// package's text.
			if (descriptionArray != null && descriptionArray.length > 5) {
				pkgDesc1.setText(descriptionArray[0]);
				pkgDesc2.setText(descriptionArray[1]);
				pkgDesc3.setText(descriptionArray[2]);
				// Only the fourth field gets the ". " prefix.
				pkgDesc4.setText(". "+descriptionArray[3]);
				tvLblValidity.setText(descriptionArray[4]);
				tvLblTaxCharge.setText(descriptionArray[5]);
			} else {
				clearDescription(row);
			}
		} else {
			// A null or empty description clears the labels as well.
			clearDescription(row);
		}

		TextView buyPackage = (TextView) row.findViewById(R.id.buyPackage);
		// A new listener is set on every bind, so it reads the position of the current binding,
		// not a recycled one.
		buyPackage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is only read when the list still holds items.
				if (mPackages != null && mPackages.size() > 0) {
					final String packageId = mPackages.get(position)
							.getPackageId();
					String expiryDate = mPackages.get(position).getExpiryDate();
					long todaysLongTime = System.currentTimeMillis();
					// Starts as expired, so a date that fails to parse counts as expired and
					// allows a new purchase.
					boolean isPackageExpired = true;
					// Expiry dates must be dd/MM/yyyy. The parsed Date is midnight at the start of
					// that day in the default time zone.
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

					Date strDate;
					if (expiryDate != null) {
						try {
							strDate = format.parse(expiryDate);
							// Because the parsed time is midnight, a package counts as expired
							// from the start of its expiry day.
							if (System.currentTimeMillis() > strDate.getTime()) {
								isPackageExpired = true;
							} else {
								isPackageExpired = false;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					// This branch is checked first, so the subscription flag is not consulted when
					// there is no expiry date.
					if (expiryDate == null || expiryDate.length() == 0) {//If expiry date is unavailable, it is new subscription
				        listener.keyClickedIndex(packageId, position, mPackages.get(position).getPackagePrice());
					} else if (packageId != null && 
							mPackages.get(position).getIsAlreadySubscribed().equalsIgnoreCase("Y") &&
							!isPackageExpired) {
						// Subscribed with an expiry date that has not passed: the purchase is
						// blocked.
						ZaldatiaUtil.showDialog(mContext,
								mContext.getString(R.string.lbl_already_subscribed),
								mContext.getString(R.string.desc_pkg_already_subscribed));
					} else if (packageId != null &&
							mPackages.get(position).getIsAlreadySubscribed().equalsIgnoreCase("Y") &&
							isPackageExpired) {// Allow if expired.
				        listener.keyClickedIndex(packageId, position, mPackages.get(position).getPackagePrice());
					} else if (packageId != null &&
							mPackages.get(position).getIsAlreadySubscribed().equalsIgnoreCase("N")) {
				        // An unsubscribed package with an expiry date is passed on as well.
				        listener.keyClickedIndex(packageId, position, mPackages.get(position).getPackagePrice());
                    }
					else {
						// Reached when packageId is null or the flag is neither "Y" nor "N"; the
						// user sees the same already-subscribed dialog.
						ZaldatiaUtil.showDialog(mContext,
								mContext.getString(R.string.lbl_already_subscribed),
								mContext.getString(R.string.desc_pkg_already_subscribed));
					}
				}
			}
		});

		TextView packageInfoView = (TextView) row
				.findViewById(R.id.package_info_view);
		packageInfoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The info text and the info icon open the same dialog for this row.
				showSubscribePackage(position);
			}
		});
		ImageView packageInfo = (ImageView) row.findViewById(R.id.package_info);
		packageInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSubscribePackage(position);
			}
		});

		return row;
	}

	/**
	 * Empties the description, validity and tax labels of a row.
	 */
	private void clearDescription(View row) {
		((TextView) row.findViewById(R.id.productDescription)).setText("");
		((TextView) row.findViewById(R.id.productDescription_2)).setText("");
		((TextView) row.findViewById(R.id.productDescription_3)).setText("");
		((TextView) row.findViewById(R.id.productDescription_4)).setText("");
		((TextView) row.findViewById(R.id.tv_lbl_validity)).setText("");
		((TextView) row.findViewById(R.id.tv_lbl_tax_charge)).setText("");
	}

	/**
	 * Shared by both task listeners on an authentication failure: logs out, then finishes the host
	 * activity.
	 */
	private void onSessionExpired() {
		Utils.Logout(mContext);
		mContext.finish();
	}

	/**
	 * Dialog id 1 is the host activity's managed dialog, shown while the subscription task runs.
	 */
	private ITaskListener<String> subscriptionListener = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {
			mContext.showDialog(1);
		}

		@Override
		public void onTaskResult(String response, Exception e) {
			try {
				// Removed before any branch, so the dialog goes away even when the task failed or
				// the response cannot be parsed.
				mContext.removeDialog(1);

				if (e != null) {
					ToastNotificationUtil.showFailureMessageToast(mContext, e);
				} else {
					JSONObject obj = new JSONObject(response);
					// A missing resultCode throws JSONException, which the outer catch swallows.
					String resultCode = obj.getString("resultCode");
					final ZaldatiaDialog btelDialog;
					if (resultCode.equalsIgnoreCase(mContext
							.getString(R.string.server_java_ok_resp))) {
						LayoutInflater li = (LayoutInflater) mContext
								.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
						View v = li.inflate(R.layout.dialog_package_activated, null);

						TextView pkgLine4 = (TextView) v
								.findViewById(R.id.pkg_line_4);

						// The server sends the expiry as yyyy-MM-dd HH:mm:ss. It is shown as
						// dd/MM/yyyy through the lbl_validity format.
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String expiryDate = obj.getString("expiryDate");
						Date expiryDateTemp = (Date) sf.parse(expiryDate);
						String stDate = DateFormat.format("dd/MM/yyyy", expiryDateTemp).toString();
                        
						pkgLine4.setText(mContext.getString(R.string.lbl_validity,stDate));
						btelDialog = new ZaldatiaDialog(mContext);
						btelDialog.setTitle(mContext
								.getString(R.string.pckg_activated));
						btelDialog.setIcon(R.drawable.tick_icon);
						btelDialog.setView(v);
						btelDialog.setSingleButton(mContext.getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										btelDialog.dismiss();
									}
								});
						btelDialog.show();
					} else if (resultCode.equalsIgnoreCase(mContext
							.getString(R.string.java_code_aut_failure))) {
						// An authentication failure code logs the user out instead of showing a
						// dialog.
						onSessionExpired();
					} else if (resultCode.equalsIgnoreCase(mContext
							.getString(R.string.srvr_operation_not_allowed))) {
						ToastNotificationUtil.showMessageToast(mContext,
								mContext.getString(R.string.msg_operation_not_allowed));
					} else {
						LayoutInflater li = (LayoutInflater) mContext
								.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
						View v = li.inflate(R.layout.dialog_subscribe, null);

						TextView line1 = (TextView) v
								.findViewById(R.id.sub_line_1);
						Button subscribe = (Button) v
								.findViewById(R.id.subscribe_now_btn);

						subscribe.setText(mContext.getString(R.string.lbl_topup_now));
						line1.setText(mContext
								.getString(R.string.lbl_insufficent_balance_desc,""));
						btelDialog = new ZaldatiaDialog(mContext);
						subscribe.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// The dialog is dismissed before TopUpScreen starts, so it does
								// not stay behind the new screen.
								btelDialog.dismiss();
								Intent intent = new Intent(mContext,
										TopUpScreen.class);
								mContext.startActivity(intent);
							}
						});
						btelDialog.setTitle(mContext
								.getString(R.string.lbl_insufficent_balance));
						btelDialog.setIcon(R.drawable.exclaimation);
						btelDialog.setView(v);
						// The single button only dismisses; only the inline button leads to
						// top-up.
						btelDialog.setSingleButton(mContext.getString(R.string.lbl_verify_later),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										btelDialog.dismiss();
									}
								});
						btelDialog.show();
					}
				}
			} catch (Exception exception) {
				// JSON and date parse errors end here, so the user sees no message after the
				// progress dialog closes.
				exception.printStackTrace();
				if (exception instanceof JSONException) {
				}
			}
		}
	};

	/**
	 * Reuses the dialog_error_login layout, hiding its first line and forgot-password link so only
	 * the price line shows.
	 */
	private void showSubscribePackage(int position) {
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_error_login, null);

		TextView line1 = (TextView) v.findViewById(R.id.error_line_1);
		TextView line2 = (TextView) v.findViewById(R.id.error_line_2);
		// Only the amount is shown: "Rp 5000" splits into two parts and uses "5000", while a price
		// with no space is used as a whole.
		String []price = mPackages.get(position).getPackagePrice().split(" ");
		line1.setText(mContext.getString(R.string.package_info_line_1));
		// The text is HTML, so markup in package_info_line_2 is rendered.
		line2.setText(Html.fromHtml(mContext.getString(R.string.package_info_line_2,
				currencySymbol, (price.length > 1) ? price[1] : price[0])));
		line1.setVisibility(View.GONE);
		line2.setVisibility(View.VISIBLE);
		TextView forgotPassword = (TextView) v
				.findViewById(R.id.error_forgot_password);
		forgotPassword.setVisibility(View.GONE);
		final ZaldatiaDialog btelDialog = new ZaldatiaDialog(mContext);
		btelDialog.setTitle(mContext.getString(R.string.pckg_info));
		btelDialog.setIcon(R.drawable.tick_icon);
		btelDialog.setView(v);
		btelDialog.setSingleButton(mContext.getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						btelDialog.dismiss();
					}
				});
		btelDialog.show();
	}

	/**
	 * A null result is ignored. The status code is compared to server_java_ok_resp parsed as an
	 * int; on a match the balance is stored in the application object and its currency replaces
	 * currencySymbol. A status of -1 logs out.
	 */
	class CheckBalanceTaskListener implements
	    ITaskListener<com.landeto.app.data.beans.CheckBalanceResponse> {
	
            @Override
            public void onPreExecute() {
            }
            
            @Override
            public void onTaskResult(CheckBalanceResponse result, Exception e) {
                if (result != null) {
                    if (result.getStatusCode() == Integer
                            .parseInt(mContext.getString(R.string.server_java_ok_resp))) {
                        ((Zaldatia) mContext.getApplicationContext()).setBalance(result);
                        setCurrencySymbol(result.getCurrency());
                    } else if (result.getStatusCode() == -1) {
                        onSessionExpired();
                    }
                }
            }
        }
	
	/**
	 * Called only when a purchase is allowed, with the package id, the row position and the raw
	 * price string.
	 */
	public interface KeyClickListener {
        public void keyClickedIndex(String packageId, int position, String productPrice);
    }
}
