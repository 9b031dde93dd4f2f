/*
 * Base activity that either sends the user to the splash screen or, if the app is ready, registers
 * with EventBus, inflates the layout named by the class's ContentView annotation, binds its
 * FindView fields, pushes itself onto the activity stack and then calls onPuzzCreate. Permission
 * requests run as a chain: requestPermission stores the list, the flag and the listener, asks only
 * for permissions not yet granted, and may show a rationale dialog first.
 * onRequestPermissionsResult then reports to the listener or shows a settings dialog, and
 * onActivityResult repeats the stored request on return from settings. On every resume it may ask
 * for the latest version, and an UpdateVersionEvent shows an upgrade dialog that installs an APK
 * already in Downloads or starts a DownloadManager download.
 */
package com.calrito.lib.framework.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.framework.annotation.ViewEventHandler;
import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.ui.progress.LoadingProgressDialog;
import com.calrito.lib.util.StringUtil;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.event.UpdateVersionEvent;
import com.evvivo.nthbe.android.modules.start.activity.PZSplashActivity;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;
import com.evvivo.nthbe.android.ui.view.toast.PZToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity基类
 *
 */
public abstract class PuzzActivity extends AppCompatActivity {

	private String TAG = PuzzActivity.class.getName();
	private LoadingProgressDialog loadingWheeldialog;
	/**
	 * Set to this in onCreate only when the splash redirect is not taken; onUpdateVersionEvent and
	 * downApk read it.
	 */
	public PuzzActivity context;

	/**
	 * 强制需要的权限列表，申请结果中其中任一被拒绝即视为申请失败
	 */
	protected static final ArrayList<String> FORCE_REQUIRE_PERMISSIONS = new PermissionList() {{
		// Only these four count as forced; a denial of any other permission never leads to the
		// settings dialog.
		add(Manifest.permission.INTERNET);
		add(Manifest.permission.ACCESS_NETWORK_STATE);
		add(Manifest.permission.ACCESS_WIFI_STATE);
		add(Manifest.permission.GET_TASKS);
	}};

	/**
	 * When true, a denied forced permission shows the settings dialog instead of calling
	 * onPermissionDenied.
	 */
	private boolean mNeedFinish = false;

	/**
	 * system request code
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS = 100;

	/**
	 * A result with this code makes onActivityResult rerun the last stored permission request.
	 */
	public static final int SETTINGS_REQUEST_CODE = 200;

	/**
	 * permission list need request
	 */
	private ArrayList<String> mPermissionsList = new ArrayList<String>();

	/**
	 * permission listener of interface
	 */
	private PermissionsResultListener mListener;

	/**
	 * Called last in onCreate, after the layout is set, its fields are bound and the activity is
	 * on the stack; never called when onCreate redirects to the splash screen.
	 */
	public abstract void onPuzzCreate(Bundle savedInstanceState);

	/**
	 * 供同包辅助类读取mNeedFinish
	 */
	public static boolean isNeedFinish(PuzzActivity activity) {
		// Static accessors let helper classes read the flag and start a download without these
		// members being public.
		return activity.mNeedFinish;
	}

