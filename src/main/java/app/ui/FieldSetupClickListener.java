/*
 * Click listener whose target object is cast by mode: a TextView made visible for 0, an EditText
 * whose password visibility is toggled for 1, and a ServersAdapter whose host loads the next page
 * otherwise. A target of the wrong type for its mode throws ClassCastException.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class FieldSetupClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Object view;

    public FieldSetupClickListener(int mode, Object view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ((TextView) this.view).setVisibility(0);
                break;
            case 1:
                EditText editText = (EditText) this.view;
                // Only a type with both bits of 0x90 set counts as visible: 129 masks to 0x80 and
                // becomes 145, and 145 masks to 0x90 and goes back to 129.
                int i2 = editText.getInputType();
                // Toggles between hidden (128) and visible (144) password text
                editText.setInputType(((i2 & 0x90) == 0x90 ? 128 : 144) | 1);
                editText.setTypeface(MainScreen.typeface(400));
                editText.setSelection(editText.length());
                break;
            default:
                ((ServersAdapter) this.view).host.modeStore.loadNextPage();
                break;
        }
    }
}
