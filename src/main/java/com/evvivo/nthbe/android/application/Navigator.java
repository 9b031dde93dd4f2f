/*
 * Singleton enum that moves the app between screens and shows messages on the topmost screen. Each
 * to... method ends in toUrl or one of the two toAct overloads. Those start the target activity
 * and then finish the calling one, so the caller drops off the back stack. For that to work, the
 * given context must be a PuzzActivity. showSuccess and showError take no context and find the
 * current activity through ActivityStackMgr instead.
 */
package com.evvivo.nthbe.android.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.dto.BaseDto;
import com.evvivo.nthbe.android.dto.ParamDto;
import com.evvivo.nthbe.android.modules.connect.activity.PZConnectActivity;
import com.evvivo.nthbe.android.modules.connect.activity.PZPHPWebActivity;
import com.evvivo.nthbe.android.modules.plans.activity.PZPayConfirmActivity;
import com.evvivo.nthbe.android.modules.plans.activity.PZPlanActivity;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;
import com.evvivo.nthbe.android.modules.servers.activity.PZServerActivity;
import com.evvivo.nthbe.android.modules.settings.activity.PZFaqActivity;
import com.evvivo.nthbe.android.modules.settings.activity.PZFeedbackActivity;
import com.evvivo.nthbe.android.modules.settings.activity.PZSettingActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZLoginActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZRegisterActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZWelcomeActivity;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;
import com.evvivo.nthbe.android.ui.view.toast.PZToast;

public enum Navigator {
	/**
	 * The single instance; callers reach every method through Navigator.INSTANCE.
	 */
	INSTANCE;

	/**
	 * Starts actClass and finishes the caller. A null context makes this do nothing after the log
	 * line. A context that is not a PuzzActivity fails the cast only after the new activity has
	 * already been started.
	 */
	public void toAct(Context context, Class<?> actClass) {
		PZLogger.info("Navigator Going to " + actClass.getName());
		if (null != context) {
			Intent intent = new Intent(context, actClass);
			context.startActivity(intent);
			((PuzzActivity) context).finish();
		}
	}

	public void toConnect(Context context) {
		toAct(context, PZConnectActivity.class);
	}

	/**
	 * Same as toConnect(Context), but hands paramDto to the connect screen as the intent extra.
	 */
	public void toConnect(Context context, ParamDto paramDto) {
		toAct(context, PZConnectActivity.class, paramDto);
	}

	/**
	 * Like the two-argument toAct, but puts baseDto into the intent under KEY_LOCAL_INTENT_DATA,
	 * and nothing is logged here.
	 */
	public void toAct(Context context, Class<?> actClass, BaseDto baseDto) {
		if (null != context) {
			Intent intent = new Intent(context, actClass);
			intent.putExtra("KEY_LOCAL_INTENT_DATA", baseDto);
			context.startActivity(intent);
			((PuzzActivity) context).finish();
		}
	}

	/** A short confirmation over the current screen. */
	public void showSuccess(String msg) {
		// The activity comes from the stack rather than a parameter, so this can be called from
		// code that holds no context. When no activity is current, the message is dropped.
		Activity act = ActivityStackMgr.getInstance().currentActivity();
		if (act != null) {
			PZToast.show(act, msg, "YES");
		}
	}

	/** After sign-in: the connect screen, where the server is chosen. */
	public void toChooseResident(Context context) {
		toConnect(context);
	}

	public void showError(String msg) {
		Activity act = ActivityStackMgr.getInstance().currentActivity();
		if (act != null) {
			// A dialog instead of the toast used by showSuccess, built on the same current
			// activity.
			new SystemDialog(act, msg).show();
		}
	}

	public void toFaq(Context context) {
		toAct(context, PZFaqActivity.class);
	}

	public void toFeedback(Context context) {
		toAct(context, PZFeedbackActivity.class);
	}

	public void toLogin(Context context) {
		toAct(context, PZLoginActivity.class);
	}

	public void toPHPWeb(Context context) {
		toAct(context, PZPHPWebActivity.class);
	}

	/**
	 * planDto goes through the BaseDto overload, so it travels as the intent extra.
	 */
	public void toPayConfirm(Context context, PZPlanDto planDto) {
		toAct(context, PZPayConfirmActivity.class, planDto);
	}

	public void toPlan(Context context) {
		toAct(context, PZPlanActivity.class);
	}

	public void toRegister(Context context) {
		toAct(context, PZRegisterActivity.class);
	}

	public void toServer(Context context) {
		toAct(context, PZServerActivity.class);
	}

	public void toSetting(Context context) {
		toAct(context, PZSettingActivity.class);
	}

	/**
	 * Opens urlStr with the generic VIEW action, letting the system pick a handler, then finishes
	 * the caller. The context must be a non-null PuzzActivity here too.
	 */
	public void toUrl(Context context, String urlStr) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setData(Uri.parse(urlStr));
		context.startActivity(intent);
		((PuzzActivity) context).finish();
	}

	public void toWelcome(Context context) {
		toAct(context, PZWelcomeActivity.class);
	}
}
