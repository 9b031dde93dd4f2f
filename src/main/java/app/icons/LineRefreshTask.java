/*
 * Carries a line id and a start and end period into a background run that makes the account core
 * ready and then refreshes that line for the period. Only RuntimeException is caught, so Errors
 * still propagate. If ensureReady throws, refreshLine is skipped and the failure is only logged.
 */
package app.icons;

import app.account.AccountCore;
import logging.AppLog;

/**
 * Per-line refresh; runtime failures are logged rather than thrown.
 */
public final class LineRefreshTask implements Runnable {
    public final AccountCore owner;
    public final int lineId;
    public final long periodStart;
    public final long periodEnd;

    public LineRefreshTask(AccountCore backend, int lineId, long periodStart, long periodEnd) {
        this.owner = backend;
        this.lineId = lineId;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    @Override
    public final void run() {
        AccountCore account = this.owner;
        int lineId = this.lineId;
        long periodStart = this.periodStart;
        long periodEnd = this.periodEnd;
        try {
            AccountCore.ensureReady(account);
            AccountCore.refreshLine(account, lineId, periodStart, periodEnd);
        } catch (RuntimeException error) {
            AppLog.warn("Line %d refresh failed: %s", periodStart, error.getMessage());
        }
    }
}
