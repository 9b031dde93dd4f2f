/*
 * A Runnable that holds an integer kind, a target and an argument; run() switches on the kind and
 * casts target and argument to the types that branch expects. If the types do not match the kind,
 * the cast throws ClassCastException. Kind 13 builds and runs native VPN tunnels in a loop. Kind
 * 14 closes retired closers, and kind 15 retries session creation with a growing delay. Other
 * kinds cover an account UDP probe, callback forwarding, view-model state updates, icon-load
 * completion, network-capability forwarding and the connections screen. On that screen, kind 22
 * loads entries and posts a kind 20 task to the main handler to apply them; kind 6 and unlisted
 * kinds do nothing.
 */
package app.vpn.task;

import app.account.AccountCore;
import app.account.BitSetNode;
import app.icons.NamedThreadFactory;
import app.account.TunnelSession;
import app.account.UdpProbeListener;
import app.account.UpdateCheckJob;
import app.account.VpnServiceConfigurer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ServerLogoLoader;

import app.actions.StateResetConsumer;
import app.callbacks.ConnectQueue;
import app.callbacks.MainViewModel;
import app.callbacks.RedeemEvent;
import app.callbacks.QueuedTask;
import app.callbacks.SessionErrorCallback;
import app.callbacks.StateApplier;
import app.callbacks.VpnStatusEvent;

import callbacks.Callback;

import emoji.support.TaskRunner;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.NativeVpnService;
import com.evvivo.nthbekit.CheckTask;
import com.evvivo.nthbekit.SocketProtectorAdapter;
import com.evvivo.nthbekit.UdpCapabilityCache;
import com.evvivo.nthbekit.UnderlayMonitor;

import app.ui.BitmapCache;
import app.ui.DialogOptionListener;
import app.ui.IconLoadTask;
import app.ui.ImageTarget;
import app.ui.NetworkWatcher;
import ui.ConnectionsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * All three fields are final and set only by the constructor, so running the same instance again
 * repeats the same job.
 */
public final class DispatchTask implements Runnable {

	/**
	 * Selects the branch in run(); handled values are 1 to 5 and 7 to 22.
	 */
	public final int kind;
	public final Object target, argument;