	/**
	 * 供同包辅助类启动apk下载
	 */
	public static void downloadApk(PuzzActivity activity, String apkurl) {
		activity.downApk(apkurl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any other setup, so context stays null, EventBus is not registered and
		// onPuzzCreate never runs.
		if (PuzzApplication.context == null) {
			Intent intent = new Intent(this, PZSplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		context = this;
		//register EventBus
		EventBus.getDefault().register(this);

		//set view by annotation sign
		ContentView contentView = this.getClass().getAnnotation(ContentView.class);
		// getAnnotation returns null if the runtime class has no ContentView annotation, so this
		// line needs one to be found; the overridden setContentView also binds the FindView
		// fields.
		setContentView(contentView.id());

		// Pushed only after the layout is bound; finish pops it again.
		ActivityStackMgr.getInstance().pushActivity(this);

		onPuzzCreate(savedInstanceState);
	}

	/**
	 * 申请权限
	 *
	 * @param permissions    需要申请的权限
	 * @param needFinish     强制需要的权限被拒绝时是否弹出去设置的提示
	 * @param permissionsResult 权限申请结果回调接口
	 */
	public void requestPermission(ArrayList<String> permissions, boolean needFinish, PermissionsResultListener permissionsResult) {
		// A null or empty list returns without calling the listener at all.
		if (permissions == null || permissions.size() == 0) {
			return;
		}

		mNeedFinish = needFinish;
		mListener = permissionsResult;
		// Stored so that onRequestPermissionsResult and onActivityResult can use the same request
		// later.
		mPermissionsList = permissions;
		// check self permissions
		ArrayList<String> needRequestPermissionList = checkEachSelfPermission(mPermissionsList);
		// all permissions granted
		if (needRequestPermissionList.size() < 1) {
			// When everything is already granted, the listener is called right away and no dialog
			// or system prompt appears.
			if (mListener != null) {
				mListener.onPermissionGranted();
			}
		} else {
			// there are permissions not granted, request them
			requestEachPermissions(needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]));
		}
	}

	/**
	 * check permissions if all granted
	 *
	 * @param grantResults 权限授权结果
	 * @return boolean
	 */
	private boolean checkEachPermissionsGranted(int[] grantResults) {
		// An empty results array counts as all granted.
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * check if any permission needs a rationale
	 *
	 * @param permissions 需要申请的权限列表
	 * @return boolean
	 */
	private boolean shouldShowRequestPermissionRationale(String[] permissions) {
		for (String permission : permissions) {
			// One permission needing a rationale is enough to show the rationale dialog for the
			// whole batch.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * check each permission if granted
	 *
	 * @param permissionList 权限列表
	 * @return 未授权的权限列表
	 */
	private ArrayList<String> checkEachSelfPermission(ArrayList<String> permissionList) {
		ArrayList<String> checkPermissionList = new ArrayList<String>();
		// Keeps input order; for example [INTERNET, CAMERA] with only INTERNET granted returns
		// [CAMERA].
		for (String permission : permissionList) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				checkPermissionList.add(permission);
			}
		}
		return checkPermissionList;
	}

	//强制需要的权限中被拒绝的部分
	private ArrayList<String> checkForceRequirePermissionDenied(ArrayList<String> forceList, ArrayList<String> deniedList) {
		ArrayList<String> ret = new ArrayList<String>();
		// A null or empty list on either side gives an empty result, which callers treat as no
		// forced denial.
		if (forceList == null || forceList.size() <= 0) return ret;
		if (deniedList == null || deniedList.size() <= 0) return ret;
		// Intersection in forceList order: forced [INTERNET, GET_TASKS] with denied [GET_TASKS,
		// CAMERA] gives [GET_TASKS].
		for (String permission : forceList) {
			if (deniedList.contains(permission)) {
				ret.add(permission);
			}
		}
		return ret;
	}

	/**
	 * request each permission
	 *
	 * @param needRequestPermissionList 需要申请的权限
	 */
	private void requestEachPermissions(String[] needRequestPermissionList) {
		// If any permission needs a rationale, the system prompt is left to the dialog's confirm
		// listener, which receives the same array.
		if (shouldShowRequestPermissionRationale(needRequestPermissionList)) {
			showRationaleDialog(needRequestPermissionList);
		} else {
			ActivityCompat.requestPermissions(this, needRequestPermissionList, REQUEST_CODE_ASK_PERMISSIONS);
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// Each of the three overloads binds fields after the super call, because findViewById only
		// finds views once the new layout is set.
		handleFieldAnnotation();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		handleFieldAnnotation();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		handleFieldAnnotation();
	}

	/**
	 * 设置拒绝权限的弹窗
	 */
	private void showPermissionSettingDialog() {
		// Not cancellable, so the user must choose one of the two buttons.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("必要的权限被拒绝")
				.setPositiveButton("去设置", new PermissionSettingClickListener(this, 2))
				.setNegativeButton("取消", new PermissionSettingClickListener(this, 1))
				.setCancelable(false)
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETTINGS_REQUEST_CODE) {
			// Reruns with the stored values, so permissions granted in settings now reach
			// onPermissionGranted; with an empty stored list it returns silently.
			requestPermission(mPermissionsList,mNeedFinish,mListener);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// Denial is decided by checking each permission's current status again, not by
				// reading grantResults.
				if (permissions != null) {
					ArrayList<String> deniedPermissionList = new ArrayList<String>();
					for (String permission : permissions) {
						if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
							deniedPermissionList.add(permission);
						}
					}
					ArrayList<String> hasDeniedForceRequirePermissions = checkForceRequirePermissionDenied(FORCE_REQUIRE_PERMISSIONS, deniedPermissionList);
					// If a forced permission was denied, the result depends on mNeedFinish; for
					// example, requesting [INTERNET, CAMERA] with only CAMERA denied skips this
					// branch and calls onPermissionDenied below.
					if (hasDeniedForceRequirePermissions != null && hasDeniedForceRequirePermissions.size() > 0) {
						if (mNeedFinish) {//需要关闭,重新设置
							// The listener is not called on this path.
							showPermissionSettingDialog();
						} else {
							if (mListener != null) {
								mListener.onPermissionDenied();
							}
						}
					} else {
						if (mListener != null) {
							// Other denied permissions show no settings prompt but are still reported as denied.
							if (deniedPermissionList.isEmpty()) {
								mListener.onPermissionGranted();
							} else {
								mListener.onPermissionDenied();
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 显示申请权限弹窗
	 *
	 * @param needPermissions 需要申请的权限
	 */
	private void showRationaleDialog(String[] needPermissions) {
		// Confirm goes on to the system request, and cancel uses the settings click listener with
		// mode 0.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("为了应用可以正常使用，请您点击确认申请权限。")
				.setPositiveButton("确认", new RationaleDialogListener(this, needPermissions))
				.setNegativeButton("取消", new PermissionSettingClickListener(this, 0))
				.setCancelable(false)
				.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to any screen can start a version check.
		initapp();
	}

	public void initapp() {
		//更新版本提示
		PZLogger.info("PuzzActivity initapp Going to check version");
		long versiont = PZKey.longForKey("com.calrito.version.timestamp");
		// Fetches only once the current time is more than 1200 past the stored timestamp.
		if (NthbeDataManager.getCurrentTime() > (versiont + 1200L)) {
			NthbeDataManager.instance(this).getVersion(new VersionCheckCallback(this));
		}
	}

	@Subscribe
	public void onUpdateVersionEvent(UpdateVersionEvent event) {
		PZLogger.info("PuzzActivity onUpdateVersionEvent show dialog classname=" + context.getClass().getName());

		// The splash screen never shows the upgrade dialog.
		if (context.getClass().getName().equalsIgnoreCase(PZSplashActivity.class.getName())) {
			return;
		}

		// Built the same way as the download destination in downApk: public Downloads folder,
		// latest version value, then "_nthbe.apk".
		String pathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + PZKey.valueForKey("lastest_version") + "_nthbe.apk";
		File apkFile = new File(pathName);
		boolean ian = false;
		String desc = PZKey.valueForKey("lastest_version_description");
		String btn = PZLang.forKey("DOWNLOAD_UPGRADE");
		// A non-empty file already on disk switches the dialog to install text, and the listener
		// gets ian set to true along with the path.
		if (apkFile.length() > 0 && apkFile.exists() && apkFile.isFile()) {
			PZLogger.info("PuzzActivity new version apk already existed!");
			ian = true;
			desc = PZLang.forKey("DOWNLOAD_COMPLETE_CLICK_UPGRADE");
			btn = PZLang.forKey("DOWNLOAD_COMPLETE_CLICK_BUTTON");
		} else {
			PZLogger.info("PuzzActivity new version apk not existed! path=" + pathName);
		}
		PZLogger.info("PuzzActivity onUpdateVersionEvent show dialog");
		SystemDialog dialog = new SystemDialog(this, desc);

		dialog.buttonClick(new UpgradeDialogClickListener(this, ian, pathName)).setButtonTxt(btn).show();
	}

	private void downApk(String apkurl) {
		PZLogger.info("PuzzActivity download apkurl:" + apkurl);
		// A new receiver is registered on every call, and exporting it lets the system
		// DownloadManager's completion broadcast reach it.
		DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		final PuzzActivity thiz = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ContextCompat.registerReceiver(thiz, receiver, filter, null, null, ContextCompat.RECEIVER_EXPORTED);
		} else {
			ContextCompat.registerReceiver(thiz, receiver, filter, null, null, ContextCompat.RECEIVER_EXPORTED);
		}
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(apkurl);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// Allows mobile and Wi-Fi but not roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setTitle("Nthbe");
		request.setDescription(PZLang.forKey("lastest_version_description"));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setAllowedOverRoaming(false);
		request.setVisibleInDownloadsUi(true);
		request.setMimeType("application/vnd.android.package-archive");
		// The destination matches the path onUpdateVersionEvent checks, which is how a finished
		// download is found on the next event.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, PZKey.valueForKey("lastest_version") + "_nthbe.apk");
		long downid = manager.enqueue(request);
		// Stores the id returned by enqueue under this key.
		PZKey.setValueForKey("com.calrito.upgrade.download_id", downid);
		PZToast.show(context, "Downloading In Background", "YES");
	}

	/**
	 * 绑定当前类中声明的注解字段
	 */
	public void handleFieldAnnotation() {

		// getDeclaredFields sees only fields declared on the runtime class itself, not on its
		// superclasses.
		Field[] fields = this.getClass().getDeclaredFields();
		bindFieldAnnotation(fields);
	}

	public void bindFieldAnnotation(Field[] fields) {

		for (Field field : fields) {
			FindView findViewAnnotation = field.getAnnotation(FindView.class);
			if (findViewAnnotation == null) {
				continue;
			}

			int viewID = findViewAnnotation.id();
			String className = findViewAnnotation.className();
			try {
				field.setAccessible(true);
				View view = findViewById(viewID);
				// The field is set even when findViewById returns null, so an id that is not in
				// the layout leaves the field null.
				field.set(this, view);// 自动给变量赋值
				String touchListener = findViewAnnotation.touch();
				String clickListener = findViewAnnotation.click();
				// Listeners are attached only when the view exists and the method name is not
				// empty; ViewEventHandler gets the name and the annotation's className.
				if (view != null) {
					if (!StringUtil.isNullOrEmpty(touchListener)) {
						view.setOnTouchListener(new ViewEventHandler(this, touchListener, className));
					}
					if (!StringUtil.isNullOrEmpty(clickListener)) {

						view.setOnClickListener(new ViewEventHandler(this, clickListener, className));
					}
				}
			} catch (Exception e) {
				// A failure is logged and the loop goes on, so one bad field does not stop the
				// other fields from being bound.
				Log.d(TAG, "auto init view xml faild!", e);
			}
		}
	}

	@Override
	public void finish() {
		// Removed from the stack before the system finish runs.
		ActivityStackMgr.getInstance().popNofinishActivity(this);
		super.finish();
	}

	public void showLoaddingWheel() {
		// Each call creates a new dialog and overwrites the field, so hideLoaddingWheel dismisses
		// only the one from the latest call.
		loadingWheeldialog = new LoadingProgressDialog(this);
		loadingWheeldialog.setCancelable(false);
		loadingWheeldialog.setCanceledOnTouchOutside(false);
		loadingWheeldialog.show();
	}

	public void hideLoaddingWheel() {
		if (loadingWheeldialog != null) {
			loadingWheeldialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		EventBus.getDefault().unregister(this);
	}
}
