/*
 * Wraps a native runtime bridge by looking up its methods through reflection once, in the
 * constructor, then exposes typed Java calls that invoke them with a null receiver, so they are
 * used as static methods. The capture and mesh on/off flags and the mesh device name live in a
 * private SharedPreferences file; every bridge call that needs the mesh name reads it through
 * meshDeviceName(). Query-style calls such as mesh, snapshot, rule hits and the diagnostics flag
 * degrade to unavailable values, null, empty constants or negative codes when a method is missing
 * or fails. Editing calls such as rule edits, GeoIP, mode and diagnostics export throw
 * IllegalStateException instead, rethrowing runtime causes unwrapped. The static helpers decide
 * mesh naming and removal outcomes without touching the bridge, and MESH_NAME_LOCK serializes
 * default-name saving with setMeshDeviceName's write.
 */
package com.evvivo.nthbe.android.nthbe.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.NthbeCaptureMode;
import com.evvivo.nthbe.android.nthbe.domain.NthbeCaptureProtocol;
import com.evvivo.nthbe.android.nthbe.domain.NthbeCaptureRoute;
import com.evvivo.nthbe.android.nthbe.domain.NthbeMeshBlockedDevice;
import com.evvivo.nthbe.android.nthbe.domain.NthbeMeshRelayPool;
import com.evvivo.nthbe.android.nthbe.domain.NthbeMeshSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.NthbeRuleHits;
import com.evvivo.nthbe.android.nthbe.domain.NthbeRuleSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.NthbeRuntimeSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class NthbeRuntimeClient {

    /**
     * Preference file and keys. The constructor opens the file with MODE_PRIVATE, and the capture,
     * mesh and name accessors below read and write these keys.
     */
    public static final String PREFERENCES = "nthbe-runtime";
    public static final String CAPTURE_ENABLED = "capture-enabled";
    public static final String MESH_ENABLED = "mesh-enabled";
    public static final String MESH_DEVICE_NAME = "mesh-device-name";

    /**
     * MESH_UNSUPPORTED is the result code that meshDeviceRemoved can treat as success.
     * MESH_NO_CORE is returned by the mesh device methods when their bridge method was not
     * resolved; those methods return -5 for any other failure.
     */
    public static final int MESH_UNSUPPORTED = -8;
    public static final int MESH_NO_CORE = -100;

    /**
     * Static lock, so it is shared by every instance. It makes the check-then-write in
     * saveDefaultMeshName and the write in setMeshDeviceName run one at a time.
     */
    private static final Object MESH_NAME_LOCK = new Object();

    /**
     * Treats 0 as removed, and MESH_UNSUPPORTED as removed only when removePreviousModuleBlock is
     * set. For example, (0, false) gives true, (-8, true) gives true, (-8, false) gives false and
     * (-100, true) gives false.
     */
    public static boolean meshDeviceRemoved(int unblockResult, boolean removePreviousModuleBlock) {
        return unblockResult == 0 || (removePreviousModuleBlock && unblockResult == MESH_UNSUPPORTED);
    }

    /**
     * Calls adoptName only when there is no current name, the request does not enable mesh, and
     * the requested name is non-empty and differs from the built-in default. For example, with
     * current "", enabled false and default "android", the request "den" is adopted, while
     * "android" or null leaves adoptName uncalled.
     */
    public static void meshNameAfterRequest(String currentName,
                                            boolean requestedEnabled,
                                            String builtInDefault,
                                            String requestedName,
                                            Consumer<String> adoptName) {
        if ((currentName == null || currentName.isEmpty())
                && !requestedEnabled
                && requestedName != null
                && !requestedName.isEmpty()
                && !requestedName.equals(builtInDefault)) {
            adoptName.accept(requestedName);
        }
    }

    /**
     * Picks the registration name in order: a non-empty typed name, then the default if the name
     * was an imported generated one, then the stored name. A stored name other than the default is
     * re-saved through saveGeneratedName. For example, typed "" with stored "den" saves and
     * returns "den", and an empty or null stored name returns the default without saving.
     */
    public static String meshRegistrationName(String typedName,
                                              boolean importedGeneratedName,
                                              String builtInDefault,
                                              Supplier<String> loadStoredName,
                                              Consumer<String> saveGeneratedName) {
        if (typedName != null && !typedName.isEmpty()) return typedName;
        if (importedGeneratedName) return builtInDefault;
        String storedName = loadStoredName.get();
        if (storedName == null || storedName.isEmpty()) return builtInDefault;
        if (!storedName.equals(builtInDefault)) saveGeneratedName.accept(storedName);
        return storedName;
    }

    /**
     * Writes defaultName only when the stored value is null or whitespace-only, and returns
     * whether it wrote. Holding the lock keeps two callers from both seeing an empty name and both
     * writing.
     */
    public static boolean saveDefaultMeshName(Supplier<String> loadStoredName,
                                              Consumer<String> saveName,
                                              String defaultName) {
        synchronized (MESH_NAME_LOCK) {
            String stored = loadStoredName.get();
            if (stored != null && !stored.trim().isEmpty()) return false;
            saveName.accept(defaultName);
            return true;
        }
    }

    /**
     * Integer action codes for rules; editRule forwards its int action to the bridge unchanged.
     */
    public static final int RULE_ADD = 1;
    public static final int RULE_REMOVE = 2;
    public static final int RULE_ENABLE = 3;
    public static final int RULE_DISABLE = 4;

    private final SharedPreferences preferences;
    /**
     * Each Method field holds a bridge method resolved in the constructor, or null when resolution
     * never reached it. Every public method checks its field for null before invoking it.
     */
    private final Method snapshotMethod;
    private final Method captureControlMethod;
    private final Method rulesMethod;
    private final Method editRuleMethod;
    private final Method replaceRuleMethod;
    private final Method normalizeRuleMethod;
    private final Method configureRulesFinalActionMethod;
    private final Method configureGeoIPMethod;
    private final Method routingChangedMethod;
    private final Method configureModeMethod;
    private final Method meshMethod;
    private final Method refreshMeshMethod;
    private final Method removeMeshDeviceMethod;
    private final Method blockMeshDeviceMethod;
    private final Method blockedMeshDevicesMethod;
    private final Method unblockMeshDeviceMethod;
    private final Method meshRelayPoolMethod;
    private final Method selectMeshRelayMethod;
    private final Method meshNameMethod;
    /**
     * Computed once in the constructor from the bridge's meshSupported(). It stays false when that
     * method is missing, fails, or returns anything other than Boolean.TRUE.
     */
    private final boolean meshSupported;
    private final Method normalizeMeshNameMethod;
    private final Method clearSnapshotsMethod;
    private final Method ruleHitsMethod;
    private final Method captureExportMethod;
    private final Method captureExportCancelMethod;
    private final Method diagnosticsExportMethod;
    private final Method diagnosticsCancelMethod;
    private final Method diagnosticsEnabledMethod;

    /**
     * Opens the preference file, then resolves each bridge method into a local before assigning
     * the final fields. This lets the fields be assigned exactly once even when the lookup block
     * exits early.
     */
    public NthbeRuntimeClient(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Method loadedSnapshot = null;
        Method loadedCaptureControl = null;
        Method loadedRules = null;
        Method loadedEditRule = null;
        Method loadedReplaceRule = null;
        Method loadedNormalizeRule = null;
        Method loadedConfigureRulesFinalAction = null;
        Method loadedConfigureGeoIP = null;
        Method loadedRoutingChanged = null;
        Method loadedConfigureMode = null;
        Method loadedMesh = null;
        Method loadedRefreshMesh = null;
        Method loadedRemoveMeshDevice = null;
        Method loadedBlockMeshDevice = null;
        Method loadedBlockedMeshDevices = null;
        Method loadedUnblockMeshDevice = null;
        Method loadedMeshRelayPool = null;
        Method loadedSelectMeshRelay = null;
        Method loadedMeshDeviceName = null;
        Method loadedNormalizeMeshDeviceName = null;
        Method loadedClearProductSnapshots = null;
        Method loadedRuleHits = null;
        Method loadedCaptureExport = null;
        Method loadedCaptureExportCancel = null;
        Method loadedDiagnosticsExport = null;
        Method loadedDiagnosticsCancel = null;
        Method loadedDiagnosticsExportEnabled = null;
        Method loadedMeshSupported = null;
        boolean meshSupported = false;
        // All lookups share one try block, and getMethod throws on the first signature it cannot
        // find. Their order therefore decides which features survive a missing method. Because
        // meshSupported is resolved last, any missing method leaves mesh support false.
        try {
            final Class<?> bridge = NthbeNativeRuntimeBridge.class;
            // The three enum arguments are passed as ints, and snapshot() and exportCaptureFile()
            // send ordinals for them.
            loadedSnapshot = bridge.getMethod("snapshot",
                    int.class, int.class, int.class, String.class, int.class);
            loadedCaptureControl = bridge.getMethod("controlCapture", boolean.class, boolean.class);
            loadedRules = bridge.getMethod("rules", boolean.class);
            loadedEditRule = bridge.getMethod("editRule", int.class, String.class);
            loadedReplaceRule = bridge.getMethod("replaceRule", String.class, String.class);
            loadedNormalizeRule = bridge.getMethod("normalizeRuleLine", String.class);
            loadedConfigureMode = bridge.getMethod("configureMode", OutboundMode.class);
            loadedConfigureRulesFinalAction = bridge.getMethod(
                    "configureRulesFinalAction", int.class);
            loadedConfigureGeoIP = bridge.getMethod(
                    "configureGeoIP", boolean.class, String.class, int.class);
            loadedRoutingChanged = bridge.getMethod("routingChanged");
            loadedMesh = bridge.getMethod("mesh", boolean.class, String.class);
            loadedRefreshMesh = bridge.getMethod("refreshMesh", boolean.class, String.class);
            // These two calls resolve two overloads of the same bridge name, told apart by the
            // trailing boolean. blockMeshDevice uses the three-argument form.
            loadedRemoveMeshDevice = bridge.getMethod("removeMeshDevice", String.class, String.class);
            loadedBlockMeshDevice = bridge.getMethod(
                    "removeMeshDevice", String.class, String.class, boolean.class);
            loadedBlockedMeshDevices = bridge.getMethod("blockedMeshDevices", String.class);
            loadedUnblockMeshDevice = bridge.getMethod("unblockMeshDevice", String.class, long.class);
            loadedMeshRelayPool = bridge.getMethod("meshRelayPool", String.class);
            loadedSelectMeshRelay = bridge.getMethod("selectMeshRelay", String.class, long.class);
            loadedMeshDeviceName = bridge.getMethod("meshDeviceName", String.class);
            loadedNormalizeMeshDeviceName = bridge.getMethod("normalizeMeshDeviceName", String.class);
            loadedClearProductSnapshots = bridge.getMethod("clearProductSnapshots");
            loadedRuleHits = bridge.getMethod("ruleHits");
            loadedCaptureExport = bridge.getMethod("exportCaptureFile",
                    int.class, int.class, int.class, String.class, Consumer.class);
            loadedCaptureExportCancel = bridge.getMethod("cancelCaptureExport");
            loadedDiagnosticsExport = bridge.getMethod(
                    "exportDiagnostics", String.class, String.class);
            loadedDiagnosticsCancel = bridge.getMethod("cancelDiagnosticsExport");
            loadedDiagnosticsExportEnabled = bridge.getMethod("diagnosticsExportEnabled");
            loadedMeshSupported = bridge.getMethod("meshSupported");
        } catch (final ReflectiveOperationException failure) {
            // Methods resolved before the first missing one stay usable; the rest remain null.
        }
        snapshotMethod = loadedSnapshot;
        captureControlMethod = loadedCaptureControl;
        rulesMethod = loadedRules;
        editRuleMethod = loadedEditRule;
        replaceRuleMethod = loadedReplaceRule;
        normalizeRuleMethod = loadedNormalizeRule;
        configureRulesFinalActionMethod = loadedConfigureRulesFinalAction;
        configureGeoIPMethod = loadedConfigureGeoIP;
        routingChangedMethod = loadedRoutingChanged;
        configureModeMethod = loadedConfigureMode;
        meshMethod = loadedMesh;
        refreshMeshMethod = loadedRefreshMesh;
        removeMeshDeviceMethod = loadedRemoveMeshDevice;
        blockMeshDeviceMethod = loadedBlockMeshDevice;
        blockedMeshDevicesMethod = loadedBlockedMeshDevices;
        unblockMeshDeviceMethod = loadedUnblockMeshDevice;
        meshRelayPoolMethod = loadedMeshRelayPool;
        selectMeshRelayMethod = loadedSelectMeshRelay;
        meshNameMethod = loadedMeshDeviceName;
        // Asks the bridge once whether mesh is supported. A null or non-Boolean result counts as
        // unsupported, and reflective failures are caught and also give false.
        try {
            if (loadedMeshSupported != null) {
                meshSupported = Boolean.TRUE.equals(loadedMeshSupported.invoke(null));
            }
        } catch (final ReflectiveOperationException failure) {
            meshSupported = false;
        }
        this.meshSupported = meshSupported;
        normalizeMeshNameMethod = loadedNormalizeMeshDeviceName;
        clearSnapshotsMethod = loadedClearProductSnapshots;
        ruleHitsMethod = loadedRuleHits;
        captureExportMethod = loadedCaptureExport;
        captureExportCancelMethod = loadedCaptureExportCancel;
        diagnosticsExportMethod = loadedDiagnosticsExport;
        diagnosticsCancelMethod = loadedDiagnosticsCancel;
        diagnosticsEnabledMethod = loadedDiagnosticsExportEnabled;
    }

    /**
     * Shared path for the capture toggles. Reflective errors are dropped, so callers get no signal
     * about whether the bridge applied the change.
     */
    private void invokeControl(final boolean enabled, final boolean clear) {
        if (captureControlMethod == null) {
            return;
        }
        try {
            captureControlMethod.invoke(null, enabled, clear);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
    }

    public boolean isCaptureEnabled() {
        return preferences.getBoolean(CAPTURE_ENABLED, false);
    }

    /**
     * Persists the flag first with apply(), which updates memory immediately and writes to disk
     * later, then tells the bridge. Disabling also passes clear=true, so turning capture off
     * clears it, while enabling passes clear=false.
     */
    public void setCaptureEnabled(final boolean enabled) {
        preferences.edit().putBoolean(CAPTURE_ENABLED, enabled).apply();
        invokeControl(enabled, !enabled);
    }

    /**
     * Keeps the stored enabled state and only requests a clear.
     */
    public void clearCapture() {
        invokeControl(isCaptureEnabled(), true);
    }

    public boolean isMeshEnabled() {
        return preferences.getBoolean(MESH_ENABLED, false);
    }

    /**
     * Only persists the flag; the bridge is not told. mesh(), refreshMesh() and meshRelayPool()
     * read the new value on their next call.
     */
    public void setMeshEnabled(boolean enabled) {
        preferences.edit().putBoolean(MESH_ENABLED, enabled).apply();
    }

    public boolean isMeshSupported() {
        return meshSupported;
    }

    /**
     * Sends the current enabled flag and the resolved device name. If the method is missing or
     * fails, it builds an unavailable snapshot from the same two inputs, read again.
     */
    public NthbeMeshSnapshot mesh() {
        if (meshMethod == null) {
            return NthbeMeshSnapshot.unavailable(isMeshEnabled(), meshDeviceName());
        }
        try {
            return (NthbeMeshSnapshot) meshMethod.invoke(
                    null, isMeshEnabled(), meshDeviceName());
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
            return NthbeMeshSnapshot.unavailable(isMeshEnabled(), meshDeviceName());
        }
    }

    /**
     * Falls back to mesh() when the refresh method is missing or fails, and mesh() can itself fall
     * back to an unavailable snapshot.
     */
    public NthbeMeshSnapshot refreshMesh() {
        if (refreshMeshMethod == null) return mesh();
        try {
            return (NthbeMeshSnapshot) refreshMeshMethod.invoke(
                    null, isMeshEnabled(), meshDeviceName());
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
            return mesh();
        }
    }

    /**
     * Passes the mesh name first, then the device id. An Integer result from the bridge is
     * returned as is, a non-Integer result or a reflective failure gives -5, and a missing method
     * gives MESH_NO_CORE.
     */
    public int removeMeshDevice(String id) {
        if (removeMeshDeviceMethod == null) return MESH_NO_CORE;
        try {
            final Object result = removeMeshDeviceMethod.invoke(null, meshDeviceName(), id);
            return result instanceof Integer ? (Integer) result : -5;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return -5;
        }
    }

    /**
     * Same result codes as removeMeshDevice, but calls the three-argument overload with
     * Boolean.TRUE as the flag.
     */
    public int blockMeshDevice(String id) {
        if (blockMeshDeviceMethod == null) return MESH_NO_CORE;
        try {
            final Object result = blockMeshDeviceMethod.invoke(
                    null, meshDeviceName(), id, Boolean.TRUE);
            return result instanceof Integer ? (Integer) result : -5;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return -5;
        }
    }

    /**
     * Returns null when the method is missing or fails, which keeps unavailability distinct from
     * any empty list the bridge returns. The cast checks only that the result is a List; its
     * element types are not checked here.
     */
    public List<NthbeMeshBlockedDevice> blockedMeshDevices() {
        if (blockedMeshDevicesMethod == null) return null;
        try {
            return (List<NthbeMeshBlockedDevice>) blockedMeshDevicesMethod.invoke(
                    null, meshDeviceName());
        } catch (IllegalAccessException | InvocationTargetException
                 | ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Device id is a long here, unlike the String id of removal. Result codes follow the same
     * pattern: the bridge's Integer, -5 on failure, or MESH_NO_CORE.
     */
    public int unblockMeshDevice(long id) {
        if (unblockMeshDeviceMethod == null) return MESH_NO_CORE;
        try {
            final Object result = unblockMeshDeviceMethod.invoke(null, meshDeviceName(), id);
            return result instanceof Integer ? (Integer) result : -5;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return -5;
        }
    }

    /**
     * Returns null without calling the bridge while mesh is disabled, as well as when the method
     * is missing or fails.
     */
    public NthbeMeshRelayPool meshRelayPool() {
        if (meshRelayPoolMethod == null || !isMeshEnabled()) return null;
        try {
            return (NthbeMeshRelayPool) meshRelayPoolMethod.invoke(null, meshDeviceName());
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Forwards the relay address as a long together with the mesh name, and follows the same
     * result-code pattern as the other mesh device calls.
     */
    public int selectMeshRelay(long relayIp) {
        if (selectMeshRelayMethod == null) return MESH_NO_CORE;
        try {
            final Object result = selectMeshRelayMethod.invoke(null, meshDeviceName(), relayIp);
            return result instanceof Integer ? (Integer) result : -5;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return -5;
        }
    }

    /**
     * Hands the raw stored string to the bridge and returns what it resolves, even null. Without
     * the bridge, or if it fails, a blank value becomes "android" and anything else is trimmed: "
     * den " gives "den" and "   " gives "android".
     */
    public String meshDeviceName() {
        final String stored = preferences.getString(MESH_DEVICE_NAME, "");
        if (meshNameMethod != null) {
            try {
                return (String) meshNameMethod.invoke(null, stored);
            } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
            }
        }
        return stored == null || stored.trim().isEmpty() ? "android" : stored.trim();
    }

    /**
     * Trims the input, then lets the bridge normalize it; a bridge failure turns the name into "".
     * An empty result is never saved, so this method cannot clear an existing name.
     */
    public void setMeshDeviceName(String name) {
        String normalized = name == null ? "" : name.trim();
        if (normalizeMeshNameMethod != null) {
            try {
                normalized = (String) normalizeMeshNameMethod.invoke(null, normalized);
            } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
                normalized = "";
            }
        }
        if (normalized.isEmpty()) return;
        // Same lock as saveDefaultMeshName, so a default cannot be written between another
        // caller's check and this write.
        synchronized (MESH_NAME_LOCK) {
            preferences.edit().putString(MESH_DEVICE_NAME, normalized).apply();
        }
    }

    /**
     * Sends enum ordinals, so reordering the constants of these enums changes what the bridge
     * receives. Returns null when the method is missing or fails.
     */
    public NthbeRuntimeSnapshot snapshot(
            final NthbeCaptureMode mode,
            final NthbeCaptureRoute route,
            final NthbeCaptureProtocol protocol,
            final String searchQuery,
            final int limit) {
        if (snapshotMethod == null) {
            return null;
        }
        try {
            return (NthbeRuntimeSnapshot) snapshotMethod.invoke(
                    null,
                    mode.ordinal(),
                    route.ordinal(),
                    protocol.ordinal(),
                    searchQuery,
                    limit);
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
            return null;
        }
    }

    /**
     * When refresh is true, failures surface as exceptions: runtime causes are rethrown unwrapped
     * and checked ones are wrapped. When refresh is false, every failure gives an unavailable
     * snapshot.
     */
    public NthbeRuleSnapshot rules(final boolean refresh) {
        if (rulesMethod == null) {
            if (refresh) {
                throw new IllegalStateException("Shared rule refresh is unavailable");
            }
            return NthbeRuleSnapshot.unavailable();
        }
        try {
            return (NthbeRuleSnapshot) rulesMethod.invoke(null, refresh);
        } catch (IllegalAccessException failure) {
            if (refresh) throw new IllegalStateException("Rule refresh failed", failure);
        } catch (InvocationTargetException failure) {
            if (refresh) {
                final Throwable cause = failure.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new IllegalStateException("Rule refresh failed", cause);
            }
        } catch (ClassCastException failure) {
            // A bad result type is rethrown only when refreshing; otherwise control reaches the
            // unavailable snapshot below.
            if (refresh) throw failure;
        }
        return NthbeRuleSnapshot.unavailable();
    }

    /**
     * Null or empty input gives "", and without the bridge the input comes back unchanged. A
     * non-String result or a failure also gives "", so callers cannot tell a rejected line from an
     * empty one.
     */
    public String normalizeRuleLine(final String value) {
        if (value == null || value.isEmpty()) return "";
        if (normalizeRuleMethod == null) return value;
        try {
            final Object normalized = normalizeRuleMethod.invoke(null, value);
            return normalized instanceof String ? (String) normalized : "";
        } catch (IllegalAccessException | InvocationTargetException
                | ClassCastException ignored) {
            return "";
        }
    }

    /**
     * Throws when the editor is missing instead of degrading. A runtime cause from the bridge is
     * rethrown unwrapped so its type reaches the caller, and any other failure is wrapped.
     */
    public NthbeRuleSnapshot editRule(final int action, final String rule) {
        if (editRuleMethod == null) {
            throw new IllegalStateException("Shared rule editor is unavailable");
        }
        try {
            return (NthbeRuleSnapshot) editRuleMethod.invoke(null, action, rule);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Rule edit failed", failure);
        } catch (InvocationTargetException failure) {
            final Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException("Rule edit failed", cause);
        } catch (ClassCastException failure) {
            throw new IllegalStateException("Rule edit failed", failure);
        }
    }

    /**
     * Same failure pattern as editRule; the old and new rule text are forwarded in that order.
     */
    public NthbeRuleSnapshot replaceRule(final String oldRule, final String newRule) {
        if (replaceRuleMethod == null) {
            throw new IllegalStateException("Shared rule editor is unavailable");
        }
        try {
            return (NthbeRuleSnapshot) replaceRuleMethod.invoke(null, oldRule, newRule);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Rule edit failed", failure);
        } catch (InvocationTargetException failure) {
            final Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException("Rule edit failed", cause);
        } catch (ClassCastException failure) {
            throw new IllegalStateException("Rule edit failed", failure);
        }
    }

    /**
     * Forwards the enabled flag, the sources text and the final_ int unchanged. The failure
     * pattern matches the rule editors.
     */
    public NthbeRuleSnapshot configureGeoIP(
            final boolean enabled, final String sources, final int final_) {
        if (configureGeoIPMethod == null) {
            throw new IllegalStateException("Shared GeoIP editor is unavailable");
        }
        try {
            return (NthbeRuleSnapshot) configureGeoIPMethod.invoke(
                    null, enabled, sources, final_);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("GeoIP save failed", failure);
        } catch (InvocationTargetException failure) {
            final Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException("GeoIP save failed", cause);
        } catch (ClassCastException failure) {
            throw new IllegalStateException("GeoIP save failed", failure);
        }
    }

    /**
     * Same failure pattern as the other editors, with the single int forwarded.
     */
    public NthbeRuleSnapshot configureRulesFinalAction(final int final_) {
        if (configureRulesFinalActionMethod == null) {
            throw new IllegalStateException("Shared Rules FINAL editor is unavailable");
        }
        try {
            return (NthbeRuleSnapshot) configureRulesFinalActionMethod.invoke(null, final_);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Rules FINAL save failed", failure);
        } catch (InvocationTargetException failure) {
            final Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException("Rules FINAL save failed", cause);
        } catch (ClassCastException failure) {
            throw new IllegalStateException("Rules FINAL save failed", failure);
        }
    }

    /**
     * Assumes the routing changed unless the bridge explicitly says otherwise: only Boolean.FALSE
     * gives false, while null, a missing method or a failure all give true.
     */
    public boolean routingChanged() {
        if (routingChangedMethod == null) return true;
        try {
            return !Boolean.FALSE.equals(routingChangedMethod.invoke(null));
        } catch (IllegalAccessException | InvocationTargetException
                | ClassCastException ignored) {
            return true;
        }
    }

    /**
     * Falls back to the shared EMPTY constant, so callers never receive null from here.
     */
    public NthbeRuleHits ruleHits() {
        if (ruleHitsMethod == null) {
            return NthbeRuleHits.EMPTY;
        }
        try {
            return (NthbeRuleHits) ruleHitsMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
            return NthbeRuleHits.EMPTY;
        }
    }

    /**
     * Reflective failures are ignored, so callers cannot tell whether the snapshots were cleared.
     */
    public void clearProductSnapshots() {
        if (clearSnapshotsMethod == null) {
            return;
        }
        try {
            clearSnapshotsMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
    }

    /**
     * Passes the enum object itself, unlike snapshot(), which sends ordinals.
     */
    public NthbeRuleSnapshot configureMode(final OutboundMode mode) {
        if (configureModeMethod == null) {
            throw new IllegalStateException("Shared mode editor is unavailable");
        }
        try {
            return (NthbeRuleSnapshot) configureModeMethod.invoke(null, mode);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Mode save failed", failure);
        } catch (InvocationTargetException failure) {
            final Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException("Mode save failed", cause);
        } catch (ClassCastException failure) {
            throw new IllegalStateException("Mode save failed", failure);
        }
    }

    /**
     * When the bridge call succeeds, the callback is left to the bridge and not called here. When
     * the method is missing or the call fails, the callback receives null at once on the calling
     * thread.
     */
    public void exportCaptureFile(
            final NthbeCaptureMode mode,
            final NthbeCaptureRoute route,
            final NthbeCaptureProtocol protocol,
            final String search,
            final Consumer<File> callback) {
        if (captureExportMethod != null) {
            try {
                captureExportMethod.invoke(null, mode.ordinal(), route.ordinal(),
                        protocol.ordinal(), search, callback);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        callback.accept(null);
    }

    /**
     * Does nothing when the method is missing, and swallows any reflective failure.
     */
    public void cancelCaptureExport() {
        if (captureExportCancelMethod == null) return;
        try {
            captureExportCancelMethod.invoke(null);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Forwards the output directory and privacy mode strings. It throws when the export method is
     * missing, and runtime causes from the bridge are rethrown unwrapped.
     */
    public File exportDiagnostics(final String outputDirectory, final String privacyMode) {
        if (diagnosticsExportMethod == null) {
            throw new IllegalStateException("Diagnostics export is unavailable");
        }
        try {
            return (File) diagnosticsExportMethod.invoke(null, outputDirectory, privacyMode);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Diagnostics export failed", failure);
        } catch (InvocationTargetException failure) {
            final Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException("Diagnostics export failed", cause);
        } catch (ClassCastException failure) {
            throw new IllegalStateException("Diagnostics export failed", failure);
        }
    }

    /**
     * Does nothing when the method is missing, and swallows any reflective failure.
     */
    public void cancelDiagnosticsExport() {
        if (diagnosticsCancelMethod == null) return;
        try {
            diagnosticsCancelMethod.invoke(null);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Only Boolean.TRUE enables export. The default here is false, the opposite of routingChanged,
     * so a missing or failing bridge hides diagnostics export.
     */
    public boolean isDiagnosticsExportEnabled() {
        if (diagnosticsEnabledMethod == null) return false;
        try {
            return Boolean.TRUE.equals(diagnosticsEnabledMethod.invoke(null));
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException ignored) {
            return false;
        }
    }
}
