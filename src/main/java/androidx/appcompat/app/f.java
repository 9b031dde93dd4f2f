package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.modules.plans.activity.PZPayConfirmActivity;

/**
 * The payment screen's handler (the app's class under the package name its file gives): a
 * payment result (what == 1, obj the SDK's result text) is checked with the server when paid
 * ("9000"), which makes the plan part of the current user; any other result is shown.
 */
public class f extends Handler {

    private final PZPayConfirmActivity activity;

    public f(PZPayConfirmActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }
        String result = String.valueOf(msg.obj);
        if (!result.contains("9000")) {
            Navigator.INSTANCE.showError("Payment not completed");
            return;
        }
        NthbeDataManager.instance(activity).verifyAliOrder(result, new PuzzDataCallback<String>() {
            @Override
            public void onSuccess(String message) {
                Navigator.INSTANCE.toConnect(activity);
            }

            @Override
            public void onFailure(String message, Object obj) {
            }
        });
    }
}
