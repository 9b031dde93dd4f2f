/*
 * Reaches the native runtime bridge's static methods through reflection, so the app keeps working
 * when the bridge lacks some of them. The constructor looks each method up once and stores it in a
 * final field, which is null when the lookup was not made. The public methods check their field,
 * invoke it with a null receiver and cast the result. Read-style calls fall back to empty
 * summaries, null, or state built from SharedPreferences. Rule refresh, mode changes and
 * diagnostics export throw instead. The mesh calls pass the stored device name, and loadMesh and
 * refreshMesh also pass the stored enabled flag.
 */
package runtime;



import android.content.Context;
import android.content.SharedPreferences;

import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

public final class NthbeBridgeGateway {
   public static final Object LOCK = new Object();
   /**
    * A private (mode 0) preferences file named "nthbe-runtime", holding the "mesh-enabled" flag
    * and "mesh-device-name" that the mesh methods read.
    */
   public final SharedPreferences prefs;
   public final Method ruleHitsMethod;
   public final Method meshMethod;
   public final Method meshRelayPoolMethod;
   public final Method meshDeviceNameMethod;
   public final Method normalizeMeshDeviceNameMethod;
   /**
    * True only when every lookup succeeded and the bridge's meshSupported returned Boolean.TRUE.
    * Any reflective failure leaves it false.
    */
   public final boolean meshSupported;
   public final Method rulesMethod;
   public final Method editRuleMethod;
   public final Method replaceRuleMethod;
   public final Method normalizeRuleLineMethod;
   public final Method refreshMeshMethod;
   public final Method blockedMeshDevicesMethod;
   public final Method removeMeshDeviceMethod;
   public final Method removeMeshDeviceScopedMethod;
   public final Method unblockMeshDeviceMethod;
   public final Method selectMeshRelayMethod;
   public final Method snapshotMethod;
   public final Method controlCaptureMethod;
   public final Method clearProductSnapshotsMethod;
   public final Method configureModeMethod;
   public final Method configureRulesFinalActionMethod;
   public final Method configureGeoIpMethod;
   public final Method routingChangedMethod;
   public final Method exportCaptureFileMethod;
   public final Method cancelCaptureExportMethod;
   public final Method exportDiagnosticsMethod;
   public final Method cancelDiagnosticsExportMethod;

