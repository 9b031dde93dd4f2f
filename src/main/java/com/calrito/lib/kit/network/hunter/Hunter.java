/*
 * Base for a unit of work that fetches one resource, shared by the actions attached to it, and
 * reports the outcome to the service's Dispatcher. createHunter picks the subclass from the action
 * type. run calls the subclass's hunt and dispatches completion for a non-null result and failure
 * for a null one; for any exception it stores the exception and dispatches a retry. attach and
 * detach change the action list, and cancel succeeds only once that list is empty. cancel and
 * isCancelled both return false while future is unset.
 */
package com.calrito.lib.kit.network.hunter;

import android.net.NetworkInfo;

import com.calrito.lib.kit.network.Dispatcher;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.request.RequestData;
import com.calrito.lib.kit.network.stats.Stats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 从缓存、网络等下载或其它操作数据,关联多个Action
 * @param <T>
 */
public abstract class Hunter<T> implements Runnable {
    protected final PuzzNetworkService manager;
    protected final Dispatcher dispatcher;
    protected final Stats stats;
    /**
     * key, data and skipMemoryCache come from the constructing action only; actions attached later
     * do not change them.
     */
    protected final String key;
    protected final RequestData data;
    protected final List<Action> actions;
    protected final boolean skipMemoryCache;

    public Future<?> future;
    protected PuzzNetworkService.LoadedFrom loadedFrom;/* where did we get the data from */
    protected T result;/* 处理结果 */
    protected Exception exception;

    public Hunter(PuzzNetworkService manager, Action action) {
        this.manager = manager;
        this.dispatcher = manager.getDispatcher();
        this.stats = manager.getStats();
        this.key = action.getKey();
        this.data = action.getData();
        // Starts with capacity 4; the constructing action is always the first one attached.
        this.actions = new ArrayList<>(4);
        this.skipMemoryCache = action.skipCache;
        attach(action);
    }

    public static Hunter createHunter(PuzzNetworkService manager, Action action) {
        // The image check comes before the file check, so an action reporting both becomes a
        // bitmap hunter; every other action gets a JsonHunter.
        if (action.isImageAction()) {
            return BitmapHunter.createBitmapHunter(manager, action);
        } else if (action.isFileAction()) {
            return new FileHunter(manager, action);
        } else {
            return new JsonHunter(manager, action);
        }
    }

    /**
     * 是否跳过内存缓存
     */
    public boolean shouldSkipMemoryCache() {
        return skipMemoryCache;
    }

    /**
     * Attaches an action to the hunter to allow the 'batching' on requests made on same resources.
     */
    public void attach(Action action) {
        actions.add(action);
    }

    /**
     * Cancels hunter if there are no actions attached to it.
     */
    public boolean cancel() {
        // cancel(false) does not interrupt a hunt that is already running; it only prevents a task
        // that has not started, or marks it cancelled.
        return actions.isEmpty() && future != null && future.cancel(false);
    }

    /**
     * Fetches the resource and hunts the result.
     */
    public abstract T hunt() throws IOException;

    /**
     * Detaches an action from the hunter
     * @param action
     */
    public void detach(Action action) {
        // Removal uses equals. After the last action is removed, cancel can succeed.
        actions.remove(action);
    }

    public List<Action> getActions() {
        return actions;
    }

    public RequestData getData() {
        return data;
    }

    public Exception getException() {
        return exception;
    }

    public String getKey() {
        return key;
    }

    public PuzzNetworkService.LoadedFrom getLoadedFrom() {
        return loadedFrom;
    }

    public PuzzNetworkService getManager() {
        return manager;
    }

    public T getResult() {
        return result;
    }

    public boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    @Override
    public void run() {
        try {
            // The thread is named after the request while working and is reset to an idle name in
            // finally, even when hunt throws.
            Thread.currentThread().setName("Calrito-" + data.getName());

            result = hunt();

            if (result == null) {
                dispatcher.dispatchFailed(this);
            } else {
                dispatcher.dispatchComplete(this);
            }
        } catch (Exception e) {
            // Any exception, not only IOException, is stored here, where getException exposes it,
            // before the retry is dispatched.
            exception = e;
            dispatcher.dispatchRetry(this);
            e.printStackTrace();
        } finally {
            Thread.currentThread().setName("Calrito-Idle");
        }
    }

    public boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        // By default no retries are allowed; FileHunter and JsonHunter override this with a
        // countdown.
        return false;
    }
}
