/*
 * Unchecked exception for a failed diagnostics export, with the integer code appended to its
 * message.
 */
package com.evvivo.nthbekit;

public final class DiagnosticsExportException extends IllegalStateException {
    public DiagnosticsExportException(int code) {
        super("Diagnostics export failed: " + code);
    }
}
