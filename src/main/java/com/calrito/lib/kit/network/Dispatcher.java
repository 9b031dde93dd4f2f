/*
 * Coordinates hunters, the loaders behind actions: a submit joins the in-flight hunter for its key
 * or starts a new one on a three-thread pool. The hunters map holds one hunter per key under the
 * dispatcher's lock; finish removes the hunter and copies its actions, then results are posted to
 * the main thread, skipping cancelled actions.
 */
package com.calrito.lib.kit.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.hunter.Hunter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs hunters on worker threads, batches actions for the same key onto one hunter, retries a
 * failed hunter while it allows, and delivers results to the actions on the main thread.
 */
public class Dispatcher {

    private final Context context;
    private final PuzzNetworkService manager;
    private final ExecutorService service = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Hunter> hunters = new HashMap<>();

    Dispatcher(Context context, PuzzNetworkService manager) {
        this.context = context;
        this.manager = manager;
    }

    synchronized void dispatchSubmit(Action action) {
        Hunter hunter = hunters.get(action.getKey());
        // A second request for the same key rides on the running hunter instead of loading again,
        // and it is not counted in requests.
        if (hunter != null) {
            hunter.attach(action);
            return;
        }
        hunter = Hunter.createHunter(manager, action);
        hunters.put(action.getKey(), hunter);
        manager.getStats().requests++;
        hunter.future = service.submit(hunter);
    }

    synchronized void dispatchCancel(Object target) {
        Iterator<Hunter> it = hunters.values().iterator();
        while (it.hasNext()) {
            Hunter hunter = it.next();
            for (Action action : new ArrayList<Action>(hunter.getActions())) {
                if (action.getTarget() == target) {
                    action.cancel();
                    hunter.detach(action);
                }
            }
            // The hunter stays in the map unless its cancel() reports that it stopped.
            if (hunter.cancel()) {
                it.remove();
            }
        }
    }

    public void dispatchComplete(Hunter hunter) {
        List<Action> actions = finish(hunter);
        Object result = hunter.getResult();
        // A Bitmap result is cached under the hunter's key before delivery unless the hunter asks
        // to skip the memory cache; other results are only delivered.
        if (result instanceof Bitmap && !hunter.shouldSkipMemoryCache()) {
            manager.cacheBitmap(hunter.getKey(), (Bitmap) result);
        }
        mainHandler.post(() -> {
            for (Action action : actions) {
                // Cancellation is checked again on the main thread, since dispatchCancel can run
                // between finish and this post.
                if (!action.isCancelled()) {
                    action.complete(result, hunter.getLoadedFrom());
                }
            }
        });
    }

    public void dispatchFailed(Hunter hunter) {
        List<Action> actions = finish(hunter);
        synchronized (this) {
            manager.getStats().failures++;
        }
        mainHandler.post(() -> {
            for (Action action : actions) {
                if (!action.isCancelled()) {
                    action.error();
                }
            }
        });
    }

    public void dispatchRetry(Hunter hunter) {
        if (hunter.isCancelled()) {
            return;
        }
        // The retry decision gets the current active network, or null when no connectivity service
        // is available.
        if (hunter.shouldRetry(false, activeNetwork())) {
            synchronized (this) {
                hunter.future = service.submit(hunter);
            }
        } else {
            dispatchFailed(hunter);
        }
    }

    private synchronized List<Action> finish(Hunter hunter) {
        // Only the map's own entry for the key is removed, so a newer hunter submitted for the
        // same key after a cancel is left in place.
        if (hunters.get(hunter.getKey()) == hunter) {
            hunters.remove(hunter.getKey());
        }
        return new ArrayList<Action>(hunter.getActions());
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }
}
