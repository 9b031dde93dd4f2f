/*
 * Draws one of a set of line-art icons chosen by iconType, with every shape given in a 28 by 28
 * unit grid. draw maps that grid onto the current bounds and builds the chosen icon from the line,
 * arc, roundRect and polyline helpers, which all stroke with the shared strokePaint, while
 * fillPaint paints solid dots and discs. Both paints start with the constructor's color and are
 * changed together by setAlpha and setColorFilter. The path field is scratch space shared by
 * polyline and several cases, so each user rewinds it before building.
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

/** Line-art icons drawn on a 28x28 grid and scaled to the drawable's bounds. */
public final class IconDrawable2 extends Drawable {
  /**
   * Width, caps and joins are set by the constructor in grid units, so line weight scales with the
   * bounds just like the shapes do.
   */
  public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Holds only the most recent shape, since every user rewinds it first; nothing reads it across
   * calls.
   */
  public final Path path = new Path();
  public final IconType iconType;
  /**
   * Edge length in pixels: 28 density-independent units rounded to whole pixels, e.g. density
   * 2.625 gives 73.5, which rounds to 74.
   */
  public final int size;

  public IconDrawable2(Context context, IconType iconType, int color) {
    this.iconType = iconType;
    this.size = Math.round(28 * context.getResources().getDisplayMetrics().density);
    strokePaint.setColor(color);
    strokePaint.setStyle(Paint.Style.STROKE);
    // 1.9 is in grid units, not pixels: with 84-pixel bounds the scale is 3 and strokes come out
    // 5.7 pixels wide.
    strokePaint.setStrokeWidth(1.9f);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    fillPaint.setColor(color);
    fillPaint.setStyle(Paint.Style.FILL);
    // Starting bounds equal the intrinsic size, so the icon draws at 28 density units even if the
    // host never calls setBounds.
    setBounds(0, 0, size, size);
  }

