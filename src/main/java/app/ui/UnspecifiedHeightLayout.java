/*
 * A vertical LinearLayout that lets its children take their natural height when the parent only
 * gives an upper bound.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class UnspecifiedHeightLayout extends LinearLayout {
    public UnspecifiedHeightLayout(Context context) {
        super(context);
        setOrientation(1);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height is measured as UNSPECIFIED so the content is not clipped
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == Integer.MIN_VALUE) {
            // Exact and unspecified heights pass through unchanged. The size 0 in the replacement
            // spec is ignored in unspecified mode.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
