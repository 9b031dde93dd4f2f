/*
 * Holds the app-wide constants: a version string, a database name, integer codes, and string keys
 * for cached values, intent extras and server endpoints. A nested helper finds and creates working
 * folders on external storage. The class is final and every member is static, so callers read
 * fields as Constant.NAME and never need an instance. The only behaviour is in SaveDir. Each of
 * its methods checks that external storage is mounted, creates one subfolder under a shared base
 * folder if it is missing, and returns it, or returns null.
 */
package com.evvivo.nthbe.android;

import android.os.Environment;

import java.io.File;

public final class Constant {
    public static final String VERSION = "3.0";
    public static final String DBNAME = "famen-db";
    /**
     * This field and most of the int and String fields below are not final, so any assignment
     * elsewhere changes the value for every reader. The int codes in this class are 5, 9, 10, 11,
     * 28, 29, 30 and 99, and no two are equal. A new code should stay distinct if codes are
     * compared with one another.
     */
    public static int TASKDETAIL_SECRET=10;
    public static int TASKDETAIL_SETTING=11;

    public static int INTENT_BINDPHONE=99;

    /**
     * These are keys for the cached user record. They share the "com.calrito.user" prefix, so
     * entries for one user can be found by that prefix.
     */
    public static final String CACHE_USER = "com.calrito.user";
    /**
     * A plain prefix match on the base key without a trailing dot also matches the base key
     * itself, as well as every key listed here.
     */
    public static final String CACHE_USER_ID = "com.calrito.user.id";
    public static final String CACHE_USER_FIRSTIN = "com.calrito.user.isfirstin";
    public static final String CACHE_DEVICE_TOKEN = "com.calrito.user.device_token";
    public static final String CACHE_LEANCLOUD_DEVICETOKEN = "com.calrito.user.lcdevicetoken";
    public static final String CACHE_LEANCLOUD_INSTALL_ID = "com.calrito.user.leancloud.install_id";

    public static String REMARK_CONTENT="REMARK_CONTENT";
    public static int REMARK_REQUESTCODE=5;

    public static int ADDSPELL_ONLESSION=9;

