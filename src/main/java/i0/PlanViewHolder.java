package i0;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a plan row. */
public class PlanViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView desc;
    public TextView priceDesc;
}
