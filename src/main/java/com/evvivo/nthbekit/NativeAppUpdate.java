/*
 * Checks for, downloads, verifies and installs a newer build of the running app. A caller opens a
 * Task with begin. It then fetches the manifest bytes over HTTPS and has the native library judge
 * them in parse. Next it streams the package through download, where native code tracks size and
 * SHA-256, checks it with verifyPackage and commits it through install. All shared state sits
 * behind one lock: live tasks, committed session ids, the installing flag and the generation
 * counter. cancelAll bumps the generation, so every earlier Task fails its next check; it also
 * disconnects their connections and abandons recorded installer sessions.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * The mechanics of the native app update: manifest fetch, streaming download
 * with size and hash enforcement, package verification and hand-over to the
 * platform installer.
 */
public final class NativeAppUpdate {
    /**
     * download treats a return of 0 as an invalid size or hash; any other value is a handle that
     * must later be released with nativeTransferDestroy.
     */
    public static native long nativeTransferCreate(long size, String sha256);

    /**
     * download treats a negative return as more bytes than declared, and reports progress only
     * when the return is nonzero.
     */
    public static native int nativeTransferAppend(long transfer, byte[] bytes, int length);

    /**
     * download treats any nonzero verdict as a size or checksum mismatch.
     */
    public static native int nativeTransferFinish(long transfer);

    public static native void nativeTransferDestroy(long transfer);

    /**
     * Receives the six fields in the order parse builds them, plus the raw manifest body; parse
     * turns a null result into an IllegalStateException.
     */
    private static native Release nativeParse(String[] fields, byte[] note);

    /**
     * download passes the HTTP status and the Content-Length, which is -1 when the header is
     * absent, and refuses the response on a nonzero return.
     */
    public static native int nativeTransferResponse(long transfer, int code, long length);

