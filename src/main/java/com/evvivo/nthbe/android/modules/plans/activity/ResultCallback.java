package com.evvivo.nthbe.android.modules.plans.activity;

import android.app.Activity;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.PuzzDataCallback;

/**
 * Ends a screen's request: the wheel is hidden, and on success op 1 (feedback sent) returns to the
 * settings, op 5 (server taken) to the connect screen. A failure stays on the screen (its message
 * was shown).
 */
public class ResultCallback extends PuzzDataCallback<String> {

    private final int op;
    private final Activity activity;

    public ResultCallback(int op, Activity activity) {
        this.op = op;
        this.activity = activity;
    }

    @Override
    public void onSuccess(String message) {
        ((PuzzActivity) activity).hideLoaddingWheel();
        if (op == 1) {
            Navigator.INSTANCE.showSuccess(message);
            Navigator.INSTANCE.toSetting(activity);
        } else if (op == 5) {
            Navigator.INSTANCE.toConnect(activity);
        }
    }

    @Override
    public void onFailure(String message, Object obj) {
        ((PuzzActivity) activity).hideLoaddingWheel();
    }
}
