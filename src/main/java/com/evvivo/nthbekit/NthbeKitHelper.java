/*
 * Static helpers used across the app: emoji font configuration and font metadata lookup, trace
 * checks, text view metrics and text direction, labels for plan entries, installing and checking
 * the bundled country database, file permission checks, and building network keys and routing
 * rules. The country database path runs getGeoIpDatabase, then installGeoDatabase under a file
 * lock, then verifyGeoDatabase and writeStamp, and every hash check ends in digestMatches against
 * GEO_SHA256. The static fields geoDbFile, traceTag and isTagEnabledMethod hold lazily filled
 * state that later calls share. The abstract methods at the end give subclasses callback slots and
 * carry no behaviour here.
 */
package com.evvivo.nthbekit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EdgeEffect;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.nthbe.domain.PlanEntry;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

/**
 * Static helpers and shared abstract callbacks used across the application.
 */
public abstract class NthbeKitHelper {
    private static final String GEO_ASSET = "GeoLite2-Country.mmdb";
    /**
     * Exact byte length the asset must have. The copy stops with an error as soon as more bytes
     * than this are read, and verifyGeoDatabase rejects a file of any other length before it
     * hashes anything.
     */
    private static final long GEO_SIZE = 3_410_978L;
    /**
     * Lowercase hex SHA-256 that digestMatches compares against. The same text is also embedded in
     * every stamp file.
     */
    private static final String GEO_SHA256 = "635078e412c4443a2950c2e3f775ccdc400e0a1fea5ffd32e5489e5401a9e51d";
    /**
     * Last file returned by a successful getGeoIpDatabase, or null before that. It is read and
     * written only inside that synchronized method.
     */
    public static File geoDbFile;

    /**
     * Both fields are filled once by isTagEnabledLegacy. After isTagEnabledMethod is set,
     * isTraceEnabled no longer calls Trace.isEnabled and uses the reflective path instead.
     */
    public static long traceTag;
    public static Method isTagEnabledMethod;

