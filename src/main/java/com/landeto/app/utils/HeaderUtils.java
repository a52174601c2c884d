/*
 * Configures a shared top bar inside a given container view for each screen type: which of the
 * logo, title, search and back icons show, the title text, and the phone-number and balance
 * labels. initializeTopBarVisibilities maps a HeaderTypes value to four boolean flags for
 * initializeTopBar, then fills the title through setTitle for every group that shows the title
 * instead of the logo. Both public entry points that take a HeaderTypes store it in the static
 * currentType, which setMDNAndBalance reads to pick the balance format. All text is resolved
 * through the static Zaldatia.context, and updateTitle separately titles package-list screens by
 * AllPackagesListScreen.PackageTypes.
 */
package com.landeto.app.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.ui.AllPackagesListScreen;

public class HeaderUtils {

    /**
     * The type passed most recently to updateBalance or initializeTopBarVisibilities. Being
     * static, it is one value for the whole process, shared across every container, so a later
     * call for another screen replaces it.
     */
    public static HeaderTypes currentType;

    /**
     * Stores the type before setMDNAndBalance runs so its format choice sees this screen's type,
     * and never touches visibility. A null type leaves currentType null, and the compareTo in
     * setMDNAndBalance then throws whenever a non-empty package name is present.
     */
    public static void updateBalance(View container, HeaderTypes type){
        currentType = type;
        setMDNAndBalance(container);
    }

    /**
     * A null headerType throws NullPointerException at the switch. Every HeaderTypes constant has
     * a case, and the booleans passed on are, in order, logo, balance, back and search.
     */
    public static void initializeTopBarVisibilities(HeaderTypes headerType, View container){
        currentType = headerType;
        switch (headerType){
            case E_SIGNUP_LOGIN_SCREEN:
            case E_TERMS_SCREEN:
            case E_ENTER_CODE_SCREEN:
            case E_SENDING_DIGIT_SCREEN:
            case E_EPR_SCREEN:
            case E_SUPPORT_CHAT_SPLASH_SCREEN:
            case E_CONTACT_INFO_SCREEN:
                // Logo-only screens: the title is hidden, so setTitle is not called and its text
                // is left as it was.
                initializeTopBar(container, true, false, false, false);
                break;
            case E_DASHBOARD:
                initializeTopBar(container, true, true, false, false);
                break;

            case E_CONTACT_US_SCREEN:
            case E_INVITE_SCREEN:
            case E_MULTI_ACTION_SCREEN:
            case E_SOCIAL_FEED:
                // Search is shown with the title. E_MULTI_ACTION_SCREEN has no case in setTitle,
                // so its title keeps whatever text the view already had.
                initializeTopBar(container, false, true, false, true);
                setTitle(container, headerType);
                break;
            case E_SETTINGS_SCREEN:
            case E_My_PROFILE_SCREEN:
            case E_SIP_CALL_SCREEN:
            case E_CALL_SPLASH_SCREEN:
            case E_MESSAGE_HISTORY_SCREEN:
            case E_BROADCAST_SMS:
            case E_MULTI_CONTACT_SCREEN:
            case E_RCS_PACKAGE_LIST_SCREEN:
            case E_CALLSMS_PACKAGE_LIST_SCREEN:
            case E_PACKAGES_SCREEN:
            case E_PACKAGE_HISTORY_SCREEN:
            case E_RCS_SETTING_SCREEN:
                initializeTopBar(container, false, true, false, false);
                setTitle(container, headerType);
                break;
            case E_INVITE_FRIEND_LIST_SCREEN:
            case E_FAQ_SCREEN:
            case E_HELP_TERMS_SCREEN:
            case E_FEEDBACK_SCREEN:
            case E_CONTACT_CARD_SCREEN:
            case E_TOPUP_SCREEN:
            case E_MY_ACCOUNT_SCREEN:
            case E_EDIT_FAV_SCREEN:
            case E_CHAT_WINDOW_SCREEN:
            case E_RINGTONE_SCREEN:
                // Back is shown with the title and search hidden; E_TOTAL_BONUS_SCREEN and
                // E_CONTACT_SELECTION_SCREEN below repeat the same flags as other groups under
                // their own cases.
                initializeTopBar(container, false, false, true, false);
                setTitle(container, headerType);
                break;
            case E_TOTAL_BONUS_SCREEN:
                initializeTopBar(container, false, false, true, false);
                setTitle(container, headerType);
                break;
            case E_CONTACT_SELECTION_SCREEN:
                initializeTopBar(container, false, true, false, false);
                setTitle(container, headerType);
                break;
        }
    }

