package com.landeto.app.data.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * RewardValuesResponse.
 * Holds the reward values returned by the server.
 * Contains methods to parse the pipe-separated response string into an object and to save
 * reward values into {@link SharedPreferences}.
 */
public class RewardValuesResponse {

    private String tellAFriendRewardInBigUnits; //Reward for tell-a-friend in big currency units
    private String fbRewardInBigUnits; //Reward for Facebook in big currency units
    private String twitterRewardInBigUnits; //Reward for Twitter in big currency units
    private String bigCurrency; //Big currency symbol
    private String freeMin; //Free minutes
    private String freeSms; //Free messages
    private String tellAFriendInSmallUnits; //Reward for tell-a-friend in small currency units
    private String earnCreditRewardInSmallUnits; //Reward for earn credit buttons in small currency units
    private String smallUnitsSymbol; //Small currency units symbol

    //Private constructor - only parseFromString() can create a new instance of this class
    private RewardValuesResponse() {
    }

    /**
     * Parse the pipe-separated string received from server into instance of {@link RewardValuesResponse}.
     * @param jsonString pipe-separated string received from server
     * @return Instance of {@link RewardValuesResponse}, or null if the response is not valid
     */
    public static RewardValuesResponse parseFromString(final String jsonString) {

        RewardValuesResponse ins = null;

        // Only strings that begin with "200|" are parsed; any other input returns null.
        if(jsonString != null && jsonString.startsWith("200|")) {
            //Example:
            //200 | 1.00 | 5.00 | 10.00 | $ | 1000 | 0 | 35 | 35 | c
            //0       1      2      3      4     5     6    7     8    9
            String  split[] = jsonString.split("[|]");
            // At least ten fields are needed for index 9. Fields are not trimmed, so any spaces
            // around the pipes are kept in the values.
            if(split.length > 9) {
                ins = new RewardValuesResponse();
                ins.tellAFriendRewardInBigUnits = split[1];
                ins.fbRewardInBigUnits = split[2];
                ins.twitterRewardInBigUnits = split[3];
                ins.bigCurrency = split[4];
                ins.freeMin = split[5];
                ins.freeSms = split[6];
                ins.tellAFriendInSmallUnits = split[7];
                ins.earnCreditRewardInSmallUnits = split[8];
                ins.smallUnitsSymbol = split[9];
            }
        }

        return ins;
    }

    /**
     * Save instance of {@link RewardValuesResponse} into {@link SharedPreferences}.
     * @param context Context used to retrieve default {@link SharedPreferences} instance.
     */
    public void saveToPreferences(Context context) {
        // Values are saved to the default preferences under fixed keys, which readers must use as
        // well.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tell_friend_reward_key", tellAFriendRewardInBigUnits);
        editor.putString("facebook_reward_key", fbRewardInBigUnits);
        editor.putString("twitter_reward_key", twitterRewardInBigUnits);
        editor.putString("big_currency_symbol_key", bigCurrency);
        editor.putString("free_minutes_key", freeMin);
        editor.putString("free_sms_key", freeSms);
        editor.putString("tell_friend_reward_in_small_units", tellAFriendInSmallUnits);
        editor.putString("earn_credit_reward_in_small_units_key", earnCreditRewardInSmallUnits);
        editor.putString("small_units_symbol_key", smallUnitsSymbol);
        // commit() writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }
}
