/*
 * Reacts to an edit field gaining focus by posting a task to the scroll view.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import emoji.support.TaskRunner;

public final class FocusScrollListener implements View.OnFocusChangeListener {
    public final ConnectionsActivity owner;
    public final ScrollView scrollView;
    public final EditText editText;

    public FocusScrollListener(ConnectionsActivity ui, ScrollView scrollView, EditText editText) {
        this.owner = ui;
        this.scrollView = scrollView;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        ConnectionsActivity theme = owner;
        theme.getClass();
        if (hasFocus) {
            // Losing focus does nothing. View.post queues the TaskRunner, kind 9, built with the
            // activity, scroll view and edit text, to run later on the UI thread rather than
            // inside this focus callback.
            scrollView.post(new TaskRunner(theme, scrollView, editText, 9));
        }
    }
}
