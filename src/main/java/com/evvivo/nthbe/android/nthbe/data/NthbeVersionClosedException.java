/*
 * Signals a version that is no longer supported; a null or empty notice gets a fixed message,
 * leaving the notice field null.
 */
package com.evvivo.nthbe.android.nthbe.data;

public final class NthbeVersionClosedException extends IllegalStateException {
    public final String notice;

    public NthbeVersionClosedException(String notice) {
        super(notice == null || notice.isEmpty()
                ? "This app version is no longer supported"
                : notice);
        this.notice = notice == null || notice.isEmpty() ? null : notice;
    }
}
