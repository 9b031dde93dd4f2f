/*
 * Renders each server record as a list row, reusing a cached ServerViewHolder when the recycled
 * view carries one and otherwise inflating list_server. Besides the location text and icon, it
 * reads the current user from NthbeDataManager on every bind. It shows a localized current-server
 * tag when that user's docker_1 points at this row's server.
 */
package com.evvivo.nthbe.android.modules.servers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.dto.UserDto;
import com.evvivo.nthbe.android.modules.servers.model.PZServerDto;

import j0.ServerViewHolder;

public class PZServerAdapter extends PuzzPTRListAdapter<PZServerDto> {
	public PZServerAdapter(Context context) {
		super(context);
	}
	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		PZServerDto dto = getItem(position);
    	
    	ServerViewHolder viewHolder;
    	if (convertView != null && convertView.getTag() instanceof ServerViewHolder) {
    		viewHolder = (ServerViewHolder) convertView.getTag();
    	} else {
    		convertView = mLayoutInflater.inflate(R.layout.list_server, parent, false);
    		viewHolder = new ServerViewHolder();
    		viewHolder.locationIcon = (ImageView) convertView.findViewById(R.id.location_icon);
    		viewHolder.locationDesc = (TextView) convertView.findViewById(R.id.location_desc);
    		viewHolder.locationDescTip = (TextView) convertView.findViewById(R.id.location_desc_tip);
    		viewHolder.currentTag = (TextView) convertView.findViewById(R.id.current_location_tag);
    		convertView.setTag(viewHolder);
    	}
    	
    	viewHolder.locationDesc.setText(dto.getLocation_desc());
    	viewHolder.locationDescTip.setText(dto.getLocation_desc_tip());
    	
    	UserDto userDto = NthbeDataManager.getCurrentUser();
    	// Objects.equals compares the two Long ids by value and tolerates null; with ==, two equal
    	// ids such as 1000 and 1000 held in separate boxes would compare false.
    	if (userDto.getDocker_1() != null && java.util.Objects.equals(userDto.getDocker_1().getServer_id(), dto.getServer_id())) {
    		viewHolder.currentTag.setText(PZLang.forKey("CURRENT_SERVER"));
    		viewHolder.currentTag.setVisibility(View.VISIBLE);
    	} else {
    		// The tag must be hidden explicitly, since a recycled row may still show it from the
    		// server it displayed before.
    		viewHolder.currentTag.setVisibility(View.GONE);
    	}
    	
    	PuzzNetworkService.instance(getContext()).load(dto.getLocation_icon()).into(viewHolder.locationIcon);

		return convertView;
	}
}
