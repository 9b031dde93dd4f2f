/*
 * Interprets a JSON response envelope with success, message and data fields and routes it to
 * handlers that subclasses implement. On success the data value is dispatched by its JSON type to
 * the JSONObject, JSONArray or String overload of onSuccess; a data url of NEED_LOGIN instead
 * clears the activity stack and opens the welcome screen. On failure a NEED_LOGIN code in data
 * triggers the same redirect, the message is shown in a SystemDialog over the current activity,
 * and onFailure(message, json) is called. Malformed envelopes also end in onFailure, with a dialog
 * showing the message or "Timeout!".
 */
package com.evvivo.nthbe.android.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.JsonRequestCallback;
import com.calrito.lib.util.StringUtil;
import com.evvivo.nthbe.android.Constant;
import com.evvivo.nthbe.android.modules.start.activity.PZWelcomeActivity;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PuzzJsonCallback extends JsonRequestCallback {

	@Override
	public void onFailure() {

		final Activity activity = ActivityStackMgr.getInstance()
				.currentActivity();

		if (activity != null) {
			// Runs only when an activity is on the stack; it checks whether the app's own package
			// owns the top task.
			this.isRunningForeground(
					PuzzApplication.context(), activity);
		}

		// Reported with a null error object, so onFailure implementations must accept null here.
		onFailure("Decode Response Error!", null);
	}

	@Override
	public void onSuccess(String result, PuzzNetworkService.LoadedFrom loadFrom) {

	}

	@Override
	public void onSuccess(JSONArray json, PuzzNetworkService.LoadedFrom loadFrom) {

	}

	@Override
	public void onSuccess(JSONObject json, PuzzNetworkService.LoadedFrom loadFrom) {
		try {
			// getString throws JSONException when any of the three keys is missing, which sends
			// the whole response to the catch block below; values that are not strings are
			// returned in string form.
			final String success = json.getString("success");
			final String message = json.getString("message");
			final String data = json.getString("data");

			// Compared case-insensitively, so "TRUE" and a boolean true both count as success.
			if (success.equalsIgnoreCase("true")) {
				StringUtil.JsonType jsonType = StringUtil.getJSONType(data);
				if (jsonType == StringUtil.JsonType.OBJECT) {
					// data is read again as a JSONObject instead of being parsed from the string
					// fetched above.
					JSONObject dataJson = json.getJSONObject("data");
					if (dataJson.has("url")) {

						String url = dataJson.getString("url");

						// When data is {"url":"NEED_LOGIN"}, no success handler runs: every
						// activity is finished and the welcome screen starts with
						// INTENT_OUTAPP_TOLOGIN set to true. Any other url, including an empty
						// one, goes on to onSuccess.
						if (!StringUtil.isNullOrEmpty(url) && "NEED_LOGIN".equals(url)) {
							Activity activity = ActivityStackMgr.getInstance()
									.currentActivity();
							if (activity != null) {
								Intent intent = new Intent(activity,
										PZWelcomeActivity.class);
								intent.putExtra( Constant.INTENT_OUTAPP_TOLOGIN, true);
								ActivityStackMgr.getInstance().finishAllActivity();
								activity.startActivity(intent);
							}
						} else {
							onSuccess(message, dataJson);
						}
					} else {
						onSuccess(message, dataJson);
					}
				} else if (jsonType == StringUtil.JsonType.ARRAY) {
					JSONArray dataJson = json.getJSONArray("data");
					onSuccess(message, dataJson);
				} else if (jsonType == StringUtil.JsonType.STRING) {
					// STRING and every other type both go to the String overload, which does
					// nothing unless a subclass overrides it.
					onSuccess(message, data);
				} else {
					onSuccess(message, data);
				}

			} else {
				// Failure
				if (!StringUtil.isNullOrEmpty(data)) {
					// On failure, a non-empty data must be a JSON object; otherwise getJSONObject
					// throws and the catch block handles the response.
					JSONObject dataJson = json.getJSONObject("data");
					if (dataJson.has("code")) {
						String code = dataJson.getString("code");
						checkRedirect(code);
					}
				}
				if (!StringUtil.isNullOrEmpty(message)) {
					final Activity currentActivity = ActivityStackMgr.getInstance()
							.currentActivity();
					if (currentActivity != null) {
						new SystemDialog(currentActivity, message).show();
					}
				}
				// Called even when a NEED_LOGIN redirect has already been started.
				onFailure(message, json);
			}
		} catch (JSONException e) {

			final Activity activity = ActivityStackMgr.getInstance()
					.currentActivity();

			// Reached when a field is missing or data has an unexpected type. If message can still
			// be read, it is shown and reported; otherwise a "Timeout!" dialog and a decode error
			// are used.
			if (json.has("message")) {
				try {
					String responseMessage = json.getString("message");

					if (activity != null) {
						new SystemDialog(activity, responseMessage).show();
					}

					onFailure(responseMessage, json);
				} catch (JSONException e1) {
					e1.printStackTrace();
					onFailure("Decode Response Error!", json);
				}
			} else {
				if (activity != null) {
					new SystemDialog(activity, "Timeout!").show();
				}
				onFailure("Decode Response Error!", json);
			}
		}

	}

	/**
	 * No-op defaults, so subclasses override only the data shapes they expect.
	 */
	public void onSuccess(final String responseMessage, final String data) {

	}

	public void onSuccess(final String responseMessage, final JSONArray data) {

	}

	public abstract void onSuccess(final String responseMessage,
			final JSONObject data);

	public abstract void onFailure(String message, JSONObject error);

	/**
	 * Same redirect as the NEED_LOGIN url case on success; nothing happens when no activity is
	 * current.
	 */
	private void checkRedirect(final String code) {

		if (StringUtil.isNullOrEmpty(code) == false
				&& "NEED_LOGIN".equals(code)) {
			Activity activity = ActivityStackMgr.getInstance()
					.currentActivity();
			if (activity != null) {
				Intent intent = new Intent(activity,
						PZWelcomeActivity.class);
				intent.putExtra( Constant.INTENT_OUTAPP_TOLOGIN, true);
				ActivityStackMgr.getInstance().finishAllActivity();
				activity.startActivity(intent);
			}
		}

	}

	private boolean isRunningForeground(Context activity,
			Activity tostart) {
		ActivityManager am = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);

		// getRunningTasks(1) returns at most the top task. Its top activity's package is compared
		// with the given activity's package, and an empty package name counts as not in the
		// foreground.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		String packageName = componentInfo.getPackageName();

		if (!TextUtils.isEmpty(packageName)
				&& packageName.equals(tostart.getPackageName()))
			return true;

		return false;
	}
}
