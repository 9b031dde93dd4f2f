// Stand-in for the device's file ownership and modes as libcore.io.Linux reports them: Robolectric's
// default gives every path mode 0777, owner 0 and no links, so the kit's private-storage check
// (NthbeKitHelper.ensurePrivatePath) could never pass. Here lstat/fstat read the real attributes of
// the file, files of the user running the host count as the app's own (as on a device), and fchmod
// changes the real mode.
package com.evvivo.nthbekit.device;

import android.os.Process;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowPrivateFiles extends ShadowLinux {
    private static final Map<FileDescriptor, String> opened = new WeakHashMap<>();
    private static int hostUid = -1;

    private static synchronized int hostUid() throws IOException {
        if (hostUid < 0) {
            Path probe = Files.createTempFile("owner", null);
            hostUid = (Integer) Files.getAttribute(probe, "unix:uid");
            Files.delete(probe);
        }
        return hostUid;
    }

    private static StructStat stat(String path, String call) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS);
            int uid = (Integer) a.get("uid");
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    ((Number) a.get("nlink")).longValue(), uid == hostUid() ? Process.myUid() : uid,
                    (Integer) a.get("gid"), (Long) a.get("rdev"), (Long) a.get("size"), 0, 0, 0, 4096,
                    ((Long) a.get("size") + 511) / 512);
        } catch (NoSuchFileException missing) {
            throw new ErrnoException(call, OsConstants.ENOENT);
        } catch (IOException | UnsupportedOperationException failure) {
            throw new ErrnoException(call, OsConstants.EIO);
        }
    }

    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        return stat(path, "lstat");
    }

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        // A directory is opened only to read and change its mode, which go through the path.
        FileDescriptor descriptor = Files.isDirectory(Paths.get(path), LinkOption.NOFOLLOW_LINKS)
                ? new FileDescriptor() : super.open(path, flags, mode);
        synchronized (opened) {
            opened.put(descriptor, path);
        }
        return descriptor;
    }

    @Override
    @Implementation
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        String path;
        synchronized (opened) {
            path = opened.get(descriptor);
        }
        return path == null ? super.fstat(descriptor) : stat(path, "fstat");
    }

    @Implementation
    protected void fchmod(FileDescriptor descriptor, int mode) throws ErrnoException {
        String path;
        synchronized (opened) {
            path = opened.get(descriptor);
        }
        if (path == null) throw new ErrnoException("fchmod", OsConstants.EBADF);
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        for (int bit = 0; bit < 9; bit++) {
            if ((mode & (0400 >> bit)) != 0) permissions.add(bits[bit]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException failure) {
            throw new ErrnoException("fchmod", OsConstants.EIO);
        }
    }
}
