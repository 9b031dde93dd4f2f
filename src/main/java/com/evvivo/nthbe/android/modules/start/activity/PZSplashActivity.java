/*
 * Acts as the start-up screen: it asks for the required permissions, and when there is no network
 * and the first data load has not succeeded, it offers a retry dialog that calls initapp. initapp
 * fetches the version and, on a 200 reply, opens the welcome screen on first start or the connect
 * screen otherwise, finishing this activity.
 */
package com.evvivo.nthbe.android.modules.start.activity;

import android.content.Intent;
import android.os.Bundle;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.application.PZUserInfo;
import com.evvivo.nthbe.android.modules.connect.activity.PZConnectActivity;
import com.evvivo.nthbe.android.ui.view.dialog.CheckRetryCancelDialog;

@ContentView(id = R.layout.activity_pz_splash)
public class PZSplashActivity extends PuzzActivity {


    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        requestPermission(FORCE_REQUIRE_PERMISSIONS, true, () -> {
        });
        if (!NthbeDataManager.checkNetWork() && !NthbeDataManager.isFirstInitSuccess()) {
            new CheckRetryCancelDialog(this, () -> initapp()).show();
        }
    }

    @Override
    public void initapp() {
        NthbeDataManager.instance(this)
                .getVersion((int code, Boolean isNew) -> {
                    // A reply other than 200 leaves the splash screen open with no navigation.
                    if (code == 200) {
                        if (PZUserInfo.instance(this).isFirstStart()) {
                            gotoLeadActivity();
                        } else {
                            gotoMainActivity();
                        }
                    }
                });
    }

    private void gotoLeadActivity() {
        Intent intent = new Intent(this, PZWelcomeActivity.class);
        startActivity(intent);
        // finish removes the splash screen from the back stack, so Back does not return to it.
        this.finish();
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, PZConnectActivity.class);
        startActivity(intent);
        this.finish();
    }


}
