/*
 * Pull-to-refresh callback of the settings list screen; both handlers are empty, so loaded rows
 * change nothing here.
 */
package com.evvivo.nthbe.android.modules.settings.activity;

import com.calrito.lib.framework.activity.PuzzPTRListActivity;
import com.evvivo.nthbe.android.modules.settings.model.PZSettingDto;

import java.util.List;

/** The settings rows into the settings list. */
class SettingsCallback extends PuzzPTRListActivity<PZSettingDto>.PuzzPTRDataCallback<List<PZSettingDto>> {

    SettingsCallback(PZSettingActivity activity) {
        // Binds this inner-class instance to the given activity as its enclosing instance.
        activity.super();
    }

    @Override
    public void onPTRSuccess(List<PZSettingDto> settings) {
    }

    @Override
    public void onPTRFailure(String errMsg, Object obj) {
    }
}
