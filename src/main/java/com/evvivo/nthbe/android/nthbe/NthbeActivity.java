/*
 * Hosts the app's screen. It applies the saved theme and language before the activity is created,
 * then builds a view model, a MeshService tunnel controller and the ConnectionsActivity view, and
 * observes three view-model streams through ActivityCallbackHandler. Connection requests from
 * startPending or setMeshEnabled reach applyConnectionAction. That method compares the
 * controller's current mode and readiness with a target Tunnel and picks start, stop, restart or
 * nothing. Starting goes through prepareAndStart, which may first ask for VPN consent. The
 * controller's RefreshListener is installed as the shared ConnectionStatus listener, and a few
 * flags survive recreation through the saved-instance bundle.
 */
package com.evvivo.nthbe.android.nthbe;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.account.ConnectionStatus;

import android.app.Application;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import app.callbacks.ConnectAction;
import app.callbacks.RestartAction;
import app.callbacks.ActivityCallbackHandler;
import app.callbacks.MainViewModel;
import app.callbacks.ActionType;
import app.callbacks.FlagSetter;
import app.dispatch.RefreshListener;
import app.dispatch.TaggedDispatcher;
import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.update.NthbeUpdateInstallReceiver;
import com.evvivo.nthbekit.NativeCheckoutWatch;
import com.evvivo.nthbekit.NthbeKitHelper;

import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan.Action;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan.Tunnel;
import mesh.MeshService;

import java.io.File;
import java.lang.ref.WeakReference;

public final class NthbeActivity extends AppCompatActivity {

	/**
	 * Passed as the flags argument to hideSoftInputFromWindow, so no extra hide options are
	 * requested.
	 */
	public static final int ZERO = 0;

	public MainViewModel viewModel;
	public MeshService tunnelController;
	public ConnectionsActivity rootView;
	public boolean subscriptionKnown;
	public boolean lastWantedMesh;
	public boolean subscriptionSeen;
	public boolean subscriptionWasActive;
	public boolean expiryPromptShown;
	public boolean started;
	/**
	 * Set before leaving for an external link so that onResume can tell the user is coming back.
	 * It is cleared if no app opens the link, and it is saved across recreation.
	 */
	public boolean returningFromCheckout;
	/**
	 * When true, the next onResume checks whether package installs are now allowed and, if they
	 * are, starts the app update.
	 */
	public boolean awaitingInstallPermission;
	/**
	 * Mode kept while the VPN consent screen is open. It is saved as a boolean, so only MESH_ONLY
	 * or FULL come back after recreation.
	 */
	public Tunnel consentLevel;
	public final ActivityResultLauncher<Intent> vpnPermissionLauncher;
	/**
	 * Action held back while the notification permission dialog is shown. NONE means nothing is
	 * waiting.
	 */
	public ActionType pendingStart;
	public final ActivityResultLauncher<String> notificationPermissionLauncher;

