/*
 * Shows the settings list and acts on taps by comparing each row's title with localized strings.
 * Feedback and help open their screens, the privacy row opens a web page, and logout asks for
 * confirmation first. A button inside a row is handled by onPTRItemButtonClick, which for the UDP
 * row saves the forwarding flag and shows a change notice. The static stopVpnService lets other
 * code stop NthbeVpnService through this activity.
 */
package com.evvivo.nthbe.android.modules.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.NthbeVpnService;
import com.evvivo.nthbe.android.dto.BaseDto;
import com.evvivo.nthbe.android.modules.settings.adapter.PZSettingAdapter;
import com.evvivo.nthbe.android.modules.settings.model.PZSettingDto;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;

public class PZSettingActivity extends PuzzPTRListActivity<PZSettingDto> {

	@Override
	public void onPuzzPTRCreate(Bundle savedInstanceState) {
		
	}

	@Override
	public PuzzPTRListAdapter<PZSettingDto> createAdapter() {
		return new PZSettingAdapter(this);
	}

	@Override
	public void loadData(int pageIndex) {
		NthbeDataManager.instance(this).fetchSettings(pageIndex, new SettingsCallback(this));
	}

	@Override
	public String getABTitle() {
		return PZLang.forKey("SETTING");
	}

	@Override
	public void onPTRItemClick(AdapterView<?> parent, View view, int position, long id) {
		PZSettingDto dto = (PZSettingDto) mAdapter.getItem((int) id);
		// Matching is on the displayed title and ignores case, so a row only reaches its action
		// while its title equals the current language string; the privacy row is matched against a
		// fixed English literal instead.
		if (PZLang.forKey("FEEDBACK").equalsIgnoreCase(dto.getTitle())) {
			Navigator.INSTANCE.toFeedback(this);
		} else if (PZLang.forKey("SETTING_HELP").equalsIgnoreCase(dto.getTitle())) {
			Navigator.INSTANCE.toFaq(this);
		} else if ("Privacy Policy".equalsIgnoreCase(dto.getTitle())) {
			// The page address is the PAGE_PRE string with privacy appended.
			Navigator.INSTANCE.toUrl(context, PZLang.forKey("PAGE_PRE") + "privacy");
		} else if (PZLang.forKey("LOGOUT").equalsIgnoreCase(dto.getTitle())) {
			new SystemDialog(this, PZLang.forKey("TIP_LOGOUT_CONFIRM")).buttonClick(new LogoutCallback(this)).show();
		}
	}
	
	@Override
	public void onPTRItemButtonClick(int position, PZSettingDto dto) {
		PZSettingDto settingDto = (PZSettingDto) dto;
		if (PZLang.forKey("UDP_TIP").equalsIgnoreCase(settingDto.getTitle())) {
			// The new flag is written from the row's isWsDefault value before the dialog is shown.
			PZKey.setValueForKey("KEY_LOCAL_UDPFORWARD", Boolean.valueOf(settingDto.isWsDefault()));
			new SystemDialog(this, PZLang.forKey("UDP_CHANGE_MSG"))
			.buttonClick(new UdpChangeCallback(this))
			.show();
		}
	}
	@Override
	public void clickBack(View view) {
		Navigator.INSTANCE.toConnect(this);
	}
	
	private void stopSvc() {
		stopService(new Intent(this, NthbeVpnService.class));
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	public static void stopVpnService(PZSettingActivity settingActivity) {
		settingActivity.stopSvc();
	}
	
	
}
