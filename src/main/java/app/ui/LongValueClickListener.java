/*
 * Click listener that hands one fixed long value to a LongConsumer, so many option rows can share
 * a listener and differ only in their value.
 */
package app.ui;

import android.view.View;

import java.util.function.LongConsumer;

public final class LongValueClickListener implements View.OnClickListener {
    public final LongConsumer consumer;
    public final long value;

    /**
     * TimeSelectListener is stored in a LongConsumer field, so it must implement LongConsumer.
     */
    public LongValueClickListener(TimeSelectListener consumer, long value) {
        this.consumer = consumer;
        this.value = value;
    }

    @Override
    public final void onClick(View t) {
        consumer.accept(value);
    }
}
