/*
 * Ends a plan order request: both outcomes hide the loading wheel, and a success with op 0 stores
 * the returned order info on the plan and opens payment confirmation.
 */
package com.evvivo.nthbe.android.modules.plans.activity;

import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;

/** The order of a plan: once the server made it (op 0), the payment screen opens for the plan. */
class PlanOrderCallback extends PuzzDataCallback<String> {

    private final PZPlanActivity activity;
    private final int op;
    private final PZPlanDto plan;

    PlanOrderCallback(PZPlanActivity activity, int op, PZPlanDto plan) {
        this.activity = activity;
        this.op = op;
        this.plan = plan;
    }

    @Override
    public void onSuccess(String orderInfo) {
        activity.hideLoaddingWheel();
        // Any other op only hides the wheel.
        if (op == 0) {
            // The order info is set before navigating because the plan object is what the payment
            // screen receives.
            plan.setOrder_info(orderInfo);
            Navigator.INSTANCE.toPayConfirm(activity, plan);
        }
    }

    @Override
    public void onFailure(String message, Object obj) {
        activity.hideLoaddingWheel();
    }
}
