package com.evvivo.nthbe.android.core;

import logging.AppLog;
import logsink.NthbeAppLogFileSink;

import android.content.Context;

import com.evvivo.nthbekit.NativeFileLog;

import java.io.File;

/**
 * App-side composition for the native on-disk diagnostic log.
 *
 * <p>Opens the store under the app's no-backup directory and sets the log's
 * file sink so that log output is appended there.
 */
public final class NthbeNativeFileLog {

    public static File directory(Context context) {
        // The no-backup directory keeps logs out of device backups.
        return new File(context.getNoBackupFilesDir(), "logs");
    }

    /**
     * Installs the file-log sink once the native file log has started.
     */
    public static void install(Context context) {
        // The sink is set only after the native log has started, so output is never sent to a
        // store that is not open.
        if (!NativeFileLog.start(directory(context))) return;
        AppLog.setSink(new NthbeAppLogFileSink());
    }
}
