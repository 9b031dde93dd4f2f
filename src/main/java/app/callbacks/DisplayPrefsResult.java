package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

/**
 * The rules loaded for the RULES or POLICY page: shown only if neither the session nor the rules
 * request changed meanwhile, and busy ends.
 */
public final class DisplayPrefsResult implements Runnable {
    public final MainViewModel model;
    public final int epoch;
    public final long sequence;
    public final ServerSummary rules;

    public DisplayPrefsResult(MainViewModel model, int epoch, long sequence, ServerSummary rules) {
        this.model = model;
        this.epoch = epoch;
        this.sequence = sequence;
        this.rules = rules;
    }

    @Override
    public void run() {
        if (!model.closed && epoch == model.sessionEpoch && sequence == model.refreshSeq) {
            model.postToMain(new ModelAssignConsumer(rules, 1));
        }
    }
}
