/*
 * Resolves display text by key, preferring strings that setLangs stored in application preferences
 * and falling back to PZRes.stringValue for the same key. The constants are the keys callers pass
 * to forKey. Each constant's value is used both as the preference key written from server JSON and
 * as the key given to the fallback lookup, so the two sources must agree on it.
 */
package com.evvivo.nthbe.android.constant;

import android.text.TextUtils;

import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.data.PuzzEditor;
import com.calrito.lib.util.PZRes;
import com.evvivo.nthbe.android.core.log.PZLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PZLang {

    /**
     * The values, not the constant names, are what gets looked up; the names carry a LANG_ prefix
     * that the stored keys lack, so LANG_PLANS looks up "PLANS".
     */
    public static final String LANG_PLANS = "PLANS";
    public static final String LANG_SETTING = "SETTING";
    public static final String LANG_NAV_SETTING = "NAV_SETTING";
    public static final String LANG_LOGOUT = "LOGOUT";
    public static final String LANG_SIGN_UP = "SIGN_UP";
    public static final String LANG_SIGN_IN = "SIGN_IN";
    public static final String LANG_SIGN_UP_TIP = "SIGN_UP_TIP";
    public static final String LANG_SIGN_IN_TIP = "SIGN_IN_TIP";

    public static final String LANG_INPUT_CAN_NOT_NULL = "INPUT_CAN_NOT_NULL";
    public static final String LANG_EMAIL = "EMAIL";
    public static final String LANG_EMAIL_NOLEGAL = "EMAIL_NOLEGAL";
    public static final String LANG_PASSWORD = "PASSWORD";
    public static final String LANG_EMAIL_PLACE_HOLDER = "EMAIL_PLACE_HOLDER";
    public static final String LANG_PASSWORD_PLACE_HOLDER = "PASSWORD_PLACE_HOLDER";
    public static final String LANG_FORGOT_PASSWD = "FORGOT_PASSWD";
    public static final String LANG_GUEST_LOGIN = "GUEST_LOGIN";
    public static final String LANG_GOT_THAT = "GOT_THAT";
    public static final String LANG_SIGN_UP_TITLE = "SIGN_UP_TITLE";
    public static final String LANG_SIGN_IN_TITLE = "SIGN_IN_TITLE";
    public static final String LANG_GUEST_LOGIN_TIP = "GUEST_LOGIN_TIP";

    public static final String LANG_UDP_CHANGE_MSG = "UDP_CHANGE_MSG";
    public static final String LANG_CONNECT_GLOBAL = "CONNECT_GLOBAL";
    public static final String LANG_CONNECT_ONDEMAND = "CONNECT_ONDEMAND";
    /**
     * The constant name ends in L but its value is "BUY_MORE", so the JSON given to setLangs must
     * use BUY_MORE for this text.
     */
    public static final String LANG_BUY_MOREL = "BUY_MORE";
    public static final String LANG_PAY_CONFIRM = "PAY_CONFIRM";
    public static final String LANG_LEFT_DAYS = "LEFT_DAYS";
    public static final String LANG_SETTING_TUN = "SETTING_TUN";
    public static final String LANG_SETTING_TUN_TIP = "SETTING_TUN_TIP";
    public static final String LANG_SETTING_HELP = "SETTING_HELP";
    public static final String LANG_URL_FAQ = "URL_FAQ";
    public static final String LANG_CURRENT_VERSION = "CURRENT_VERSION";
    public static final String LANG_NEW_VERSION = "NEW_VERSION";
    public static final String LANG_ABOUT_US = "ABOUT_US";
    public static final String LANG_ABOUT_TWITTER = "ABOUT_TWITTER";
    public static final String LANG_WELCOME_TITLE = "WELCOME_TITLE";
    public static final String LANG_WELCOME_KEYWORD = "WELCOME_KEYWORD";
    public static final String LANG_REFRESH_KEYWORD = "REFRESH_KEYWORD";
    public static final String LANG_REFRESH_TIP = "REFRESH_TIP";
    public static final String LANG_MODE_PROXY = "MODE_PROXY";
    public static final String LANG_UDP_TIP = "UDP_TIP";
    public static final String LANG_CURRENT_SERVER = "CURRENT_SERVER";
    public static final String LANG_SWITCH_SERVER = "SWITCH_SERVER";
    public static final String LANG_SWITCH_SERVER_TITLE = "SWITCH_SERVER_TITLE";
    public static final String LANG_CHANGED_TO_GLOBAL_MODE = "CHANGED_TO_GLOBAL_MODE";
    public static final String LANG_CHANGED_TO_ONDEMAND_MODE = "CHANGED_TO_ONDEMAND_MODE";

    public static final String LANG_PAGE_PRE = "PAGE_PRE";
    public static final String LANG_SUBMIT = "SUBMIT";
    public static final String LANG_FEEDBACK = "FEEDBACK";
    public static final String LANG_FEEDBACK_PLACE_HOLDER = "FEEDBACK_PLACE_HOLDER";
    public static final String LANG_SHARE_TO_FRIENDS = "SHARE_TO_FRIENDS";

    public static final String LANG_LOADING = "LOADING";

    public static final String LANG_NEED_RECONNECT = "NEED_RECONNECT";
    
    public static final String LANG_NOTI_LASTDAY = "NOTI_LASTDAY";
    public static final String LANG_NOTI_LAST2DAY = "NOTI_LAST2DAY";
    public static final String LANG_NOTI_LASTDAY18 = "NOTI_LASTDAY18";
    public static final String LANG_NOTI_TRY_NOW = "NOTI_TRY_NOW";
    
    
    public static final String LANG_NO_DATA = "NO_DATA";
    public static final String LANG_TIP_LOGOUT_CONFIRM = "TIP_LOGOUT_CONFIRM";
    
    public static final String LANG_VERIFY_SUCCESS ="VERIFY_SUCCESS";
    
    public static final String LANG_GO_INSIDE="GO_INSIDE";
    public static final String LANG_PLAN_OUT_DATE="PLAN_OUT_DATE";
    public static final String LANG_DOWNLOAD_UPGRADE="DOWNLOAD_UPGRADE";
    public static final String LANG_DOWNLOAD_COMPLETE_CLICK_UPGRADE = "DOWNLOAD_COMPLETE_CLICK_UPGRADE";
    public static final String LANG_DOWNLOAD_COMPLETE_CLICK_BUTTON = "DOWNLOAD_COMPLETE_CLICK_BUTTON";
    
    /**
     * These three names have no LANG_ prefix, but their values are looked up through forKey in the
     * same way.
     */
    public static final String CHECK = "CHECK";
    public static final String INIT_FAILD = "INIT_FAILD";
    public static final String INIT_FAILD_CHECK_NETWORK = "INIT_FAILD_CHECK_NETWORK";
    public static final String INIT_FAILD_CHECK_NETWORK_TIMEOUT = "INIT_FAILD_CHECK_NETWORK_TIMEOUT";
    
    /**
     * A missing or empty preference value falls back to the resource lookup, and the logged key
     * shows which text setLangs has not supplied. Example: after setLangs with {"LOGOUT":"Sign
     * out"}, forKey(LANG_LOGOUT) returns "Sign out"; before that call it returns whatever
     * PZRes.stringValue gives for "LOGOUT".
     */
    public static String forKey(String key) {
        String lang = PuzzApplication.getPref(key, null);
        if (TextUtils.isEmpty(lang)) {
            PZLogger.info("PZLang Get lang from string = " + key);
            return PZRes.stringValue(PuzzApplication.context(), key);
        }
        return lang;
    }

    public static void setLangs(JSONObject lang) {
        PuzzEditor preferences = PuzzApplication.getPreferences().edit();
        // Each key/value pair of lang is put under the key's own name through getString, which
        // also turns numbers or booleans into their string form.
        Iterator<String> iterator = lang.keys();
        try {
            while (iterator.hasNext()) {
                String next = iterator.next();
                preferences.putString(next, lang.getString(next));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit runs after the catch, so pairs put before a JSONException are still saved; an
        // empty object puts nothing before the commit.
        preferences.commit();
    }
}
