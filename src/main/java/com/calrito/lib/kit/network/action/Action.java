package com.calrito.lib.kit.network.action;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.request.RequestData;

/**
 * One caller's interest in a request: the hunter for its key runs the request once and hands the
 * result (or the failure) to each attached action on the main thread.
 */
public abstract class Action<T> {

    /** Kind of action (the HTTP method itself travels in the request). */
    public enum ActionType {
        GET,
        FILE,
        IMAGE
    }

    protected final PuzzNetworkService manager;
    protected final RequestData data;
    protected final String key;
    public final boolean skipCache;
    protected final ActionType type;
    private boolean cancelled;

    protected Action(PuzzNetworkService manager, RequestData data, boolean skipCache, String key, ActionType type) {
        this.manager = manager;
        this.data = data;
        this.skipCache = skipCache;
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public RequestData getData() {
        return data;
    }

    /** The view or target the result goes to, if any (a newer load for it replaces this one). */
    public Object getTarget() {
        return null;
    }

    public boolean isImageAction() {
        return type == ActionType.IMAGE;
    }

    public boolean isFileAction() {
        return type == ActionType.FILE;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public abstract void complete(T result, PuzzNetworkService.LoadedFrom from);

    public abstract void error();
}