   /**
    * The lookups go into locals so that each final field is assigned exactly once after the try,
    * whether or not the lookups finished.
    */
   public NthbeBridgeGateway(Context context) {
      this.prefs = context.getSharedPreferences("nthbe-runtime", 0);
      Method snapshot = null;
      Method controlCapture = null;
      Method rules = null;
      Method editRule = null;
      Method replaceRule = null;
      Method normalizeRuleLine = null;
      Method configureMode = null;
      Method configureRulesFinalAction = null;
      Method configureGeoIp = null;
      Method routingChanged = null;
      Method mesh = null;
      Method refreshMesh = null;
      Method removeMeshDevice = null;
      Method removeMeshDeviceScoped = null;
      Method blockedMeshDevices = null;
      Method unblockMeshDevice = null;
      Method meshRelayPool = null;
      Method selectMeshRelay = null;
      Method meshDeviceName = null;
      Method normalizeMeshDeviceName = null;
      Method clearProductSnapshots = null;
      Method ruleHits = null;
      Method exportCaptureFile = null;
      Method cancelCaptureExport = null;
      Method exportDiagnostics = null;
      Method cancelDiagnosticsExport = null;
      boolean supported = false;

      // Lookups run in order; the first failure leaves every later method unset.
      try {
         // Reading a static field initializes the bridge class.
         Object bridgeTree = NthbeNativeRuntimeBridge.productSnapshots;
         // getMethod needs the exact public parameter types, so a changed signature raises
         // NoSuchMethodException and ends the lookups at that point.
         snapshot = NthbeNativeRuntimeBridge.class.getMethod("snapshot", int.class, int.class, int.class, String.class, int.class);
         controlCapture = NthbeNativeRuntimeBridge.class
            .getMethod("controlCapture", boolean.class, boolean.class);
         rules = NthbeNativeRuntimeBridge.class.getMethod("rules", boolean.class);
         editRule = NthbeNativeRuntimeBridge.class.getMethod("editRule", int.class, String.class);
         replaceRule = NthbeNativeRuntimeBridge.class.getMethod("replaceRule", String.class, String.class);
         normalizeRuleLine = NthbeNativeRuntimeBridge.class.getMethod("normalizeRuleLine", String.class);
         configureMode = NthbeNativeRuntimeBridge.class.getMethod("configureMode", OutboundMode.class);
         configureRulesFinalAction = NthbeNativeRuntimeBridge.class
            .getMethod("configureRulesFinalAction", int.class);
         configureGeoIp = NthbeNativeRuntimeBridge.class
            .getMethod("configureGeoIP", boolean.class, String.class, int.class);
         routingChanged = NthbeNativeRuntimeBridge.class.getMethod("routingChanged");
         mesh = NthbeNativeRuntimeBridge.class.getMethod("mesh", boolean.class, String.class);
         refreshMesh = NthbeNativeRuntimeBridge.class.getMethod("refreshMesh", boolean.class, String.class);
         removeMeshDevice = NthbeNativeRuntimeBridge.class.getMethod("removeMeshDevice", String.class, String.class);
         // This is the overload of removeMeshDevice that takes an extra boolean, looked up
         // separately so that both forms are kept.
         removeMeshDeviceScoped = NthbeNativeRuntimeBridge.class
            .getMethod("removeMeshDevice", String.class, String.class, boolean.class);
         blockedMeshDevices = NthbeNativeRuntimeBridge.class.getMethod("blockedMeshDevices", String.class);
         unblockMeshDevice = NthbeNativeRuntimeBridge.class.getMethod("unblockMeshDevice", String.class, long.class);
         meshRelayPool = NthbeNativeRuntimeBridge.class.getMethod("meshRelayPool", String.class);
         selectMeshRelay = NthbeNativeRuntimeBridge.class.getMethod("selectMeshRelay", String.class, long.class);
         meshDeviceName = NthbeNativeRuntimeBridge.class.getMethod("meshDeviceName", String.class);
         normalizeMeshDeviceName = NthbeNativeRuntimeBridge.class.getMethod("normalizeMeshDeviceName", String.class);
         clearProductSnapshots = NthbeNativeRuntimeBridge.class.getMethod("clearProductSnapshots");
         ruleHits = NthbeNativeRuntimeBridge.class.getMethod("ruleHits");
         exportCaptureFile = NthbeNativeRuntimeBridge.class
            .getMethod("exportCaptureFile", int.class, int.class, int.class, String.class, Consumer.class);
         cancelCaptureExport = NthbeNativeRuntimeBridge.class.getMethod("cancelCaptureExport");
         exportDiagnostics = NthbeNativeRuntimeBridge.class.getMethod("exportDiagnostics", String.class, String.class);
         cancelDiagnosticsExport = NthbeNativeRuntimeBridge.class.getMethod("cancelDiagnosticsExport");
         // The result is discarded, because this lookup only checks that diagnosticsExportEnabled
         // exists. If it does not, the catch clears supported, while the earlier fields keep their
         // methods.
         NthbeNativeRuntimeBridge.class.getMethod("diagnosticsExportEnabled");
         // invoke(null) calls the static method. Boolean.TRUE.equals yields false for a null or
         // non-Boolean return instead of throwing.
         supported = Boolean.TRUE.equals(NthbeNativeRuntimeBridge.class.getMethod("meshSupported").invoke(null));
      } catch (ReflectiveOperationException e) {
         supported = false;
      }

      // Fields for lookups that were never reached stay null, and the public methods below treat
      // null as the bridge lacking that feature.
      this.snapshotMethod = snapshot;
      this.controlCaptureMethod = controlCapture;
      this.rulesMethod = rules;
      this.editRuleMethod = editRule;
      this.replaceRuleMethod = replaceRule;
      this.normalizeRuleLineMethod = normalizeRuleLine;
      this.configureRulesFinalActionMethod = configureRulesFinalAction;
      this.configureGeoIpMethod = configureGeoIp;
      this.routingChangedMethod = routingChanged;
      this.configureModeMethod = configureMode;
      this.meshMethod = mesh;
      this.refreshMeshMethod = refreshMesh;
      this.removeMeshDeviceMethod = removeMeshDevice;
      this.removeMeshDeviceScopedMethod = removeMeshDeviceScoped;
      this.blockedMeshDevicesMethod = blockedMeshDevices;
      this.unblockMeshDeviceMethod = unblockMeshDevice;
      this.meshRelayPoolMethod = meshRelayPool;
      this.selectMeshRelayMethod = selectMeshRelay;
      this.meshDeviceNameMethod = meshDeviceName;
      this.meshSupported = supported;
      this.normalizeMeshDeviceNameMethod = normalizeMeshDeviceName;
      this.clearProductSnapshotsMethod = clearProductSnapshots;
      this.ruleHitsMethod = ruleHits;
      this.exportCaptureFileMethod = exportCaptureFile;
      this.cancelCaptureExportMethod = cancelCaptureExport;
      this.exportDiagnosticsMethod = exportDiagnostics;
      this.cancelDiagnosticsExportMethod = cancelDiagnosticsExport;
   }

