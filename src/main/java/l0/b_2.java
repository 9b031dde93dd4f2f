package l0;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of a settings row: left image (a), right image (b), left text (c), right text (d), switch (e). */
public class b_2 {
    public ImageView a;
    public ImageView b;
    public TextView c;
    public TextView d;
    public CompoundButton e;
}
