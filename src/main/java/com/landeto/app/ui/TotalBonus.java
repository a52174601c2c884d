/*
 * Shows the signed-in user's bonus history. onCreate greets the user from the default shared
 * preferences, then passes a JSON response string to parseMyBonusHistory, which fills
 * lsBonusHistory and then draws the summed total and one inflated row per entry. The ITaskListener
 * callbacks wrap a background request in a progress dialog with id 1: onPreExecute shows it, and
 * onTaskResult removes it and parses the result only when no exception came back. lsBonusHistory
 * is shared state that every parse appends to.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.BonusHistory;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class shows information about all called bonuses.
 *
 */
public class TotalBonus extends Activity implements ITaskListener<String>
{
	/**
	 * Every parse appends here and nothing clears the list, so after a second parse the total and
	 * the rows cover the entries of both responses.
	 */
	List<BonusHistory> lsBonusHistory = new ArrayList<BonusHistory>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.total_bonus);

		View viewTopHeader = findViewById(R.id.id_ViewTopHeader);

		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_TOTAL_BONUS_SCREEN, viewTopHeader);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		TextView userFullName = (TextView) findViewById(R.id.userFullName);
		// When the userFullName preference is missing, the name is empty and the label shows only
		// the greeting and a comma.
		userFullName.setText(getString(R.string.lbl_hi) + ", " + settings.getString("userFullName", ""));

		// For this input, setTotalBonusAmount sums the amounts 10, 100 and 10 to get 120. The
		// totalBonus, resultCode and resultDesc fields are never read.
		String bonusResponse = "{\"bonusHistory\": [{\"date\": \"2014-07-02\",\"information\": \"Invite friends\",\"bonusAmount\": 10},{\"date\": \"2014-05-10\",\"information\": \"Incoming call\",\"bonusAmount\": 100},{\"date\": \"2014-04-03\",\"information\": \"Invite friends\",\"bonusAmount\": 10}],\"resultCode\": 100500,\"resultDesc\": \"Success\",\"totalBonus\": 120}";
		parseMyBonusHistory(bonusResponse);
	}

	private void onSessionExpired()
	{
		Utils.Logout(this);
		finish();
	}

	public void onTopBarBackClicked(@SuppressWarnings("unused") View view)
	{
		finish();
	}

	/**
	 * The dialog id 1 links onPreExecute, onCreateDialog and onTaskResult. Activity calls
	 * onCreateDialog the first time showDialog(1) runs for that id.
	 */
	@Override
	public void onPreExecute()
	{
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 1)
		{
			return ProgressDialog.show(this, null, getString(R.string.please_wait));
		}
		else
		{
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onTaskResult(String result, Exception exception)
	{
		try
		{
			// If removeDialog throws, the failure is only logged and parsing still goes ahead.
			removeDialog(1);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (exception == null)
		{
			parseMyBonusHistory(result);
		}
	}

	private void parseMyBonusHistory(String response)
	{
		try
		{
			// Any parse error, such as a missing bonusHistory array, is caught and logged. Entries
			// added before the failure stay in the list, and neither the total nor the rows are
			// drawn.
			JSONObject jObj = new JSONObject(response);
			JSONArray jarr = jObj.getJSONArray("bonusHistory");
			for (int i = 0; i < jarr.length(); i++)
			{
				JSONObject jbonus = jarr.getJSONObject(i);
				BonusHistory bonus = new BonusHistory();
				// For a missing key, optInt returns 0 and optString returns an empty string
				// instead of throwing, so an incomplete entry still gives a row.
				bonus.bonusAmount = jbonus.optInt("bonusAmount");
				bonus.information = jbonus.optString("information");
				bonus.date = jbonus.optString("date");
				lsBonusHistory.add(bonus);
			}
			setTotalBonusAmount();
			setBonusHistory();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setTotalBonusAmount()
	{
		TextView tvTotalBonus = (TextView) findViewById(R.id.idtvTotalBonus);
		int total = 0;
		for (int i = 0; i < lsBonusHistory.size(); i++)
		{
			total = total + lsBonusHistory.get(i).bonusAmount;
		}
		// The total comes from the list rather than from the response, so it matches the rows
		// shown.
		tvTotalBonus.setText(getString(R.string.total_bonus_amount, total + ""));
	}

	private void setBonusHistory()
	{

		LinearLayout llContainer = (LinearLayout) findViewById(R.id.llBonusContainer);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

		for (int i = 0; i < lsBonusHistory.size(); i++)
		{
			// Each row is inflated with no parent, so addView gives it the container's default
			// layout params.
			View view = inflater.inflate(R.layout.row_bonus, null);
			inflateBonusOnView(view, lsBonusHistory.get(i));
			llContainer.addView(view);
		}
	}

	private void inflateBonusOnView(View view, BonusHistory bonus)
	{
		TextView tvBonusDate = (TextView) view.findViewById(R.id.tvBonusDate);
		tvBonusDate.setText(bonus.date);
		TextView tvBonusAmount = (TextView) view.findViewById(R.id.tvBonusAmount);

		tvBonusAmount.setText("Rp." + bonus.bonusAmount);
		TextView tvBonusInformation = (TextView) view.findViewById(R.id.tvBonusInformation);
		tvBonusInformation.setText(bonus.information);
	}

}