    /**
     * Each URLKEY value is a lookup string of the form api_..., not a URL. The value does not
     * always follow the constant name: URLKEY_USER_GROUP_FEED maps to api_group_feed and
     * URLKEY_MESSAGE_USER maps to api_pm_message. Match on the value, not on the field name.
     */
    public static final String URLKEY_LOGIN="api_login";
    public static final String URLKEY_USERSPELL="api_userspell";
    public static final String URLKEY_USERSPELL_STATSTIC="api_userspell_statstic";
    public static final String URLKEY_USERSPELL_STATSTICRANGE="api_userspell_statsticRange";
    public static final String URLKEY_USERSPELL_CHANGEORDER="api_userspell_changeorder";
    public static final String URLKEY_USERSPELL_ADDLOG="api_userspell_addlog";
    public static final String URLKEY_USERSPELL_DELETELOG="api_userspell_deletelog";
    public static final String URLKEY_USERSPELL_ADDLIKE="api_userspell_addlike";
    public static final String URLKEY_USERSPELL_REMOVELIKE="api_userspell_removelike";
    public static final String URLKEY_USERSPELL_EDIT="api_userspell_edit";
    public static final String URLKEY_USER="api_user";
    public static final String URLKEY_SPELL="api_spell";
    public static final String URLKEY_SPELL_ADD="api_spell_add";
    public static final String URLKEY_SPELL_DETAIL="api_spell_detail";
    /**
     * The field name ends in DELETET, but the value is api_spell_delete.
     */
    public static final String URLKEY_SPELL_DELETET="api_spell_delete";
    public static final String URLKEY_USER_FOLLOWING="api_user_following";
    public static final String URLKEY_USER_FANS="api_user_fans";
    public static final String URLKEY_LOG="api_log";
    public static final String URLKEY_LOG_ADDLIKE="api_log_addlike";
    public static final String URLKEY_LOG_REMOVELIKE="api_log_removelike";
    public static final String URLKEY_MESSAGE_USER="api_pm_message";
    public static final String URLKEY_MESSAGE_SYSTEM="api_pm_system";
    public static final String URLKEY_USER_ADDFOLLOW="api_user_addfollow";
    public static final String URLKEY_USER_CHECKSMS="api_user_checksms";
    public static final String URLKEY_USER_SENDSMS="api_user_sendsms";
    public static final String URLKEY_USER_REMOVEFOLLOW="api_user_removefollow";
    public static final String URLKEY_USER_EDITCOVER="api_user_editcover";
    public static final String URLKEY_USER_EDITPROFILE="api_user_editprofile";
    public static final String URLKEY_USER_GROUP="api_user_group";
    public static final String URLKEY_USER_GROUP_FEED="api_group_feed";
    public static final String URLKEY_USER_GROUP_RANK="api_group_rank";
    public static final String URLKEY_USER_GROUP_RANKTODAY="api_group_ranktoday";
    public static final String URLKEY_LOGOUT="api_logout";
    public static final String URLKEY_PM="api_pm";
    public static final String URLKEY_PM_COUNT="api_pm_count";
    public static final String URLKEY_SEARCH_GROUP="api_search_group";
    public static final String URLKEY_SEARCH_USER="api_search_user";
    public static final String URLKEY_FEED="api_feed";
    public static final String URLKEY_GROUP_INFO="api_group_info";
    public static final String URLKEY_GROUP_USER="api_group_user";
    public static final String URLKEY_GROUP_ADD="api_group_add";
    public static final String URLKEY_GROUP_JOIN="api_group_join";
    public static final String URLKEY_GROUP_EDIT="api_group_edit";
    public static final String URLKEY_GROUP_PASTEALL="api_group_pasteall";
    public static final String URLKEY_GROUP_LOGOUT="api_group_logout";
    public static final String URLKEY_GROUP_KICUSER="api_group_kickuser";
    public static final String URLKEY_GROUP_ADMINUSER="api_group_adminuser";
    public static final String URLKEY_VERSION="api_version";
    public static final String URLKEY_FAQ="api_faq_wap";
    public static final String URLKEY_FAQ_FEEDBACK="api_faq_feedback";
    public static final String URLKEY_FAQ_AGREEMENT="api_faq_agreement";
    public static final String URLKEY_GROUP_RANKWEEK="api_group_rankweek";
    public static final String URLKEY_GROUP_RANKMONTH="api_group_rankmonth";
    public static final String URLKEY_SPELLTOGETHER="api_spelltogether";
    public static final String URLKEY_SPELLTOGETHER_RANK="api_spelltogether_rank";
    public static final String URLKEY_SPELLTOGETHER_RANKTODAY="api_spelltogether_ranktoday";
    /**
     * In the v3 rank keys the period follows v3rank in the value, so
     * URLKEY_SPELLTOGETHER_RANKV3_WEEK is api_spelltogether_v3rankweek.
     */
    public static final String URLKEY_SPELLTOGETHER_RANKV3="api_spelltogether_v3rank";
    public static final String URLKEY_SPELLTOGETHER_RANKV3_MONTH="api_spelltogether_v3rankmonth";
    public static final String URLKEY_SPELLTOGETHER_RANKV3_TODAY="api_spelltogether_v3ranktoday";
    public static final String URLKEY_SPELLTOGETHER_RANKV3_WEEK="api_spelltogether_v3rankweek";

    /**
     * These name stored hash entries. CATEGORYS sits in the same group but its value, categories,
     * has no md5_ prefix, so code that picks out this group by that prefix will miss it.
     */
    public static final String MD5_AREA="md5_areas";
    public static final String MD5_TAG="md5_tags";
    public static final String MD5_SPELL="md5_spells";
    public static final String MD5_URLS="md5_urls";
    public static final String CATEGORYS="categories";
    public static final String MD5_LANGUAGE="md5_language";