	public NthbeActivity() {
		consentLevel = Tunnel.FULL;
		// Launchers are registered in the constructor because registerForActivityResult must be
		// called before the activity is started. Tags 3 and 4 route each result to its branch of
		// ActivityCallbackHandler.
		vpnPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallbackHandler(this, 3));
		pendingStart = ActionType.NONE;
		notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityCallbackHandler(this, 4));
	}

	/**
	 * The flag is set before startActivity so the return can be detected. If no app handles the
	 * URL, the flag is rolled back and a toast is shown instead.
	 */
	public static void openExternalUrl(NthbeActivity activity, String url) {
		activity.returningFromCheckout = true;
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			activity.returningFromCheckout = false;
			Toast.makeText(activity, R.string.open_link_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On API 31 and later the system UiModeManager also gets the mode, with -1 mapped to 0 there.
	 * AppCompat gets the raw value on every version.
	 */
	public final void applyNightMode(int mode) {
		if (Build.VERSION.SDK_INT >= 31) {
			getSystemService(UiModeManager.class).setApplicationNightMode(mode == -1 ? 0 : mode);
		}
		AppCompatDelegate.setDefaultNightMode(mode);
	}

	/**
	 * Shows the POST_NOTIFICATIONS prompt at most once while the nthbe_ui flag is stored, and only
	 * on API 33 and later. The flag is written before launching, so a denied or dismissed prompt
	 * is not shown again. Without a prompt, the action starts at once.
	 */
	public final void ensureNotificationPermission(ActionType pending) {
		SharedPreferences prefs = getSharedPreferences("nthbe_ui", android.content.Context.MODE_PRIVATE);
		boolean granted = NthbeKitHelper.checkPermissionCompat(this,
			android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= 33 && !granted && !prefs.getBoolean("notifications_asked", false)) {
			prefs.edit().putBoolean("notifications_asked", true).apply();
			// Kept across the dialog, and also written out in onSaveInstanceState.
			pendingStart = pending;
			notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
			return;
		}
		startPending(pending);
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Theme and locale are set before super.onCreate so the first layout already uses them. A
		// stored appearance of 1 or 2 passes through, and any other value becomes -1.
		SharedPreferences prefs = getSharedPreferences("nthbe_ui", android.content.Context.MODE_PRIVATE);
		int appearance = prefs.getInt("appearance", -1);
		applyNightMode(appearance == 1 ? 1 : appearance == 2 ? 2 : -1);
		AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(prefs.getString("language_tag", "")));
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.returningFromCheckout = savedInstanceState.getBoolean("returningFromCheckout");
			// A true consentMeshOnly restores MESH_ONLY, otherwise FULL.
			this.consentLevel = savedInstanceState.getBoolean("consentMeshOnly")
				? Tunnel.MESH_ONLY : Tunnel.FULL;
			this.pendingStart = ActionType.valueOf(savedInstanceState.getString(
				"pendingStart", ActionType.NONE.name()));
		}

		viewModel = new ViewModelProvider(this).get(MainViewModel.class);
		// A reconnect saved before recreation is re-armed only if the view model has none pending.
		// The view model outlives configuration changes, so this check keeps the request from
		// being doubled.
		if (savedInstanceState != null
			&& savedInstanceState.getBoolean("configReconnectPending")) {
			boolean reconnectProxy = savedInstanceState.getBoolean("configReconnectProxy", true);
			if (!viewModel.refreshRequested) {
				viewModel.refreshRequested = true;
				viewModel.retryPending = false;
				viewModel.forceRefresh = reconnectProxy;
			}
		}
		// The listener wraps the view model so that controller updates reach it.
		tunnelController = new MeshService(getApplicationContext(),
			new RefreshListener(viewModel));
		rootView = new ConnectionsActivity(this, new TaggedDispatcher(19, this));
		setContentView(rootView);

		// Tags 0, 1 and 2 pick the handler branch for state, message and pending updates. With the
		// activity as owner, delivery stops once it is destroyed.
		viewModel.stateLiveData.observe(
			this, new ActivityCallbackHandler(this, 0));
		viewModel.messageLiveData.observe(
			this, new ActivityCallbackHandler(this, 1));
		viewModel.pendingLiveData.observe(
			this, new ActivityCallbackHandler(this, 2));
	}

	@Override
	public final void onDestroy() {
		// Clears the shared listener only if it is still this controller's, so a listener
		// registered by a newer activity is left in place.
		RefreshListener listener = tunnelController.refreshListener;
		synchronized (ConnectionStatus.class) {
			if (ConnectionStatus.listener == listener) {
				ConnectionStatus.listener = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		// Marks the app as not in the foreground for the update receiver. onResume sets it back.
		NthbeUpdateInstallReceiver.setForeground(this, false);
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// After returning from an external link, the checkout watch is notified only if privacy
		// consent exists.
		if (returningFromCheckout) {
			returningFromCheckout = false;
			boolean consented = viewModel.hasPrivacyConsent();
			if (consented) {
				((NativeCheckoutWatch) viewModel.checkoutWatchHolder.target).returnedFromCheckout();
			}
		}
		if (awaitingInstallPermission) {
			awaitingInstallPermission = false;
			// The install permission may have been granted in Settings while the app was away. If
			// it was not, the flag is still cleared and nothing else happens.
			if (getPackageManager().canRequestPackageInstalls()) {
				viewModel.startAppUpdate(buildInstallIntentSender());
			}
		}
		NthbeUpdateInstallReceiver.setForeground(this, true);
		// The system's notifications-enabled setting is read into nightMode and compared with the
		// state's visible flag. A FlagSetter with tag 1 is posted only when they differ.
		final boolean nightMode = NotificationManagerCompat.from(this).areNotificationsEnabled();
		if (viewModel.currentState().visible != nightMode) {
			viewModel.postToMain(new FlagSetter(1, nightMode));
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("returningFromCheckout", returningFromCheckout);
		// The reconnect flags are copied from the view model so onCreate can re-arm them when the
		// process, and with it the view model, was lost.
		outState.putBoolean("configReconnectPending", viewModel.refreshRequested);
		outState.putBoolean("configReconnectProxy", viewModel.forceRefresh);
		outState.putBoolean("consentMeshOnly", consentLevel == Tunnel.MESH_ONLY);
		outState.putString("pendingStart", pendingStart.name());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns a sender that broadcasts to NthbeUpdateInstallReceiver within this package. Request
	 * code 7400 with FLAG_UPDATE_CURRENT reuses one PendingIntent. On API 31 and later
	 * FLAG_MUTABLE is added so the sender can fill in extras.
	 */
	public final IntentSender buildInstallIntentSender() {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 31) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		Intent intent = new Intent(this, NthbeUpdateInstallReceiver.class).setPackage(getPackageName());
		return PendingIntent.getBroadcast(this, 7400, intent, flags)
			.getIntentSender();
	}

	@Override
	public final void onStart() {
		super.onStart();
		started = true;
		// Register for connection updates and push the current state to the view model.
		RefreshListener listener = tunnelController.refreshListener;
		// Registration and the reads happen under the ConnectionStatus lock, so the state and
		// autoReconnect copied into the controller match each other. autoReconnect becomes the
		// controller's meshOnly.
		synchronized (ConnectionStatus.class) {
			ConnectionStatus.listener = listener;
			if (listener != null) {
				ConnectionState state = ConnectionStatus.state;
				MeshService service = (MeshService) listener.target;
				boolean meshOnly;
				synchronized (ConnectionStatus.class) {
					meshOnly = ConnectionStatus.autoReconnect;
				}
				service.state = state;
				service.meshOnly = meshOnly;
				((MainViewModel) service.viewModelListener.target).setConnectionState(state, meshOnly);
			}
		}
		viewModel.setForeground(true);
	}

	@Override
	public final void onStop() {
		viewModel.setForeground(false);
		super.onStop();
	}

	/**
	 * Example: current NONE with target MESH_ONLY gives START. Current MESH_ONLY, not ready, with
	 * target FULL falls to the last branch and gives RESTART. Current FULL, not ready, with target
	 * FULL and restartIfActive false gives NOTHING.
	 */
	public final void applyConnectionAction(Tunnel targetMode, boolean restartIfActive,
			boolean viaServiceStart) {
		Tunnel currentMode = tunnelController.getMode();
		boolean ready = tunnelController.isReady();
		Action action;
		// A ready tunnel in any mode is always stopped or restarted, even when the target matches,
		// so restartIfActive only counts when the tunnel is not ready.
		if (currentMode != Tunnel.NONE && ready) {
			action = targetMode == Tunnel.NONE ? Action.STOP : Action.RESTART;
		} else if (currentMode == targetMode) {
			action = currentMode != Tunnel.NONE && restartIfActive ? Action.RESTART : Action.NOTHING;
		} else if (currentMode == Tunnel.NONE) {
			action = Action.START;
		} else {
			action = targetMode == Tunnel.NONE ? Action.STOP : Action.RESTART;
		}
		switch (action) {
			case START:
				prepareAndStart(targetMode, viaServiceStart);
				break;
			case STOP:
				viewModel.resetRefreshState();
				tunnelController.stop();
				break;
			case RESTART:
				// If the controller refuses the direct start, a refresh is requested instead, with
				// true only for a FULL target.
				if (!tunnelController.canStart(targetMode)) {
					viewModel.requestRefresh(targetMode == Tunnel.FULL);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Example: in MESH_ONLY mode with refreshRequested true and forceRefresh false, the result is
	 * false. FULL mode always gives true.
	 */
	public final boolean isMeshReady() {
		if (tunnelController.getMode() != Tunnel.FULL) {
			if (!viewModel.refreshRequested || !viewModel.forceRefresh) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false if getUriForFile rejects the file or no chooser can open. The ClipData copy
	 * carries the URI so that the read grant reaches the receiving app.
	 */
	public final boolean shareFile(File file, String mimeType, int chooserTitleRes) {
		try {
			Uri uri = androidx.core.content.FileProvider.getUriForFile(this,
				getPackageName() + ".diagnostics", file);
			Intent share = new Intent(Intent.ACTION_SEND)
				.setType(mimeType)
				.putExtra(Intent.EXTRA_STREAM, uri)
				.putExtra(Intent.EXTRA_SUBJECT, file.getName())
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.setClipData(android.content.ClipData.newRawUri(file.getName(), uri));
			startActivity(Intent.createChooser(share, getString(chooserTitleRes)));
			return true;
		} catch (IllegalArgumentException | ActivityNotFoundException ignored) {
			return false;
		}
	}


	/**
	 * The controller is marked CONNECTING before dispatch. Any mode other than MESH_ONLY, NONE
	 * included, takes the full start path.
	 */
	public final void startConnection(Tunnel mode) {
		if (mode == Tunnel.MESH_ONLY) {
			tunnelController.updateState(ConnectionState.CONNECTING, true);
			tunnelController.dispatch("startMeshOnly");
		} else {
			tunnelController.updateState(ConnectionState.CONNECTING, false);
			tunnelController.dispatch("start");
		}
	}

	/**
	 * Re-registers the listener and syncs state as onStart does. A null result from
	 * VpnService.prepare means consent already exists, so the start happens now. Otherwise the
	 * consent screen is launched only when viaServiceStart is true, with the mode kept in
	 * consentLevel.
	 */
	public final void prepareAndStart(Tunnel mode, boolean viaServiceStart) {
		if (mode == Tunnel.NONE) return;
		RefreshListener listener = tunnelController.refreshListener;
		synchronized (ConnectionStatus.class) {
			ConnectionStatus.listener = listener;
			if (listener != null) {
				ConnectionState state = ConnectionStatus.state;
				MeshService service = (MeshService) listener.target;
				boolean meshOnly;
				synchronized (ConnectionStatus.class) {
					meshOnly = ConnectionStatus.autoReconnect;
				}
				service.state = state;
				service.meshOnly = meshOnly;
				((MainViewModel) service.viewModelListener.target).setConnectionState(state, meshOnly);
			}
		}
		Intent intent = VpnService.prepare(tunnelController.context);
		if (intent == null) {
			startConnection(mode);
		} else if (viaServiceStart) {
			consentLevel = mode;
			vpnPermissionLauncher.launch(intent);
		}
	}

	/**
	 * MESH_PAGE does nothing unless the platform flag is on. It first tries a restartMesh command
	 * on a RUNNING controller and calls applyConnectionAction only when that is not sent or
	 * returns false.
	 */
	public final void startPending(ActionType action) {
		switch (action) {
			case PROXY:
				applyConnectionAction(viewModel.resolveMode(true), false, true);
				break;
			case MESH_SWITCH:
				setMeshEnabled(true);
				break;
			case MESH_PAGE:
				if (viewModel.currentState().platform.enabled) {
					final boolean reused = tunnelController.state
						== ConnectionState.RUNNING
						&& tunnelController.sendCommand("restartMesh", null);
					if (!reused) {
						applyConnectionAction(viewModel.resolveMode(isMeshReady()), false, true);
					}
				}
				break;
			default:
				break;
		}
	}

	public final void hideKeyboard() {
		View focused = getCurrentFocus();
		if (focused != null) focused.clearFocus();
		// Uses the decor view's window token, so hiding the keyboard does not depend on any view
		// still holding focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(
				getWindow().getDecorView().getWindowToken(), ZERO);
		}
	}

	/**
	 * Returns at once when the platform flag already matches. Otherwise it saves the choice, then
	 * posts a RestartAction and a zero-delay ConnectAction.
	 */
	public final void setMeshEnabled(boolean enabled) {
		if (viewModel.currentState().platform.enabled == enabled) return;
		MainViewModel model = viewModel;
		model.settingsStore.prefs.edit().putBoolean("mesh-enabled", enabled).apply();
		model.postToMain(new RestartAction(model, enabled, 0));
		model.runDelayed(0L, new ConnectAction(model, 0));
		// A running FULL tunnel is asked to switch mesh in place. Only if that fails is the mode
		// recomputed and applied, with a restart when the current mode is FULL.
		boolean framesReused = tunnelController.getMode() == Tunnel.FULL
			&& tunnelController.state == ConnectionState.RUNNING
			&& tunnelController.sendCommand("switchMesh", enabled);
		if (!framesReused) {
			applyConnectionAction(viewModel.resolveMode(isMeshReady()),
				tunnelController.getMode() == Tunnel.FULL, true);
		}
	}
}