    /*
    * set visibilties against different parts in top bar
    * */
    private static void initializeTopBar(View container, boolean isLogoVisible, boolean isBalanceVisible, boolean isBackVisible,
                                        boolean isSearchVisible){
        // A null container makes the whole call a no-op. Each view is looked up by id and skipped
        // if absent, so layouts that lack an element still work.
        if (container != null) {

            LinearLayout topBarUserInfo = (LinearLayout) container.findViewById(R.id.llTopBarUserInfo);
            if (topBarUserInfo != null) {
                // The user-info block is hidden on every call, whatever the flags.
                topBarUserInfo.setVisibility(View.GONE);
            }
            TextView tvTitle = (TextView) container.findViewById(R.id.tvTopBarTitle);
            ImageView topBarLogo = (ImageView) container.findViewById(R.id.ivTopBarTitleIcon);
            // Logo and title are kept mutually exclusive, one VISIBLE and the other GONE. The
            // title is only toggled when the logo view exists, so a layout without the logo leaves
            // the title's visibility alone.
            if (topBarLogo != null) {
                if (isLogoVisible) {
                    // Visibility is written only when it differs, which avoids redundant
                    // setVisibility calls on views already in the wanted state.
                    if (topBarLogo.getVisibility() != View.VISIBLE) {
                        topBarLogo.setVisibility(View.VISIBLE);
                    }
                    if (tvTitle != null && tvTitle.getVisibility() != View.GONE) {
                        tvTitle.setVisibility(View.GONE);
                    }
                } else {
                    if (topBarLogo.getVisibility() != View.GONE) {
                        topBarLogo.setVisibility(View.GONE);
                    }
                    if (tvTitle != null && tvTitle.getVisibility() != View.VISIBLE) {
                        tvTitle.setVisibility(View.VISIBLE);
                    }
                }
            }
            /*
            * set visibility according to the passed parameter
            * */
            topBarLogo = (ImageView) container.findViewById(R.id.ivTopBarSearch);
            // The same local variable now holds the search icon; it is shown or set GONE from
            // isSearchVisible alone.
            if (topBarLogo != null) {
                if (isSearchVisible) {
                    if (topBarLogo.getVisibility() != View.VISIBLE) {
                        topBarLogo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (topBarLogo.getVisibility() != View.GONE) {
                        topBarLogo.setVisibility(View.GONE);
                    }
                }
            }

            // The back icon follows isBackVisible in the same way, again only writing when the
            // state changes.
            topBarLogo = (ImageView) container.findViewById(R.id.ivTopBarBack);
            if (topBarLogo != null) {
                if (isBackVisible) {
                    if (topBarLogo.getVisibility() != View.VISIBLE) {
                        topBarLogo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (topBarLogo.getVisibility() != View.GONE) {
                        topBarLogo.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /*
    * to update top bar title
    * */
    public static void updateTitle(View container, AllPackagesListScreen.PackageTypes headerType) {
        // The container must be non-null because findViewById is called on it directly, and the
        // title view must exist once a resource id is chosen.
        TextView tvTitle = (TextView) container.findViewById(R.id.tvTopBarTitle);
        String title = "";
        // -1 marks "no title chosen"; a package type without a case keeps it, the check below
        // fails and the current title text stays unchanged.
        int resID = -1;
        switch (headerType) {
            case PACKAGES:
                resID = R.string.lbl_packages;
                break;
            case STICKERS:
                resID = R.string.lbl_stickers;
                break;
            case MINKS:
                resID = R.string.lbl_minks;
                break;
            case RBT:
                resID = R.string.lbl_rbt;
                break;
        }
        if (resID > 0) {
            // Zaldatia.context must be non-null here, since the string is resolved through it.
            title = Zaldatia.context.getString(resID);
            tvTitle.setText(title);
        }
    }

    /*
    * to update top bar title
    * */
    private static void setTitle(View container, HeaderTypes headerType){
        // Same lookup pattern as updateTitle: types without a case here, such as E_DASHBOARD or
        // E_MULTI_ACTION_SCREEN, leave resID at -1 and the title untouched. Several types share
        // one string, e.g. E_INVITE_SCREEN and E_INVITE_FRIEND_LIST_SCREEN both use
        // ttl_invite_friends.
        TextView tvTitle = (TextView) container.findViewById(R.id.tvTopBarTitle);
        String title = "";
        int resID = -1;
        switch (headerType) {
            case E_CONTACT_US_SCREEN:
                resID = R.string.ttl_contact_us;
                break;
            case E_INVITE_SCREEN:
                resID = R.string.ttl_invite_friends;
                break;
            case E_SOCIAL_FEED:
                resID = R.string.ttl_social;
                break;
            case E_SETTINGS_SCREEN:
                resID = R.string.ttl_settings;
                break;
            case E_My_PROFILE_SCREEN:
                resID = R.string.ttl_my_profile;
                break;
            case E_SIP_CALL_SCREEN:
            case E_CALL_SPLASH_SCREEN:
                resID = R.string.ttl_call;
                break;
            case E_MESSAGE_HISTORY_SCREEN:
            case E_CONTACT_SELECTION_SCREEN:
                resID = R.string.lbl_chat;
                break;
            case E_BROADCAST_SMS:
            case E_MULTI_CONTACT_SCREEN:
            case E_CHAT_WINDOW_SCREEN:
                resID = R.string.ttl_sms;
                break;
            case E_INVITE_FRIEND_LIST_SCREEN:
                resID = R.string.ttl_invite_friends;
                break;
            case E_FAQ_SCREEN:
                resID = R.string.ttl_faq;
                break;
            case E_HELP_TERMS_SCREEN:
                resID = R.string.ttl_terms_of_use;
                break;
            case E_FEEDBACK_SCREEN:
                resID = R.string.ttl_feedback;
                break;
            case E_CONTACT_CARD_SCREEN:
                resID = R.string.ttl_contact_card;
                break;
            case E_TOPUP_SCREEN:
                resID = R.string.ttl_topup;
                break;
            case E_MY_ACCOUNT_SCREEN:
                resID = R.string.ttl_my_account;
                break;
            case E_EDIT_FAV_SCREEN:
                resID = R.string.contacts;
                break;
            case E_RINGTONE_SCREEN:
                resID = R.string.ttl_ringtone;
                break;
            case E_CALLSMS_PACKAGE_LIST_SCREEN:
            case E_RCS_PACKAGE_LIST_SCREEN:
                resID = R.string.ttl_shop;
                break;

            case E_PACKAGES_SCREEN:
                resID = R.string.lbl_packages;
                break;
            case E_PACKAGE_HISTORY_SCREEN:
                resID = R.string.ttl_balance_history;
                break;
            case E_RCS_SETTING_SCREEN:
                resID = R.string.lbl_my_factory_profile;
                break;
            case E_TOTAL_BONUS_SCREEN:
                resID = R.string.ttl_total_bonus;
                break;
        }
        if (resID > 0){
            title = Zaldatia.context.getString(resID);
            tvTitle.setText(title);
        }
    }

    private static void setMDNAndBalance(View container) {
        // With no context nothing is written, so both labels keep their earlier text.
        if (Zaldatia.context != null) {
            /*
            * set MDN
            * */
            TextView topBarMDN = (TextView) container.findViewById(R.id.tvTopBarNumber);
            // The number comes from app preferences under "fullPhoneNo", defaulting to an empty
            // string when never stored.
            String mdn = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");

            // A leading plus is added only when missing: "123" shows as "+123", "+123" stays as
            // is, and an empty value clears the label.
            if (mdn.startsWith("+")){
                topBarMDN.setText(mdn);
            } else if (mdn.length() > 0){
                topBarMDN.setText("+" + mdn);
            } else {
                topBarMDN.setText("");
            }

            /*
            * set Balance
            * */
            TextView topBarBalance = (TextView) container.findViewById(R.id.tvTopBarBalance);

            // Assumes Zaldatia.context is the Zaldatia application instance; a null balance response
            // shows the not-available label.
            CheckBalanceResponse checkBalanceResponse = ((Zaldatia)Zaldatia.context).getBalance();
            // With a non-empty package name, only the RCS package list, RCS settings and packages
            // screens show the amount; every other screen shows the package name. An empty or null
            // name always shows the amount.
            if (checkBalanceResponse != null){
                if (checkBalanceResponse.getPackageName() != null && checkBalanceResponse.getPackageName().length() > 0){
                    // compareTo returning 0 on enums means the same constant, so this is an
                    // identity check against currentType.
                    if (currentType.compareTo(HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN) == 0 || currentType.compareTo(com.landeto.app.utils.HeaderUtils.HeaderTypes.E_RCS_SETTING_SCREEN) == 0
                            ||
                            currentType.compareTo(HeaderTypes.E_PACKAGES_SCREEN) == 0){
                        // Text is the balance_lbl string, a colon, the currency, a space and the
                        // amount cast to long, which drops any fractional part: a currency "USD"
                        // and amount 12.75 give "<balance_lbl>:USD 12".
                        topBarBalance.setText(Zaldatia.context.getString(R.string.balance_lbl)+":"+checkBalanceResponse.getCurrency()+" "+(long)checkBalanceResponse.getAmount());
                    } else {
                        topBarBalance.setText(checkBalanceResponse.getPackageName());
                    }
                } else {
                    topBarBalance.setText(Zaldatia.context.getString(R.string.balance_lbl)+":"+checkBalanceResponse.getCurrency()+" "+(long)checkBalanceResponse.getAmount());
                }
            } else {
                // A null balance response from the application shows the not-available label
                // instead of any amount.
                topBarBalance.setText(Zaldatia.context.getString(R.string.lbl_balance_na));
            }
        }
    }

    /**
     * Each constant is listed in initializeTopBarVisibilities; a constant added without a case
     * there still sets currentType but changes nothing in the top bar.
     */
    public enum HeaderTypes {
        E_DASHBOARD,
        E_SIGNUP_LOGIN_SCREEN,
        E_ENTER_CODE_SCREEN,
        E_TERMS_SCREEN,
        E_SETTINGS_SCREEN,
        E_SENDING_DIGIT_SCREEN,
        E_CONTACT_US_SCREEN,
        E_EPR_SCREEN,
        E_MY_ACCOUNT_SCREEN,
        E_INVITE_SCREEN,
        E_INVITE_FRIEND_LIST_SCREEN,
        E_FAQ_SCREEN,
        E_HELP_TERMS_SCREEN,
        E_FEEDBACK_SCREEN,
        E_MULTI_ACTION_SCREEN,
        E_CONTACT_CARD_SCREEN,
        E_My_PROFILE_SCREEN,
        E_SIP_CALL_SCREEN,
        E_TOPUP_SCREEN,
        E_PACKAGE_HISTORY_SCREEN,
        E_EDIT_FAV_SCREEN,
        E_CALL_SPLASH_SCREEN,
        E_CHAT_WINDOW_SCREEN,
        E_MESSAGE_HISTORY_SCREEN,
        E_MULTI_CONTACT_SCREEN,
        E_BROADCAST_SMS,
        E_SOCIAL_FEED,
        E_SUPPORT_CHAT_SPLASH_SCREEN,
        E_CALLSMS_PACKAGE_LIST_SCREEN,
        E_RCS_PACKAGE_LIST_SCREEN,
        E_CONTACT_SELECTION_SCREEN,
        E_RCS_SETTING_SCREEN,
        E_PACKAGES_SCREEN,
        E_CONTACT_INFO_SCREEN,
        E_RINGTONE_SCREEN,
        E_TOTAL_BONUS_SCREEN
    }
}
