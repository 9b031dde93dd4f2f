/*
 * Reacts to height changes in the watched view, such as those caused by the soft keyboard. It
 * finds the focused view inside the scroll view and, if that view is a text field, posts a
 * TaskRunner built with the owner, scroll view, field and 10.
 */
package app.ui;

import ui.ConnectionsActivity;

import emoji.support.TaskRunner;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

public final class KeyboardScrollListener implements View.OnLayoutChangeListener {
    public final ConnectionsActivity owner;
    public final ScrollView scrollView;

    public KeyboardScrollListener(ConnectionsActivity connectionsActivity, ScrollView scrollView) {
        this.owner = connectionsActivity;
        this.scrollView = scrollView;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        ConnectionsActivity connectionsActivity = this.owner;
        // Only react when the view height changed and a text field has focus
        if (i4 - i2 != i8 - i6) {
            ScrollView scrollView = this.scrollView;
            View findFocus = scrollView.findFocus();
            if (findFocus instanceof EditText) {
                // Posting defers the work until after the current layout pass.
                this.scrollView.post(new TaskRunner(connectionsActivity, this.scrollView, (EditText) findFocus, 10));
            }
        }
    }
}
