/*
 * Payment confirmation screen that shows the plan passed in the launching intent. On tapping pay,
 * it runs an r_2 task built from that plan's order info and mHandler on a new background thread.
 */
package com.evvivo.nthbe.android.modules.plans.activity;

import G.r_2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.f;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;

@ContentView(id = R.layout.activity_pay_confrim)
public class PZPayConfirmActivity extends PuzzActivity {
    private static final int SDK_PAY_FLAG = 1;
    @FindView(click = "clickBack", id = R.id.ab_back)
    private ImageView ab_back;
    @FindView(id = R.id.ab_title)
    protected TextView ab_title;
    @FindView(id = R.id.plan_name)
    private TextView plan_name;
    @FindView(id = R.id.plan_price)
    private TextView plan_price;
    @FindView(id = R.id.plan_desc)
    private TextView plan_desc;
    @FindView(id = R.id.plan_icon)
    private ImageView plan_icon;

    @FindView(click = "goPay", id = R.id.payBtn)
    private Button payBtn;

    private PZPlanDto planDto ;

    /**
     * Built with this activity and handed to every pay task in goPay; the HandlerLeak lint warning
     * is suppressed for it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new f(this);

    public void clickBack(View v) {
        // Back goes to the plan list through Navigator instead of simply finishing this screen.
        Navigator.INSTANCE.toPlan(this);
    }

    public void goPay(View v) {
        // planDto is set only when the intent carries KEY_LOCAL_INTENT_DATA; without that extra,
        // onPuzzCreate finishes the activity instead.
        String orderInfo = planDto.getOrder_info();
        r_2 payTask = new r_2(1, orderInfo, mHandler);
        // Each tap starts a fresh Thread, so repeated taps start several pay tasks.
        new Thread(payTask).start();
    }
    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        ab_title.setText(PZLang.forKey("PAY_CONFIRM"));
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null && bundle.containsKey("KEY_LOCAL_INTENT_DATA")) {
            // The extra must be a serialized PZPlanDto; its name, description, price text and icon
            // URL fill the four views.
            planDto = (PZPlanDto) bundle.getSerializable("KEY_LOCAL_INTENT_DATA");
            plan_name.setText(planDto.getPlan_name());
            plan_desc.setText(planDto.getPlan_desc());
            plan_price.setText(planDto.getPlan_price_desc());
            PuzzNetworkService.instance(this).load(planDto.getPlan_icon_url()).into(plan_icon);
        }else{
            finish();
        }
    }

}
