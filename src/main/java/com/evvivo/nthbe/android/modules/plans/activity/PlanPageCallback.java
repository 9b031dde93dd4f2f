/*
 * Pull-to-refresh callback of the plan list screen; both handlers are empty, so a loaded page
 * changes nothing here.
 */
package com.evvivo.nthbe.android.modules.plans.activity;

import com.calrito.lib.framework.activity.PuzzPTRListActivity;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;

import java.util.List;

/** A page of plans into the plan list. */
class PlanPageCallback extends PuzzPTRListActivity<PZPlanDto>.PuzzPTRDataCallback<List<PZPlanDto>> {

    PlanPageCallback(PZPlanActivity activity) {
        // Binds this inner-class instance to the given activity as its enclosing instance.
        activity.super();
    }

    @Override
    public void onPTRSuccess(List<PZPlanDto> plans) {
    }

    @Override
    public void onPTRFailure(String errMsg, Object obj) {
    }
}
