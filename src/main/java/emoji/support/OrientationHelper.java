/*
 * Abstract base whose subclasses measure child views along one axis. The factory returns F_2 for
 * orientation 0 or 1. lastOffset holds a total-space value recorded earlier, and Integer.MIN_VALUE
 * marks that nothing is recorded yet. The LoaderCallback constructor reuses the same fields with
 * other meanings: an IconLruCache in tempBounds and the callback in layoutManager.
 */
package emoji.support;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.F_2;
import androidx.recyclerview.widget.U_2;

public abstract class OrientationHelper {
    public final Object layoutManager;
    public int lastOffset;
    public final Object tempBounds;

    public OrientationHelper(U_2 layoutManager) {
        this.lastOffset = Integer.MIN_VALUE;
        this.tempBounds = new Rect();
        this.layoutManager = layoutManager;
    }

    /**
     * Both valid orientations build F_2 and pass the orientation through; any other value throws.
     */
    public static OrientationHelper createForOrientation(U_2 layoutManager, int mOrientation) {
        switch (mOrientation) {
            case 0:
                return new F_2(layoutManager, 0);
            case 1:
                return new F_2(layoutManager, 1);
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
    }

    public int getTotalSpaceChange() {
        // Measures growth since the recorded value: with lastOffset 500 and total space 620 it
        // returns 120, and with nothing recorded it returns 0.
        return Integer.MIN_VALUE == this.lastOffset ? 0 : getTotalSpace() - this.lastOffset;
    }

    public abstract int getDecoratedEnd(View view);

    public abstract int getDecoratedMeasurement(View view);

    public abstract int getDecoratedMeasurementInOther(View view);

    public abstract int getDecoratedStart(View view);

    public abstract int getEndAfterPadding();

    public abstract int getEndPadding();

    public abstract int getLayoutSpace();

    public abstract int getMode();

    public abstract int getStartAfterPadding();

    public abstract int getStartPadding();

    public abstract int getTotalSpace();

    public abstract int getTransformedEndWithDecoration(View view);

    public abstract int getTransformedStartWithDecoration(View view);

    public abstract void offsetChildren(int i);

    /**
     * Starts lastOffset at 0 rather than MIN_VALUE, so getTotalSpaceChange here returns the whole
     * current total space.
     */
    public OrientationHelper(LoaderCallback loaderCallback) {
        this.lastOffset = 0;
        this.tempBounds = new IconLruCache();
        this.layoutManager = loaderCallback;
    }
}
