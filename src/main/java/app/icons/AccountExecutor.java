package app.icons;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

/** Holds either a concurrent set (kind 1) or a single-thread executor running on
    the account control thread (any other kind). */
public final class AccountExecutor {
    public final Object executor;
    public volatile Object workerThread;

    public AccountExecutor(int index) {
        // Index 1 gives a set rather than an executor, so callers must cast by kind.
        this.executor = index == 1 ? new CopyOnWriteArraySet<>() : Executors.newSingleThreadExecutor(new AccountThreadFactory(this));
    }
}
