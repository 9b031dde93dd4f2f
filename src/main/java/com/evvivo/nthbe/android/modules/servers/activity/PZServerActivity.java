/*
 * Lists servers page by page and switches to the one the user taps. The base list activity builds
 * a PZServerAdapter and calls loadData with each page index. Taps arrive through onPTRItemClick,
 * which shows a loading wheel and fetches the chosen server with a ResultCallback.
 */
package com.evvivo.nthbe.android.modules.servers.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.modules.plans.activity.ResultCallback;
import com.evvivo.nthbe.android.modules.servers.PZServerAdapter;
import com.evvivo.nthbe.android.modules.servers.model.PZServerDto;

import k0.ServerPageCallback;

public class PZServerActivity extends PuzzPTRListActivity<PZServerDto> {

	@Override
	public void onPuzzPTRCreate(Bundle savedInstanceState) {
		
	}

	@Override
	public PuzzPTRListAdapter createAdapter() {
		return new PZServerAdapter(this);
	}

	@Override
	public void loadData(int pageIndex) {
		NthbeDataManager.instance(this).fetchServersByPage(pageIndex, new ServerPageCallback(this));
	}
	
	@Override
	public void onPTRItemClick(AdapterView<?> parent, View view, int position, long id) {
		PZLogger.info("PZServerActivity server item clicked");

		showLoaddingWheel();
    	// The record is looked up using the row id cast to int, not the position argument.
    	PZServerDto serverDto = (PZServerDto) mAdapter.getItem((int) id);
		NthbeDataManager.instance(this).fetchServer(serverDto.getServer_id(), new ResultCallback(5, this));
	}

	@Override
	public String getABTitle() {
		return PZLang.forKey("SWITCH_SERVER_TITLE");
	}

	@Override
	public void clickBack(View view) {
		// Back leads to the connect screen through the Navigator rather than simply closing this
		// screen.
		Navigator.INSTANCE.toConnect(this);
	}
	
}
