/*
 * Lists start states a DownloadState holds, NONE being its default.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum StartState {
    NONE,
    PLAN_REQUIRED,
    NOT_STARTED,
    START_FAILED,
}
