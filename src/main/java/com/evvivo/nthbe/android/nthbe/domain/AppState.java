package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable screen state; the copy constructor makes a shallow copy, so copies share lists and
 * objects.
 * <p>
 * What each field holds (the fields follow NthbeUiState's order and meaning; the program's
 * callers use these names): running = privacy consent required; autoStart = bootstrapping
 * (account loading); notified = account recovery pending; loading = busy; hasError = device
 * limit reached; profile = the session (TunnelProfile); routes = servers; busy = servers
 * loaded; index = server page; paused = servers finished; locked = servers loading more;
 * online = server pagination error; pinned = diagnostics export enabled; visible =
 * notifications enabled; accountId, accountName, accountLabel = alert title, message, button
 * (setAccount); entries = plans; checked = plans loaded; offset = plan page; expanded = plans
 * finished; credentials = announcement; updateInfo = app update; updateState = update check;
 * appUpdatePrompt = app update prompt to show; screen = selected page; status = VPN state; lastStatus =
 * mesh tunnel state; traffic = runtime snapshot; rate = traffic rate; pending = capture
 * enabled; policy = app routing; connectionFilter, routeAction, protocol, query, limit =
 * capture mode, route, protocol, search, limit; summary = rules; note = rule search;
 * counters = rule hits; platform = mesh snapshot; synced = mesh refreshing; routedApps = mesh
 * blocked devices; entryList = mesh relays; lastMessage = error message; lastError = notice.
 */
public final class AppState {
    public boolean autoStart = true;
    public List routes = Collections.emptyList();
    public boolean visible = true;
    public List entries = Collections.emptyList();
    public Credentials credentials = new Credentials("", "");
    public UpdateCheckState updateState = UpdateCheckState.IDLE;
    public Screen screen = Screen.OVERVIEW;
    public OutboundMode outboundMode = OutboundMode.RULE_BASED;
    public ConnectionState status = ConnectionState.STOPPED;
    /**
     * Initialised from status, so this line must stay after the declaration of status.
     */
    public ConnectionState lastStatus = status;
    public RateSample rate = RateSample.ZERO;
    public AppRoutingConfig policy = new AppRoutingConfig(AppRoutingMode.ALL, Collections.emptyList());
    public ConnectionFilter connectionFilter = ConnectionFilter.RECENT;
    public RouteAction routeAction = RouteAction.ALL;
    public StatusFilter protocol = StatusFilter.ALL;
    public String query = "";
    /**
     * Defaults to a 100-entry limit.
     */
    public int limit = 100;
    public ServerSummary summary = ServerSummary.empty();
    public String note = "";
    public LongMap counters = LongMap.EMPTY;
    /**
     * The same default is rebuilt by setPlatform when it is given null.
     */
    public DownloadState platform = DownloadState.create(false, "android");
    public List routedApps = Collections.emptyList();
    public EntryList entryList = EntryList.EMPTY;
    public boolean running;
    public boolean notified;
    public boolean loading;
    public boolean hasError;
    public TunnelProfile profile;
    public boolean busy;
    public int index;
    public boolean paused;
    public boolean locked;
    public boolean online;
    public boolean pinned;
    public String accountId;
    public String accountName;
    public String accountLabel;
    public boolean checked;
    public int offset;
    public boolean expanded;
    public UpdateInfo updateInfo;
    public boolean appUpdatePrompt;
    public TrafficSnapshot traffic;
    public boolean pending;
    public boolean synced;
    public String lastMessage;
    public String lastError;

    public AppState() {
    }

    /**
     * Each field must be listed here; a new field left out silently resets to its default in
     * copies.
     */
    public AppState(AppState appState) {
        this.running = appState.running;
        this.autoStart = appState.autoStart;
        this.notified = appState.notified;
        this.loading = appState.loading;
        this.hasError = appState.hasError;
        this.profile = appState.profile;
        this.routes = appState.routes;
        this.busy = appState.busy;
        this.index = appState.index;
        this.paused = appState.paused;
        this.locked = appState.locked;
        this.online = appState.online;
        this.pinned = appState.pinned;
        this.visible = appState.visible;
        this.accountId = appState.accountId;
        this.accountName = appState.accountName;
        this.accountLabel = appState.accountLabel;
        this.entries = appState.entries;
        this.checked = appState.checked;
        this.offset = appState.offset;
        this.expanded = appState.expanded;
        this.credentials = appState.credentials;
        this.updateInfo = appState.updateInfo;
        this.updateState = appState.updateState;
        this.appUpdatePrompt = appState.appUpdatePrompt;
        this.screen = appState.screen;
        this.outboundMode = appState.outboundMode;
        this.status = appState.status;
        this.lastStatus = appState.lastStatus;
        this.traffic = appState.traffic;
        this.rate = appState.rate;
        this.pending = appState.pending;
        this.policy = appState.policy;
        this.connectionFilter = appState.connectionFilter;
        this.routeAction = appState.routeAction;
        this.protocol = appState.protocol;
        this.query = appState.query;
        this.limit = appState.limit;
        this.summary = appState.summary;
        this.note = appState.note;
        this.counters = appState.counters;
        this.platform = appState.platform;
        this.synced = appState.synced;
        this.routedApps = appState.routedApps;
        this.entryList = appState.entryList;
        this.lastMessage = appState.lastMessage;
        this.lastError = appState.lastError;
    }

    public final void setAccount(String accountId, String accountName, String accountLabel) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.accountLabel = accountLabel;
    }

    public final void setPlatform(DownloadState downloadState) {
        // Null never reaches platform, so readers can dereference it.
        if (downloadState == null) {
            downloadState = DownloadState.create(false, "android");
        }
        this.platform = downloadState;
    }

    public final void setRoutedApps(List list) {
        if (list == null) {
            list = Collections.emptyList();
        } else {
            // Defensive copy; null becomes an empty list instead.
            list = Collections.unmodifiableList(new ArrayList(list));
        }
        this.routedApps = list;
    }

    /**
     * Any profile change clears hasError; only a non-null profile also resets notified.
     */
    public final void setProfile(TunnelProfile tunnelProfile) {
        this.profile = tunnelProfile;
        this.hasError = false;
        if (tunnelProfile != null) {
            this.notified = false;
        }
    }
}