    public static String LASTEST_VERSION="LASTEST_VERSION";
    public static String VERSION_CLOSE="VERSION_CLOSE";
    public static String USER_AVATAR="USER_AVATAR";
    public static String BASE_CACHE_PRE="BASE_CACHE_PRE";
    /**
     * The field name is spelled AREEA, but the stored key is AREA_CACHE_PRE. Anything written
     * under the value is read back only through this field.
     */
    public static String AREEA_CACHE_PRE="AREA_CACHE_PRE";
    public static String SPELL_CACHE_PRE="SPELL_CACHE_PRE";
    public static String TIP_CACHE_PRE="TIP_CACHE_PRE";
    public static String LANGUAGE_CACHE_PRE="LANGUAGE_CACHE_PRE";
    public static final String FLAG_MD5_CHANGED="FLAG_MD5_CHANGED";
    public static final String MAIN="MAIN";
    public static String INTENT_USER_ID="INTENT_USER_ID";
    public static String INTENT_FOLLOW="INTENT_FOLLOW";
    public static String INTENT_SETTING_MINE="INTENT_SETTING_MINE";
    public static String INTENT_USERSPELL="INTENT_USERSPELL";
    public static String INTENT_PHONENUM="INTENT_PHONENUM";

    public static String INTENT_LOG_DETAIL="INTENT_LOG_DETAIL";
    public static String INTENT_MYSELF="INTENT_MYSELF";
    public static String INTENT_GROUP_INFO="INTENT_GROUP_INFO";
    public static String INTENT_SETTING="INTENT_SETTING";
    public static String INTENT_OUTAPP_TOLOGIN="INTENT_OUTAPP_TOLOGIN";
    public static String INTENT_PRIMARY="INTENT_PRIMARY";
    public static String INTENT_TAG="INTENT_TAG";
    public static String INTENT_LEANCLOUD="INTENT_LEANCLOUD";
    public static String INTENT_FOLLOW_UID="INTENT_FOLLOW_UID";
    public static String INTENT_COUNTNUM="INTENT_COUNTNUM";
    public static String INTENT_COUNTNUM_DIALOG="INTENT_COUNTNUM_DIALOG";
    public static String INTENT_COUNTNUM_POSITION="INTENT_COUNTNUM_POSITION";
    /**
     * The value isFirstIn differs from the CACHE_USER_FIRSTIN key, so the two never address the
     * same entry in one store.
     */
    public static String ISFIRSTIN="isFirstIn";
    public static String PRIMARY_SETTING="PRIMARY_SETTING";
    public static String WXTOKEN="wxtoken";
    public static String QQTOKEN="qqtoken";
    /**
     * These two login flags have lowercase values, while the two logout flags below are uppercase.
     * Keys are case-sensitive strings, so each value must be used exactly as written.
     */
    public static String ISWXLOGIN="iswxlogin";
    public static String ISQQLOGIN="isqqlogin";
    public static String ISWXLOGINOUT="ISWXLOGINOUT";
    public static String ISQQLOGINOUT="ISQQLOGINOUT";
    public static String PLACE_CHOOSE="PLACE_CHOOSE";
    public static String SEX_CHOOSE="SEX_CHOOSE";
    public static String TIP_CHOOSE="TIP_CHOOSE";
    public static String US_ID="US_ID";
    public static String US_POSITION="US_POSITION";
    public static String MY_LEAD="MY_LEAD";
    public static String NEED_REFRESH="NEED_REFRESH";
    public static String CHANGE_USERPIC="CHANGE_USERPIC";
    public static String CHANGE_USERBACK="CHANGE_USERBACK";
    public static String ACTION_POST_PRAISE="ACTION_POST_PRAISE";
    public static String ACTION_POST_UNPRAISE="ACTION_POST_UNPRAISE";
    public static String ACTION_GET_POSTDETAIL="ACTION_GET_POSTDETAIL";
    public static String COUNTNUMBER="COUNTNUMBER";
    public static String COUNT_TIME="COUNT_TIME";
    public static String COUNT_NUM_SOUND="COUNT_NUM_SOUND";
    public static String HOMEWORK_COUNT_NUM="HOMEWORK_COUNT_NUM";
    public static String HOMEWORK_LEAD="HOMEWORK_LEAD";
    public static String BASIC_VERSION="BASIC_VERSION";
    public static String ACTION_DELETE_COMMENT="ACTION_DELETE_COMMENT";
    public static String HOMEWORK_COUNTNUMBER="HOMEWORK_COUNTNUMBER";
    public static String BASIC_DEBUG="BASIC_DEBUG";
    public static String BASIC_VERSION_URL="BASIC_VERSION_URL";
    public static String RANK_LEAN="RANK_LEAN";
    public static String FOUCUS_ON_LEAD="FOUCUS_ON_LEAD";
    //分享有关：
    public static String SHARE_WAP_TITLE="SHARE_WAP_TITLE";
    public static String SHARE_WAP_ICON="SHARE_WAP_ICON";
    public static String SHARE_WAP_DESCRIPTION="SHARE_WAP_DESCRIPTION";
    public static String SHARE_WAP_URL="SHARE_WAP_URL";

