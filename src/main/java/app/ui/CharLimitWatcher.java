/*
 * Each keystroke refreshes a character counter against a 300 limit, colouring it as an error at
 * the limit, and recomputes whether the submit button is enabled and dimmed.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

public final class CharLimitWatcher implements TextWatcher {
    /* Live "length / 300" counter + submit gating while typing: blank text or a set
       enabledFlags[0] keeps submit disabled. */

    public final ConnectionsActivity owner;
    public final TextView counterView;
    /**
     * This is a one-element array, so its holder can flip the flag after construction, but it is
     * only read when the text changes, so the button keeps its old state until the next edit.
     */
    public final boolean[] enabledFlags;
    public final Button submitButton;

    public CharLimitWatcher(ConnectionsActivity owner, TextView counterView, boolean[] enabledFlags, Button submitButton) {
        this.owner = owner;
        this.counterView = counterView;
        this.enabledFlags = enabledFlags;
        this.submitButton = submitButton;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        counterView.setText(s.length() + " / " + 300);
        // At 300 or more characters, e.g. 300, the counter turns to the error colour; nothing here
        // trims the text.
        counterView.setTextColor(s.length() >= 300 ? ConnectionsActivity.ERROR_COLOR : owner.colorBody);
        boolean enabled = !s.toString().trim().isEmpty() && !enabledFlags[0];
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(enabled ? 1f : 0.5f);
    }
    @Override public void afterTextChanged(Editable s) {}
}
