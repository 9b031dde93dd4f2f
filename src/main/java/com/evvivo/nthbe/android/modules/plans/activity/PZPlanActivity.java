/*
 * Pull-to-refresh list of plans. loadData requests each page of plans through PlanPageCallback for
 * PZPlanAdapter, and tapping a plan either opens its URL or shows the loading wheel and creates an
 * order for its SKU through PlanOrderCallback.
 */
package com.evvivo.nthbe.android.modules.plans.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.modules.plans.adapter.PZPlanAdapter;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;

public class PZPlanActivity extends PuzzPTRListActivity<PZPlanDto> {

    @Override
    public void clickBack(View v) {
        // Back goes to the connect screen through Navigator instead of returning to the previous
        // screen.
        Navigator.INSTANCE.toConnect(this);
    }

    @Override
    public void onPuzzPTRCreate(Bundle savedInstanceState) {
    }

    @Override
    public PuzzPTRListAdapter<PZPlanDto> createAdapter() {
        return new PZPlanAdapter(this);
    }

    @Override
    public String getABTitle() {
        return PZLang.forKey("PLANS");
    }

    @Override
    public void onPTRItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PZLogger.info("PZPlanActivity plan item clicked");
        // The plan is looked up with the row id cast to int, not with position.
        PZPlanDto planDto = mAdapter.getItem((int) id);
        PZLogger.info("PZPlanActivity plan item clicked id=%s plan name=%s",id,planDto.getPlan_sku());

        // 判断是否是网站链接
        if(!TextUtils.isEmpty(planDto.getPZ_URL())){
            Navigator.INSTANCE.toUrl(context,planDto.getPZ_URL());
            return;
        }

        // The wheel is shown before the order request, and PlanOrderCallback receives this
        // activity, the flag 0 and the chosen plan.
        showLoaddingWheel();
        NthbeDataManager.instance(this).createOrder(planDto.getPlan_sku(), new PlanOrderCallback(this,0,planDto));

    }

    @Override
    public void loadData(int page) {
        // The page number from the list base class is passed straight to fetchPlansByPage, and
        // results return through PlanPageCallback.
        NthbeDataManager.instance(this).fetchPlansByPage(page,new PlanPageCallback(this));
    }


}