    public static String BASIC_OPENSHARE="BASIC_OPENSHARE";


    public static String SWITCH_OPEN="SWITCH_OPEN";
    /**
     * The value DEVICE_TOKEN is a different string from CACHE_DEVICE_TOKEN, so a token saved under
     * one key is not found under the other.
     */
    public static String DEVICE_TOKEN="DEVICE_TOKEN";

    public static String MESSAGE_NEED_REFRESH="MESSAGE_NEED_REFRESH";
    public static String INTENT_BACKPIC="INTENT_BACKPIC";
    public static String INTENT_BACKTXT="INTENT_BACKTXT";

    /**
     * Unlike the int codes above, these three are final, so they are compile-time constants that
     * cannot be reassigned.
     */
    public static final int GROUP_SETTING_MANAGER = 29;
    public static final int GROUP_SETTING_MEMBER = 30;
    public static final int BIND_PHONENUM = 28;
    public static String INTENT_GROUP_EDIT = "INTENT_GROUP_EDIT";
    public static String CACHE_TIME = "CACHE_TIME";
    public static String CACHE_TIME_NOTIFY = "CACHE_TIME_NOTIFY";
    public static String IS_BIND_PHONENUM = "IS_BIND_PHONENUM";

    /**
     * Every method here repeats the same three steps for a different subfolder of one base folder:
     * check the storage state, create the folder if needed, and return it. Callers must handle a
     * null return.
     */
    public static class SaveDir{
        static public File getSDCARD() {
            // Only MEDIA_MOUNTED passes. A card mounted read-only reports a different state and
            // gets null, as does removed or unmounted storage.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 有sd卡是可以挂载的
                // java.io.File drops the trailing separator, so this object and the one returned
                // below name the same folder.
                File file = new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen/");
                if (!file.isDirectory()) {
                    // mkdirs also creates missing parents. If a plain file already sits at this
                    // path, isDirectory is false and no folder can be made there, yet the File is
                    // still returned.
                    file.mkdirs();
                }
                // A fresh File is built for the same path and returned whatever mkdirs did, so the
                // folder is not guaranteed to exist.
                return new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen");
            } else {
                return null;
            }
        }
        /**
         * Returns the img subfolder under the base folder, or null when storage is not mounted.
         */
        static public File getSDCARDVcloudImg() {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 有sd卡是可以挂载的
                File file = new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen/img/");
                if (!file.isDirectory()) {
                    // Because mkdirs creates parents, calling this before getSDCARD still creates
                    // the base folder.
                    file.mkdirs();
                }
                return new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen/img");
            } else {
                return null;
            }
        }

        /**
         * Same steps as above for the cache subfolder. Its contents are just files in shared
         * storage, not the app's private cache.
         */
        static public File getSDCARDVcloudCache() {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 有sd卡是可以挂载的
                File file = new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen/cache/");
                if (!file.isDirectory()) {
                    // The isDirectory check makes repeat calls cheap: once the folder exists,
                    // mkdirs is skipped.
                    file.mkdirs();
                }
                return new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen/cache");
            } else {
                return null;
            }
        }

        /**
         * Same steps for the publish subfolder. It returns null in the same unmounted case, so a
         * caller that saves there must check before writing.
         */
        static public File getSDCARDPublishPhoto() {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 有sd卡是可以挂载的
                File file = new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen/publish/");
                if (!file.isDirectory()) {
                    file.mkdirs();
                }
                return new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/famen/publish");
            } else {
                // Returns null rather than a folder under internal storage, so no fallback
                // location is offered.
                return null;
            }
        }
    }
}
