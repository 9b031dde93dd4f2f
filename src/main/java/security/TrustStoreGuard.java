package security;

/** Marks an AndroidSystemTrust as guarded; it holds no state of its own. */
public final class TrustStoreGuard {
}
