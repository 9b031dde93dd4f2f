package com.calrito.lib.framework.activity;

import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.event.UpdateVersionEvent;

import org.greenrobot.eventbus.EventBus;

/** The periodic version check of a screen: a newer build offered raises the upgrade dialog. */
public class VersionCheckCallback extends PuzzDataCallback<Object> {

    private final PuzzActivity activity;

    public VersionCheckCallback(PuzzActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object isNew) {
        if (Boolean.TRUE.equals(isNew) && !activity.isFinishing()) {
            EventBus.getDefault().post(new UpdateVersionEvent());
        }
    }

    @Override
    public void onFailure(String message, Object obj) {
    }
}
