package com.landeto.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.landeto.app.data.beans.CallFeedbackRequest;

/**
 * Class for suppliment call quality feedback screen to be shown after call disconnection.
 */
public class CallQualityPreference {

    /**
     * Sets call quality feedback screen.
     *
     * @param context            of calling service, can be activity or service.
     * @param callQualityScreenId user response screen id.
     */
    public static void setCallQualityFeedbackScreen(final Context context,
            final int callQualityScreenId) {
        // The screen id lives in the default preferences file, not in the call_quality_feedback
        // file, so clear() does not reset it.
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // commit() writes synchronously on the calling thread; the result is ignored, so a failed
        // write goes unnoticed.
        preferences.edit()
                .putInt(CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_SCREEN,
                        callQualityScreenId).commit();
    }

    /**
     * Retuns call quality feedback screen id which was last shown to user in case of call
     * disconnection.
     *
     * @param context of calling service, can be activity or service.
     * @return call quality feedback screen id, or -1 if none was saved.
     */
    public static int getCallQualityFeedbackScreen(final Context context) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // -1 is returned until a screen id has been stored, so a stored id of -1 cannot be told
        // apart from none.
        return preferences.getInt(CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_SCREEN, -1);
    }

    /**
     * Saves call quality feedback.
     *
     * @param request call quality feedback related data.
     * @param context of calling service, can be activity or service.
     * @return boolean, true if saved successfully, otherwise false.
     */
    public static boolean saveCallQualityFeedback(final CallFeedbackRequest request,
            final Context context) {
        // All feedback fields share one private file named by CALL_QUALITY_FEEDBACK_KEY; restore
        // and clear must use the same name.
        final SharedPreferences preferences = context.getSharedPreferences(
                CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each save overwrites the previous call's values; only one pending feedback is kept at a
        // time.
        editor.putString(CallQualityPreferencesKeys.CALL_ID, request.getCallId());
        editor.putString(CallQualityPreferencesKeys.START_CALL_SIGNAL_STRENGTH, request.getScss());
        editor.putString(CallQualityPreferencesKeys.END_CALL_SIGNAL_STRENGTH, request.getEcss());
        editor.putString(CallQualityPreferencesKeys.MAIN_FEEDBACK_ID, request.getOf());
        // Returns false if the write to storage failed; the values are then not kept.
        return editor.commit();
    }

    /**
     * Retuns saved call quality feedback.
     *
     * @param context of calling service, can be activity or service.
     * @return the saved call quality feedback.
     */
    public static CallFeedbackRequest restoreCallQualityFeedback(final Context context) {
        // Always returns a new object, never null; any field not saved comes back null.
        final CallFeedbackRequest request = new CallFeedbackRequest();
        final SharedPreferences preferences = context.getSharedPreferences(
                CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_KEY, Context.MODE_PRIVATE);
        request.setCallId(
                preferences.getString(CallQualityPreferencesKeys.CALL_ID, null));
        request.setScss(preferences
                .getString(CallQualityPreferencesKeys.START_CALL_SIGNAL_STRENGTH, null));
        request.setEcss(preferences
                .getString(CallQualityPreferencesKeys.END_CALL_SIGNAL_STRENGTH, null));
        request.setOf(preferences
                .getString(CallQualityPreferencesKeys.MAIN_FEEDBACK_ID, null));
        return request;
    }

    /**
     * Clears saved respone data after service call.
     *
     * @param context of calling service, can be activity or service.
     */
    public static void clear(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(
                CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in the feedback file, including any stored by other code under the
        // same file name.
        editor.clear();
        editor.commit();
    }
}