    /**
     * Picks the API 28 signature helper on newer platforms. It finds a content provider for the
     * emoji font action in a system app and builds a FontRequest from that provider's authority,
     * package and signing certificates. Returns null when no such provider exists or when its
     * package cannot be resolved.
     */
    public static androidx.emoji2.text.FontRequestEmojiCompatConfig createEmojiConfig(Context context) {
        androidx.emoji2.text.DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper signatureLookup;
        if (Build.VERSION.SDK_INT >= 28) {
            signatureLookup = new androidx.emoji2.text.DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28();
        } else {
            signatureLookup = new androidx.emoji2.text.DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper();
        }

        PackageManager packageManager = context.getPackageManager();
        // Fails fast with a message when the context has no PackageManager, before any query is
        // made.
        androidx.core.util.Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider");

        Intent fontProviderIntent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        ProviderInfo provider = null;
        List<ResolveInfo> resolveInfos = packageManager.queryIntentContentProviders(fontProviderIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            ProviderInfo providerInfo = resolveInfo.providerInfo;
            if (providerInfo == null || providerInfo.applicationInfo == null) {
                continue;
            }
            // Only providers that belong to system apps qualify. The first match ends the loop, so
            // any later candidates are ignored.
            if ((providerInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                provider = providerInfo;
                break;
            }
        }

        androidx.core.provider.FontRequest fontRequest = null;
        if (provider != null) {
            try {
                String authority = provider.authority;
                String packageName = provider.packageName;
                Signature[] signatures = signatureLookup.getSigningSignatures(packageManager, packageName);
                ArrayList<byte[]> collection = new ArrayList<>();
                for (Signature signature : signatures) {
                    collection.add(signature.toByteArray());
                }

                // Every signature of the provider's package goes into one inner list, which is
                // passed as a single certificate set.
                List<List<byte[]>> certificates = Collections.singletonList(collection);
                fontRequest = new androidx.core.provider.FontRequest(authority, packageName, "emojicompat-emoji-font", certificates);
            } catch (PackageManager.NameNotFoundException exception) {
                // The lookup failure is logged. fontRequest stays null, so the method returns
                // null.
                Log.wtf("emoji2.text.DefaultEmojiConfig", exception);
            }
        }

        if (fontRequest != null) {
            return new androidx.emoji2.text.FontRequestEmojiCompatConfig(context, fontRequest);
        }
        return null;
    }

    /**
     * Looks up the platform class and its static method by reflection, so the code links on
     * platforms that lack them. Returns an empty set when the class or method is missing, when the
     * call returns null, when any element is not an int[], or when anything else throws. Otherwise
     * it returns the platform's own set.
     */
    public static Set getEmojiConsistencySet() {
        try {
            Class<?> cls = Class.forName("android.text.EmojiConsistency");
            Method method = cls.getMethod("getEmojiConsistencySet");
            Object value = method.invoke(null);
            if (value == null) {
                return Collections.emptySet();
            }

            Set<?> set = (Set<?>) value;
            for (Object element : set) {
                if (!(element instanceof int[])) {
                    return Collections.emptySet();
                }
            }
            return set;
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * While no reflective method is cached, asks Trace.isEnabled. If that method or class does not
     * exist on the device, the linkage error falls through to the reflective lookup.
     */
    public static boolean isTraceEnabled() {
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
        }
        return isTagEnabledLegacy();
    }

    /**
     * Looks up the hidden TRACE_TAG_APP field and isTagEnabled(long) method once, caches them,
     * then invokes the method with that tag. If the lookup fails, the cache stays null, so the
     * next call tries again.
     */
    private static boolean isTagEnabledLegacy() {
        try {
            if (isTagEnabledMethod == null) {
                // Passing null to getLong reads a static field.
                traceTag = Trace.class.getField("TRACE_TAG_APP").getLong( null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
            }
            return (Boolean) isTagEnabledMethod.invoke(null, traceTag);
        } catch (Exception exception) {
            // An exception thrown inside isTagEnabled is unwrapped. A RuntimeException is rethrown
            // as is, and any other cause is wrapped in one. Only failures of the reflection itself
            // are logged and reported as false.
            if (exception instanceof InvocationTargetException) {
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", exception);
            return false;
        }
    }

    /**
     * Reads a duplicate of the buffer, so the caller's position and byte order stay untouched. It
     * walks the font's table directory to one table, then that table's record list to one entry.
     * The entry's offset is made absolute and read as the root of a little-endian flatbuffer.
     */
    public static androidx.emoji2.text.flatbuffer.MetadataList parseMetadata(MappedByteBuffer buffer) throws IOException {
        ByteBuffer data = buffer.duplicate();
        data.order(ByteOrder.BIG_ENDIAN);
        // Skips the first 4-byte header field to reach the 16-bit table count.
        data.position(data.position() + 4);

        // The mask reads the count as unsigned, so 0xFFFF becomes 65535 rather than -1, and the
        // limit of 100 then rejects it.
        int tableCount = data.getShort() & 0xffff;
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }

        // Skips the remaining six header bytes, which puts the cursor on the first table record.
        data.position(data.position() + 6);
        long metaOffset = -1;
        // Each record is 16 bytes: tag, 4 skipped, unsigned offset, 4 skipped. The loop stops at
        // the first matching tag, and metaOffset stays -1 when no record matches.
        for (int i = 0; i < tableCount; i++) {
            int tag = data.getInt();
            data.position(data.position() + 4);
            long offset = data.getInt() & 0xffffffffL;
            data.position(data.position() + 4);
            if (1835365473 == tag) {
                metaOffset = offset;
                break;
            }
        }

        long tableOffset = -1;
        if (metaOffset != -1) {
            // Adding metaOffset minus the current position amounts to an absolute seek. The int
            // cast limits offsets to what fits in an int.
            data.position(data.position() + (int) (metaOffset - data.position()));
            // Skips 12 bytes of the table header to reach its record count.
            data.position(data.position() + 12);
            long numberOfRecords = data.getInt() & 0xffffffffL;
            // Each record is 12 bytes, and its third int is read only to advance the cursor.
            // Either of the two tags is accepted. Offsets are relative to the table, so metaOffset
            // is added to them.
            for (int i = 0; i < numberOfRecords; i++) {
                int tag = data.getInt();
                long offset = data.getInt() & 0xffffffffL;
                data.getInt();
                if (1164798569 == tag || 1701669481 == tag) {
                    tableOffset = offset + metaOffset;
                    break;
                }
            }
        }

        if (tableOffset != -1) {
            data.position((int) tableOffset);
            androidx.emoji2.text.flatbuffer.MetadataList table = new androidx.emoji2.text.flatbuffer.MetadataList();
            // The flatbuffer data is little-endian, unlike the big-endian font tables read above.
            // The first int at the table is the offset of the root table.
            data.order(ByteOrder.LITTLE_ENDIAN);
            int offset = data.getInt(data.position());
            int position = data.position() + offset;
            int vTablePosition = position - data.getInt(position);
            table.__assign(position, data);
            return table;
        }
        // Reached when either search found nothing.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Only a width of exactly 1500 is adjusted; any other width is returned unchanged. Example: a
     * 1080 portrait phone uses 1500 as its screen width, so min(1500, 1380) gives 1380. A 1080
     * landscape screen uses 1420, so min(1500, 1300) gives 1300. A 1300 screen gives 1180, which
     * is raised to 1280.
     */
    public static int clampWidth(int width, int screenWidth, boolean landscape, boolean tablet) {
        if (width != 1500) {
            return width;
        }
        if (screenWidth < 1280) {
            screenWidth = landscape || tablet ? 1420 : width;
        }
        return Math.max(1280, Math.min(width, screenWidth - 120));
    }

    /**
     * Stretch distance exists only from API 31. Older platforms always report 0.
     */
    public static float getEdgeEffectDistance(EdgeEffect edgeEffect) {
        return Build.VERSION.SDK_INT >= 31 ? androidx.core.widget.EdgeEffectCompat.getDistance(edgeEffect) : 0.0F;
    }

    /**
     * On API 31 and later, returns the distance the edge effect actually consumed. Older onPull
     * returns nothing, so the whole delta is reported as consumed.
     */
    public static float pullEdgeEffect(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return androidx.core.widget.EdgeEffectCompat.onPullDistance(edgeEffect, deltaDistance, displacement);
        } else {
            androidx.core.widget.EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement);
            return deltaDistance;
        }
    }

    // A relay entry's location is its city; its region name is shown after it.
    public static String formatLocation(PlanEntry entry) {
        String city = entry.location;
        // With no city, the region name alone is returned, even if it is empty too.
        if (city.isEmpty()) {
            return entry.regionName;
        }

        String region = entry.regionName;
        // The region is appended only when it is non-empty and different from the city. For
        // example, "Paris" with "France" gives "Paris, France", while "Singapore" with "Singapore"
        // gives "Singapore".
        return region.isEmpty() || region.equals(city) ? city : city + ", " + region;
    }

    /**
     * Uses the entry's name, or, when the name is empty, unknownPattern formatted with the entry
     * id. It prefixes a flag emoji when the region code is exactly two ASCII letters after
     * uppercasing.
     */
    public static String withCountryFlag(PlanEntry entry, String unknownPattern) {
        String name;
        if (entry.name.isEmpty()) {
            name = String.format(Locale.ROOT, unknownPattern, entry.id);
        } else {
            name = entry.name;
        }

        String flag = "";
        String country = entry.regionCode.toUpperCase(Locale.ROOT);
        if (country.length() == 2) {
            // Each regional indicator lies outside the BMP and takes two UTF-16 chars, hence a
            // capacity of 4.
            StringBuilder builder = new StringBuilder(4);
            boolean valid = true;
            for (int i = 0; i < 2; i++) {
                char letter = country.charAt(i);
                if (letter >= 'A' && letter <= 'Z') {
                    // Maps A to U+1F1E6 and the other letters in order, so "de" becomes DE and
                    // then U+1F1E9 U+1F1EA. Any non-letter drops the flag entirely.
                    builder.appendCodePoint(0x1f1e6 + (letter - 'A'));
                } else {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                flag = builder.toString();
            }
        }

        return flag.isEmpty() ? name : flag + " " + name;
    }

    public static void walkToRoot(InputConnection connection, EditorInfo info, View view) {
        if (connection == null || info.hintText != null) {
            return;
        }

        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            parent = parent.getParent();
        }
    }

    /**
     * getFontMetricsInt(null) returns the font's default line spacing. The difference is added as
     * extra spacing with a multiplier of 1. For example, a 20 px default and a wanted 28 px adds 8
     * px. An equal height changes nothing, and a negative height throws.
     */
    public static void setLineHeightPx(TextView textView, int lineHeight) {
        if (lineHeight < 0) throw new IllegalArgumentException();
        int def = textView.getPaint().getFontMetricsInt(null);
        if (lineHeight == def) return;
        textView.setLineSpacing((float) (lineHeight - def), 1);
    }

    /**
     * API 28 and later have a platform setter. Before that, top (the font top or ascent, depending
     * on font padding) is negative, so the top padding becomes baseline + top. For example,
     * baseline 40 with ascent -30 gives a padding of 10. When the baseline is not larger than
     * |top|, the padding is left as it is, so it never goes negative.
     */
    public static void setFirstBaselineHeight(TextView textView, int baseline) {
        if (baseline < 0) throw new IllegalArgumentException();
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(baseline);
            return;
        }

        Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
        int top = textView.getIncludeFontPadding() ? metrics.top : metrics.ascent;
        if (baseline > Math.abs(top)) {
            textView.setPadding(textView.getPaddingLeft(), baseline + top,
                    textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    /**
     * Bottom or descent is positive, so the bottom padding becomes baseline - bottom. For example,
     * 24 - 8 gives 16. It is applied only when the baseline exceeds that metric.
     */
    public static void setLastBaselineHeight(TextView textView, int baseline) {
        if (baseline < 0) throw new IllegalArgumentException();

        Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
        int bottom = textView.getIncludeFontPadding() ? metrics.bottom : metrics.descent;
        if (baseline > Math.abs(bottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                    textView.getPaddingRight(), baseline - bottom);
        }
    }

    /**
     * API 28 and later wrap the platform's own parameters. Earlier versions rebuild them from a
     * copy of the view's paint and the view's break strategy, hyphenation frequency and a text
     * direction chosen below.
     */
    public static androidx.core.text.PrecomputedTextCompat.Params getTextMetricsParams(TextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            return new androidx.core.text.PrecomputedTextCompat.Params(textView.getTextMetricsParams());
        }
        // The copy keeps later changes to the view's paint out of the returned parameters.
        TextPaint paint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic defaultHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        TextDirectionHeuristic textDirection;
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            // Password fields always measure left to right.
            textDirection = TextDirectionHeuristics.LTR;
        } else if (sdk >= 28 && (textView.getInputType() & 0xf) == 3) {
            // numeric input follows the direction of the locale's digits
            byte directionality = Character.getDirectionality(android.icu.text.DecimalFormatSymbols.getInstance(
                    textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            textDirection = directionality != 1 && directionality != 2 ? TextDirectionHeuristics.LTR
                    : TextDirectionHeuristics.RTL;
        } else {
            // Layout direction 1 is RTL. It only matters for the default case below.
            boolean rtl = textView.getLayoutDirection() == 1;
            // Values 2 to 7 are the View TEXT_DIRECTION constants any-RTL, LTR, RTL, locale,
            // first-strong-LTR and first-strong-RTL. Inherit, first-strong and unknown values fall
            // back to first-strong resolved by layout direction.
            switch (textView.getTextDirection()) {
                case 2:
                    textDirection = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    textDirection = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    textDirection = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    textDirection = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                    break;
                case 7:
                    textDirection = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    textDirection = rtl ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                            : TextDirectionHeuristics.FIRSTSTRONG_LTR;
                    break;
            }
        }
        return new androidx.core.text.PrecomputedTextCompat.Params.Builder(paint).setTextDirection(textDirection)
                .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }

    /**
     * Stores the text around the cursor and the two selection offsets in the extras under the
     * EditorInfoCompat keys, so code reading those keys finds them.
     */
    public static void putSurroundingText(
            EditorInfo editorInfo,
            CharSequence surroundingText,
            int cursorOffset,
            int anchorOffset
    ) {
        // Creates the bundle when it is missing, so the puts below cannot hit null.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        // The copy keeps later edits to the caller's text out of the stored value. Null text is
        // stored as null.
        CharSequence copy = surroundingText != null
                ? new SpannableStringBuilder(surroundingText)
                : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", copy);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", cursorOffset);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", anchorOffset);
    }

    /**
     * Writes to the private "calrito" preferences file. commit blocks the calling thread until the
     * write finishes, and its success flag is ignored. NthbeApplication.appContext must already be
     * set.
     */
    public static void savePreference(String key, String value) {
        NthbeApplication.appContext.getSharedPreferences("calrito", 0).edit().putString(key, value).commit();
    }

    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        return androidx.core.widget.TextViewCompat.wrapCustomSelectionActionModeCallback(textView, callback);
    }

    /**
     * Each element is cast to String, so a non-String element throws ClassCastException. Null
     * elements are kept, and an empty list gives an empty array.
     */
    public static String[] toStringArray(List list) {
        ArrayList<String> strings = new ArrayList<>();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            strings.add((String) iterator.next());
        }
        return strings.toArray(new String[0]);
    }

    /**
     * Copies the SHA-256 verified country database into app-private storage when needed and
     * returns the local file.
     *
     * @param context application context used to read the bundled asset
     * @return verified database file
     * @throws IllegalStateException if the bundled asset cannot be installed
     */
    public static synchronized File getGeoIpDatabase(Context context) {
        File directory = new File(context.getNoBackupFilesDir(), "nthbekit-geoip");
        File destination = new File(directory, GEO_ASSET);
        // The fast path needs the cached file to be this exact path and to have the right length.
        // It does no hashing, so any other state goes through the locked install check.
        if (destination.equals(geoDbFile) && destination.isFile() && destination.length() == GEO_SIZE) {
            return destination;
        }

        try {
            // The method is synchronized so threads in this process install one at a time. The
            // lock file inside installGeoDatabase also covers other processes.
            geoDbFile = installGeoDatabase(context, directory);
            return geoDbFile;
        } catch (IOException exception) {
            throw new IllegalStateException("GeoIP database installation failed", exception);
        }
    }

    public static File installGeoDatabase(Context context, File directory) throws IOException {
        // Takes an exclusive lock on install.lock. It is held until the method returns, so only
        // one installer checks, copies and renames at a time.
        Files.createDirectories(directory.toPath());
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(directory, "install.lock"), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            File destination = new File(directory, GEO_ASSET);
            File stamp = new File(directory, "country.stamp");
            // An existing file that passes verification is reused without copying.
            if (verifyGeoDatabase(destination, stamp)) return destination;
            File staged = new File(directory, "country.next");
            try {
                MessageDigest digest;
                try {
                    // Every Java platform must provide SHA-256, so a missing algorithm is treated
                    // as impossible.
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException exception) {
                    throw new AssertionError(exception);
                }
                try (InputStream asset = context.getAssets().open(GEO_ASSET);
                     FileOutputStream output = new FileOutputStream(staged)) {
                    byte[] buffer = new byte[32 * 1024];
                    long length = 0;
                    int read;
                    while ((read = asset.read(buffer)) != -1) {
                        length += read;
                        // The check runs before the chunk is hashed or written. For example, a
                        // chunk that brings the total to 3,411,000 bytes throws before any of it
                        // reaches the staged file.
                        if (length > GEO_SIZE) throw new IOException("GeoIP asset exceeds its declared size");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                    // Both the exact length and the full digest must match before the staged copy
                    // may replace anything.
                    if (length != GEO_SIZE || !digestMatches(digest.digest())) {
                        throw new IOException("GeoIP asset verification failed");
                    }
                    // Flushes the staged bytes to disk before the rename makes them visible under
                    // the final name.
                    output.getFD().sync();
                }
                // Both paths are in the same directory. Readers see either the old file or the
                // complete new one, and REPLACE_EXISTING overwrites an older or damaged copy.
                Files.move(staged.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                // The stamp is written after the move, so it records the installed file's
                // modification time.
                writeStamp(destination, stamp);
                return destination;
            } finally {
                // After a successful move the staged path is gone and this does nothing. After a
                // failure it removes the partial copy.
                Files.deleteIfExists(staged.toPath());
            }
        }
    }

    /**
     * Rejects a missing file or one of the wrong length at once. A matching stamp then lets it
     * skip hashing. Otherwise it hashes the whole file, and on a match rewrites the stamp so the
     * next check is quick.
     */
    public static boolean verifyGeoDatabase(File file, File stamp) throws IOException {
        if (!file.isFile() || file.length() != GEO_SIZE) return false;
        // The stamp text is size, modification time and hash joined by colons, far under 256
        // bytes. Larger stamps are not read at all.
        if (stamp.isFile() && stamp.length() < 256) {
            try {
                String expected = GEO_SIZE + ":" + file.lastModified() + ":" + GEO_SHA256;
                String actual = new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).trim();
                // A stamp that is unreadable or does not match, for example because the file's
                // modification time changed, falls through to a full hash.
                if (expected.equals(actual)) return true;
            } catch (IOException ignored) {
            }
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
        // Read errors during hashing reach the caller as IOException.
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        boolean verified = digestMatches(digest.digest());
        if (verified) writeStamp(file, stamp);
        return verified;
    }

    /**
     * Advisory only: the stamp lets a later check skip rehashing the database.
     * Failing to update it must never invalidate a verified database.
     */
    public static void writeStamp(File file, File stamp) {
        try {
            // The modification time is read at the moment of writing. If the file is touched
            // later, the stamp stops matching and the next check rehashes.
            Files.write(stamp.toPath(), (GEO_SIZE + ":" + file.lastModified() + ":" + GEO_SHA256)
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Checks that a path is owned by this app, is not a link and has the expected type, and,
     * when allowed, removes group and other access from it.
     *
     * @param file path expected to remain private
     * @param directory whether the path is an owned directory or regular file
     * @param repair whether group or other access may be removed instead of failing
     * @return whether group or other access was removed
     */
    public static boolean ensurePrivatePath(File file, boolean directory, boolean repair) {
        FileDescriptor descriptor = null;
        try {
            StructStat initial;
            try {
                // lstat does not follow links, so a link at the path itself is seen as a link. A
                // missing path returns false, and any other errno is rethrown and wrapped below.
                initial = Os.lstat(file.getAbsolutePath());
            } catch (ErrnoException exception) {
                if (exception.errno == OsConstants.ENOENT) return false;
                throw exception;
            }
            if (OsConstants.S_ISLNK(initial.st_mode)) {
                throw privateStorageException(file, "is a symbolic link");
            }
            // The path must belong to this process's uid. A directory must be a directory, and a
            // file must be a regular file with exactly one hard link.
            if (initial.st_uid != android.os.Process.myUid()
                    || (directory
                    ? !OsConstants.S_ISDIR(initial.st_mode)
                    : !OsConstants.S_ISREG(initial.st_mode) || initial.st_nlink != 1)) {
                throw privateStorageException(file, "has an unexpected type, owner or link count");
            }
            // Only the group and other bits are inspected. When none is set there is nothing to
            // remove, and the method returns false.
            int permissions = initial.st_mode & 077;
            if (permissions == 0) return false;
            // The owner must already have full access (0700 for a directory, 0600 for a file), and
            // no bit outside 0755 or 0644 may be set. For example, a file with 0644 passes and is
            // narrowed to 0600, while 0664 fails because 0664 & ~0644 leaves 0020.
            int required = directory ? 0700 : 0600;
            int allowed = directory ? 0755 : 0644;
            StructStat parent = Os.lstat(file.getParent());
            // Without repair, any group or other bit fails here. The parent must be a directory
            // owned by this uid with no group or other write bit.
            if (!repair
                    || (initial.st_mode & required) != required
                    || (initial.st_mode & 07777 & ~allowed) != 0
                    || parent.st_uid != android.os.Process.myUid()
                    || !OsConstants.S_ISDIR(parent.st_mode)
                    || (parent.st_mode & 0022) != 0) {
                throw privateStorageException(file, "has unsafe permissions");
            }

            // O_NOFOLLOW makes the open fail if a link was put in place after the lstat.
            // O_NONBLOCK keeps a FIFO from blocking the open, and O_CLOEXEC keeps the descriptor
            // out of child processes.
            int flags = OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW
                    | OsConstants.O_NONBLOCK | OsConstants.O_CLOEXEC;
            descriptor = Os.open(file.getAbsolutePath(), flags, 0);
            StructStat opened = Os.fstat(descriptor);
            // Compares the opened object with the one inspected earlier, so the chmod below
            // applies only to that same file.
            if (opened.st_dev != initial.st_dev
                    || opened.st_ino != initial.st_ino
                    || opened.st_mode != initial.st_mode
                    || opened.st_uid != initial.st_uid
                    || opened.st_nlink != initial.st_nlink) {
                throw privateStorageException(file, "changed during inspection");
            }
            // Sets the mode to exactly 0700 or 0600 through the descriptor rather than the path.
            Os.fchmod(descriptor, required);
            return true;
        } catch (ErrnoException cause) {
            // Errno failures become IllegalStateException carrying the errno number.
            throw new IllegalStateException("Cannot open private storage: " + file.getName() + " (" + cause.errno + ")", cause);
        } finally {
            // The descriptor is closed on every path, and close errors are ignored.
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (ErrnoException ignored) {
                }
            }
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * privateStorageException(...).
     */
    public static IllegalStateException privateStorageException(File file, String detail) {
        return new IllegalStateException("Cannot open private storage: " + file.getName() + " " + detail);
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. The mask after >>> removes
     * sign extension, so the byte -89 (0xA7) becomes "a7". The comparison is case-sensitive
     * against GEO_SHA256.
     */
    public static boolean digestMatches(byte[] digest) {
        final char[] hex = "0123456789abcdef".toCharArray();
        char[] chars = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            chars[i * 2] = hex[(digest[i] >>> 4) & 0xf];
            chars[i * 2 + 1] = hex[digest[i] & 0xf];
        }
        return GEO_SHA256.equals(new String(chars));
    }

    public static final void initViewTreeState(View view) {
        // Runs the pooling-container release callbacks registered for the view.
        androidx.customview.poolingcontainer.PoolingContainer.callPoolingContainerOnRelease(view);
    }

    public static int checkPermissionCompat(Context context, String permission) {
        // A null permission is rejected explicitly before any platform call.
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        // Below API 33 the notification permission is not checked through checkPermission; the
        // result comes from whether notifications are enabled.
        if (Build.VERSION.SDK_INT >= 33 || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            // Other permissions, and every permission on API 33 and later, are checked against
            // this process's pid and uid.
            return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        }
        return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    /**
     * Builds a text identity for a network from its name, routes, search domains and DNS servers.
     * Sorted sets remove duplicates and make the input order irrelevant. routes and searchDomains
     * must be non-null, while dnsServers may be null.
     */
    public static String buildNetworkKey(String networkName, ArrayList<InetAddress> routes, ArrayList<String> searchDomains, List<InetAddress> dnsServers, int dnsSignature) {
        TreeSet<String> routePrefixes = new TreeSet<>();
        for (InetAddress route : routes) {
            // Null, link-local and loopback routes never affect the key.
            if (route == null || route.isLinkLocalAddress() || route.isLoopbackAddress()) continue;
            if (route instanceof Inet4Address) {
                routePrefixes.add(route.getHostAddress());
            } else if (route instanceof Inet6Address) {
                byte[] address = route.getAddress();
                if (address.length == 16) {
                    // Only the first 8 bytes of an IPv6 route count. For example, bytes 20 01 0d
                    // b8 00 01 00 02 give "2001:0db8:0001:0002::/64", so two addresses in the same
                    // /64 produce the same key.
                    routePrefixes.add(String.format(Locale.ROOT, "%02x%02x:%02x%02x:%02x%02x:%02x%02x::/64",
                            address[0] & 0xff, address[1] & 0xff, address[2] & 0xff, address[3] & 0xff,
                            address[4] & 0xff, address[5] & 0xff, address[6] & 0xff, address[7] & 0xff));
                }
            }
        }

        TreeSet<String> searchSet = new TreeSet<>();
        for (String domain : searchDomains) {
            if (domain != null && !domain.isEmpty()) searchSet.add(domain);
        }

        TreeSet<String> serverSet = new TreeSet<>();
        if (dnsServers != null) {
            for (InetAddress server : dnsServers) {
                if (server == null || server.isLinkLocalAddress() || server.isLoopbackAddress()) continue;
                String address = server.getHostAddress();
                if (address != null && !address.isEmpty()) serverSet.add(address);
            }
        }

        String identity = (networkName == null ? "" : networkName) + "|" + routePrefixes + "|" + searchSet + "|" + serverSet;
        // The signature is appended only when it is positive, so 0 and negative values leave the
        // key unchanged.
        if (dnsSignature > 0) identity += "|" + dnsSignature;
        return identity;
    }

    /**
     * Skips null and empty values and puts " · " only between the values it keeps. For example,
     * ["A", "", "B"] gives "A · B", and a list with nothing left gives "".
     */
    public static String joinNonEmpty(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Trims the value and builds "clause,value,action". Type 0 gives IP-CIDR, 1 gives
     * DOMAIN-SUFFIX and any other type gives DOMAIN-KEYWORD. Outbound 0 gives DIRECT, 2 gives
     * REJECT and any other value gives Proxy. For example, type 1 with " example.com " and
     * outbound 0 gives "DOMAIN-SUFFIX,example.com,DIRECT".
     */
    public static String buildRule(int type, String rawValue, int outbound, UnaryOperator<String> sanitizer) {
        String value = rawValue == null ? "" : rawValue.trim();
        String rule = "";
        // An empty value, or one containing CR or LF, yields no rule, and the sanitizer is then
        // never called.
        if (!value.isEmpty() && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            String clause = type == 0
                    ? "IP-CIDR"
                    : type == 1 ? "DOMAIN-SUFFIX" : "DOMAIN-KEYWORD";
            String action = outbound == 0 ? "DIRECT" : outbound == 2 ? "REJECT" : "Proxy";
            rule = clause + "," + value + "," + action;
        }
        if (rule.isEmpty()) return rule;

        String sanitized = sanitizer.apply(rule);
        if (sanitized == null || sanitized.isEmpty()) return "";
        // The -1 limit keeps trailing empty fields, so the count of three is exact. A suffix rule
        // whose value has no dot, such as "DOMAIN-SUFFIX,com,Proxy", is dropped.
        String[] parts = sanitized.split(",", -1);
        return parts.length == 3 && "DOMAIN-SUFFIX".equals(parts[0]) && !parts[1].contains(".") ? "" : sanitized;
    }

    /**
     * Needs an accessible no-argument constructor, and the class must be a ViewModel or the cast
     * throws. Missing, abstract or inaccessible constructors become RuntimeException. An exception
     * from the constructor is rethrown still wrapped in InvocationTargetException, without being
     * declared.
     */
    public static androidx.lifecycle.ViewModel createViewModel(Class modelClass) {
        try {
            Object object = modelClass.getDeclaredConstructor().newInstance();
            java.util.Objects.requireNonNull(object, "{\n            modelClass…).newInstance()\n        }");
            return (androidx.lifecycle.ViewModel) object;
        } catch (NoSuchMethodException cause) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, cause);
        } catch (InstantiationException cause) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, cause);
        } catch (IllegalAccessException cause) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, cause);
        } catch (InvocationTargetException cause) {
            throw sneakyThrow(cause);
        }
    }

    public static ColorStateList loadColorStateList(Context context, int id) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        // Passing the context's theme lets theme attributes inside the color state list resolve.
        return androidx.core.content.res.ResourcesCompat.getColorStateList(resources, id, theme);
    }

    /**
     * An owner with a default factory must be a ComponentActivity, or the casts throw. It receives
     * its application when non-null, itself as both the saved-state owner and the store owner, and
     * its intent extras as default arguments when present. Any other owner gets the empty extras.
     */
    public static androidx.lifecycle.viewmodel.CreationExtras defaultViewModelCreationExtras(androidx.lifecycle.ViewModelStoreOwner owner) {
        java.util.Objects.requireNonNull(owner, "owner");
        androidx.lifecycle.viewmodel.CreationExtras extras;
        if (owner instanceof androidx.lifecycle.HasDefaultViewModelProviderFactory) {
            Activity activity = (androidx.activity.ComponentActivity) (androidx.lifecycle.HasDefaultViewModelProviderFactory) owner;
            extras = new androidx.lifecycle.viewmodel.MutableCreationExtras(androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE);
            Application application = activity.getApplication();
            androidx.lifecycle.viewmodel.MutableCreationExtras map = (androidx.lifecycle.viewmodel.MutableCreationExtras) extras;
            if (application != null) {
                map.set(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, activity.getApplication());
            }

            map.set(androidx.lifecycle.SavedStateHandleSupport.SAVED_STATE_REGISTRY_OWNER_KEY, (androidx.activity.ComponentActivity) activity);
            map.set(androidx.lifecycle.SavedStateHandleSupport.VIEW_MODEL_STORE_OWNER_KEY, (androidx.activity.ComponentActivity) activity);
            if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                map.set(androidx.lifecycle.SavedStateHandleSupport.DEFAULT_ARGS_KEY, activity.getIntent().getExtras());
            }
        } else {
            extras = androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
        }

        return extras;
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        // Delegates to AppCompatResources instead of loading through Resources directly.
        return AppCompatResources.getDrawable(context, id);
    }

    /**
     * Only checks that the context is non-null. Returning null means no result is available
     * without launching the contract.
     */
    public androidx.activity.result.contract.ActivityResultContract.SynchronousResult createDefaultResult(Context context, Object input) {
        java.util.Objects.requireNonNull(context, "context");
        return null;
    }

    /**
     * Subclasses implement these callbacks; nothing in this class calls them or sets an order for
     * them.
     */
    public abstract void notifyStateChange(Object currentState, Object targetState);

    public abstract void onThreadException(Object newState, Thread causeOfDeath);

    public abstract void setVisibleState(boolean state);

    public abstract void setEnabledState(boolean state);

    public abstract boolean canCommit(Object transition, Object callback);

    public abstract boolean canReplace(Object transition, Object currentState, Object targetState);

    public abstract boolean canTransition(Object transition, Object currentState, Object targetState);

    public abstract Intent createIntent(Context activity, Object input);

    public abstract Object handleIntent(Intent intent, int resultCode);

    public abstract void reportError(Throwable error);

    public abstract InputFilter[] filterInputs(InputFilter[] sources);

    public abstract void setLoadCallback(androidx.emoji2.text.MetadataRepo loader);

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // unchanged. The declared return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
