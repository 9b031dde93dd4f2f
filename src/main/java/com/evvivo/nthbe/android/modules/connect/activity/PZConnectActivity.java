/*
 * Main connect screen that turns the VPN service on and off and shows the user's email, remaining
 * plan days, announcement and current server flag. It binds to NthbeVpnService from onStart to
 * onStop through one shared ServiceConnection, which hands the bound service back through
 * setVpnService. Status changes arrive through NthbeVpnServiceCallback and are moved to the UI
 * thread, where they swap the connect image and the connected flag. Connecting runs startSvc, then
 * VPN consent or a direct onActivityResult, then a plan-validity check, then startService;
 * disconnecting calls the bound service's onDestroy.
 */
package com.evvivo.nthbe.android.modules.connect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.util.PZRes;
import com.calrito.lib.util.StringUtil;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.NthbeVpnService;
import com.evvivo.nthbe.android.core.NthbeVpnServiceCallback;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.dto.ParamDto;
import com.evvivo.nthbe.android.dto.UserDto;
import com.evvivo.nthbe.android.event.UpdateVersionEvent;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;

import org.greenrobot.eventbus.EventBus;

@ContentView(id = R.layout.activity_pz_connect_acitvity)
public class PZConnectActivity extends PuzzActivity implements NthbeVpnServiceCallback {
    @FindView(id = R.id.daysView)
    private TextView daysView;
    @FindView(id = R.id.emailView)
    private TextView emailView;
    @FindView(id = R.id.announceView)
    private TextView announceView;
    /**
     * Null until the binding callback sets it through setVpnService, so every use checks for null
     * first.
     */
    private NthbeVpnService vpnService = null;
    @FindView(click = "switchMode", id = R.id.mode_btn)
    private ImageView modeBtn;
    @FindView(click = "goPlans", id = R.id.plans_btn)
    private Button plansBtn;
    @FindView(id = R.id.mode_btn_txt)
    private TextView mode_btn_txt;
    @FindView(click = "goServers", id = R.id.server_btn)
    private ImageView serverBtn;
    @FindView(click = "connect", id = R.id.connect_btn)
    public ImageView connectBtn;
    @FindView(click = "goSetting", id = R.id.setting_btn)
    private Button settingBtn;
    @FindView(id = R.id.current_flag)
    private ImageView currentFlag;

    /**
     * Request code shared by the system VPN consent screen and the direct onActivityResult call in
     * startSvc; onActivityResult acts only on this code.
     */
    public final int SS_REQUEST_CODE_CONNECT = 0;
    /**
     * Mirrors the connect image; connect() reads it to decide between stopping and starting.
     */
    public boolean connected = false;
    public boolean needstop = false;
    private boolean isServiceBound = false;

    /**
     * Mode flag read from PZKey, where "1" means on-demand and anything else means global; it is
     * refreshed in onPuzzCreate and onStart.
     */
    private String ondemand;
    /**
     * bindService and unbindService must pass this same instance, or Android cannot match the
     * unbind to the bind.
     */
    private ServiceConnection connection = new VpnServiceConnection(this);

    private void bindService() {
        PZLogger.info("ConnectActivity bind VPNService");
        Intent intent = new Intent(this, NthbeVpnService.class);
        intent.setAction("com.evvivo.nthbe.android.service.BIND");
        // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
        // brings it up without starting the VPN.
        bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    }

