/*
 * Handles three kinds of tap, each expecting a different target type. Kind 0 makes a TextView
 * visible. Kind 1 switches an EditText between visible and hidden password input. Any other kind
 * tells the dispatcher of a ServerListAdapter's screen to flush pending peers.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class ViewActionListener implements View.OnClickListener {
    public final int kind;
    /**
     * Cast to the type its kind needs, so a mismatched target throws ClassCastException on the
     * first tap.
     */
    public final Object target;

    public ViewActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ((TextView)this.target).setVisibility(0);
                return;
            }
            case 1: {
                // Toggles between a visible and a hidden password field
                EditText editText = (EditText)this.target;
                // 0x90 is the visible-password variation. A field at 145 (1|144) matches and
                // becomes 129 (text plus hidden password); a field at 129 gives 129 & 0x90 = 0x80,
                // so it becomes 145.
                boolean visible = (editText.getInputType() & 0x90) == 0x90;
                editText.setInputType(1 | (visible ? 128 : 144));
                // Changing the input type can change the typeface, so the regular weight is set
                // again, and the cursor is put back at the end of the text.
                editText.setTypeface(ConnectionsActivity.typeface(400));
                editText.setSelection(editText.length());
                return;
            }
            default:
        }
        ((ServerListAdapter)this.target).screen.dispatcher.flushPendingPeers();
    }
}
