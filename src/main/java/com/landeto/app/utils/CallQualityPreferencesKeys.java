/*
 * Holds the key strings for call-quality feedback data in SharedPreferences. CallQualityPreference
 * uses them both as the name of its own preferences file and as entry keys.
 */
package com.landeto.app.utils;

/**
 * Class contains constants to store and fetch feedback keys in {@link android.content.SharedPreferences}.
 */
public class CallQualityPreferencesKeys {

    /**
     * CallQualityPreference passes this as the preferences file name, not as an entry key. clear()
     * therefore wipes every entry in that file.
     */
    public static final String CALL_QUALITY_FEEDBACK_KEY = "call_quality_feedback";

    public static final String CALL_ID = "call_id";

    public static final String START_CALL_SIGNAL_STRENGTH = "start_call_signal_strength";

    public static final String END_CALL_SIGNAL_STRENGTH = "end_call_signal_strength";

    public static final String MAIN_FEEDBACK_ID = "main_feedback_id";

    public static final String CHECKED_OPTIONS = "checked_options";

    public static final String UNCHECKED_OPTIONS = "unchecked_options";

    public static final String CALL_FEEDBACK_USER_RESPONSE = "call_feedback_user_response";

    /**
     * Stored in the default shared preferences rather than the call_quality_feedback file.
     */
    public static final String CALL_QUALITY_FEEDBACK_SCREEN = "call_quality_feedback_screen";
}