    private void startSvc() {
        // VpnService.prepare returns an Intent only when the user still has to grant VPN consent,
        // and null once consent is held.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, SS_REQUEST_CODE_CONNECT);
        } else {
            // When consent already exists, a RESULT_OK is passed in by hand so that both paths
            // reach the same plan check in onActivityResult.
            onActivityResult(SS_REQUEST_CODE_CONNECT, Activity.RESULT_OK, null);
        }
    }

    /** Lets the service binding (VpnServiceConnection) set the bound service. */
    static void setVpnService(PZConnectActivity activity, NthbeVpnService service) {
        activity.vpnService = service;
    }

    /**
     * Calls onDestroy on the bound service directly; vpnService is null until the connection
     * callback sets it, so a stop before binding does nothing.
     */
    private void stopSvc() {
        PZLogger.info("Going to stop vpn service");
        if (vpnService != null) {
            vpnService.onDestroy();
        }
    }

    private void unbindService() {
        PZLogger.info("ConnectActivity unbind VPNService");
        unbindService(this.connection);
    }

    /**
     * Only RUNNING and STOPPED change the UI, and other statuses are ignored; the loading wheel is
     * hidden only on RUNNING.
     */
    private void updateUI(PZKey.VPNStatus status) {
        if (status == PZKey.VPNStatus.RUNNING) {
            hideLoaddingWheel();
            changeConnectStatus(true);
            PZLogger.info("vpnService onStatusChanged CONNECTED" + status);
        }
        if (status == PZKey.VPNStatus.STOPPED) {
            changeConnectStatus(false);
            PZLogger.info("vpnService onStatusChanged STOPPED" + status);
        }
    }

    public void changeConnectStatus(boolean status) {
        if (status) {
            connectBtn.setImageResource(R.mipmap.connected);
        } else {
            connectBtn.setImageResource(R.mipmap.disconnect);
        }
        this.connected = status;
    }

    public void connect(View v) {
        PZLogger.info("User click connect button");
        if (this.connected) {
            stopSvc();
        } else {
            startSvc();
        }
    }


    public void goPlans(View v) {
        Navigator.INSTANCE.toPlan(this);
    }

    public void goServers(View v) {
        Navigator.INSTANCE.toServer(this);
    }

    public void goSetting(View v) {
        Navigator.INSTANCE.toSetting(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined consent arrives with a result other than RESULT_OK and does nothing, so the
        // button stays disconnected.
        if (requestCode == SS_REQUEST_CODE_CONNECT && resultCode == Activity.RESULT_OK) {
            PZLogger.info("PZConnectActivity onActivityResult called");
            try {


                // The service starts only for a user whose plan exists, is active and has an
                // end_time strictly greater than the current time; an end_time equal to now counts
                // as expired and leads to a stop plus the PLAN_OUT_DATE error.
                UserDto u = NthbeDataManager.getCurrentUser();
                if (u != null && u.getUserplan()!=null &&
                        u.getUserplan().getIsactive() &&
                        u.getUserplan().getEnd_time() > NthbeDataManager.getCurrentTime()) {

                    startService(new Intent(PZConnectActivity.this, NthbeVpnService.class));

                }else{
                    stopSvc();
                    Navigator.INSTANCE.showError(PZLang.forKey("PLAN_OUT_DATE"));

                }

            } catch (Exception e) {
                // Any exception, including one from the user or plan getters, is logged and
                // swallowed, leaving the UI unchanged.
                PZLogger.info("PZConnectActivity onActivityResult startService Exception %s",e.getMessage());
            }
        }
    }

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        Bundle bundle = this.getIntent().getExtras();
        // needstop becomes true only when the extra exists and doit is true; if the extra exists
        // with doit false, the field keeps its default of false.
        if(bundle != null && bundle.containsKey("KEY_LOCAL_INTENT_DATA")) {
            ParamDto paramDto = (ParamDto) bundle.getSerializable("KEY_LOCAL_INTENT_DATA");
            if(paramDto.getDoit()){
                needstop = true;
            }
        }else{
            needstop = false;
        }
        ondemand = PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND");
        // The comparison ignores case, so "1" selects the on-demand label and every other value,
        // null included, selects global.
        if("1".equalsIgnoreCase(ondemand)){
            mode_btn_txt.setText(PZLang.forKey("CONNECT_ONDEMAND"));
        }else{
            mode_btn_txt.setText(PZLang.forKey("CONNECT_GLOBAL"));
        }
        // 版本为debug 时隐藏price
        if("1".equalsIgnoreCase(PZKey.valueForKey("version_debug"))){
            plansBtn.setVisibility(View.GONE);
        }else{
            plansBtn.setVisibility(View.VISIBLE);
        }
        UserDto u = NthbeDataManager.getCurrentUser();
        connectBtn.setBackground(ContextCompat.getDrawable(this, R.mipmap.disconnect));
        serverBtn.setBackground(PZRes.getDrawable(R.mipmap.attach));
        modeBtn.setBackground(PZRes.getDrawable(R.mipmap.attach));

        announceView.setText(PZKey.valueForKey("announcement"));
        if(u != null){
            if(!StringUtil.isNullOrEmpty(u.getEmail())){
                emailView.setText(u.getEmail());
            }
            if(u.getUserplan() != null) {
                daysView.setText(u.getUserplan().getLeft_days_desc());
            }
            if(u.getDocker_1() != null){
                // skipMemoryCache forces the flag icon to be loaded again each time the screen is
                // created.
                PuzzNetworkService.instance(this).load(u.getDocker_1().getLocation_icon()).skipMemoryCache().into(currentFlag);
            }
        }
        // 判断是否启动 更新界面
        String apkURL = PZKey.valueForKey("lastest_version_url");
        // Any non-empty latest_version_url posts UpdateVersionEvent so that a subscriber can show
        // the update screen.
        if(!StringUtil.isNullOrEmpty(apkURL)){
            EventBus.getDefault().post(new UpdateVersionEvent());
        }
    }

    @Override
    public void onServiceStatusChanged(PZKey.VPNStatus status) {
        // runOnUiThread runs updateUI at once if already on the main thread, and otherwise posts
        // it there, because views may only be touched on that thread.
        runOnUiThread(() -> updateUI(status));
    }

    @Override
    public void onStart() {
        PZLogger.info("PZConnectActivity onStart called");
        super.onStart();
        // Reread here so that switchMode sees a mode changed while this screen was stopped.
        ondemand = PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND");
        bindService();
    }

    @Override
    public void onStop() {
        PZLogger.info("PZConnectActivity onStop called");
        super.onStop();
        if (vpnService != null) {
            // The callback is cleared before unbinding so that the service stops reporting to a
            // stopped activity.
            vpnService.setCallback(null);
        }
        unbindService();
    }

    public void switchMode(View v) {
        PZLogger.info("User click, switchMode");
        String msg = PZLang.forKey("CHANGED_TO_ONDEMAND_MODE");
        // The message names the mode being switched to, the opposite of the current ondemand
        // value.
        if("1".equalsIgnoreCase(ondemand)){
            msg = PZLang.forKey("CHANGED_TO_GLOBAL_MODE");
        }
        // A running VPN is stopped before the dialog opens; ModeChangeCallback handles the user's
        // choice.
        if(connected){
            stopSvc();
        }
        SystemDialog dlg = new SystemDialog(this,msg).buttonClick(new ModeChangeCallback(this));
        dlg.show();
    }

}
