/*
 * A vertical LinearLayout that measures itself without a height limit whenever its parent passes
 * an upper bound.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class VerticalLinearLayout
extends LinearLayout {
    public VerticalLinearLayout(Context context) {
        super(context);
        this.setOrientation(1);
    }

    // An AT_MOST height constraint is replaced by an unspecified one
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE is the AT_MOST mode; the replacement spec has size 0 and mode
        // UNSPECIFIED, so children are measured at full height.
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.getMode(heightMeasureSpec) == Integer.MIN_VALUE ? View.MeasureSpec.makeMeasureSpec(0, 0) : heightMeasureSpec);
    }
}
