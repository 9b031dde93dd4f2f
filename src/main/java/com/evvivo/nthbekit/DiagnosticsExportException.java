package com.evvivo.nthbekit;

import androidx.appcompat.app.N_2;

/**
 * Unchecked failure carrying a numeric export error code in its message.
 */
public final class DiagnosticsExportException extends IllegalStateException {
    public DiagnosticsExportException(int code) {
        super(N_2.a(code, "Diagnostics export failed: "));
    }
}
