/*
 * Turns each plan record of the pull-to-refresh list into a row. getContentView reuses a tagged
 * row view or inflates list_plan and caches its four child views in a PlanViewHolder. It then
 * fills in the name, description and price text and asks PuzzNetworkService to load the plan icon
 * from its URL.
 */
package com.evvivo.nthbe.android.modules.plans.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;

import i0.PlanViewHolder;

public class PZPlanAdapter extends PuzzPTRListAdapter<PZPlanDto> {
	public PZPlanAdapter(Context context) {
		super(context);
	}
	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		PZPlanDto dto = getItem(position);
    	
    	PlanViewHolder viewHolder;
    	// A recycled row is reused only when its tag is a PlanViewHolder; any other view, or none,
    	// gets a freshly inflated layout so the cast below cannot fail.
    	if (convertView != null && convertView.getTag() instanceof PlanViewHolder) {
    		viewHolder = (PlanViewHolder) convertView.getTag();
    	} else {
    		convertView = mLayoutInflater.inflate(R.layout.list_plan, parent, false);
    		viewHolder = new PlanViewHolder();
    		viewHolder.icon = (ImageView) convertView.findViewById(R.id.plan_icon);
    		viewHolder.name = (TextView) convertView.findViewById(R.id.grid_first_line);
    		viewHolder.desc = (TextView) convertView.findViewById(R.id.grid_second_line);
    		viewHolder.priceDesc = (TextView) convertView.findViewById(R.id.plan_price_desc);
    		convertView.setTag(viewHolder);
    	}
    	
    	viewHolder.name.setText(dto.getPlan_name());
    	viewHolder.desc.setText(dto.getPlan_desc());
    	viewHolder.priceDesc.setText(dto.getPlan_price_desc());
    	
    	PuzzNetworkService.instance(getContext()).load(dto.getPlan_icon_url()).into(viewHolder.icon);
		return convertView;
	}
}