  @Override
  public void draw(Canvas canvas) {
    // Saving first lets the final restoreToCount drop the translate, scale and anything a case
    // leaves on the canvas.
    int save = canvas.save();
    canvas.translate(getBounds().left, getBounds().top);
    // Scales each axis separately, so non-square bounds stretch the icon; 56 by 28 bounds give
    // scale 2 across and 1 down.
    canvas.scale(getBounds().width() / 28f, getBounds().height() / 28f);
    switch (iconType) {
      case CALCULATOR: {
        polyline(canvas, 2,14,7,9,14,7,21,9,26,14,21,19,14,21,7,19,2,14);
        canvas.drawCircle(14,14,4,strokePaint);
        canvas.drawCircle(14,14,1.8f,fillPaint);
        break;
      }
      case SEARCH: {
        canvas.drawCircle(12,12,7.5f,strokePaint);
        line(canvas,17.5f,17.5f,25,25);
        break;
      }
      case PLUS: {
        line(canvas,14,4,14,24); line(canvas,4,14,24,14);
        break;
      }
      case ROTATE: {
        arc(canvas,4,4,24,24,-60,295);
        polyline(canvas,20,3,24,5,24,10);
        break;
      }
      case MENU: {
        canvas.drawCircle(14,14,11,strokePaint);
        line(canvas,7,10,21,10);
        line(canvas,9,14,19,14);
        line(canvas,11,18,17,18);
        break;
      }
      case SHARE: {
        polyline(canvas,4,15,4,24,24,24,24,15);
        line(canvas,14,19,14,3);
        polyline(canvas,8,9,14,3,20,9);
        break;
      }
      case MAIL: {
        roundRect(canvas,2,6,26,22,2);
        polyline(canvas,3,8,14,16,25,8);
        break;
      }
      case MODEL_GENERIC: {
        polyline(canvas,3,19,10,8.5f,18.5f,14,25,9,18.5f,19.5f,10,14,3,19);
        break;
      }
      case MODEL_DICE: {
        roundRect(canvas,4,4,12.5f,12.5f,2.5f);
        roundRect(canvas,15.5f,4,24,12.5f,2.5f);
        roundRect(canvas,4,15.5f,12.5f,24,2.5f);
        roundRect(canvas,15.5f,15.5f,24,24,2.5f);
        break;
      }
      case MODEL_TOWER: {
        // Runs for i = 3, 11 and 19, giving three 6-unit slots at y 3 to 9, 11 to 17 and 19 to 25,
        // each with a dot at y i+3.
        for (int i=3;i<=19;i+=8){roundRect(canvas,3,i,25,i+6,1f);canvas.drawCircle(21,i+3,1.1f,fillPaint);}
        break;
      }
      case MODEL_TREE: {
        line(canvas,14,24,14,16);
        polyline(canvas,14,16,5,7,5,4);
        polyline(canvas,14,16,23,7,23,4);
        polyline(canvas,2.5f,7,5,4,7.5f,7);
        polyline(canvas,20.5f,7,23,4,25.5f,7);
        break;
      }
      case MODEL_PYRAMID: {
        line(canvas,6,6,22,7); line(canvas,6,6,14,22); line(canvas,22,7,14,22);
        canvas.drawCircle(6,6,2.5f,strokePaint);canvas.drawCircle(22,7,2.5f,strokePaint);canvas.drawCircle(14,22,2.5f,strokePaint);
        // Places three dots at (10,11), (14,12) and (18,13), stepping 4 right and 1 down.
        for(int i=0;i<3;i++)canvas.drawCircle(10+i*4,11+i,0.7f,fillPaint);
        break;
      }
      case MODEL_GEOMETRIC: {
        canvas.drawCircle(14,14,10,strokePaint); arc(canvas,8,8,20,20,-70,290); polyline(canvas,16,7,20,8,19,12);
        break;
      }
      case TABLE_REFRIGERATOR: {
        roundRect(canvas,2,5,26,23,2);line(canvas,3,11,25,11);roundRect(canvas,6,16,10,18,.5f);
        break;
      }
      case TABLE_CHAIR: {
        canvas.drawCircle(11,13,9,strokePaint);canvas.drawCircle(11,10,3,strokePaint);arc(canvas,5,12,17,23,195,150);
        // setColor with an opaque constant resets alpha to 255, so the fill alpha is copied back
        // to keep setAlpha in effect while the three-point stroke is drawn dark over the filled
        // disc.
        canvas.drawCircle(21,21,5,fillPaint);strokePaint.setColor(0xff252629);strokePaint.setAlpha(fillPaint.getAlpha());polyline(canvas,18.5f,21,20.5f,23,23.5f,19);
        // Restores the shared strokePaint from fillPaint, whose color carries both the
        // constructor's color and the current alpha; skipping this leaves strokes dark on the next
        // draw.
        strokePaint.setColor(fillPaint.getColor());
        break;
      }
      case TABLE_BED: {
        canvas.drawCircle(14,14,11,strokePaint); canvas.drawOval(8,3,20,25,strokePaint); line(canvas,3,14,25,14);
        break;
      }
      case TABLE_LAMP: {
        canvas.drawCircle(14,14,11,strokePaint); canvas.drawCircle(14,8,1,fillPaint); line(canvas,14,12,14,20);
        break;
      }
      case TABLE_SQUIRREL: {
        polyline(canvas,4,5,24,5,24,20,11,20,6,24,6,20,4,20,4,5); line(canvas,8,11,20,11); line(canvas,8,15,17,15);
        break;
      }
      case TABLE_TV: {
        polyline(canvas,7,14,8,11,10,15,10,5,12,4,14,12,14,3,16,3,18,12,18,5,20,5,21,17,18,23,12,24,7,20,7,14);
        break;
      }
      case HEART_FILLED: {
        canvas.drawCircle(14,14,11,strokePaint); arc(canvas,10,7,18,16,200,280); line(canvas,14,15,14,18);
        canvas.drawCircle(14,21,1,fillPaint);
        break;
      }
      case USER: {
        canvas.drawCircle(11,13,9,strokePaint);canvas.drawCircle(11,10,3,strokePaint);arc(canvas,5,12,17,23,195,150);
        // Same temporary recoloring as the chair case, with a horizontal bar in place of the
        // three-point stroke.
        canvas.drawCircle(21,21,5,fillPaint);strokePaint.setColor(0xff252629);strokePaint.setAlpha(fillPaint.getAlpha());line(canvas,18.5f,21,23.5f,21);
        strokePaint.setColor(fillPaint.getColor());
        break;
      }
      case SIGNIN: {
        polyline(canvas,15,4,5,4,5,24,15,24); line(canvas,12,14,25,14); polyline(canvas,19,8,25,14,19,20);
        break;
      }
      case SIGNOUT: {
        polyline(canvas,11,5,19,14,11,23);
        break;
      }
      case ARROW_RIGHT: {
        line(canvas,3,14,24,14); polyline(canvas,17,7,24,14,17,21);
        break;
      }
      case CHECK: {
        polyline(canvas,5,14,11,20,23,7);
        break;
      }
      case CLOSE: {
        line(canvas,6,6,22,22); line(canvas,22,6,6,22);
        break;
      }
      case FLAG: {
        line(canvas,5,3,5,25); polyline(canvas,5,4,23,4,20,10,23,16,5,16);
        break;
      }
      case PHONE: {
        roundRect(canvas,8,2,20,26,2);canvas.drawCircle(14,22,.9f,fillPaint);
        break;
      }
      case MUSIC: {
        roundRect(canvas,3,2,15,26,2);line(canvas,7,22,11,22);line(canvas,17,14,26,14);polyline(canvas,22,10,26,14,22,18);
        break;
      }
      case SMART_SPEAKER: {
        roundRect(canvas,7,2,21,26,2);line(canvas,11,5,17,5);line(canvas,8,21,20,21);canvas.drawCircle(14,23.5f,.7f,fillPaint);
        break;
      }
      case BROWSER: {
        roundRect(canvas,5,4,23,20,1.5f);polyline(canvas,5,20,2,24,26,24,23,20);line(canvas,11,21,17,21);
        break;
      }
      case BAG: {
        roundRect(canvas,4,8,24,25,2);arc(canvas,9,2,19,14,180,180);line(canvas,9,8,9,11);line(canvas,19,8,19,11);
        break;
      }
      case CART: {
        polyline(canvas,2,4,5,4,9,20,23,20);polyline(canvas,6,8,26,8,23,16,8,16);canvas.drawCircle(11,24,1.4f,strokePaint);
        canvas.drawCircle(21,24,1.4f,strokePaint);
        break;
      }
      case PEN: {
        arc(canvas,4,5,24,25,170,200) ;line(canvas,14,17,20,9);canvas.drawCircle(14,17,2,fillPaint);
        break;
      }
      case DOWNLOAD: {
        line(canvas,14,3,14,21); polyline(canvas,7,14,14,21,21,14);
        break;
      }
      case UPLOAD: {
        line(canvas,14,25,14,7); polyline(canvas,7,14,14,7,21,14);
        break;
      }
      case TOOL_PAINT: {
        canvas.drawCircle(14,14,7,fillPaint);
        break;
      }
      case TOOL_MIRROR_X: {
        line(canvas,9,24,9,5); polyline(canvas,4,10,9,5,14,10); line(canvas,19,4,19,23); polyline(canvas,14,18,19,23,24,18);
        break;
      }
      case TOOL_DUPLICATE: {
        polyline(canvas,14,3,26,24,2,24,14,3); line(canvas,14,10,14,17); canvas.drawCircle(14,20,1,fillPaint);
        break;
      }
      case TOOL_FLIP_Z: {
        polyline(canvas,4,12,4,24,22,24,22,15); polyline(canvas,13,4,24,4,24,15); line(canvas,24,4,12,16);
        break;
      }
      case CALENDAR_DAY:
      case CALENDAR_PLUS:
      case CALENDAR_SINGLE: {
        roundRect(canvas,4,6,24,25,2); line(canvas,4,12,24,12); line(canvas,9,3,9,9); line(canvas,19,3,19,9);
        // The three calendar types share the frame, header line and two posts above; only the
        // inner mark differs, with a single dot for CALENDAR_SINGLE.
        if (iconType == IconType.CALENDAR_PLUS) { line(canvas,14,16,14,22); line(canvas,11,19,17,19); }
        else if (iconType == IconType.CALENDAR_DAY) { line(canvas,8,17,20,17); canvas.drawCircle(10,21,1,fillPaint); line(canvas,14,21,20,21); }
        else canvas.drawCircle(14,19,2,fillPaint);
        break;
      }
      case FIRE: {
        // useCenter true closes the sweep through the center; starting at 90 degrees (bottom) and
        // sweeping 180 clockwise fills the left half disc.
        canvas.drawCircle(14,14,11,strokePaint); canvas.drawArc(3,3,25,25,90,180,true,fillPaint);
        break;
      }
      case NETWORK:
      case NETWORK_SLASH: {
        canvas.drawCircle(14,14,10,strokePaint); canvas.drawOval(9,4,19,24,strokePaint); line(canvas,4,14,24,14);
        // The diagonal from lower left to upper right across the circle is added only for
        // NETWORK_SLASH.
        if (iconType == IconType.NETWORK_SLASH) line(canvas,4,24,24,4);
        break;
      }
      case ACTIVITY: {
        // Twelve ticks, each from radius 10 at i times 30 degrees to radius 12 half a step later;
        // for i = 0 that is (24,14) to about (25.6,17.1).
        for(int i=0;i<12;i++){double a=Math.PI*i/6, b=Math.PI*(i+.5)/6;line(canvas,14+(float)(10*Math.cos(a)),14+(float)(10*Math.sin(a)),14+(float)(12*Math.cos(b)),14+(float)(12*Math.sin(b)));}
        canvas.drawCircle(14,14,7,strokePaint);
        break;
      }
      case BLOCK: {
        canvas.drawCircle(14,14,11,strokePaint);
        // Ten vertices alternate between radius 8 and 3.5, starting straight up at -90 degrees and
        // stepping 36, so i = 0 lands at (14,6) and i = 1 near (16.1,11.2); close joins the last
        // back to the first.
        path.rewind(); for(int i=0;i<10;i++){double a=-Math.PI/2+i*Math.PI/5; float r=i%2==0?8:3.5f; float x=14+(float)(r*Math.cos(a)), y=14+(float)(r*Math.sin(a)); if(i==0)path.moveTo(x,y);else path.lineTo(x,y);} path.close(); canvas.drawPath(path,strokePaint);
        break;
      }
      case CHECK_CIRCLE: canvas.drawCircle(14,14,11,strokePaint); polyline(canvas,8,14,12,18,20,10); break;
      case ARROW_INSIDE_BOX: canvas.drawCircle(14,14,11,strokePaint); line(canvas,8,14,20,14); polyline(canvas,15,9,20,14,15,19); break;
      case TOOL_MOVE_ALL: polyline(canvas,9,3,19,3,25,9,25,19,19,25,9,25,3,19,3,9,9,3); line(canvas,10,10,18,18); line(canvas,18,10,10,18); break;
      case FEEDBACK: canvas.drawCircle(14,14,11,strokePaint); arc(canvas,10,6,18,16,200,280); canvas.drawCircle(14,21,1,fillPaint); break;
      case STAR_FILLED: {
        // The offscreen layer confines the CLEAR transfer mode to this icon's pixels; drawn
        // straight onto the canvas it would also erase whatever lies beneath the icon.
        int sc = canvas.saveLayer(0, 0, 28, 28, null);
        // The cutout paint copies strokePaint for its round caps and joins, then widens to 2.6 so
        // the cut shows clearly through the disc.
        canvas.drawCircle(14,14,11.5f,fillPaint); Paint clear = new Paint(strokePaint); clear.setStrokeWidth(2.6f); clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // restoreToCount composites the layer back, the cleared three-point shape showing as a
        // transparent gap.
        path.rewind(); path.moveTo(8.5f,14.5f); path.lineTo(12.5f,18.5f); path.lineTo(19.5f,10); canvas.drawPath(path, clear); canvas.restoreToCount(sc); break;
      }
      case CODE_FILLED: {
        int sc = canvas.saveLayer(0, 0, 28, 28, null);
        canvas.drawCircle(14,14,11.5f,fillPaint); Paint clear = new Paint(fillPaint); clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The clip keeps the lower oval's cut inside radius 10.1, leaving a 1.4-unit rim of the
        // 11.5 disc; restoreToCount below removes the clip again.
        canvas.drawCircle(14,11,4.2f,clear); path.rewind(); path.addCircle(14,14,10.1f, Path.Direction.CW); canvas.clipPath(path); canvas.drawOval(6.2f,17.2f,21.8f,30.5f,clear);
        canvas.restoreToCount(sc); break;
      }
      case HISTORY: {
        roundRect(canvas,3.5f,15,9,24,1.2f); roundRect(canvas,11.25f,9,16.75f,24,1.2f); roundRect(canvas,19,4,24.5f,24,1.2f); break;
      }
      case SEND: path.rewind(); path.moveTo(3,13); path.lineTo(25,4); path.lineTo(17,25); path.lineTo(13,16); path.close(); canvas.drawPath(path,fillPaint); break;
      case TRASH: line(canvas,4,7,24,7); polyline(canvas,11,7,11,4,17,4,17,7); polyline(canvas,6,7,7.5f,25,20.5f,25,22,7); break;
      // Twelve 17-degree arcs start every 30 degrees, leaving 13-degree gaps between dashes.
      case LOADER: for(int i=0;i<12;i++) canvas.drawArc(3,3,25,25,i*30,17,false,strokePaint); break;
      case REFRESH: arc(canvas,5,5,23,23,200,130);polyline(canvas,20,4,21.5f,8.5f,17,9.5f);arc(canvas,5,5,23,23,20,130);polyline(canvas,8,24,6.5f,19.5f,11,18.5f);break;
      // Types without a case draw nothing.
      default: break;
    }
    canvas.restoreToCount(save);
  }

