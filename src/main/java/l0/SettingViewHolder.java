/*
 * Holds the views of one settings row: an image and a text on each side, plus a switch on the
 * right.
 */
package l0;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of a settings row. */
public class SettingViewHolder {
    public ImageView leftImage;
    public ImageView rightImage;
    public TextView leftText;
    public TextView rightText;
    public CompoundButton rightSwitch;
}
