/*
 * Draws one of a fixed set of line icons, chosen by an IconType, onto a Canvas using only vector
 * calls and two paints that share one colour. Every shape is written in a 28 by 28 unit space.
 * draw translates and scales the canvas so that space fills the current bounds, then restores it.
 * The constructor sets the bounds to a 28 dp square, so the icon shows at that size unless a
 * caller sets other bounds. The stroke paint, fill paint and one reusable Path are shared by the
 * helper methods and all cases, and setAlpha and setColorFilter change both paints together.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    public final IconType iconType;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path reused by drawPolyline and the star, check, moon and filled-triangle cases.
     * Each user rewinds it first, so its content is valid only until the next drawing call.
     */
    public final Path path = new Path();
    /**
     * Side of the square in pixels: 28 dp times the display density, rounded. For example, density
     * 2.625 gives 73.5, which rounds to 74.
     */
    public final int size;

    public IconDrawable(Context context, IconType iconType, int color) {
        this.iconType = iconType;
        this.size = Math.round(28 * context.getResources().getDisplayMetrics().density);

        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Width is in icon units, because draw scales the canvas. At a 56 px bound (scale 2),
        // lines come out 3.8 px wide.
        strokePaint.setStrokeWidth(1.9f);
        // Round caps and joins keep polyline corners and line ends smooth at any scale.
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);

        // Gives a default square bound, so getBounds in draw is non-empty even if a host never
        // calls setBounds.
        setBounds(0, 0, size, size);
    }

    /**
     * Strokes an open arc with no lines to the centre. Angles are in degrees, measured clockwise
     * from the positive x axis as Canvas defines them.
     */
    public final void drawArc(Canvas canvas, float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, false, strokePaint);
    }

    public final void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        canvas.drawLine(startX, startY, stopX, stopY, strokePaint);
    }

    /**
     * Strokes connected segments through the x,y pairs in xy. The array needs an even length of at
     * least two, because each step reads index and index + 1; an odd length throws
     * ArrayIndexOutOfBoundsException on the last pair. Repeating the first point at the end, as
     * several cases do, closes the outline.
     */
    public final void drawPolyline(Canvas canvas, float... xy) {
        // Rewind empties the shared path but keeps its storage, so shapes from earlier calls are
        // not stroked again.
        path.rewind();
        path.moveTo(xy[0], xy[1]);
        int index = 2;
        while (index < xy.length) {
            path.lineTo(xy[index], xy[index + 1]);
            index += 2;
        }
        canvas.drawPath(path, strokePaint);
    }

    /**
     * The same radius is used for x and y, so corners are circular in icon units but become
     * elliptical when the bounds are not square.
     */
    public final void drawRoundRect(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, strokePaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saves the matrix so the translate and scale below are undone by the final
        // restoreToCount, leaving the caller's canvas as it was.
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Separate x and y factors stretch the icon to non-square bounds. For example, bounds of
        // 56 by 84 give scaleX 2 and scaleY 3.
        float scaleX = getBounds().width() / 28.0f;
        float scaleY = getBounds().height() / 28.0f;
        canvas.scale(scaleX, scaleY);

        // The case number comes from a lookup array indexed by the enum ordinal. Any value with no
        // matching case draws nothing, since there is no default branch.
        switch (IconTypeMap.$SwitchMap$app$ui$IconType[iconType.ordinal()]) {
            case 1:
                // Closed eight-point outline around the centre, with a stroked ring and a filled
                // dot both centred at (14,14).
                drawPolyline(canvas, 2.0f, 14.0f, 7.0f, 9.0f, 14.0f, 7.0f, 21.0f, 9.0f, 26.0f, 14.0f, 21.0f, 19.0f, 14.0f, 21.0f, 7.0f, 19.0f, 2.0f, 14.0f);
                canvas.drawCircle(14.0f, 14.0f, 4.0f, strokePaint);
                canvas.drawCircle(14.0f, 14.0f, 1.8f, fillPaint);
                break;
            case 2:
                canvas.drawCircle(12.0f, 12.0f, 7.5f, strokePaint);
                drawLine(canvas, 17.5f, 17.5f, 25.0f, 25.0f);
                break;
            case 3:
                drawLine(canvas, 14.0f, 4.0f, 14.0f, 24.0f);
                drawLine(canvas, 4.0f, 14.0f, 24.0f, 14.0f);
                break;
            case 4:
                // Starts at -60 degrees and sweeps 295, leaving a 65 degree gap at the upper right
                // where the short polyline adds a head.
                drawArc(canvas, 4.0f, 4.0f, 24.0f, 24.0f, -60.0f, 295.0f);
                drawPolyline(canvas, 20.0f, 3.0f, 24.0f, 5.0f, 24.0f, 10.0f);
                break;
            case 5:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                drawLine(canvas, 7.0f, 10.0f, 21.0f, 10.0f);
                drawLine(canvas, 9.0f, 14.0f, 19.0f, 14.0f);
                drawLine(canvas, 11.0f, 18.0f, 17.0f, 18.0f);
                break;
            case 6:
                drawPolyline(canvas, 4.0f, 15.0f, 4.0f, 24.0f, 24.0f, 24.0f, 24.0f, 15.0f);
                drawLine(canvas, 14.0f, 19.0f, 14.0f, 3.0f);
                drawPolyline(canvas, 8.0f, 9.0f, 14.0f, 3.0f, 20.0f, 9.0f);
                break;
            case 7:
                drawRoundRect(canvas, 2.0f, 6.0f, 26.0f, 22.0f, 2.0f);
                drawPolyline(canvas, 3.0f, 8.0f, 14.0f, 16.0f, 25.0f, 8.0f);
                break;
            case 8:
                drawPolyline(canvas, 3.0f, 19.0f, 10.0f, 8.5f, 18.5f, 14.0f, 25.0f, 9.0f, 18.5f, 19.5f, 10.0f, 14.0f, 3.0f, 19.0f);
                break;
            case 9:
                drawRoundRect(canvas, 4.0f, 4.0f, 12.5f, 12.5f, 2.5f);
                drawRoundRect(canvas, 15.5f, 4.0f, 24.0f, 12.5f, 2.5f);
                drawRoundRect(canvas, 4.0f, 15.5f, 12.5f, 24.0f, 2.5f);
                drawRoundRect(canvas, 15.5f, 15.5f, 24.0f, 24.0f, 2.5f);
                break;
            case 10:
                // Rows start at y 3, 11 and 19, each 6 units tall. Each row has a dot at x 21 on
                // its middle line (y 6, 14 and 22).
                for (int y = 3; y <= 19; y += 8) {
                    drawRoundRect(canvas, 3.0f, y, 25.0f, y + 6, 1.0f);
                    canvas.drawCircle(21.0f, y + 3, 1.1f, fillPaint);
                }
                break;
            case 11:
                drawLine(canvas, 14.0f, 24.0f, 14.0f, 16.0f);
                drawPolyline(canvas, 14.0f, 16.0f, 5.0f, 7.0f, 5.0f, 4.0f);
                drawPolyline(canvas, 14.0f, 16.0f, 23.0f, 7.0f, 23.0f, 4.0f);
                drawPolyline(canvas, 2.5f, 7.0f, 5.0f, 4.0f, 7.5f, 7.0f);
                drawPolyline(canvas, 20.5f, 7.0f, 23.0f, 4.0f, 25.5f, 7.0f);
                break;
            case 12:
                drawLine(canvas, 6.0f, 6.0f, 22.0f, 7.0f);
                drawLine(canvas, 6.0f, 6.0f, 14.0f, 22.0f);
                drawLine(canvas, 22.0f, 7.0f, 14.0f, 22.0f);
                canvas.drawCircle(6.0f, 6.0f, 2.5f, strokePaint);
                canvas.drawCircle(22.0f, 7.0f, 2.5f, strokePaint);
                canvas.drawCircle(14.0f, 22.0f, 2.5f, strokePaint);
                // Three small dots at (10,11), (14,12) and (18,13), stepping 4 right and 1 down
                // each time.
                for (int i = 0; i < 3; i++) {
                    canvas.drawCircle((i * 4) + 10, i + 11, 0.7f, fillPaint);
                }
                break;
            case 13:
                canvas.drawCircle(14.0f, 14.0f, 10.0f, strokePaint);
                drawArc(canvas, 8.0f, 8.0f, 20.0f, 20.0f, -70.0f, 290.0f);
                drawPolyline(canvas, 16.0f, 7.0f, 20.0f, 8.0f, 19.0f, 12.0f);
                break;
            case 14:
                drawRoundRect(canvas, 2.0f, 5.0f, 26.0f, 23.0f, 2.0f);
                drawLine(canvas, 3.0f, 11.0f, 25.0f, 11.0f);
                drawRoundRect(canvas, 6.0f, 16.0f, 10.0f, 18.0f, 0.5f);
                break;
            case 15:
                canvas.drawCircle(11.0f, 13.0f, 9.0f, strokePaint);
                canvas.drawCircle(11.0f, 10.0f, 3.0f, strokePaint);
                drawArc(canvas, 5.0f, 12.0f, 17.0f, 23.0f, 195.0f, 150.0f);
                canvas.drawCircle(21.0f, 21.0f, 5.0f, fillPaint);
                // Swaps the stroke to a fixed colour so the mark shows on top of the filled
                // circle, then copies the fill colour back. The copy is needed because the stroke
                // paint is shared, and every later stroke would otherwise use the fixed colour.
                // setColor also replaces alpha, so copying from fillPaint brings back the alpha
                // that setAlpha gave both paints.
                strokePaint.setColor(0xFF252629);
                drawPolyline(canvas, 18.5f, 21.0f, 20.5f, 23.0f, 23.5f, 19.0f);
                strokePaint.setColor(fillPaint.getColor());
                break;
            case 16:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                canvas.drawOval(8.0f, 3.0f, 20.0f, 25.0f, strokePaint);
                drawLine(canvas, 3.0f, 14.0f, 25.0f, 14.0f);
                break;
            case 17:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                canvas.drawCircle(14.0f, 8.0f, 1.0f, fillPaint);
                drawLine(canvas, 14.0f, 12.0f, 14.0f, 20.0f);
                break;
            case 18:
                drawPolyline(canvas, 4.0f, 5.0f, 24.0f, 5.0f, 24.0f, 20.0f, 11.0f, 20.0f, 6.0f, 24.0f, 6.0f, 20.0f, 4.0f, 20.0f, 4.0f, 5.0f);
                drawLine(canvas, 8.0f, 11.0f, 20.0f, 11.0f);
                drawLine(canvas, 8.0f, 15.0f, 17.0f, 15.0f);
                break;
            case 19:
                drawPolyline(canvas, 7.0f, 14.0f, 8.0f, 11.0f, 10.0f, 15.0f, 10.0f, 5.0f, 12.0f, 4.0f, 14.0f, 12.0f, 14.0f, 3.0f, 16.0f, 3.0f, 18.0f, 12.0f, 18.0f, 5.0f, 20.0f, 5.0f, 21.0f, 17.0f, 18.0f, 23.0f, 12.0f, 24.0f, 7.0f, 20.0f, 7.0f, 14.0f);
                break;
            case 20:
                canvas.drawCircle(11.0f, 13.0f, 9.0f, strokePaint);
                canvas.drawCircle(11.0f, 10.0f, 3.0f, strokePaint);
                drawArc(canvas, 5.0f, 12.0f, 17.0f, 23.0f, 195.0f, 150.0f);
                canvas.drawCircle(21.0f, 21.0f, 5.0f, fillPaint);
                // Same swap and restore as the case above, here around a single horizontal mark.
                strokePaint.setColor(0xFF252629);
                drawLine(canvas, 18.5f, 21.0f, 23.5f, 21.0f);
                strokePaint.setColor(fillPaint.getColor());
                break;
            case 21:
                drawPolyline(canvas, 15.0f, 4.0f, 5.0f, 4.0f, 5.0f, 24.0f, 15.0f, 24.0f);
                drawLine(canvas, 12.0f, 14.0f, 25.0f, 14.0f);
                drawPolyline(canvas, 19.0f, 8.0f, 25.0f, 14.0f, 19.0f, 20.0f);
                break;
            case 22:
                drawPolyline(canvas, 11.0f, 5.0f, 19.0f, 14.0f, 11.0f, 23.0f);
                break;
            case 23:
                drawLine(canvas, 3.0f, 14.0f, 24.0f, 14.0f);
                drawPolyline(canvas, 17.0f, 7.0f, 24.0f, 14.0f, 17.0f, 21.0f);
                break;
            case 24:
                drawPolyline(canvas, 5.0f, 14.0f, 11.0f, 20.0f, 23.0f, 7.0f);
                break;
            case 25:
                drawLine(canvas, 6.0f, 6.0f, 22.0f, 22.0f);
                drawLine(canvas, 22.0f, 6.0f, 6.0f, 22.0f);
                break;
            case 26:
                drawLine(canvas, 5.0f, 3.0f, 5.0f, 25.0f);
                drawPolyline(canvas, 5.0f, 4.0f, 23.0f, 4.0f, 20.0f, 10.0f, 23.0f, 16.0f, 5.0f, 16.0f);
                break;
            case 27:
                drawRoundRect(canvas, 8.0f, 2.0f, 20.0f, 26.0f, 2.0f);
                canvas.drawCircle(14.0f, 22.0f, 0.9f, fillPaint);
                break;
            case 28:
                drawRoundRect(canvas, 3.0f, 2.0f, 15.0f, 26.0f, 2.0f);
                drawLine(canvas, 7.0f, 22.0f, 11.0f, 22.0f);
                drawLine(canvas, 17.0f, 14.0f, 26.0f, 14.0f);
                drawPolyline(canvas, 22.0f, 10.0f, 26.0f, 14.0f, 22.0f, 18.0f);
                break;
            case 29:
                drawRoundRect(canvas, 7.0f, 2.0f, 21.0f, 26.0f, 2.0f);
                drawLine(canvas, 11.0f, 5.0f, 17.0f, 5.0f);
                drawLine(canvas, 8.0f, 21.0f, 20.0f, 21.0f);
                canvas.drawCircle(14.0f, 23.5f, 0.7f, fillPaint);
                break;
            case 30:
                drawRoundRect(canvas, 5.0f, 4.0f, 23.0f, 20.0f, 1.5f);
                drawPolyline(canvas, 5.0f, 20.0f, 2.0f, 24.0f, 26.0f, 24.0f, 23.0f, 20.0f);
                drawLine(canvas, 11.0f, 21.0f, 17.0f, 21.0f);
                break;
            case 31:
                drawRoundRect(canvas, 4.0f, 8.0f, 24.0f, 25.0f, 2.0f);
                // Sweeps 180 degrees from 180 (left) through 270 (up), stroking only the top half
                // of the oval. The two short lines extend its ends down to the rectangle.
                drawArc(canvas, 9.0f, 2.0f, 19.0f, 14.0f, 180.0f, 180.0f);
                drawLine(canvas, 9.0f, 8.0f, 9.0f, 11.0f);
                drawLine(canvas, 19.0f, 8.0f, 19.0f, 11.0f);
                break;
            case 32:
                drawPolyline(canvas, 2.0f, 4.0f, 5.0f, 4.0f, 9.0f, 20.0f, 23.0f, 20.0f);
                drawPolyline(canvas, 6.0f, 8.0f, 26.0f, 8.0f, 23.0f, 16.0f, 8.0f, 16.0f);
                canvas.drawCircle(11.0f, 24.0f, 1.4f, strokePaint);
                canvas.drawCircle(21.0f, 24.0f, 1.4f, strokePaint);
                break;
            case 33:
                // Sweeps 200 degrees from 170, passing through the top, so the open side of the
                // arc faces downward.
                drawArc(canvas, 4.0f, 5.0f, 24.0f, 25.0f, 170.0f, 200.0f);
                drawLine(canvas, 14.0f, 17.0f, 20.0f, 9.0f);
                canvas.drawCircle(14.0f, 17.0f, 2.0f, fillPaint);
                break;
            case 34:
                drawLine(canvas, 14.0f, 3.0f, 14.0f, 21.0f);
                drawPolyline(canvas, 7.0f, 14.0f, 14.0f, 21.0f, 21.0f, 14.0f);
                break;
            case 35:
                drawLine(canvas, 14.0f, 25.0f, 14.0f, 7.0f);
                drawPolyline(canvas, 7.0f, 14.0f, 14.0f, 7.0f, 21.0f, 14.0f);
                break;
            case 36:
                canvas.drawCircle(14.0f, 14.0f, 7.0f, fillPaint);
                break;
            case 37:
                drawLine(canvas, 9.0f, 24.0f, 9.0f, 5.0f);
                drawPolyline(canvas, 4.0f, 10.0f, 9.0f, 5.0f, 14.0f, 10.0f);
                drawLine(canvas, 19.0f, 4.0f, 19.0f, 23.0f);
                drawPolyline(canvas, 14.0f, 18.0f, 19.0f, 23.0f, 24.0f, 18.0f);
                break;
            case 38:
                drawPolyline(canvas, 14.0f, 3.0f, 26.0f, 24.0f, 2.0f, 24.0f, 14.0f, 3.0f);
                drawLine(canvas, 14.0f, 10.0f, 14.0f, 17.0f);
                canvas.drawCircle(14.0f, 20.0f, 1.0f, fillPaint);
                break;
            case 39:
                drawPolyline(canvas, 4.0f, 12.0f, 4.0f, 24.0f, 22.0f, 24.0f, 22.0f, 15.0f);
                drawPolyline(canvas, 13.0f, 4.0f, 24.0f, 4.0f, 24.0f, 15.0f);
                drawLine(canvas, 24.0f, 4.0f, 12.0f, 16.0f);
                break;
            case 40:
            case 41:
            case 42:
                drawRoundRect(canvas, 4.0f, 6.0f, 24.0f, 25.0f, 2.0f);
                drawLine(canvas, 4.0f, 12.0f, 24.0f, 12.0f);
                drawLine(canvas, 9.0f, 3.0f, 9.0f, 9.0f);
                drawLine(canvas, 19.0f, 3.0f, 19.0f, 9.0f);
                // Cases 40 to 42 share the outline drawn above, and the icon type picks the inner
                // detail. The one remaining type gets a single filled dot.
                if (iconType == IconType.CALENDAR_PLUS) {
                    drawLine(canvas, 14.0f, 16.0f, 14.0f, 22.0f);
                    drawLine(canvas, 11.0f, 19.0f, 17.0f, 19.0f);
                } else if (iconType == IconType.CALENDAR_DAY) {
                    drawLine(canvas, 8.0f, 17.0f, 20.0f, 17.0f);
                    canvas.drawCircle(10.0f, 21.0f, 1.0f, fillPaint);
                    drawLine(canvas, 14.0f, 21.0f, 20.0f, 21.0f);
                } else {
                    canvas.drawCircle(14.0f, 19.0f, 2.0f, fillPaint);
                }
                break;
            case 43:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                // useCenter true with the fill paint draws a solid wedge. It starts at 90 degrees
                // (straight down) and sweeps 180 clockwise to 270 (straight up), filling the left
                // half of the circle.
                canvas.drawArc(3.0f, 3.0f, 25.0f, 25.0f, 90.0f, 180.0f, true, fillPaint);
                break;
            case 44:
                // Twelve slanted ticks, each running from radius 10 at i times 30 degrees to
                // radius 12 half a step (15 degrees) further on. For i = 0 the tick runs from
                // (24,14) to about (25.6,17.1).
                for (int i = 0; i < 12; i++) {
                    double angleStart = (i * 3.141592653589793d) / 6.0d;
                    double angleEnd = (((i + 0.5d) * 3.141592653589793d) / 6.0d);
                    drawLine(canvas, (float) (Math.cos(angleStart) * 10.0d) + 14.0f, (float) (Math.sin(angleStart) * 10.0d) + 14.0f, (float) (Math.cos(angleEnd) * 12.0d) + 14.0f, (float) (Math.sin(angleEnd) * 12.0d) + 14.0f);
                }
                canvas.drawCircle(14.0f, 14.0f, 7.0f, strokePaint);
                break;
            case 45:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                path.rewind();
                // Ten vertices 36 degrees apart, starting straight up at -90 degrees and
                // alternating radius 8 and 3.5, form a five-pointed star. Vertex i = 0 is (14,6),
                // and close joins the last vertex back to it.
                for (int i = 0; i < 10; i++) {
                    double angle = ((i * 3.141592653589793d) / 5.0d) + -1.5707963267948966d;
                    double radius = i % 2 == 0 ? 8.0f : 3.5f;
                    float px = (float) (Math.cos(angle) * radius) + 14.0f;
                    float py = (float) (Math.sin(angle) * radius) + 14.0f;
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.close();
                canvas.drawPath(path, strokePaint);
                break;
            case 46:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                drawPolyline(canvas, 8.0f, 14.0f, 12.0f, 18.0f, 20.0f, 10.0f);
                break;
            case 47:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                drawLine(canvas, 8.0f, 14.0f, 20.0f, 14.0f);
                drawPolyline(canvas, 15.0f, 9.0f, 20.0f, 14.0f, 15.0f, 19.0f);
                break;
            case 48:
                drawPolyline(canvas, 9.0f, 3.0f, 19.0f, 3.0f, 25.0f, 9.0f, 25.0f, 19.0f, 19.0f, 25.0f, 9.0f, 25.0f, 3.0f, 19.0f, 3.0f, 9.0f, 9.0f, 3.0f);
                drawLine(canvas, 10.0f, 10.0f, 18.0f, 18.0f);
                drawLine(canvas, 18.0f, 10.0f, 10.0f, 18.0f);
                break;
            case 49:
                canvas.drawCircle(14.0f, 14.0f, 11.0f, strokePaint);
                drawArc(canvas, 10.0f, 6.0f, 18.0f, 16.0f, 200.0f, 280.0f);
                canvas.drawCircle(14.0f, 21.0f, 1.0f, fillPaint);
                break;
            case 50:
                // Draws into an offscreen layer so the CLEAR mode below erases only this layer's
                // filled circle, cutting a transparent check through it. Without the layer, CLEAR
                // would also erase whatever lies under the icon. The layer bounds are in icon
                // units because the scale is already applied.
                int saveStatus = canvas.saveLayer(0.0f, 0.0f, 28.0f, 28.0f, null);
                canvas.drawCircle(14.0f, 14.0f, 11.5f, fillPaint);
                // Copies the stroke settings (colour, caps, joins) and widens the line. A new
                // Paint and Xfermode are allocated each time this case draws.
                Paint paintCheck = new Paint(strokePaint);
                paintCheck.setStrokeWidth(2.6f);
                paintCheck.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                path.rewind();
                path.moveTo(8.5f, 14.5f);
                path.lineTo(12.5f, 18.5f);
                path.lineTo(19.5f, 10.0f);
                canvas.drawPath(path, paintCheck);
                // Composites the layer onto the canvas and pops it, leaving the matrix set at the
                // start of draw.
                canvas.restoreToCount(saveStatus);
                break;
            case 51:
                // Same layer technique as the case above: clears a small circle near the top of a
                // filled disc and, within a clip, an oval near its bottom.
                int saveStatusMoon = canvas.saveLayer(0.0f, 0.0f, 28.0f, 28.0f, null);
                canvas.drawCircle(14.0f, 14.0f, 11.5f, fillPaint);
                Paint paintCut = new Paint(fillPaint);
                paintCut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(14.0f, 11.0f, 4.2f, paintCut);
                path.rewind();
                path.addCircle(14.0f, 14.0f, 10.1f, Path.Direction.CW);
                // The clip to radius 10.1 keeps the oval cut inside the disc, so a 1.4-unit rim of
                // the 11.5-radius disc stays filled around it. restoreToCount then removes this
                // clip along with the layer.
                canvas.clipPath(path);
                canvas.drawOval(6.2f, 17.2f, 21.8f, 30.5f, paintCut);
                canvas.restoreToCount(saveStatusMoon);
                break;
            case 52:
                drawRoundRect(canvas, 3.5f, 15.0f, 9.0f, 24.0f, 1.2f);
                drawRoundRect(canvas, 11.25f, 9.0f, 16.75f, 24.0f, 1.2f);
                drawRoundRect(canvas, 19.0f, 4.0f, 24.5f, 24.0f, 1.2f);
                break;
            case 53:
                path.rewind();
                path.moveTo(3.0f, 13.0f);
                path.lineTo(25.0f, 4.0f);
                path.lineTo(17.0f, 25.0f);
                path.lineTo(13.0f, 16.0f);
                path.close();
                // Filled, closed four-point shape; the fourth point at (13,16) makes a notch
                // between the two far corners.
                canvas.drawPath(path, fillPaint);
                break;
            case 54:
                drawLine(canvas, 4.0f, 7.0f, 24.0f, 7.0f);
                drawPolyline(canvas, 11.0f, 7.0f, 11.0f, 4.0f, 17.0f, 4.0f, 17.0f, 7.0f);
                drawPolyline(canvas, 6.0f, 7.0f, 7.5f, 25.0f, 20.5f, 25.0f, 22.0f, 7.0f);
                break;
            case 55:
                // Twelve arcs of 17 degrees, one starting every 30 degrees, leaving 13 degree gaps
                // between the dashes.
                for (int i = 0; i < 12; i++) {
                    drawArc(canvas, 3.0f, 3.0f, 25.0f, 25.0f, i * 30, 17.0f);
                }
                break;
            case 56:
                // Two opposite 130 degree arcs on the same circle, each ending in a short
                // arrowhead polyline.
                drawArc(canvas, 5.0f, 5.0f, 23.0f, 23.0f, 200.0f, 130.0f);
                drawPolyline(canvas, 20.0f, 4.0f, 21.5f, 8.5f, 17.0f, 9.5f);
                drawArc(canvas, 5.0f, 5.0f, 23.0f, 23.0f, 20.0f, 130.0f);
                drawPolyline(canvas, 8.0f, 24.0f, 6.5f, 19.5f, 11.0f, 18.5f);
                break;
            case 57:
            case 58:
                canvas.drawCircle(14.0f, 14.0f, 10.0f, strokePaint);
                canvas.drawOval(9.0f, 4.0f, 19.0f, 24.0f, strokePaint);
                drawLine(canvas, 4.0f, 14.0f, 24.0f, 14.0f);
                // Cases 57 and 58 share the circle, oval and horizontal line drawn above. Only
                // NETWORK_SLASH adds a diagonal from the bottom left to the top right.
                if (iconType == IconType.NETWORK_SLASH) {
                    drawLine(canvas, 4.0f, 24.0f, 24.0f, 4.0f);
                    break;
                }
                break;
        }
        // Pops back to the state saved at the start of draw, undoing the translate and scale and
        // any layer or clip above it.
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getOpacity() {
        // Shapes cover only part of the bounds and the rest stays transparent, so the icon always
        // reports TRANSLUCENT.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to both paints so strokes and fills fade together, and invalidateSelf asks
        // the callback to redraw.
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Applies the same filter to both paints, then requests a redraw.
        strokePaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
