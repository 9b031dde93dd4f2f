/*
 * Draws a periodic gradient sweep over the view: once every 6 s, a slanted band crosses from left
 * to right in 800 ms, clipped to a rounded outline. onSizeChanged builds the band width, the
 * gradient shader and the clip path. onDraw paints the band for the current moment and then calls
 * scheduleNextFrame, which posts frameRunnable when no post is pending. The scheduled flag guards
 * against double posting and is cleared wherever the pending post is removed: on detach, and when
 * the view or its window stops being visible.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;

import app.common.FrameRunnable;

public final class ShimmerView extends androidx.appcompat.widget.u_2 {
    public final Path clipPath = new Path();
    /**
     * Uptime origin of the 6 s cycle; scheduleNextFrame and onDraw both take the phase as (uptime
     * - startTime) % 6000.
     */
    public long startTime;
    /**
     * Band width in pixels: 48% of the view width, but at least 1. It stays 0 until the first size
     * change, which keeps onDraw from using the shader before it exists.
     */
    public float shimmerWidth;
    public final FrameRunnable frameRunnable = new FrameRunnable(9, this);
    public boolean running;
    public final Paint paint = new Paint(1);
    public final Matrix matrix = new Matrix();
    public final Path sweepPath = new Path();
    /**
     * True while a frameRunnable post is pending.
     */
    public boolean scheduled;

    public ShimmerView(Context context) {
        super(context,null);
        setGravity(17);
    }

    // The sweep runs during the first 800 ms of every 6 s cycle: redraw every 40 ms while it
    // runs, otherwise wait until the next cycle starts.
    public final void scheduleNextFrame() {
        if (!this.scheduled && this.running && isAttachedToWindow() && isShown() && getWindowVisibility() == 0 && ValueAnimator.areAnimatorsEnabled()) {
            long uptimeMillis = SystemClock.uptimeMillis() - this.startTime;
            long elapsed = uptimeMillis % 6000;
            long delay = 40;
            // For example, 2000 ms into the cycle gives a delay of 4000 ms, landing on the next
            // cycle start, while 300 ms in keeps the 40 ms frame delay.
            if (elapsed >= 800) {
                delay = 6000 - elapsed;
            }
            this.scheduled = true;
            postDelayed(this.frameRunnable, delay);
        }
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextFrame();
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        removeCallbacks(this.frameRunnable);
        this.scheduled = false;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        if (this.running && android.animation.ValueAnimator.areAnimatorsEnabled() && this.shimmerWidth > 0.0f) {
            long uptimeMillis = SystemClock.uptimeMillis() - this.startTime;
            long elapsed = uptimeMillis % 6000;
            if (elapsed < 800) {
                // The band's left edge moves from -shimmerWidth, fully left of the view, to the
                // view width, fully right, over 800 ms; width 500 gives shimmerWidth 240, and at
                // 400 ms translateX = 740 * 0.5 - 240 = 130.
                float translateX = (getWidth() + this.shimmerWidth) * elapsed / 800.0f + (-this.shimmerWidth);
                this.matrix.setTranslate(translateX, 0.0f);
                // The shader was built over x 0 to shimmerWidth, so the same translation keeps the
                // gradient aligned with the band.
                this.paint.getShader().setLocalMatrix(this.matrix);
                this.sweepPath.reset();
                // The four points form a slanted band: the top spans 0.35 to 1.0 of the band width
                // and the bottom spans 0 to 0.65, both shifted by translateX.
                this.sweepPath.moveTo((this.shimmerWidth * 0.35f) + translateX, 0.0f);
                this.sweepPath.lineTo(this.shimmerWidth + translateX, 0.0f);
                this.sweepPath.lineTo((this.shimmerWidth * 0.65f) + translateX, getHeight());
                this.sweepPath.lineTo(translateX, getHeight());
                this.sweepPath.close();
                // The canvas is saved and restored around the clip so the rounded clip does not
                // apply to super.onDraw.
                int iSave = canvas.save();
                canvas.clipPath(this.clipPath);
                canvas.drawPath(this.sweepPath, this.paint);
                canvas.restoreToCount(iSave);
            }
            // Each draw while running schedules the next one, so the animation keeps going only as
            // long as frames are drawn.
            scheduleNextFrame();
        }
        super.onDraw(canvas);
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = w;
        this.shimmerWidth = Math.max(1.0f, 0.48f * width);
        Paint paint = this.paint;
        float gradientWidth = this.shimmerWidth;
        paint.setShader(new LinearGradient(0.0f, 0.0f, gradientWidth, 0.0f, new int[]{16777215, 822083583, 16777215}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        this.clipPath.reset();
        float radius = 9.0f * getResources().getDisplayMetrics().density;
        // The corner radius is 9 density-independent pixels converted to pixels for this screen.
        this.clipPath.addRoundRect(0.0f, 0.0f, width, h, radius, radius, Path.Direction.CW);
    }

    @Override // android.view.View
    public final void onVisibilityChanged(android.view.View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // Hiding removes the pending frame and clears the flag, so a later show can post again.
        if (visibility == 0) {
            scheduleNextFrame();
        } else {
            removeCallbacks(this.frameRunnable);
            this.scheduled = false;
        }
    }

    @Override // android.view.View
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == 0) {
            scheduleNextFrame();
        } else {
            removeCallbacks(this.frameRunnable);
            this.scheduled = false;
        }
    }
}