  public final void line(Canvas c,float x1,float y1,float x2,float y2){c.drawLine(x1,y1,x2,y2,strokePaint);}
  /**
   * Angles are in degrees, clockwise from the positive x axis; useCenter false draws only the open
   * curve.
   */
  public final void arc(Canvas c,float l,float t,float r,float b,float s,float sw){c.drawArc(l,t,r,b,s,sw,false,strokePaint);}
  public final void roundRect(Canvas c,float l,float t,float r,float b,float rr){c.drawRoundRect(l,t,r,b,rr,rr,strokePaint);}
  /**
   * Takes x,y pairs in order and needs an even count of at least two: an odd count reads past the
   * end at p[i+1] and throws. Rewinds the shared path first, so any shape built there before is
   * lost.
   */
  public final void polyline(Canvas c,float... p){path.rewind(); path.moveTo(p[0],p[1]); for(int i=2;i<p.length;i+=2)path.lineTo(p[i],p[i+1]); c.drawPath(path,strokePaint);}

  /**
   * Alpha goes to both paints so strokes and fills fade together; invalidateSelf asks the host to
   * redraw.
   */
  @Override public void setAlpha(int alpha){strokePaint.setAlpha(alpha);fillPaint.setAlpha(alpha);invalidateSelf();}
  @Override public void setColorFilter(ColorFilter colorFilter){strokePaint.setColorFilter(colorFilter);fillPaint.setColorFilter(colorFilter);invalidateSelf();}
  /**
   * Only the strokes and fills cover pixels and the rest of the bounds stays transparent, so the
   * result is reported as translucent.
   */
  @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
  /**
   * Width and height both report size, so the natural shape is square.
   */
  @Override public int getIntrinsicWidth(){return size;}
  @Override public int getIntrinsicHeight(){return size;}
}