	public DispatchTask(Object target, int kind, Object argument) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	/**
	 * Holds the calling thread until the tunnel finishes. Each loop pass configures a builder from
	 * the intent, establishes the interface, wraps it in a NativeTun and runs it. A pass that ends
	 * through a deferred stop loops again, keeping the finished tunnel in ownedMesh so the new one
	 * can inherit its DNS identity. Every exit path closes whatever is still owned, clears
	 * t.tunnel, shuts down the executor, releases the start permit if it was taken and calls
	 * reportError once.
	 */
	private final void startVpn() {
		NativeVpnService t = (NativeVpnService) this.target;
		Intent ownerIntent = (Intent) this.argument;
		// createBuilder is given a copy made with Intent's copy constructor, not the caller's
		// intent object.
		Intent intent = new Intent(ownerIntent);
		boolean code = false;
		// Stays Integer.MIN_VALUE unless a run has returned a loop code before the failure.
		int exitCode = Integer.MIN_VALUE;
		long[] stats = null;
		NativeTun ownedMesh = null;
		NativeTun ownedTun = null;
		ParcelFileDescriptor ownedDescriptor = null;
		Throwable error;
		acquire: {
			try {
				// code records whether this call holds the class-wide permit; each exit releases
				// the permit only when code is true.
				code = NativeVpnService.startGate.tryAcquire();
			} catch (Throwable ex) {
				error = ex;
				break acquire;
			}
			if (!code) {
				error = new IllegalStateException("A native VPN owner is still stopping");
				break acquire;
			}
			boolean opened = false;
			// Holds the previous pass's duplicated descriptor until the new duplicate exists, so
			// exactly one duplicate is owned at a time.
			ParcelFileDescriptor previousDescriptor = null;
			while (true) {
				stats = null;
				ownedTun = null;
				androidx.appcompat.widget.RequestFactory configuration = null;
				int tunMtu = 0;
				ParcelFileDescriptor fileDescriptor = null;
				boolean stopped = false;
				try {
					synchronized (t.lock) {
						stopped = t.stopRequested;
					}
					if (!stopped) {
						configuration = t.createBuilder(intent);
						VpnService.Builder builder = t.new Builder();
						configuration.builderConfigurer.configureBuilder(builder);
						UnderlayMonitor monitor = t.underlayMonitor;
						if (monitor != null) {
							// The monitor may report an MTU other than the configured one. The
							// interface gets tunMtu, while NativeTun is built with
							// configuration.mtu.
							tunMtu = monitor.describeNetwork(configuration.mtu);
						} else {
							tunMtu = configuration.mtu;
						}
						builder.setMtu(tunMtu).setBlocking(false);
						// The stop flag is read again after builder setup, so a stop that arrives
						// during configuration prevents establishing an interface that nothing
						// would run.
						synchronized (t.lock) {
							stopped = t.stopRequested;
						}
						if (!stopped) {
							// establish() returns null when VPN permission is missing; that case
							// fails at the null check below.
							fileDescriptor = builder.establish();
						}
					}
				} catch (Throwable ex) {
					error = ex;
					// The previous duplicate is still open, so it becomes the descriptor the exit
					// block closes.
					ownedDescriptor = previousDescriptor;
					break;
				}
				// Stop seen before establish: the previous tunnel's stats are taken and it is
				// closed. A stats failure wins over a close failure as the reported error, and the
				// report uses Integer.MIN_VALUE.
				if (stopped) {
					long[] snapshotStats;
					Throwable closeError;
					if (ownedMesh != null) {
						try {
							snapshotStats = ownedMesh.stats();
							closeError = null;
						} catch (Throwable ex) {
							closeError = ex;
							snapshotStats = null;
						}
						try {
							ownedMesh.close();
						} catch (Throwable ex) {
							if (closeError == null) {
								closeError = ex;
							}
						}
					} else {
						snapshotStats = null;
						closeError = null;
					}
					NativeVpnService.closeQuietly(previousDescriptor);
					synchronized (t.lock) {
						t.tunnel = null;
					}
					t.shutdownExecutor();
					if (code) {
						NativeVpnService.startGate.release();
					}
					t.reportError(Integer.MIN_VALUE, closeError, snapshotStats);
					return;
				}
				Throwable failure;
				fail: {
					try {
						if (fileDescriptor == null) {
							throw new IOException("VPN permission was revoked before establish");
						}
						// dup() gives this method its own descriptor; the established one goes to
						// NativeTun and is closed once the tunnel is running.
						ownedDescriptor = fileDescriptor.dup();
					} catch (Throwable ex) {
						failure = ex;
						ownedDescriptor = previousDescriptor;
						break fail;
					}
					try {
						// The old duplicate is closed only after the new dup() succeeded.
						NativeVpnService.closeQuietly(previousDescriptor);
						ownedTun = new NativeTun(fileDescriptor, configuration.mtu, new SocketProtectorAdapter(1, t));
					} catch (Throwable ex) {
						failure = ex;
						break fail;
					}
					boolean stoppedEarly;
					try {
						int linkMtu = 0;
						UnderlayMonitor monitor = t.underlayMonitor;
						if (monitor != null) {
							Network activeNetwork = monitor.getUnderlyingNetwork();
							if (activeNetwork != null) {
								try {
									// linkMtu stays 0 when there is no monitor, no underlying
									// network, or reading the link properties throws.
									linkMtu = UnderlayMonitor.computeMtu(monitor.connectivity.getLinkProperties(activeNetwork));
								} catch (RuntimeException runtimeException) {
									linkMtu = 0;
								}
							}
						}
						ownedTun.setInterfaceMtu(tunMtu, linkMtu);
						if (ownedMesh != null) {
							// The previous tunnel hands its DNS identity over and is closed either way.
							NativeTun previous = ownedMesh;
							ownedMesh = null;
							try {
								ownedTun.inheritDnsIdentity(previous);
							} finally {
								previous.close();
							}
						}
						synchronized (t.lock) {
							t.tunnel = ownedTun;
							t.mtu = configuration.mtu;
							t.mtuLimit = tunMtu;
							// Each pass gets a fresh single-thread executor; retryWithBackoff
							// compares t.executor with its own to detect a newer pass.
							t.executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(5));
							// A stop requested after establish makes the tunnel stop under the
							// lock; teardown then follows the stoppedEarly branch below.
							stoppedEarly = t.stopRequested;
							if (stoppedEarly) {
								ownedTun.requestStop();
							}
						}
						if (!stoppedEarly) {
							t.applyDnsServers();
							configuration.tunConfigurer.configure(ownedTun);
							// The first pass activates the underlay monitor; a reopened pass
							// restarts it.
							if (opened) {
								t.underlayMonitor.restart();
							} else {
								t.underlayMonitor.activate();
							}
							t.onTunnelReady(ownedTun);
						}
					} catch (Throwable ex) {
						failure = ex;
						break fail;
					}
					if (stoppedEarly) {
						try {
							fileDescriptor.close();
						} catch (Throwable ex) {
							// If closing fails, ownedTun is still set, so the exit block closes
							// it.
							error = ex;
							break;
						}
						long[] snapshotStats;
						Throwable closeError;
						try {
							snapshotStats = ownedTun.stats();
							closeError = null;
						} catch (Throwable ex) {
							closeError = ex;
							snapshotStats = null;
						}
						try {
							ownedTun.close();
						} catch (Throwable ex) {
							if (closeError == null) {
								closeError = ex;
							}
						}
						NativeVpnService.closeQuietly(ownedDescriptor);
						synchronized (t.lock) {
							t.tunnel = null;
						}
						t.shutdownExecutor();
						if (code) {
							NativeVpnService.startGate.release();
						}
						t.reportError(Integer.MIN_VALUE, closeError, snapshotStats);
						return;
					}
					int loopCode;
					try {
						fileDescriptor.close();
						// The tunnel is published again and the stop flag rechecked, so a stop
						// that arrives after the earlier check still reaches the tunnel before
						// runBlocking.
						synchronized (t.lock) {
							t.tunnel = ownedTun;
							if (t.stopRequested) {
								ownedTun.requestStop();
							}
						}
						// Posted before the blocking call, so it runs on the main thread while
						// this thread is inside runBlocking.
						t.mainHandler.post(new CheckTask(5, t));
						loopCode = ownedTun.runBlocking();
					} catch (Throwable ex) {
						error = ex;
						break;
					}
					boolean closed;
					try {
						synchronized (t.lock) {
							// Reopen only for a deferred stop with nothing else ending the
							// service. stopDeferred is reset every time, so one deferral gives at
							// most one reopen. Example: deferred true, requested false, destroyed
							// false, no pending error gives closed true and the loop continues;
							// destroyed true gives a normal teardown reporting loopCode.
							closed = t.stopDeferred && !t.stopRequested && !t.destroyed && t.pendingError == null;
							t.stopDeferred = false;
							if (closed) {
								t.tunnel = null;
							}
						}
						if (closed) {
							stats = ownedTun.stats();
						}
					} catch (Throwable ex) {
						error = ex;
						exitCode = loopCode;
						break;
					}
					if (closed) {
						try {
							t.shutdownExecutor();
							// If this throws, the finished tunnel moves to ownedMesh so the exit
							// block still closes it.
							t.onMtuChanged(loopCode);
						} catch (Throwable ex) {
							error = ex;
							exitCode = loopCode;
							ownedMesh = ownedTun;
							ownedTun = null;
							break;
						}
						// Open a new tunnel; the finished one passes its DNS identity on.
						ownedMesh = ownedTun;
						opened = true;
						previousDescriptor = ownedDescriptor;
						continue;
					}
					// Normal end: stats are taken before close and the loop's own exit code is
					// reported.
					long[] snapshotStats;
					Throwable closeError;
					try {
						snapshotStats = ownedTun.stats();
						closeError = null;
					} catch (Throwable ex) {
						closeError = ex;
						snapshotStats = null;
					}
					try {
						ownedTun.close();
					} catch (Throwable ex) {
						if (closeError == null) {
							closeError = ex;
						}
					}
					NativeVpnService.closeQuietly(ownedDescriptor);
					synchronized (t.lock) {
						t.tunnel = null;
					}
					t.shutdownExecutor();
					if (code) {
						NativeVpnService.startGate.release();
					}
					t.reportError(loopCode, closeError, snapshotStats);
					return;
				}
				// The original descriptor is closed on the failure path; a close error is attached
				// to the failure as suppressed.
				if (fileDescriptor != null) {
					try {
						fileDescriptor.close();
					} catch (Throwable ex) {
						try {
							failure.addSuppressed(ex);
						} catch (Throwable suppressError) {
							failure = suppressError;
						}
					}
				}
				error = failure;
				break;
			}
		}
		// Release whatever is still owned; errors while releasing are not reported.
		if (ownedTun != null || ownedMesh == null) {
			if (ownedMesh != null) {
				try {
					ownedMesh.close();
				} catch (Throwable ex) {
				}
			}
			ownedMesh = ownedTun;
		}
		if (ownedMesh != null) {
			try {
				// If this read throws, stats keeps any value read earlier in this pass.
				stats = ownedMesh.stats();
			} catch (Throwable ex) {
			}
			try {
				ownedMesh.close();
			} catch (Throwable ex) {
			}
		}
		NativeVpnService.closeQuietly(ownedDescriptor);
		synchronized (t.lock) {
			t.tunnel = null;
		}
		t.shutdownExecutor();
		if (code) {
			NativeVpnService.startGate.release();
		}
		t.reportError(exitCode, error, stats);
	}

	/**
	 * Kind 15, run on a pass's executor. It aborts if that executor was replaced, a session is
	 * already held or no configurer exists. The session is created outside the lock and kept only
	 * if the executor and generation are still the ones captured; otherwise it is closed.
	 */
	private final void retryWithBackoff() {
		NativeVpnService t = (NativeVpnService) this.target;
		ScheduledExecutorService localExecutor = (ScheduledExecutorService) this.argument;
		Object lock = t.lock;
		VpnServiceConfigurer meshBuilder;
		NativeTun starter;
		long terminalSession;
		synchronized (lock) {
			if (t.executor != localExecutor || t.meshCloser != null) {
				return;
			}
			meshBuilder = t.mesh;
			if (meshBuilder == null) {
				return;
			}
			starter = t.meshTunnel;
			terminalSession = t.generation;
		}
		Throwable failure = null;
		TunnelSession session = null;
		try {
			session = meshBuilder.createSession(starter);
		} catch (Throwable runtimeFailure) {
			failure = runtimeFailure;
		}
		boolean ownedSession;
		long candidate;
		synchronized (t.lock) {
			// True only if neither a new pass nor a new generation began while the session was
			// being created.
			boolean closeLocal = t.executor == localExecutor && t.generation == terminalSession;
			ownedSession = failure == null && closeLocal;
			if (ownedSession) {
				t.meshCloser = session;
			}
			if (failure != null && closeLocal) {
				candidate = t.retryDelay;
				// candidate is the delay in force before this failure. The stored delay becomes
				// 2000 if it was below 2000, else it doubles up to 60000: 2000 to 4000, 40000 to
				// 60000, 60000 stays. A retry is scheduled only when candidate is above 0.
				t.retryDelay = candidate >= 2000L
						? Math.min(candidate * 2L, 60000L)
						: 2000L;
			} else {
				candidate = 0L;
			}
		}
		if (failure == null && !ownedSession) {
			// A session created for a stale executor or generation is closed instead of kept.
			NativeVpnService.closeQuietly(session);
		}
		if (failure != null && candidate > 0L) {
			t.onFailure(failure, candidate);
			synchronized (t.lock) {
				// Checked again because the executor may have been replaced during onFailure.
				if (t.executor == localExecutor) {
					t.scheduleRetry(candidate);
				}
			}
		}
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 1: {
				// Nothing happens if the network is down, a UDP check is deferred or pending and
				// uncancelled, no session loads, or loading throws RuntimeException. The epoch is
				// read before any of this work and passed to the listener and the probe.
				AccountCore c = (AccountCore) this.target;
				String localFingerprint = (String) this.argument;
				BitSetNode probe;
				String identity;
				String callerIdentity;
				long terminalState;
				if (NthbeNativeVpnService.networkDown()) {
					return;
				}
				UdpCapabilityCache u = c.udpCapabilityCache;
				boolean blocked;
				synchronized (u.stateLock) {
					if (u.deferredCheck != null
							|| (u.pendingCheck != null && !u.pendingCheck.cancelled.get())) {
						blocked = true;
					} else {
						blocked = false;
					}
				}
				if (blocked) {
					return;
				}
				synchronized (c.lock) {
					terminalState = c.epoch;
				}
				try {
					AccountCore.ensureReady(c);
					probe = AccountCore.loadSession(c);
					if (probe == null) {
						return;
					}
				} catch (RuntimeException ex) {
					return;
				}
				// The loaded node's next field is the profile and its bits the session value; the
				// profile is closed at the end unless the probe receives it.
				NativeProfile token = (NativeProfile) probe.next;
				long staleSession = probe.bits;
				identity = NthbeNativeAccountBackend.accountCacheKeyFor(c, token, staleSession);
				if (identity != null) {
					callerIdentity = null;
					u = c.udpCapabilityCache;
					Supplier<String> keySupplier = u.keySupplier;
					if (keySupplier != null) {
						try {
							callerIdentity = (String) keySupplier.get();
						} catch (RuntimeException ex) {
							callerIdentity = null;
						}
					}
					// A probe starts only when lookupState returns 0 for this identity and caller
					// key. A failing key supplier counts as a null caller key.
					if (u.lookupState(identity, callerIdentity) == 0) {
						UdpProbeListener session2 = new UdpProbeListener(c, terminalState, staleSession, localFingerprint);
						AccountCore.probe(c, terminalState, token, identity, session2);
						return;
					}
				}
				token.close();
				return;
			}
			// Kinds 2 to 4 pass the argument straight to the callback's failure or success method.
			case 2:
				((Callback) this.target).onFailure((NativeAppUpdate.UpdateException) this.argument);
				return;
			case 3:
				((Callback) this.target).onSuccess(this.argument);
				return;
			case 4:
				((Callback) this.target).onFailure((Throwable) this.argument);
				return;
			case 5: {
				// Reading the field makes sure the runtime bridge is loaded first.
				Object bridgeState = NthbeNativeRuntimeBridge.productSnapshots;
				Consumer<File> consumer = (Consumer<File>) this.target;
				consumer.accept((File) this.argument);
				return;
			}
			case 7: {
				// The supplier's result is posted as a kind 4 TaskRunner and a RuntimeException as
				// kind 5; other throwables propagate to the caller of run().
				QueuedTask localSource = (QueuedTask) this.argument;
				ConnectQueue queue = (ConnectQueue) this.target;
				SessionErrorCallback host = queue.host;
				try {
					Object value = localSource.supplier.get();
					TaskRunner action = new TaskRunner(queue, localSource,
							value, 4);
					host.controller.mainHandler.post(action);
					return;
				} catch (RuntimeException failure) {
					TaskRunner action = new TaskRunner(queue, failure,
							localSource, 5);
					host.controller.mainHandler.post(action);
					return;
				}
			}
			case 8: {
				MainViewModel viewModel = (MainViewModel) this.target;
				String operationName = (String) this.argument;
				// A closed view model posts nothing.
				if (viewModel.closed) {
					return;
				}
				viewModel.postToMain(new RedeemEvent(operationName, 0));
				return;
			}
			case 9: {
				MainViewModel viewModel = (MainViewModel) this.target;
				// The update changes a copy made with AppState's constructor, and the copy is then
				// published with LiveData.setValue, which must run on the main thread. The request
				// queue drains only when the new state is not loading.
				AppState state = new AppState(viewModel.currentState());
				Consumer<AppState> update = (Consumer<AppState>) this.argument;
				update.accept(state);
				viewModel.stateLiveData.setValue(state);
				viewModel.updateNetworkMonitor();
				if (!state.loading) {
					viewModel.requestQueue.drainQueue();
				}
				return;
			}
			case 10: {
				MainViewModel viewModel = (MainViewModel) this.target;
				viewModel.postToMain(new VpnStatusEvent((DownloadState) this.argument, 1));
				return;
			}
			case 11: {
				MainViewModel viewModel = (MainViewModel) this.target;
				EntryList index = (EntryList) this.argument;
				// A null list is ignored.
				if (index != null) {
					viewModel.postToMain(new StateApplier(11, index));
				}
				return;
			}
			case 12: {
				MainViewModel viewModel = (MainViewModel) this.target;
				List features = (List) this.argument;
				// With no features supplied, the view model refreshes them instead.
				if (features != null) {
					viewModel.postToMain(new StateApplier(3, features));
				} else {
					viewModel.refreshFeatures();
				}
				return;
			}
			case 13:
				startVpn();
				return;
			case 14: {
				NativeVpnService service = (NativeVpnService) this.target;
				NativeTun tunnel = (NativeTun) this.argument;
				ArrayList abandoned;
				synchronized (service.lock) {
					// Copied and cleared under the lock, then closed outside it, so close calls do
					// not hold the service lock; a RuntimeException from clearMesh is ignored.
					abandoned = new ArrayList<>(service.retiredClosers);
					service.retiredClosers.clear();
				}
				for (AutoCloseable closeable : (ArrayList<AutoCloseable>) abandoned) {
					NativeVpnService.closeQuietly(closeable);
				}
				try {
					tunnel.clearMesh();
				} catch (RuntimeException runtimeException) {
				}
				return;
			}
			case 15:
				retryWithBackoff();
				return;
			case 16: {
				IconLoadTask icon = (IconLoadTask) this.target;
				Bitmap bm = (Bitmap) this.argument;
				ServerLogoLoader loader = icon.loader;
				// A non-null bitmap is cached even for a cancelled load.
				if (bm != null) {
					((BitmapCache) loader.logoCache).put(icon.key, bm);
				}
				// The key's entry is removed only if it still maps to this load, so a newer load
				// for the same key stays registered.
				if (((HashMap) loader.loadsByKey).get(icon.key) == icon) {
					((HashMap) loader.loadsByKey).remove(icon.key);
				}
				if (icon.cancelled) {
					return;
				}
				// Only views still alive and still mapped to this load get the bitmap; each
				// waiting job is told whether loading succeeded.
				for (ImageTarget ref : (ArrayList<ImageTarget>) icon.waiters) {
					ImageView v = (ImageView) ref.viewRef.get();
					if (v == null) {
						continue;
					}
					if (((WeakHashMap) loader.loadsByView).get(v) != icon) {
						continue;
					}
					((WeakHashMap) loader.loadsByView).remove(v);
					if (bm != null) {
						v.setImageBitmap(bm);
					}
					UpdateCheckJob job = ref.request;
					if (job != null) {
						job.updateVisibility(bm != null);
					}
				}
				icon.waiters.clear();
				return;
			}
			case 17: {
				NetworkWatcher watcher = (NetworkWatcher) this.target;
				ConnectivityManager connectivity = (ConnectivityManager) this.argument;
				// Reads the active network's capabilities and forwards them, as kind 18 does with
				// capabilities it is given.
				Network network = connectivity.getActiveNetwork();
				NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
				watcher.tracker.onCapabilities(capabilities);
				return;
			}
			case 18: {
				NetworkWatcher watcher = (NetworkWatcher) this.target;
				NetworkCapabilities capabilities = (NetworkCapabilities) this.argument;
				watcher.tracker.onCapabilities(capabilities);
				return;
			}
			case 19: {
				TextView view = (TextView) this.target;
				Runnable action = (Runnable) this.argument;
				// 8 is View.GONE: the view is hidden before the action runs.
				view.setVisibility(8);
				action.run();
				return;
			}
			case 20: {
				ConnectionsActivity touchedOrigin = (ConnectionsActivity) this.target;
				// Merges the loaded entries, marks loading finished, drops cachedPlans and
				// re-renders only when a state is present.
				touchedOrigin.loadedEntries.putAll((Map) this.argument);
				touchedOrigin.loading = false;
				touchedOrigin.entriesLoaded = true;
				touchedOrigin.cachedPlans = null;
				AppState queuedSelector = touchedOrigin.state;
				if (queuedSelector != null) {
					touchedOrigin.render(queuedSelector);
				}
				return;
			}
			case 21: {
				ConnectionsActivity touchedTarget = (ConnectionsActivity) this.target;
				Dialog dialog = touchedTarget.updateDialog;
				// A new dialog is built only if none is showing. Example: notes " Fixes " trim to
				// "Fixes"; a FAILED status with error "E" gives "Fixes", a blank line, the detail
				// text, then "E"; a mandatory update appends a blank line and the required note.
				// An empty message is set as null.
				if (dialog == null || !dialog.isShowing()) {
					UpdateInfo sub = (UpdateInfo) this.argument;
					// UpdateInfo is built by position (UpdateCheckJob): the release notes stand in
					// its second slot (downloadUrl); a failed update shows its error after the notes.
					String message = sub.downloadUrl.trim();
					if (sub.status == UpdateStatus.FAILED) {
						String link = sub.error;
						if (link != null && !link.isEmpty()) {
							message = message + "\n\n" + touchedTarget.text(R.string.update_failed_detail) + "\n" + link;
						}
					}
					boolean mandatory = sub.mandatory;
					if (mandatory) {
						String prefix;
						if (message.isEmpty()) {
							prefix = "";
						} else {
							prefix = message + "\n\n";
						}
						message = prefix + touchedTarget.text(R.string.update_required_note);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(touchedTarget.getContext());
					String newTitle = touchedTarget.getContext().getString(
							R.string.update_available_title,
							sub.versionName);
					builder.setTitle(newTitle);
					builder.setMessage(!message.isEmpty() ? message : null);
					// A mandatory update gets no secondary button and cannot be cancelled.
					builder.setCancelable(!mandatory);
					builder.setPositiveButton(sub.inApp ? R.string.update_now
									: R.string.update_download,
							new DialogOptionListener(touchedTarget, 1));
					if (!mandatory) {
						builder.setNegativeButton(R.string.update_later, null);
					}
					touchedTarget.updateDialog = builder.show();
				}
				// The prompt key is saved from the view model's current state even when no dialog
				// was built; mode 0 opens the preferences file privately.
				MainViewModel viewModel = ((NthbeActivity) touchedTarget.dispatcher.target).viewModel;
				UpdateInfo pending = viewModel.currentState().updateInfo;
				if (pending != null) {
					viewModel.getApplication()
							.getSharedPreferences("nthbe_ui", 0)
							.edit()
							.putString("app_update_prompted", pending.getKey())
							.apply();
				}
				// The prompt is recorded as shown: the state's prompt flag (appUpdatePrompt) is cleared.
				viewModel.postToMain(state -> ((AppState) state).appUpdatePrompt = false);
				return;
			}
			case 22: {
				ConnectionsActivity touchedRepository = (ConnectionsActivity) this.target;
				// Entries load on whichever thread runs this task; they are applied by the kind 20
				// task on the main handler's thread.
				TreeMap loadedExtras = ConnectionsActivity.loadEntries(
						(Context) this.argument);
				Handler directHandler = touchedRepository.mainHandler;
				DispatchTask dispatch = new DispatchTask(touchedRepository, 20, loadedExtras);
				directHandler.post(dispatch);
				return;
			}
		}
	}
}
