/*
 * Adapts a Runnable into a View click listener that runs the task synchronously on every click.
 */
package com.evvivo.nthbekit;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable task;

    public RunnableClickListener(Runnable task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        task.run();
    }
}
