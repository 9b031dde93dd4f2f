/*
 * Watches whether the account's plan changes after a return from checkout, with the timing
 * decisions kept in native state behind handle. returnedFromCheckout starts a run with the current
 * plan key, and step asks the native side to wait or to check. A check fetches the account and
 * comes back through onChecked, and onStep then decides between refreshing, giving up or stepping
 * again. The generation counter ties each fetch to its run, so after end, which runs on leaving
 * the foreground or on restarting, results of older fetches are ignored.
 */
package com.evvivo.nthbekit;

import android.os.Handler;
import android.os.SystemClock;

import app.CheckoutCallbacks;
import app.account.ServicesHolder;
import logging.Log2;
import app.callbacks.MainViewModel;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class NativeCheckoutWatch implements AutoCloseable {
	static {
		System.loadLibrary("nthbekit_jni");
	}

	public NativeCheckoutWatch(Handler handler, CheckoutAccount account, CheckoutListener listener) {
		this.handler = Objects.requireNonNull(handler);
		this.account = Objects.requireNonNull(account);
		this.listener = Objects.requireNonNull(listener);
		// A zero handle means the native side created nothing; every later native call is guarded
		// by a nonzero handle.
		if ((this.handle = nativeCreate()) == 0)
			throw new OutOfMemoryError("NativeCheckoutWatch");
	}

	/** Delivers the result of an account check started by {@link #step()}. */
	public static void onChecked(NativeCheckoutWatch watch, int run, long active) {
		watch.onStep(run, active);
	}

	/** Runs one scheduled step of the watch. */
	public static void runStep(NativeCheckoutWatch watch) {
		watch.step();
	}

	@Override
	public void close() {
		end();
		if (this.handle != 0)
			nativeDestroy(this.handle);
		// Zeroing the handle makes a second close, and any later step or callback, skip the native
		// side.
		this.handle = 0;
	}

	public void end() {
		this.generation++;
		this.handler.removeCallbacks(this.step);
		if (this.handle != 0)
			nativeEnd(this.handle);
	}

	public void returnedFromCheckout() {
		end();
		if (this.handle != 0
		    && nativeBegin(this.handle, key(), SystemClock.uptimeMillis()) == 0
		    && this.foreground)
			this.handler.post(this.step);
	}

	public void setForeground(boolean foreground) {
		this.foreground = foreground;
		if (!foreground)
			end();
	}

	private byte[] key() {
		// For a plan with enabled true, expiry 42, name "Pro" and note "x" the key is
		// "true|42|Pro|x"; the same encoding is sent when a run begins and at each check.
		final var state = ((ServicesHolder) this.account).services.controller.currentState();
		// Key is the plan "active|expiry|name|note" in UTF-8, or empty bytes without a plan.
		final var selection = state.profile == null
		    ? ""
		    : state.profile.enabled + "|" + state.profile.expiry + "|"
		    + state.profile.name + "|" + state.profile.note;
		return selection.getBytes(StandardCharsets.UTF_8);
	}

	private void onStep(int run, long active) {
		// A run number other than the current generation comes from a fetch started before the
		// last end, so its result is dropped.
		if (run != this.generation || this.handle == 0)
			return;
		final var result = nativeChecked(
		    this.handle, active, key(), SystemClock.uptimeMillis());
		if (result == CHANGED) {
			final var viewModel = (MainViewModel) ((CheckoutCallbacks) this.listener).host.target;
			Log2.info("Plan changed after checkout");
			viewModel.fetchAccount(null);
			if (viewModel.currentState().running)
				viewModel.requestRefresh(true);
		}
		else if (result == GAVE_UP)
			Log2.info("Plan unchanged after checkout");
		else
			this.handler.post(this.step);
	}

	private void step() {
		if (this.handle == 0)
			return;
		final var decision = nativeNext(
		    this.handle,
		    SystemClock.uptimeMillis(),
		    ((ServicesHolder) this.account).services.controller.checkInFlight);
		// The low two bits hold the action, the rest a delay or the active time.
		final var action = (int) (decision & 3);
		// For example, decision 2001 gives action 2001 & 3 = 1, which waits, and 2001 >>> 2 = 500
		// as the delay in milliseconds for postDelayed.
		if (action == WAIT)
			this.handler.postDelayed(this.step, decision >>> 2);
		if (action != CHECK)
			return;
		final var run = this.generation;
		final var active = decision >>> 2;
		final var services = ((ServicesHolder) this.account).services;
		final var viewModel = services.controller;
		// Without privacy consent no account fetch is made, and the watch held by the controller
		// is ended instead.
		if (!viewModel.hasPrivacyConsent()) {
			((NativeCheckoutWatch)viewModel.checkoutWatchHolder.target).end();
			return;
		}
		viewModel.fetchAccount(new PingTask(this, run, active, 0));
	}

	private static final int CHANGED = 1, CHECK = 2, GAVE_UP = 2, WAIT = 1;

	private final CheckoutAccount account;
	private final CheckoutListener listener;
	private final Handler handler;
	private final Runnable step = new CheckTask(2, this);
	private long handle;
	private int generation;
	private boolean foreground = true;

	private static native int nativeBegin(long handle, byte[] key, long now);

	private static native int nativeChecked(long handle, long active, byte[] key, long now);

	private static native long nativeCreate();

	private static native void nativeDestroy(long handle);

	private static native void nativeEnd(long handle);

	private static native long nativeNext(long handle, long now, boolean expiring);
}
