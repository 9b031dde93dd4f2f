/*
 * Lazily created singleton holding the context that backs its network calls and alarm scheduling,
 * so instance(context) must be called before any instance method. Static helpers keep the
 * signed-in user and a connection record in preferences. setCurrentUser writes the user, and
 * writes the connection record only when the plan is active and a first server entry exists.
 * getConnectDto reads that record back and runs its strings through pd, and removeCurrentUser
 * clears both. Request methods send headers from createHttpHeader and hand the reply plus the
 * caller's callback to an OperationJsonCallback or ManagerJsonCallback.
 */
package com.evvivo.nthbe.android.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import androidx.core.content.FileProvider;

import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.data.Convert;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.util.PZRes;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.constant.PZApi;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.dto.ConnectDto;
import com.evvivo.nthbe.android.dto.UserDto;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;
import com.evvivo.nthbe.android.modules.servers.model.PZServerDto;
import com.evvivo.nthbe.android.modules.settings.model.PZSettingDto;
import com.evvivo.nthbe.android.modules.settings.model.PZSettingTypeEnum;
import com.evvivo.nthbe.android.modules.start.model.LoginDto;
import com.evvivo.nthbe.android.modules.start.model.RegisterDto;
import com.evvivo.nthbe.android.service.PZDataReceiver;

