package j0;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a server row. */
public class ServerViewHolder {
    public ImageView locationIcon;
    public TextView locationDesc;
    public TextView locationDescTip;
    public TextView currentTag;
}
