// Stand-in for the native side of com.evvivo.nthbekit.MeshDeviceNames (library nthbekit_jni, not
// in the tree): a device name is trimmed, its control characters dropped, its runs of white space
// made one space, and cut to 63 characters; the default name is the first candidate that is
// still non-empty then, else the fallback.
package com.evvivo.nthbekit.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.MeshDeviceNames", isInAndroidSdk = false)
public class ShadowMeshDeviceNames {
    static final int MAX_LENGTH = 63;

    @Implementation
    protected static String nativeNormalize(String raw) {
        StringBuilder name = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length(); ) {
            int point = raw.codePointAt(i);
            i += Character.charCount(point);
            if (Character.isWhitespace(point) || Character.isSpaceChar(point)) {
                space = name.length() > 0;
                continue;
            }
            if (Character.isISOControl(point) || Character.getType(point) == Character.FORMAT) continue;
            if (space) name.append(' ');
            space = false;
            name.appendCodePoint(point);
        }
        if (name.codePointCount(0, name.length()) <= MAX_LENGTH) return name.toString();
        return name.substring(0, name.offsetByCodePoints(0, MAX_LENGTH)).trim();
    }

    @Implementation
    protected static String nativeDefault(String[] candidates, String fallback) {
        for (String candidate : candidates) {
            String name = candidate == null ? "" : nativeNormalize(candidate);
            if (!name.isEmpty()) return name;
        }
        return fallback == null ? "" : nativeNormalize(fallback);
    }
}