import e0.ManagerJsonCallback;
import e0.OperationJsonCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NthbeDataManager
{

  private static final Logger log = Logger.getLogger(NthbeDataManager.class.getName());
  /**
   * Set once by instance() and never replaced afterwards.
   */
  private static NthbeDataManager singleton = null;
  /**
   * Captured by init on the first instance() call; contexts passed to later instance() calls are
   * ignored.
   */
  private Context context;

  private NthbeDataManager() {
  }

  // Lets code outside this class schedule the plan-expiry notifications.
  public static void setupNotifications(NthbeDataManager manager, UserDto dto) {
    manager.setupNotifi(dto);
  }

  /**
   * Compares dotted versions segment by segment: a longer segment counts as larger, and
   * same-length segments compare as strings, so digit-only segments without leading zeros order
   * numerically. For "1.10" against "1.9", lengths 2 and 1 give 1, so the first is newer. When all
   * shared segments match, the one with more segments wins: "1.2" against "1.2.1" gives 2 - 3 =
   * -1. A null argument returns 9999.
   */
  public static int compareVersion(String version1, String version2) {
    if((version1 == null) || (version2 == null)) {
      return 9999;
    } else {
      int result = 0;
      String arr1[] = version1.split("\\.");
      String arr2[] = version2.split("\\.");
      int length = Math.min(arr1.length, arr2.length);
      for (int i = 0; i < length; i++) {
        result = arr1[i].length() - arr2[i].length();
        if (result != 0)
          break;
        result = arr1[i].compareTo(arr2[i]);
        if (result != 0)
          break;
      }
      return result == 0 ? arr1.length - arr2.length : result;
    }
  }

  /**
   * Built afresh on each call, so a changed stored value goes out with the next request; every
   * header carries a single value. The language comes from the LANG string resource, the device
   * token from preferences (default ""), and the three md5_* values and the install id from PZKey.
   */
  public static Map<String, List<String>> createHttpHeader() {
    Map<String, List<String>> headers = new HashMap<String, List<String>>();
    headers.put("PZLANG", Collections.singletonList(PZRes.stringValue(
            PuzzApplication.context(), "LANG")));
    headers.put("PZVERSION", Collections.singletonList("2.0"));
    headers.put("PZDEVICE", Collections.singletonList("ANDROID"));
    headers.put("PZDEVICETOKEN", Collections.singletonList(PuzzApplication.getPref("com.calrito.user.device_token", "")));
    headers.put("PZUPDATELANGUAGE", Collections.singletonList(PZKey.valueForKey("md5_language")));
    headers.put("PZUPDATEURL", Collections.singletonList(PZKey.valueForKey("md5_urls")));
    headers.put("PZUPDATERULE", Collections.singletonList(PZKey.valueForKey("md5_rule")));
    headers.put("PZLCDEVICETOKEN", Collections.singletonList(
            PZKey.valueForKey("com.calrito.user.leancloud.install_id")));

    return headers;
  }

  /**
   * Schedules one wake-up broadcast to PZDataReceiver carrying action. time is in seconds, as
   * getCurrentTime returns, and is multiplied by 1000 for the alarm. The PendingIntent is matched
   * by request code and action, so any earlier alarm with the same pair is cancelled first. A time
   * already past leaves it cancelled and sets nothing.
   */
  private void createNotifi(long time, String action, int requestCode) {
    AlarmManager mng = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, PZDataReceiver.class);
    intent.setAction(action);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    mng.cancel(pendingIntent);
    if (time > getCurrentTime()) {
      mng.set(AlarmManager.RTC_WAKEUP, time * 1000, pendingIntent);
    }
    PZLogger.info("NthbeDataManager createNotifi action=" + action + " triggerAtMillis=" + time);
  }

  /**
   * Returns null when no connection record is stored. Each decrypted field becomes null if pd's
   * check fails. udpdns is overwritten from the KEY_LOCAL_UDPFORWARD switch on every read, so
   * toggling that setting shows up on the next call.
   */
  public static ConnectDto getConnectDto() {
    ConnectDto connectDto = PuzzApplication.getPrefObject("com.calrito.connection", ConnectDto.class);
    if (connectDto != null) {
      connectDto.host = pd(connectDto.host);
      connectDto.password = pd(connectDto.password);
      connectDto.method = pd(connectDto.method);
      connectDto.remotePort = pd(connectDto.remotePort);
      connectDto.protocol_type = pd(connectDto.protocol_type);
      connectDto.stream_type = pd(connectDto.stream_type);
      connectDto.obfs_param = pd(connectDto.obfs_param);

      connectDto.udpdns = PZKey.boolForKey("KEY_LOCAL_UDPFORWARD");
    }
    return connectDto;
  }

  /** True when a network is connected (or the state is unknown). */
  public static boolean checkNetWork() {
    // A missing ConnectivityManager counts as connected; otherwise an active network must exist
    // and report connected.
    ConnectivityManager connectivity = (ConnectivityManager) PuzzApplication.context().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
    return connectivity == null || (info != null && info.isConnected());
  }

  /** True once a version reply was stored (its timestamp is set then). */
  public static boolean isFirstInitSuccess() {
    return PZKey.longForKey("com.calrito.version.timestamp") > 0;
  }

  public static long getCurrentTime() {
    // Unix time in seconds; plan end times and alarm times here are compared in these units.
    return System.currentTimeMillis() / 1000;
  }

  public static UserDto getCurrentUser() {
    return PuzzApplication.getPrefObject("com.calrito.user", UserDto.class);
  }

  private void init(Context context) {
    this.context = context;
  }

  /**
   * Opens the system installer for an APK. A missing, empty or non-regular file makes it return
   * without doing anything. The URI comes from the FileProvider with authority packageName +
   * ".diagnostics". FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
   */
  public static void installApk(Context context, String filename) {
    File file = new File(filename);

    if ((file.length() <= 0) || !file.exists() || !file.isFile()) {
      return;
    }

    Intent intent = new Intent();
    intent.setAction("android.intent.action.VIEW");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addCategory("android.intent.category.DEFAULT");
    // The installer reads the package through the app's FileProvider (its Download/ path).
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setDataAndType(FileProvider.getUriForFile(context,
        context.getPackageName() + ".diagnostics", file), "application/vnd.android.package-archive");
    context.startActivity(intent);
    return;
  }

  public static NthbeDataManager instance(Context context) {
    // Locked on the class so two threads cannot each create an instance; a construction failure is
    // logged and rethrown unchecked.
    synchronized(NthbeDataManager.class) {
      if(singleton == null) {
        try {
          singleton = new NthbeDataManager();
          singleton.init(context);
        } catch(Exception e) {
          log.log(Level.WARNING, "exception in test case", e);
          throw new RuntimeException(e);
        }
      }
      return singleton;
    }
  }

  /**
   * Hex MD5 of the UTF-8 bytes. Bytes below 0x10 get a leading zero, so the result is always 32
   * lowercase characters: 0x0a becomes "0a", not "a".
   */
  public static String md5(String string) {
    byte[] hash;
    try {
      hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Huh, MD5 should be supported?", e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Huh, UTF-8 should be supported?", e);
    }

    StringBuilder hex = new StringBuilder(hash.length * 2);
    for (byte b : hash) {
      if ((b & 0xFF) < 0x10) hex.append("0");
      hex.append(Integer.toHexString(b & 0xFF));
    }
    return hex.toString();
  }

  /**
   * Decrypts with the key stored under pz_key; the rules are in pdk.
   */
  public static String pd(String data) {
    return pdk(data, PZKey.valueForKey("pz_key"));
  }

  /**
   * Base64-decodes data and decrypts it with an RC4-style stream cipher keyed by the 32-character
   * MD5 hex of key. It then checks an 8-character tag at the front and returns the text after the
   * tag, or null when the tag does not match.
   */
  public static String pdk(String data, String key) {
    String keymd5 = md5(key);
    int length = keymd5.length();
    byte[] dataArr = Base64.decode(data, Base64.DEFAULT);
    int key_int[] = new int[256];
    int sbox[] = new int[256];
    StringBuffer out = new StringBuffer();

    // Key slot a takes character a % 32 of the hex digest, so slots 0, 32, 64, ... all hold its
    // first character, and sbox starts as the identity permutation.
    for ( int a = 0; a <= 255; a++ ) {
      key_int[a] = (int) keymd5.charAt((a % length));
      sbox[a] = a;
    }

    // Key scheduling: each slot is swapped with one chosen by the running sum of sbox and key
    // values mod 256, which gives a key-dependent permutation.
    for ( int a = 0, b = 0; a < 256; a++ ) {
      b = (b + sbox[a] + key_int[a]) % 256;
      int tmp = sbox[a];
      sbox[a] = sbox[b];
      sbox[b] = tmp;
    }

    // One keystream byte per data byte. Because the permutation keeps changing, bytes must be
    // processed in order and from the start.
    for ( int a = 0, i = 0, j = 0; j < dataArr.length; j++ ) {
      a = (a + 1) % 256;
      i = (i + sbox[a]) % 256;
      int tmp = sbox[a];
      sbox[a] = sbox[i];
      sbox[i] = tmp;
      int k = sbox[(sbox[a] + sbox[i]) % 256];
      int c = dataArr[j];
      // Java bytes are signed, so -1 becomes 255 before the XOR keeps the character in 0..255.
      if (c < 0) {
        c += 256;
      }
      out.append((char) (c ^ k));
    }

    // Tag check: the first 8 characters must equal the first 8 hex characters of md5(remaining
    // text + key digest). A wrong key or corrupted data therefore yields null instead of garbage.
    String out_str = out.toString();
    String out_result = out_str.substring(0, 8);
    String md5xkey_md5 = md5(
            out_str.substring(8) +
                    keymd5
    );
    String md5xkey_md5_result = md5xkey_md5.substring(0, 8);
    if (out_result.equals(md5xkey_md5_result)) {
      return out_str.substring(8);
    } else {
      return null;
    }
  }

  /**
   * Clears the user and the connection record together, so getConnectDto returns null afterwards.
   */
  public static void removeCurrentUser() {
    PuzzApplication.removePref("com.calrito.user");
    PuzzApplication.removePref("com.calrito.connection");
  }

  /**
   * The user is always stored, null included. The connection record is rewritten only for an
   * active plan ending after now with a first server entry; otherwise the previous record stays.
   * The server id is unboxed with intValue.
   */
  public static void setCurrentUser(UserDto user) {
    PuzzApplication.setPrefObject("com.calrito.user", user);

    if ((null != user) && (user.getUserplan() != null)
            && user.getUserplan().getIsactive()
            && (user.getUserplan().getEnd_time() > getCurrentTime())
            && (user.getDocker_1() != null)) {
      PuzzApplication.setPrefObject("com.calrito.connection",
              new ConnectDto(
                      user.getDocker_1().getDocker_id().intValue(),
                      "PzVPN",
                      user.getDocker_1().getIp(),
                      user.getDocker_1().getPassword(),
                      user.getDocker_1().getMethod(),
                      user.getDocker_1().getPort(),
                      user.getDocker_1().getProtocol_type(),
                      user.getDocker_1().getStream_type(),
                      user.getDocker_1().getRedir()
              ));
    }
  }

  /**
   * Schedules three reminders from the plan's end time in seconds. With end_time 1,000,000,
   * subtracting 50,400 s (14 h) gives 949,600, 21,600 s (6 h) gives 978,400, and 129,600 s (36 h)
   * gives 870,400. Distinct request codes 999/998/997 keep the three alarms apart. currentUser
   * must be non-null and instance(context) must already have run. A null plan or end time
   * schedules nothing.
   */
  private void setupNotifi(UserDto currentUser) {
    if (currentUser.getUserplan() != null) {
      if (currentUser.getUserplan().getEnd_time() != null) {
        Long currentTime = currentUser.getUserplan().getEnd_time();

        long tenTime = (currentTime - 50400L);
        long eighteenTime = (currentTime - 21600L);
        long twoDayTime = (currentTime - 129600L);

        //last day ten o'clock
        createNotifi(tenTime, "com.evvivo.nthbe.android.notify.lastDayTen", 999);
        //last day 18
        createNotifi(eighteenTime, "com.evvivo.nthbe.android.notify.lastDay18", 998);
        //last 2 day
        createNotifi(twoDayTime, "com.evvivo.nthbe.android.notify.last2Day", 997);
      }
    }
  }

  /**
   * The currency argument is sent as the sku parameter, and String.valueOf turns a null into the
   * text "null".
   */
  public void createOrder(String currency, PuzzDataCallback<String> dataCallback) {
    PZLogger.info("NthbeDataManager going to createOrder");

    Map<String, String> params = new HashMap<String, String>();
    params.put("sku", String.valueOf(currency));

    String URL = PZApi.urlForKey("api_create_order");
    PuzzNetworkService
            .instance(context)
            .post(URL, params, NthbeDataManager.createHttpHeader(), null)
            .json(new OperationJsonCallback(0, dataCallback));
  }

  /**
   * GETs one page of plans; the page number is sent as a query parameter.
   */
  public void fetchPlansByPage(int page, final PuzzDataCallback<List<PZPlanDto>> dataCallback) {
    PZLogger.info("NthbeDataManager going to fetchPlansByPage");

    Map<String, String> params = new HashMap<String, String>();
    params.put("page", String.valueOf(page));

    String URL = PZApi.urlForKey("api_plan");
    PuzzNetworkService
            .instance(context)
            .get(URL, params, NthbeDataManager.createHttpHeader())
            .json(new OperationJsonCallback(3, dataCallback));
  }

  /**
   * POSTs the server id (null becomes "null") with allowsReplay set. Unlike the plan and server
   * list calls, the reply goes to a ManagerJsonCallback that holds this manager.
   */
  public void fetchServer(Long sid, PuzzDataCallback<String> dataCallback) {
    PZLogger.info("NthbeDataManager going to fetchServer");

    Map<String, String> params = new HashMap<String, String>();
    params.put("sid", String.valueOf(sid));

    String url = PZApi.urlForKey("api_server_fetch");
    PuzzNetworkService
            .instance(context)
            .post(url, params, NthbeDataManager.createHttpHeader(), null)
            .allowsReplay()
            .json(new ManagerJsonCallback(this, dataCallback, 3));
  }

  /**
   * Same pattern as fetchPlansByPage, against the server list endpoint.
   */
  public void fetchServersByPage(int page, PuzzDataCallback<List<PZServerDto>> dataCallback) {
    PZLogger.info("NthbeDataManager going to fetchServersByPage");

    Map<String, String> params = new HashMap<String, String>();
    params.put("page", String.valueOf(page));

    String URL = PZApi.urlForKey("api_server");
    PuzzNetworkService
            .instance(context)
            .get(URL, params, NthbeDataManager.createHttpHeader())
            .json(new OperationJsonCallback(2, dataCallback));
  }

  /**
   * Builds the settings rows locally with no network call, and the callback runs on the caller's
   * thread before this returns. Page 1 gets the full list; any other page gets an empty list; no
   * stored user calls onFailure with a null error.
   */
  public void fetchSettings(int page, PuzzDataCallback<List<PZSettingDto>> dataCallback) {
    PZLogger.info("NthbeDataManager going to getchsettings");

    UserDto userDto = NthbeDataManager.getCurrentUser();
    if (null != userDto) {
      if (1 == page) {
        List<PZSettingDto> settingDtos = new ArrayList<PZSettingDto>();

        PZSettingDto lineDto = new PZSettingDto();
        lineDto.setPZ_CLASSTYPE("PZSepratorCell");

        PZSettingDto emailDto = new PZSettingDto();
        emailDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        emailDto.setRightSettingType(PZSettingTypeEnum.RIGHT_LABEL);
        emailDto.setTitle(PZLang.forKey("EMAIL"));
        emailDto.setSubTitle(userDto.getEmail());
        emailDto.setLeftImageID(R.drawable.email_icon);

        PZSettingDto feedbackDto = new PZSettingDto();
        feedbackDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        feedbackDto.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
        feedbackDto.setTitle(PZLang.forKey("FEEDBACK"));
        feedbackDto.setLeftImageID(R.drawable.group43);

        PZSettingDto helpDto = new PZSettingDto();
        helpDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        helpDto.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
        helpDto.setTitle(PZLang.forKey("SETTING_HELP"));
        helpDto.setLeftImageID(R.drawable.help_icon);

        PZSettingDto privacyDto = new PZSettingDto();
        privacyDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        privacyDto.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
        privacyDto.setTitle("Privacy Policy");
        privacyDto.setLeftImageID(R.drawable.host_icon);

        PZSettingDto aboutDto = new PZSettingDto();
        aboutDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        aboutDto.setRightSettingType(PZSettingTypeEnum.RIGHT_LABEL);
        aboutDto.setTitle(PZLang.forKey("ABOUT_US"));
        aboutDto.setSubTitle("support@mail.example");
        aboutDto.setLeftImageID(R.drawable.about_icon);

        PZSettingDto versionDto = new PZSettingDto();
        versionDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        versionDto.setRightSettingType(PZSettingTypeEnum.RIGHT_LABEL);
        versionDto.setTitle(PZLang.forKey("CURRENT_VERSION"));
        versionDto.setSubTitle("V2.0(550)");
        versionDto.setLeftImageID(R.drawable.version_icon);

        PZSettingDto logoutDto = new PZSettingDto();
        logoutDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        logoutDto.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
        logoutDto.setTitle(PZLang.forKey("LOGOUT"));
        logoutDto.setLeftImageID(R.drawable.group44);

        PZSettingDto udpdnsDto = new PZSettingDto();
        udpdnsDto.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
        udpdnsDto.setRightSettingType(PZSettingTypeEnum.RIGHT_SWITCH);
        udpdnsDto.setTitle(PZLang.forKey("UDP_TIP"));
        udpdnsDto.setLeftImageID(R.drawable.group48);
        udpdnsDto.setWsDefault(PZKey.boolForKey("KEY_LOCAL_UDPFORWARD"));

        // Display order is email, separator, UDP switch, feedback, help, privacy, about, version,
        // the optional update warning, then logout last.
        settingDtos.add(emailDto);
        settingDtos.add(lineDto);
        settingDtos.add(udpdnsDto);
        settingDtos.add(feedbackDto);
        settingDtos.add(helpDto);
        settingDtos.add(privacyDto);
        settingDtos.add(aboutDto);
        settingDtos.add(versionDto);
        final String lastestVersionCode = PZKey.valueForKey("lastest_version_code");
        final String lastestVersion = PZKey.valueForKey("lastest_version");
        // The stored code must parse as an int. 550 matches the build shown in the version row, so
        // the warning is added only for a larger code: "551" adds it, "550" does not.
        if (Integer.parseInt(lastestVersionCode) > 550) {
          PZSettingDto warnDto = new PZSettingDto();
          warnDto.setPZ_CLASSTYPE("PZWarnCell");
          warnDto.setPZ_MESSAGE(
                  PZLang.forKey("NEW_VERSION") +
                  "V" + lastestVersion +
                  "(" + lastestVersionCode + ")"
          );
          warnDto.setPZ_MESSAGE_URL(
                  PZLang.forKey("PAGE_PRE") +
                  "android64"
          );
          settingDtos.add(warnDto);
        }

        settingDtos.add(logoutDto);
        dataCallback.onSuccess(settingDtos);
      } else {
        dataCallback.onSuccess(new ArrayList<PZSettingDto>());
      }
    } else {
      dataCallback.onFailure("No user info!", null);
    }
  }

  /**
   * GETs the version endpoint with no parameters, passing this manager to the ManagerJsonCallback.
   */
  public void getVersion(PuzzDataCallback<Object> dataCallback) {
    PZLogger.info("NthbeDataManager getversion url=%s", PZApi.urlForKey("api_version"));
    PuzzNetworkService
            .instance(context)
            .get(PZApi.urlForKey("api_version"), null, NthbeDataManager.createHttpHeader())
            .json(new ManagerJsonCallback(this, dataCallback, 0));
  }

  /** The version check in the start screen's form: 200 and whether a newer build is offered. */
  public void getVersion(final PuzzResponseCallback<Boolean> callback) {
    // onSuccess is overridden to forward the reply cast to Boolean instead of the fixed null
    // value, so the reply must be a Boolean; failures still report FAILURE with null.
    getVersion(new ResponseAdapter<Object, Boolean>(callback, null) {
      @Override
      public void onSuccess(Object isNew) {
        callback.onResponse(PuzzResponseCallback.SUCCESS, (Boolean) isNew);
      }
    });
  }

  /** Sign-in in the login screen's form: 200 and the form that was sent. */
  public void login(LoginDto user, PuzzResponseCallback<LoginDto> callback) {
    // The adapter is a PuzzDataCallback, so this resolves to the network login overload, not back
    // to itself.
    login(user, new ResponseAdapter<String, LoginDto>(callback, user));
  }

  /** Sign-up in the register screen's form: 200 and the form that was sent. */
  public void register(RegisterDto registerDto, PuzzResponseCallback<RegisterDto> callback) {
    // Resolves to the network register overload for the same reason as login.
    register(registerDto, new ResponseAdapter<String, RegisterDto>(callback, registerDto));
  }

  /** Hands a PuzzDataCallback answer on as code and value. */
  private static class ResponseAdapter<T, R> extends PuzzDataCallback<T> {
    private final PuzzResponseCallback<R> callback;
    private final R value;

    ResponseAdapter(PuzzResponseCallback<R> callback, R value) {
      this.callback = callback;
      this.value = value;
    }

    /**
     * The reply data is ignored; the caller gets SUCCESS and the value fixed at construction.
     */
    @Override
    public void onSuccess(T t) {
      callback.onResponse(PuzzResponseCallback.SUCCESS, value);
    }

    /**
     * The message and error are dropped; the caller only learns FAILURE, with a null value.
     */
    @Override
    public void onFailure(String message, Object error) {
      callback.onResponse(PuzzResponseCallback.FAILURE, null);
    }
  }

  /**
   * Convert.toMapFromObject turns the LoginDto's fields into POST parameters. The request is
   * marked allowsReplay, and the reply goes to a ManagerJsonCallback holding this manager.
   */
  public void login(LoginDto user, PuzzDataCallback<String> dataCallback) {
    PZLogger.info("NthbeDataManager going to login");
    PuzzNetworkService
            .instance(context)
            .post(PZApi.urlForKey("api_login"), Convert.toMapFromObject(user), NthbeDataManager.createHttpHeader(), null)
            .allowsReplay()
            .json(new ManagerJsonCallback(this, dataCallback, 1));
  }

  /**
   * GET with no parameters. The stored user is not touched here; removeCurrentUser clears it
   * separately.
   */
  public void logout(final PuzzDataCallback<String> dataCallback) {
    PZLogger.info("NthbeDataManager going to logout");
    String URL = PZApi.urlForKey("api_logout");
    PuzzNetworkService
            .instance(context)
            .get(URL, null, NthbeDataManager.createHttpHeader())
            .json(new OperationJsonCallback(1, dataCallback));
  }

  /**
   * Same shape as login, but without allowsReplay.
   */
  public void register(RegisterDto registerDto, PuzzDataCallback<String> dataCallback) {
    PZLogger.info("NthbeDataManager going to register");
    PuzzNetworkService
            .instance(context)
            .post(PZApi.urlForKey("api_signup"), Convert.toMapFromObject(registerDto), NthbeDataManager.createHttpHeader(), null)
            .json(new ManagerJsonCallback(this, dataCallback, 2));
  }

  /**
   * A null feedbackStr is sent as the text "null".
   */
  public void sendFeedback(String feedbackStr, PuzzDataCallback<String> dataCallback) {
    PZLogger.info("NthbeDataManager going to sendFeedback");

    Map<String, String> params = new HashMap<String, String>();
    params.put("feedback_content", String.valueOf(feedbackStr));

    String URL = PZApi.urlForKey("api_feedback");
    PuzzNetworkService
            .instance(context)
            .post(URL, params, NthbeDataManager.createHttpHeader(), null)
            .json(new OperationJsonCallback(4, dataCallback));
  }

  /**
   * appResult goes into the map as it is, so a null stays null, unlike the String.valueOf
   * parameters in the other requests.
   */
  public void verifyAliOrder(final String appResult, PuzzDataCallback<String> dataCallback) {
    PZLogger.info("NthbeDataManager going to verifyAliOrder");

    Map<String, String> params = new HashMap<String, String>();
    params.put("apprs", appResult);

    String URL = PZApi.urlForKey("api_verify_ali_order");
    PuzzNetworkService
            .instance(context)
            .post(URL, params, NthbeDataManager.createHttpHeader(), null)
            .json(new ManagerJsonCallback(this, dataCallback, 4));
  }

}
