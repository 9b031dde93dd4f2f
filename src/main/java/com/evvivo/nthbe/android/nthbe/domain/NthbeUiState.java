/*
 * Holds one flat, mutable snapshot of what the screens show: the session, paged server and plan
 * lists, alert text, update-check progress, VPN and mesh tunnel states, capture filters, rule data
 * and messages. A caller typically clones an existing state with the copy constructor, changes the
 * copy through setters and passes it on, so every copy shares the objects it references. The list
 * setters store unmodifiable copies, so two states that share a list cannot change it through this
 * class. Several setters swap null for a fixed default, so those getters never return null.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NthbeUiState {
    /**
     * Stage of an app update check. Nothing in this class links it to appUpdate or
     * appUpdatePrompt, so callers must set each one themselves.
     */
    public enum UpdateCheck {
        IDLE,
        CHECKING,
        CURRENT,
        AVAILABLE,
        FAILED
    }

    private boolean privacyConsentRequired;
    /**
     * Starts true, so a freshly built state reports bootstrapping until a caller clears it.
     */
    private boolean bootstrapping = true;
    private boolean accountRecoveryPending;
    private boolean busy;
    private boolean deviceLimit;
    private NthbeSession session;
    /**
     * Starts as an immutable empty list, not null. Later values come only from setServers, which
     * also stores an immutable copy.
     */
    private List<NthbeServer> servers = Collections.emptyList();
    private boolean serversLoaded;
    /**
     * Page number and the three flags below are independent fields. No setter updates one when
     * another changes, so pagination logic must keep them consistent.
     */
    private int serverPage;
    private boolean serversFinished;
    private boolean serversLoadingMore;
    private boolean serversPaginationError;
    private boolean diagnosticsExportEnabled;
    /**
     * Enabled by default, unlike the other boolean flags, which start false.
     */
    private boolean notificationsEnabled = true;
    /**
     * These three alert fields are written only together through setAlert. There are no separate
     * setters for them.
     */
    private String alertTitle;
    private String alertMessage;
    private String alertButton;
    private List<NthbePlan> plans = Collections.emptyList();
    private boolean plansLoaded;
    private int planPage;
    private boolean plansFinished;
    /**
     * Default announcement has two empty strings. setAnnouncement stores whatever it is given,
     * including null.
     */
    private NthbeAnnouncement announcement = new NthbeAnnouncement("", "");
    /**
     * Null until a caller sets it. The same is true of session, runtimeSnapshot and the alert and
     * message strings.
     */
    private NthbeAppUpdate appUpdate;
    /**
     * Starts at IDLE, before any check has begun.
     */
    private UpdateCheck updateCheck = UpdateCheck.IDLE;
    private boolean appUpdatePrompt;
    private NthbeDestination selectedDestination = NthbeDestination.OVERVIEW;
    private OutboundMode outboundMode = OutboundMode.RULE_BASED;
    /**
     * Both tunnel states start at STOPPED.
     */
    private VpnConnectionState vpnState = VpnConnectionState.STOPPED;
    private VpnConnectionState meshTunnelState = VpnConnectionState.STOPPED;
    private NthbeRuntimeSnapshot runtimeSnapshot;
    private NthbeTrafficRate trafficRate = NthbeTrafficRate.ZERO;
    private boolean captureEnabled;
    private NthbeAppRouting appRouting = NthbeAppRouting.all();
    private NthbeCaptureMode captureMode = NthbeCaptureMode.RECENT;
    private NthbeCaptureRoute captureRoute = NthbeCaptureRoute.ALL;
    private NthbeCaptureProtocol captureProtocol = NthbeCaptureProtocol.ALL;
    private String captureSearch = "";
    /**
     * Starts at CAPTURE_PAGE (100), and setCaptureLimit never lets it fall below that.
     */
    private int captureLimit = CAPTURE_PAGE;
    private NthbeRuleSnapshot rules = NthbeRuleSnapshot.unavailable();
    private String ruleSearch = "";
    private NthbeRuleHits ruleHits = NthbeRuleHits.EMPTY;
    /**
     * This is the same default that setMesh uses when it is given null.
     */
    private NthbeMeshSnapshot mesh = NthbeMeshSnapshot.unavailable(false, "android");
    private boolean meshRefreshing;
    private List<NthbeMeshBlockedDevice> meshBlocked = Collections.emptyList();
    private NthbeMeshRelayPool meshRelays = NthbeMeshRelayPool.EMPTY;
    private String errorMessage;
    private String noticeMessage;

    public NthbeUiState() {
    }

    /**
     * Shallow copy: every field is copied by reference, so the session, snapshots and lists are
     * shared with the source. Any new field must also be copied here, or clones will silently fall
     * back to that field's initial value.
     */
    public NthbeUiState(NthbeUiState other) {
        privacyConsentRequired = other.privacyConsentRequired;
        bootstrapping = other.bootstrapping;
        accountRecoveryPending = other.accountRecoveryPending;
        busy = other.busy;
        deviceLimit = other.deviceLimit;
        session = other.session;
        servers = other.servers;
        serversLoaded = other.serversLoaded;
        serverPage = other.serverPage;
        serversFinished = other.serversFinished;
        serversLoadingMore = other.serversLoadingMore;
        serversPaginationError = other.serversPaginationError;
        diagnosticsExportEnabled = other.diagnosticsExportEnabled;
        notificationsEnabled = other.notificationsEnabled;
        alertTitle = other.alertTitle;
        alertMessage = other.alertMessage;
        alertButton = other.alertButton;
        plans = other.plans;
        plansLoaded = other.plansLoaded;
        planPage = other.planPage;
        plansFinished = other.plansFinished;
        announcement = other.announcement;
        appUpdate = other.appUpdate;
        updateCheck = other.updateCheck;
        appUpdatePrompt = other.appUpdatePrompt;
        selectedDestination = other.selectedDestination;
        outboundMode = other.outboundMode;
        vpnState = other.vpnState;
        meshTunnelState = other.meshTunnelState;
        runtimeSnapshot = other.runtimeSnapshot;
        trafficRate = other.trafficRate;
        captureEnabled = other.captureEnabled;
        appRouting = other.appRouting;
        captureMode = other.captureMode;
        captureRoute = other.captureRoute;
        captureProtocol = other.captureProtocol;
        captureSearch = other.captureSearch;
        captureLimit = other.captureLimit;
        rules = other.rules;
        ruleSearch = other.ruleSearch;
        ruleHits = other.ruleHits;
        mesh = other.mesh;
        meshRefreshing = other.meshRefreshing;
        meshBlocked = other.meshBlocked;
        meshRelays = other.meshRelays;
        errorMessage = other.errorMessage;
        noticeMessage = other.noticeMessage;
    }

    /**
     * Same as the three-argument form with a null button label, so it clears any label set before.
     */
    public void setAlert(String title, String message) {
        setAlert(title, message, null);
    }

    /**
     * Overwrites all three alert fields at once. There is no separate clear method, so callers
     * pass nulls to remove an alert.
     */
    public void setAlert(String title, String message, String buttonLabel) {
        alertTitle = title;
        alertMessage = message;
        alertButton = buttonLabel;
    }

    public boolean isPrivacyConsentRequired() {
        return privacyConsentRequired;
    }

    public void setPrivacyConsentRequired(boolean privacyConsentRequired) {
        this.privacyConsentRequired = privacyConsentRequired;
    }

    public boolean isBootstrapping() {
        return bootstrapping;
    }

    public void setBootstrapping(boolean bootstrapping) {
        this.bootstrapping = bootstrapping;
    }

    public boolean isAccountRecoveryPending() {
        return accountRecoveryPending;
    }

    public void setAccountRecoveryPending(boolean accountRecoveryPending) {
        this.accountRecoveryPending = accountRecoveryPending;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isDeviceLimit() {
        return deviceLimit;
    }

    public void setDeviceLimit(boolean deviceLimit) {
        this.deviceLimit = deviceLimit;
    }

    public NthbeSession getSession() {
        return session;
    }

    /**
     * Setting any session, even null, resets deviceLimit to false. accountRecoveryPending is
     * cleared only for a non-null session, so clearing the session keeps a pending recovery. To
     * keep deviceLimit true, call setDeviceLimit after this.
     */
    public void setSession(NthbeSession session) {
        this.session = session;
        this.deviceLimit = false;
        if (session != null) {
            this.accountRecoveryPending = false;
        }
    }

    public List<NthbeServer> getServers() {
        return servers;
    }

    public void setServers(List<NthbeServer> servers) {
        // Copies into a new ArrayList before wrapping it, so later changes to the caller's list
        // are not seen, and getServers returns a list that rejects changes. A null argument throws
        // NullPointerException from the ArrayList constructor. The elements themselves are shared,
        // not copied.
        this.servers = Collections.unmodifiableList(new ArrayList<>(servers));
    }

    public boolean isServersLoaded() {
        return serversLoaded;
    }

    public void setServersLoaded(boolean serversLoaded) {
        this.serversLoaded = serversLoaded;
    }

    public int getServerPage() {
        return serverPage;
    }

    public void setServerPage(int serverPage) {
        this.serverPage = serverPage;
    }

    public boolean isServersFinished() {
        return serversFinished;
    }

    public void setServersFinished(boolean serversFinished) {
        this.serversFinished = serversFinished;
    }

    public boolean isServersLoadingMore() {
        return serversLoadingMore;
    }

    public void setServersLoadingMore(boolean serversLoadingMore) {
        this.serversLoadingMore = serversLoadingMore;
    }

    public boolean isServersPaginationError() {
        return serversPaginationError;
    }

    public void setServersPaginationError(boolean serversPaginationError) {
        this.serversPaginationError = serversPaginationError;
    }

    public boolean isDiagnosticsExportEnabled() {
        return diagnosticsExportEnabled;
    }

    public void setDiagnosticsExportEnabled(boolean diagnosticsExportEnabled) {
        this.diagnosticsExportEnabled = diagnosticsExportEnabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public String getAlertButton() {
        return alertButton;
    }

    public List<NthbePlan> getPlans() {
        return plans;
    }

    public void setPlans(List<NthbePlan> plans) {
        // Copies and wraps the list just as setServers does, including throwing on a null list.
        this.plans = Collections.unmodifiableList(new ArrayList<>(plans));
    }

    public boolean isPlansLoaded() {
        return plansLoaded;
    }

    public void setPlansLoaded(boolean plansLoaded) {
        this.plansLoaded = plansLoaded;
    }

    public int getPlanPage() {
        return planPage;
    }

    public void setPlanPage(int planPage) {
        this.planPage = planPage;
    }

    public boolean isPlansFinished() {
        return plansFinished;
    }

    public void setPlansFinished(boolean plansFinished) {
        this.plansFinished = plansFinished;
    }

    public NthbeAnnouncement getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(NthbeAnnouncement announcement) {
        // Stored as given with no null fallback, so getAnnouncement can return null after this
        // call even though the field starts non-null.
        this.announcement = announcement;
    }

    public NthbeAppUpdate getAppUpdate() {
        return appUpdate;
    }

    public void setAppUpdate(NthbeAppUpdate appUpdate) {
        this.appUpdate = appUpdate;
    }

    public UpdateCheck getUpdateCheck() {
        return updateCheck;
    }

    public void setUpdateCheck(UpdateCheck updateCheck) {
        this.updateCheck = updateCheck;
    }

    public boolean isAppUpdatePrompt() {
        return appUpdatePrompt;
    }

    public void setAppUpdatePrompt(boolean appUpdatePrompt) {
        this.appUpdatePrompt = appUpdatePrompt;
    }

    public NthbeDestination getSelectedDestination() {
        return selectedDestination;
    }

    public void setSelectedDestination(NthbeDestination selectedDestination) {
        this.selectedDestination = selectedDestination;
    }

    public OutboundMode getOutboundMode() {
        return outboundMode;
    }

    public void setOutboundMode(OutboundMode outboundMode) {
        this.outboundMode = outboundMode;
    }

    public VpnConnectionState getVpnState() {
        return vpnState;
    }

    public void setVpnState(VpnConnectionState vpnState) {
        this.vpnState = vpnState;
    }

    public VpnConnectionState getMeshTunnelState() {
        return meshTunnelState;
    }

    public void setMeshTunnelState(VpnConnectionState meshTunnelState) {
        this.meshTunnelState = meshTunnelState;
    }

    public NthbeRuntimeSnapshot getRuntimeSnapshot() {
        return runtimeSnapshot;
    }

    public void setRuntimeSnapshot(NthbeRuntimeSnapshot runtimeSnapshot) {
        this.runtimeSnapshot = runtimeSnapshot;
    }

    public NthbeTrafficRate getTrafficRate() {
        return trafficRate;
    }

    public void setTrafficRate(NthbeTrafficRate trafficRate) {
        this.trafficRate = trafficRate;
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public void setCaptureEnabled(boolean captureEnabled) {
        this.captureEnabled = captureEnabled;
    }

    public NthbeAppRouting getAppRouting() {
        return appRouting;
    }

    public void setAppRouting(NthbeAppRouting appRouting) {
        // Null falls back to NthbeAppRouting.all(), the same value the field starts with.
        this.appRouting = appRouting != null ? appRouting : NthbeAppRouting.all();
    }

    public NthbeCaptureMode getCaptureMode() {
        return captureMode;
    }

    public void setCaptureMode(NthbeCaptureMode captureMode) {
        this.captureMode = captureMode;
    }

    public NthbeCaptureRoute getCaptureRoute() {
        return captureRoute;
    }

    public void setCaptureRoute(NthbeCaptureRoute captureRoute) {
        this.captureRoute = captureRoute;
    }

    public NthbeCaptureProtocol getCaptureProtocol() {
        return captureProtocol;
    }

    public void setCaptureProtocol(NthbeCaptureProtocol captureProtocol) {
        this.captureProtocol = captureProtocol;
    }

    public String getCaptureSearch() {
        return captureSearch;
    }

    public void setCaptureSearch(String captureSearch) {
        // Null becomes an empty string, so getCaptureSearch never returns null.
        this.captureSearch = captureSearch != null ? captureSearch : "";
    }

    public int getCaptureLimit() {
        return captureLimit;
    }

    public void setCaptureLimit(int captureLimit) {
        // Raises the value to at least CAPTURE_PAGE but sets no upper limit. For example, 40 and
        // -5 both become 100, while 250 stays 250.
        this.captureLimit = Math.max(CAPTURE_PAGE, captureLimit);
    }

    public NthbeRuleSnapshot getRules() {
        return rules;
    }

    public void setRules(NthbeRuleSnapshot rules) {
        // Null becomes NthbeRuleSnapshot.unavailable(), matching the initial value.
        this.rules = rules != null ? rules : NthbeRuleSnapshot.unavailable();
    }

    public String getRuleSearch() {
        return ruleSearch;
    }

    public void setRuleSearch(String ruleSearch) {
        // Null becomes an empty string, just as it does for captureSearch.
        this.ruleSearch = ruleSearch != null ? ruleSearch : "";
    }

    public NthbeRuleHits getRuleHits() {
        return ruleHits;
    }

    public void setRuleHits(NthbeRuleHits ruleHits) {
        // Null becomes NthbeRuleHits.EMPTY, the initial value.
        this.ruleHits = ruleHits != null ? ruleHits : NthbeRuleHits.EMPTY;
    }

    public NthbeMeshSnapshot getMesh() {
        return mesh;
    }

    public void setMesh(NthbeMeshSnapshot mesh) {
        // Null becomes the same unavailable snapshot the field starts with, built with the
        // arguments false and "android".
        this.mesh = mesh != null ? mesh : NthbeMeshSnapshot.unavailable(false, "android");
    }

    public boolean isMeshRefreshing() {
        return meshRefreshing;
    }

    public void setMeshRefreshing(boolean meshRefreshing) {
        this.meshRefreshing = meshRefreshing;
    }

    public List<NthbeMeshBlockedDevice> getMeshBlocked() {
        return meshBlocked;
    }

    public void setMeshBlocked(List<NthbeMeshBlockedDevice> meshBlocked) {
        // Unlike setServers and setPlans, a null list is accepted here and stored as an empty
        // list. Otherwise the list is copied and wrapped as unmodifiable.
        this.meshBlocked = meshBlocked == null
            ? Collections.emptyList()
            : Collections.unmodifiableList(new ArrayList<>(meshBlocked));
    }

    public NthbeMeshRelayPool getMeshRelays() {
        return meshRelays;
    }

    public void setMeshRelays(NthbeMeshRelayPool meshRelays) {
        // Null becomes NthbeMeshRelayPool.EMPTY, the initial value.
        this.meshRelays = meshRelays != null ? meshRelays : NthbeMeshRelayPool.EMPTY;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        // Stored as given. The field and noticeMessage have no null fallback.
        this.errorMessage = errorMessage;
    }

    public String getNoticeMessage() {
        return noticeMessage;
    }

    public void setNoticeMessage(String noticeMessage) {
        this.noticeMessage = noticeMessage;
    }

    /**
     * Default and minimum for captureLimit. As a compile-time constant, it can be used in the
     * field initializer above even though it is declared after it.
     */
    public static final int CAPTURE_PAGE = 100;
}