   /**
    * With refresh false this never throws: a missing method or any caught failure yields
    * ServerSummary.empty(). With refresh true, every failure propagates, so callers asking for a
    * refresh must handle exceptions.
    */
   public ServerSummary rules(boolean refresh) {
      if (this.rulesMethod == null) {
         if (refresh) {
            throw new IllegalStateException("Shared rule refresh is unavailable");
         } else {
            return ServerSummary.empty();
         }
      } else {
         try {
            // A null return from the bridge passes the cast and is returned as null.
            ServerSummary summary = (ServerSummary)this.rulesMethod.invoke(null, refresh);
            return summary;
         } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            if (refresh) {
               // For IllegalAccessException or ClassCastException the caught exception is itself
               // the failure. Only InvocationTargetException is unwrapped to the bridge's own
               // exception.
               Throwable failure = e;
               if (e instanceof InvocationTargetException) {
                  failure = e.getCause();
               }

               // For example, an IllegalArgumentException thrown by the bridge reaches the caller
               // unchanged, while a checked exception from the bridge arrives wrapped in
               // IllegalStateException. A ClassCastException is rethrown as is, since it is a
               // RuntimeException.
               if (failure instanceof RuntimeException) {
                  throw (RuntimeException)failure;
               } else {
                  throw new IllegalStateException("Rule refresh failed", failure);
               }
            } else {
               return ServerSummary.empty();
            }
         }
      }
   }

   /**
    * Mesh state comes from the bridge, or is built locally from the stored enabled flag and device
    * name when the method is missing or the call fails, so a failing bridge call never surfaces
    * here.
    */
   public DownloadState loadMesh() {
      if (this.meshMethod == null) {
         return DownloadState.create(this.isMeshEnabled(), this.getMeshDeviceName());
      } else {
         try {
            // The fallback reads the preferences and device name again, so a failed call costs a
            // second device-name call through the bridge.
            DownloadState state = (DownloadState)this.meshMethod.invoke(null, this.isMeshEnabled(), this.getMeshDeviceName());
            return state;
         } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            return DownloadState.create(this.isMeshEnabled(), this.getMeshDeviceName());
         }
      }
   }

   /**
    * Defaults to false when the key was never written, which also makes meshRelayPool return null.
    */
   public boolean isMeshEnabled() {
      return this.prefs.getBoolean("mesh-enabled", false);
   }

   /**
    * When available, the bridge normalizes the stored name, and its result is returned as is, even
    * null. Otherwise the stored name is trimmed, and a blank or absent one becomes "android". For
    * example, "  tablet " gives "tablet" and "   " gives "android".
    */
   public String getMeshDeviceName() {
      String storedName = this.prefs.getString("mesh-device-name", "");
      if (this.meshDeviceNameMethod != null) {
         try {
            return (String)this.meshDeviceNameMethod.invoke(null, storedName);
         } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            // falls back to the stored name below
         }
      }

      return storedName != null && !storedName.trim().isEmpty() ? storedName.trim() : "android";
   }

   /**
    * Returns null in three cases: no bridge method, mesh disabled in preferences, or a failed
    * call. Callers cannot tell these apart, nor from a null returned by the bridge itself.
    */
   public EntryList meshRelayPool() {
      EntryList relayPool;
      if (this.meshRelayPoolMethod != null && this.isMeshEnabled()) {
         try {
            relayPool = (EntryList)this.meshRelayPoolMethod.invoke(null, this.getMeshDeviceName());
         } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            return null;
         }
      } else {
         relayPool = null;
      }

      return relayPool;
   }

   /**
    * Asks the bridge for fresh mesh state. If that method is missing or fails, it degrades to
    * loadMesh, which may itself fall back to locally built state.
    */
   public DownloadState refreshMesh() {
      if (this.refreshMeshMethod == null) {
         return this.loadMesh();
      } else {
         try {
            DownloadState state = (DownloadState)this.refreshMeshMethod.invoke(null, this.isMeshEnabled(), this.getMeshDeviceName());
            return state;
         } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            return this.loadMesh();
         }
      }
   }

   /**
    * Returns the bridge's raw List for the current device name. Null signals a missing method or a
    * failed call, so callers should not read it as an empty list.
    */
   public List listBlockedMeshDevices() {
      if (this.blockedMeshDevicesMethod == null) {
         return null;
      } else {
         try {
            List devices = (List)this.blockedMeshDevicesMethod.invoke(null, this.getMeshDeviceName());
            return devices;
         } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            return null;
         }
      }
   }

   /**
    * Best effort: a missing method and bridge failures are both ignored, so the caller gets no
    * sign that snapshots were not cleared.
    */
   public void clearProductSnapshots() {
      if (this.clearProductSnapshotsMethod != null) {
         try {
            this.clearProductSnapshotsMethod.invoke(null);
         } catch (IllegalAccessException | InvocationTargetException e) {
         }
      }
   }

   /**
    * Unlike rules, there is no empty fallback. A missing method throws, a RuntimeException from
    * the bridge is rethrown unchanged, and any other failure is wrapped in IllegalStateException
    * with its cause kept.
    */
   public ServerSummary configureMode(OutboundMode mode) {
      if (this.configureModeMethod == null) {
         throw new IllegalStateException("Shared mode editor is unavailable");
      } else {
         try {
            ServerSummary summary = (ServerSummary)this.configureModeMethod.invoke(null, mode);
            return summary;
         } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
               throw (RuntimeException)e.getCause();
            } else {
               throw new IllegalStateException("Mode save failed", e.getCause());
            }
         } catch (IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("Mode save failed", e);
         }
      }
   }

   /**
    * Passes first and second, in that order, to the bridge's two-String exportDiagnostics and
    * returns its File. Errors follow the same rethrow-or-wrap rules as configureMode.
    */
   public File exportDiagnostics(String first, String second) {
      if (this.exportDiagnosticsMethod == null) {
         throw new IllegalStateException("Diagnostics export is unavailable");
      } else {
         try {
            File exported = (File)this.exportDiagnosticsMethod.invoke(null, first, second);
            return exported;
         } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
               throw (RuntimeException)e.getCause();
            } else {
               throw new IllegalStateException("Diagnostics export failed", e.getCause());
            }
         } catch (IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("Diagnostics export failed", e);
         }
      }
   }
}