    static {
        // Runs at class initialisation, so the native methods above are bound before their first
        // call; if the library cannot load, the class fails to initialise.
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * 262144 bytes; fetchManifest accepts a body of exactly this size and refuses one byte more.
     */
    public static final int MAX_MANIFEST_BYTES = 256 * 1024;

    /** A refused or failed update, machine-readable for the UI. */
    public static final class UpdateException extends Exception {
        public static final int NETWORK = 1;
        public static final int SIZE = 2;
        public static final int CHECKSUM = 3;
        public static final int PACKAGE = 4;
        public static final int VERSION = 5;
        public static final int SIGNATURE = 6;
        public static final int CANCELLED = 7;
        public static final int BUSY = 8;

        public final int reason;

        public UpdateException(int reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    /** Download progress plus cooperative cancellation between chunks. */
    public interface Progress {
        /** @param total the size the manifest declares */
        void onProgress(long received, long total);

        /**
         * Polled by download once per received chunk, after the task check, so cancellation takes
         * effect at the next chunk rather than mid-read.
         */
        boolean cancelled();
    }

    /**
     * Guards tasks, sessions, installerContext, installing and generation, and also every Task's
     * mutable fields, since Task locks this same object through getLock.
     */
    private static final Object lock = new Object();
    /**
     * Tasks opened by begin and not yet closed; cancelAll snapshots it to cancel each one.
     */
    private static final HashSet<Task> tasks = new HashSet<>();
    /**
     * Installer session ids committed by install and not yet finished or cancelled; cancelAll
     * abandons and clears them.
     */
    private static final HashSet<Integer> sessions = new HashSet<>();
    /**
     * Application context recorded at commit, so cancelAll can reach the PackageInstaller without
     * a context from its caller.
     */
    private static Context installerContext;
    /**
     * True from begin(true) until that task closes, so at most one install task is open at a time.
     */
    private static boolean installing;
    /**
     * Only ever incremented, by cancelAll; a Task stays live only while its snapshot equals this
     * value.
     */
    private static long generation;

    private NativeAppUpdate() {
    }

    public static boolean installRunning() {
        synchronized (lock) {
            return installing;
        }
    }

    /**
     * Handle for one update operation, created by begin and meant to be closed by
     * try-with-resources. Its connection field is what cancel disconnects to unblock a pending
     * network call.
     */
    public static final class Task implements AutoCloseable {
        /**
         * Global generation at creation; after any later cancelAll, live returns false for good.
         */
        private final long generation;
        private final boolean install;
        private HttpsURLConnection connection;
        private boolean cancelled;
        private boolean closed;

        private Task(long generation, boolean install) {
            this.generation = generation;
            this.install = install;
        }

        public static void attachConnection(
                Task task, HttpsURLConnection connection)
                throws UpdateException {
            task.attach(connection);
        }

        private void attach(HttpsURLConnection connection)
                throws UpdateException {
            // The liveness test and the store share one lock, so a cancel either sees this
            // connection and disconnects it, or has already run and this test fails.
            synchronized (NativeAppUpdate.getLock()) {
                if (!cancelled && generation == NativeAppUpdate.getGeneration()) {
                    this.connection = connection;
                    return;
                }
            }
            // Disconnected here because the refused connection is stored nowhere else.
            connection.disconnect();
            throw new UpdateException(
                    UpdateException.CANCELLED, "Update cancelled");
        }

        public static void detachConnection(
                Task task, HttpsURLConnection connection) {
            task.detach(connection);
        }

        private void detach(HttpsURLConnection connection) {
            synchronized (NativeAppUpdate.getLock()) {
                // Clears only when the stored connection is this one, so a newer attach on the
                // same task is not undone.
                if (this.connection == connection) {
                    this.connection = null;
                }
            }
        }

        public void cancel() {
            HttpsURLConnection activeConnection;
            // The connection is swapped out under the lock and disconnected after it is released,
            // so the lock is not held during teardown; a second cancel finds null.
            synchronized (NativeAppUpdate.getLock()) {
                cancelled = true;
                activeConnection = connection;
                connection = null;
            }
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
        }

        /**
         * Called between blocking steps; throwing CANCELLED lets callers run their finally blocks
         * and release what they hold.
         */
        public void check() throws UpdateException {
            if (!live()) {
                throw new UpdateException(
                        UpdateException.CANCELLED, "Update cancelled");
            }
        }

        @Override
        public void close() {
            synchronized (NativeAppUpdate.getLock()) {
                // A second close returns here, so the installing slot is released at most once per
                // task.
                if (closed) {
                    return;
                }
                closed = true;
                NativeAppUpdate.getTasks().remove(this);
                connection = null;
                // Only an install task clears the flag, so closing a download task never frees a
                // slot held by an open install.
                if (install) {
                    NativeAppUpdate.endInstall();
                }
            }
        }

        /**
         * False after cancel on this task, or after any cancelAll since it was created, even if
         * cancel was never called on it directly.
         */
        public boolean live() {
            synchronized (NativeAppUpdate.getLock()) {
                return !cancelled
                        && generation == NativeAppUpdate.getGeneration();
            }
        }
    }

    private static long getGeneration() {
        return generation;
    }

    private static Object getLock() {
        return lock;
    }

    private static Set getTasks() {
        return tasks;
    }

    private static void endInstall() {
        installing = false;
    }

    /**
     * The task snapshots the current generation, so a cancelAll that already ran does not affect
     * it. With install set while another install task is open, this fails with BUSY before
     * registering anything.
     */
    public static Task begin(boolean install) throws UpdateException {
        synchronized (lock) {
            if (install && installing) {
                throw new UpdateException(
                        UpdateException.BUSY, "An update is already being installed");
            }
            Task task = new Task(generation, install);
            if (install) installing = true;
            tasks.add(task);
            return task;
        }
    }

    /**
     * Incrementing the generation invalidates every open task at once, including ones that have
     * not attached a connection yet. The sets are copied and sessions cleared under the lock;
     * tasks are cancelled and sessions abandoned outside it.
     */
    public static void cancelAll() {
        Task[] activeTasks;
        Integer[] activeSessions;
        Context context;
        synchronized (lock) {
            ++generation;
            activeTasks = tasks.toArray(new Task[0]);
            activeSessions = sessions.toArray(new Integer[0]);
            sessions.clear();
            context = installerContext;
        }
        for (Task task : activeTasks) {
            task.cancel();
        }
        // installerContext is set before any session id is added, so a null context here means
        // there are no sessions to abandon.
        if (context != null) {
            PackageInstaller installer = context.getPackageManager()
                    .getPackageInstaller();
            for (int session : activeSessions) {
                // A failing abandon is ignored so the remaining sessions are still tried.
                try {
                    installer.abandonSession(session);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * A parsed update manifest, as the native parser judged it.
     * A {@code status} of 0 marks a usable release.
     */
    public static final class Release {
        /**
         * Set by the native parser; download refuses anything but 0.
         */
        public final int status;
        public final boolean newer;
        public final boolean mandatory;
        public final String version;
        public final String build;
        public final String downloadUrl;
        public final String sha256;
        public final String minimumSystemVersion;
        /**
         * Declared package size in bytes; download hands it to the native transfer and reports it
         * as the progress total.
         */
        public final long size;
        public final String notes;

        private Release(
                int status,
                boolean newer,
                boolean mandatory,
                String version,
                String build,
                String downloadUrl,
                String sha256,
                String minimumSystemVersion,
                long size,
                byte[] noteBytes) {
            this.status = status;
            this.newer = newer;
            this.mandatory = mandatory;
            this.version = version;
            this.build = build;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.minimumSystemVersion = minimumSystemVersion;
            this.size = size;
            // Notes arrive as raw bytes and are decoded as UTF-8.
            this.notes = new String(noteBytes, StandardCharsets.UTF_8);
        }

        /** Compares the major part of the minimum version; an unparsable one is unsupported. */
        public boolean supportedOn(int sdkInt) {
            // An empty minimum means no requirement. Otherwise only the part before the first dot
            // counts: "12.1" gives 12, so sdkInt 12 or above passes, while "x.1" or ".5" throws
            // NumberFormatException and yields false.
            if (minimumSystemVersion.isEmpty()) return true;
            try {
                return sdkInt >= Integer.parseInt(minimumSystemVersion.split("\\.")[0]);
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
    }

    /** Parse and judge a manifest with the native rule set. */
    public static Release parse(
            String feedUrl, String releaseName,
            String appPackage, String platform, String architecture,
            String buildCode, byte[] bytes) {
        Objects.requireNonNull(feedUrl);
        Objects.requireNonNull(releaseName);
        Objects.requireNonNull(appPackage);
        Objects.requireNonNull(platform);
        Objects.requireNonNull(architecture);
        Objects.requireNonNull(buildCode);
        // This order is the order in which nativeParse receives the fields.
        String[] fields = new String[] {
            feedUrl, releaseName, appPackage,
            platform, architecture, buildCode
        };
        Objects.requireNonNull(bytes);
        Release release = nativeParse(fields, bytes);
        // A null from the parser is a failure of the call itself, unlike a release with a nonzero
        // status.
        if (release == null) throw new IllegalStateException("Update manifest result unavailable");
        return release;
    }

    private static String hex(byte[] digest) {
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Masking with 0xff stops sign extension: byte -1 becomes 255 and prints as "ff".
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private static HttpsURLConnection open(String url, int timeoutMillis, Task task)
            throws UpdateException, IOException {
        URL parsed = new URL(url);
        // Only https passes, which also makes the cast below hold; any other scheme fails before a
        // connection opens.
        if (!"https".equals(parsed.getProtocol())) {
            throw new UpdateException(UpdateException.NETWORK, "Not an https URL");
        }
        HttpsURLConnection connection = (HttpsURLConnection) parsed.openConnection();
        // With redirects off, a 3xx answer reaches the status check below and is refused as
        // NETWORK.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        // Size and hash are checked against bytes on the wire.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Attached before the blocking status request so cancel can disconnect it; an already
        // cancelled task fails here with CANCELLED.
        Task.attachConnection(task, connection);
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException exception) {
            // Detached and closed here because the caller never receives this connection.
            Task.detachConnection(task, connection);
            connection.disconnect();
            throw exception;
        }
        if (code != 200) {
            Task.detachConnection(task, connection);
            connection.disconnect();
            // If the task was cancelled meanwhile, this reports CANCELLED instead of the HTTP
            // error.
            task.check();
            throw new UpdateException(UpdateException.NETWORK, "HTTP " + code);
        }
        // Returned still attached; the caller must detach and disconnect it.
        return connection;
    }

    /** The manifest body; the rules run in {@link #parse}. */
    public static byte[] fetchManifest(
            String url,
            int timeoutMillis,
            Task task) throws UpdateException {
        HttpsURLConnection connection = null;
        try {
            // An already cancelled task opens no connection.
            task.check();
            connection = open(url, timeoutMillis, task);
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16 * 1024];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    task.check();
                    // Checked before writing, so the buffer never passes the limit: 250000 bytes
                    // held plus a 16384-byte read is 266384, over 262144, and fails with SIZE.
                    if (out.size() + read > MAX_MANIFEST_BYTES) {
                        throw new UpdateException(UpdateException.SIZE, "Update manifest too large");
                    }
                    out.write(chunk, 0, read);
                }
                // Catches a cancel that landed during the last read.
                task.check();
                return out.toByteArray();
            }
        } catch (IOException exception) {
            // cancel works by disconnecting, which surfaces as an IOException; checking first
            // reports it as CANCELLED rather than NETWORK.
            task.check();
            throw new UpdateException(
                    UpdateException.NETWORK, "Update manifest unavailable: "
                    + exception.getMessage());
        } finally {
            // Runs after every successful open, including the SIZE and CANCELLED exits, which are
            // not IOExceptions and pass straight through.
            if (connection != null) {
                Task.detachConnection(task, connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Stream the package to {@code directory}, enforcing the declared size
     * and sha256 on the exact bytes. A download that fails leaves neither
     * the partial file nor the package behind. Blocking network work.
     */
    public static File download(
            Release release,
            File directory,
            Progress progress,
            int timeoutMillis,
            Task task) throws UpdateException {
        if (release.status != 0) {
            throw new IllegalArgumentException("Unusable release");
        }
        task.check();
        // Fails when the folder is missing and cannot be created, including when a plain file has
        // that name.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new UpdateException(UpdateException.NETWORK, "No download folder");
        }
        // Both names come from the build: "1042" gives nthbe-1042.apk and nthbe-1042.part. Bytes
        // go to the .part file, which is renamed only after verification.
        File target = new File(directory, "nthbe-" + release.build + ".apk");
        File temporary = new File(directory, "nthbe-" + release.build + ".part");
        long transfer = nativeTransferCreate(release.size, release.sha256);
        if (transfer == 0) {
            throw new UpdateException(
                    UpdateException.SIZE, "Invalid update size or hash");
        }
        // Stays false until rename and final check succeed; the outer finally then deletes both
        // files on any other exit.
        boolean saved = false;
        try {
            HttpsURLConnection connection = open(release.downloadUrl, timeoutMillis, task);
            try {
                long contentLength = connection.getContentLengthLong();
                String encoding = connection.getContentEncoding();
                // Any content coding other than identity is refused, since the declared size and
                // hash apply to the raw package bytes.
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new UpdateException(
                            UpdateException.NETWORK, "Encoded update body rejected");
                }
                // The native side judges status and length against the declared size before the
                // body is read.
                if (nativeTransferResponse(
                        transfer, connection.getResponseCode(), contentLength) != 0) {
                    throw new UpdateException(
                            UpdateException.SIZE, "Update response or size mismatch");
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temporary)) {
                    byte[] chunk = new byte[64 * 1024];
                    long received = 0;
                    int read;
                    // Cancellation is checked before each chunk is counted, appended natively and
                    // written, so a cancelled download writes no more bytes.
                    while ((read = in.read(chunk)) > 0) {
                        task.check();
                        if (progress != null && progress.cancelled()) {
                            throw new UpdateException(
                                    UpdateException.CANCELLED, "Download cancelled");
                        }
                        // Counted here regardless of what the native side returns; it chooses the
                        // error reason below.
                        received += read;
                        int appended = nativeTransferAppend(transfer, chunk, read);
                        if (appended < 0) {
                            throw new UpdateException(
                                    UpdateException.SIZE,
                                    "Download larger than the manifest states");
                        }
                        out.write(chunk, 0, read);
                        if (progress != null && appended != 0) {
                            progress.onProgress(received, release.size);
                        }
                    }
                    // Both streams are closed before the verdict so the file is complete on disk;
                    // the automatic close afterwards repeats it.
                    out.close();
                    in.close();
                    task.check();
                    // The native verdict covers both length and hash. On failure with 5000000 of
                    // 5000000 bytes received, the bytes differ and the reason is CHECKSUM; with
                    // 4999000 it is SIZE.
                    int verdict = nativeTransferFinish(transfer);
                    if (verdict != 0) {
                        throw new UpdateException(
                                received == release.size
                                ? UpdateException.CHECKSUM
                                : UpdateException.SIZE,
                                "Update checksum or size does not match the manifest");
                    }
                }
            } finally {
                // Runs even when reading fails, so the connection is released before the rename or
                // the outer catch.
                Task.detachConnection(task, connection);
                connection.disconnect();
            }
            // Any earlier file with this name is removed so the rename has nothing in its way.
            if (target.exists() && !target.delete()) {
                throw new UpdateException(UpdateException.NETWORK, "Old download not removed");
            }
            if (!temporary.renameTo(target)) {
                throw new UpdateException(UpdateException.NETWORK, "Download not saved");
            }
            // A cancel during the rename still fails the download, and the finally removes the
            // renamed package.
            task.check();
            saved = true;
        } catch (IOException exception) {
            task.check();
            throw new UpdateException(UpdateException.NETWORK, "Download failed: "
                    + exception.getMessage());
        } finally {
            // The native transfer is released on every exit, success included.
            nativeTransferDestroy(transfer);
            if (!saved) {
                // On failure both files go, including a package left by an earlier run of the same
                // build.
                temporary.delete();
                target.delete();
            }
        }
        return target;
    }

    public static File download(
            Release release,
            File directory,
            Progress progress,
            int timeoutMillis) throws UpdateException {
        // Runs under a fresh non-install task, closed on return or throw, so cancelAll still
        // reaches it.
        try (Task task = begin(false)) {
            return download(release, directory, progress, timeoutMillis, task);
        }
    }

    public static byte[] fetchManifest(String url, int timeoutMillis)
            throws UpdateException {
        // Same pattern for the manifest, with its own short-lived task.
        try (Task task = begin(false)) {
            return fetchManifest(url, timeoutMillis, task);
        }
    }

    /**
     * Verify a downloaded package against the installed one: same package
     * name, the manifest's build as version code, newer than the installed
     * version code, same signing certificate. Throws with the refusal reason.
     */
    public static void verifyPackage(
            Context context, File apk, Release manifest, Task task)
            throws UpdateException {
        // Checked before and after, so a cancel during verification is reported even though
        // verification itself never consults the task.
        task.check();
        verifyPackage(context, apk, manifest);
        task.check();
    }

    public static void verifyPackage(
            Context context, File apk, Release manifest) throws UpdateException {
        PackageManager manager = context.getPackageManager();
        // On API 28 and later the installed package's signingInfo is requested; earlier releases
        // only offer the legacy signatures.
        int signingFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageArchiveInfo(manager, apk);
        if (archive == null) {
            throw new UpdateException(UpdateException.PACKAGE, "Not an Android package");
        }
        // A package for another app is refused before its version is read.
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new UpdateException(UpdateException.PACKAGE,
                    "Another app's package: " + archive.packageName);
        }
        PackageInfo installed;
        try {
            installed = manager.getPackageInfo(context.getPackageName(), signingFlag);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new UpdateException(UpdateException.PACKAGE, "Installed package not found");
        }
        long manifestCode;
        try {
            // The build must parse as a long: "1042" passes, "1.0.42" fails with VERSION.
            manifestCode = Long.parseLong(manifest.build);
        } catch (NumberFormatException exception) {
            throw new UpdateException(UpdateException.VERSION, "Build is not a version code");
        }
        // With build "1042", the archive must report version code 1042 and the installed app must
        // be below 1042, so equal or older packages are refused.
        if (versionCode(archive) != manifestCode) {
            throw new UpdateException(UpdateException.VERSION,
                    "Version code " + versionCode(archive) + ", manifest " + manifestCode);
        }
        if (versionCode(archive) <= versionCode(installed)) {
            throw new UpdateException(UpdateException.VERSION,
                    "Not newer than the installed version code " + versionCode(installed));
        }
        verifyPackageSigners(archive, installed);
    }

    public static PackageInfo packageArchiveInfo(
            PackageManager manager, File apk) {
        int signingFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        // Returns null when the file cannot be parsed as a package, which verifyPackage reports as
        // PACKAGE.
        return manager.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlag);
    }

    public static void verifyPackageSigners(
            PackageInfo archive, PackageInfo installed)
            throws UpdateException {
        Set<String> installedSigners = signers(installed);
        // An empty installed set is refused outright, so two packages without readable signers
        // never match. Sets of digests are compared, so order and duplicates do not matter.
        if (installedSigners.isEmpty()
                || !signers(archive).equals(installedSigners)) {
            throw new UpdateException(UpdateException.SIGNATURE,
                    "Signed by another certificate than the installed app");
        }
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long code also carries the major version in its upper 32 bits; earlier,
        // only the int code exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    private static Set<String> signers(PackageInfo info) {
        SigningInfo signing;
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signing = info.signingInfo;
            // Missing signing info yields an empty set, which verifyPackageSigners refuses for the
            // installed app.
            if (signing == null) return new HashSet<>();
            // With several signers, all current content signers are compared; with one, the
            // history lists past and present certificates.
            signatures = signing.hasMultipleSigners()
                    ? signing.getApkContentsSigners()
                    : signing.getSigningCertificateHistory();
            // Of a rotation history only the current signer counts.
            if (!signing.hasMultipleSigners() && signatures != null && signatures.length > 0) {
                // The last history entry is the current certificate.
                signatures = new Signature[] {signatures[signatures.length - 1]};
            }
        } else {
            signatures = info.signatures;
        }
        HashSet<String> out = new HashSet<>();
        if (signatures == null) return out;
		try {
			// Each certificate becomes the lowercase hex of its SHA-256 digest; digest resets the
			// instance, so one MessageDigest serves every certificate.
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			for (Signature signature : signatures) {
				out.add(hex(sha256.digest(signature.toByteArray())));
			}
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is treated as an unrecoverable
			// state.
			throw new IllegalStateException(e);
		}
		return out;
	}

    public static int install(Context context, File apk, IntentSender result)
            throws IOException {
        // This task is an install task, so it takes the installing slot;
        // UpdateException is rethrown as IOException to match this overload's signature.
        try (Task task = begin(true)) {
            return install(context, apk, result, task);
        } catch (UpdateException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
    }

    /**
     * Hand a verified APK to the platform installer and return the session
     * id. A session that fails before its commit is abandoned.
     */
    public static int install(
            Context context, File apk, IntentSender result, Task task)
            throws IOException, UpdateException {
        task.check();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // The session size comes from the file, and openWrite below is given the same length.
        params.setSize(apk.length());
        // From here on, every failure caught below abandons this session.
        int session = installer.createSession(params);
        try (PackageInstaller.Session open = installer.openSession(session)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = open.openWrite("nthbe.apk", 0, apk.length())) {
                byte[] chunk = new byte[64 * 1024];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    // Checked per chunk so a cancel stops the copy; the catch then abandons the
                    // session.
                    task.check();
                    out.write(chunk, 0, read);
                }
                // Flushes the written bytes to the session before commit.
                open.fsync(out);
            }
            // The check, the record and the commit share one lock. So cancelAll either runs first
            // and the check throws CANCELLED, or runs after and finds this session to abandon.
            synchronized (lock) {
                task.check();
                // Remembered so that cancelAll can abandon the session.
                installerContext = context.getApplicationContext();
                sessions.add(session);
                try {
                    open.commit(result);
                } catch (RuntimeException exception) {
                    // A commit that throws leaves no live session, so its id is not kept for
                    // cancelAll.
                    sessions.remove(session);
                    throw exception;
                }
            }
            return session;
        } catch (IOException | RuntimeException | UpdateException exception) {
            try {
                installer.abandonSession(session);
            } catch (RuntimeException ignored) {
            }
            throw exception;
        }
    }

    /**
     * False once the id was finished or cleared by cancelAll, so a result handler can ignore a
     * session from before a cancel.
     */
    public static boolean sessionCurrent(int session) {
        synchronized (lock) {
            return sessions.contains(session);
        }
    }

    /**
     * Drops the id so a later cancelAll no longer abandons it; an unknown id has no effect.
     */
    public static void sessionFinished(int session) {
        synchronized (lock) {
            sessions.remove(session);
        }
    }
}
