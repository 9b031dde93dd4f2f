package app.icons;

import java.util.concurrent.ThreadFactory;

/** Creates the account control thread as a daemon and records it on its owner. */
public final class AccountThreadFactory implements ThreadFactory {
    public final AccountExecutor owner;
    public final String threadName;

    public AccountThreadFactory(AccountExecutor owner) {
        this.owner = owner;
        threadName = "nthbe-account-control";
    }

    @Override
    public Thread newThread(Runnable command) {
        AccountExecutor owner = this.owner;
        String threadName = this.threadName;
        Thread thread = new Thread(command, threadName);
        // Daemon, so this thread does not keep the process alive.
        thread.setDaemon(true);
        // The thread is recorded when it is created, before it starts running tasks.
        owner.workerThread = thread;
        return thread;
    }
}
