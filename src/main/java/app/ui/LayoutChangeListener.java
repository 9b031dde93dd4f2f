/*
 * Watches layout changes of a view and, when its height changes, posts a task for the EditText
 * that currently has focus inside the scroll view.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import app.tasks.TaskResult;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainScreen owner;
    public final ScrollView scrollView;

    public LayoutChangeListener(MainScreen owner, ScrollView scrollView) {
        this.owner = owner;
        this.scrollView = scrollView;
    }

    @Override
    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        MainScreen ownerMain = owner;
        int height = bottom - top;
        int oldHeight = oldBottom - oldTop;

        // Width-only changes are ignored; for example, top 0 with bottom moving from 1200 to 1800
        // gives heights 1800 and 1200, which differ.
        if (height != oldHeight) {
            final ScrollView scroll = scrollView;
            View focusedView = scroll.findFocus();
            if (focusedView instanceof EditText) {
                final EditText focusedEdit = (EditText) focusedView;
                // Posting runs the task later on the UI thread, after the current layout pass; if
                // no EditText has focus, nothing is posted.
                scrollView.post(new TaskResult(ownerMain, scroll, focusedEdit, 10));
            }
        }
    }
}
