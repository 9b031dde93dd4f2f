/*
 * Binds a fixed long to a click, so every click passes the value captured at construction to the
 * consumer.
 */
package app.ui;

import android.view.View;

import java.util.function.LongConsumer;

public final class LongClickConsumer implements View.OnClickListener {
    public final LongConsumer consumer;
    public final long value;

    public LongClickConsumer(DomainSelectionConsumer consumer, long value) {
        this.consumer = consumer;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        consumer.accept(value);
    }
}
