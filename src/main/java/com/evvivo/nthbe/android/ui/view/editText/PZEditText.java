/*
 * Edit text that reports taps on its left or right compound drawable to optional listeners. Only a
 * finger release is checked: a release whose X falls inside a drawable's width from that edge
 * triggers the listener, and the event is then kept from the normal text handling. Without a
 * listener, or when the release lands elsewhere, the event goes to the standard edit text
 * behaviour.
 */
package com.evvivo.nthbe.android.ui.view.editText;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class PZEditText extends AppCompatEditText {

    /**
     * These indexes follow the left, top, right, bottom order of the array returned by
     * getCompoundDrawables.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;

    private PZEditText.DrawableRightListener mRightListener;
    private PZEditText.DrawableLeftListener mLeftListener;

    public PZEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PZEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PZEditText(Context context) {
        // Passes null attributes, so no XML styling applies to a view built this way.
        super(context, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Down and move events always go to the superclass, so only the release is treated as a
        // drawable tap.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if (mRightListener != null) {
                Drawable drawableRight = getCompoundDrawables()[DRAWABLE_RIGHT];
                // Compares the view-relative X with the view's width, so the hit zone holds
                // wherever the view is placed.
                if (drawableRight != null && event.getX() >= (getWidth() - drawableRight.getBounds().width())) {
                    mRightListener.onDrawableRightClick(this);
                    // Returning before super.onTouchEvent skips the edit text's own handling of
                    // this release, such as moving the cursor.
                    return false;
                }
            }

            // The right zone is tested first, so when both zones overlap on a narrow view only the
            // right listener fires.
            if (mLeftListener != null) {
                Drawable drawableLeft = getCompoundDrawables()[DRAWABLE_LEFT];
                // The left zone runs from x 0 up to the drawable's width, for example 0 to 48 px.
                if (drawableLeft != null && event.getX() <= drawableLeft.getBounds().width()) {
                    mLeftListener.onDrawableLeftClick(this);
                    return false;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public interface DrawableLeftListener {
        void onDrawableLeftClick(View view);
    }

    public void setDrawableLeftListener(PZEditText.DrawableLeftListener listener) {
        this.mLeftListener = listener;
    }


    public interface DrawableRightListener {
        void onDrawableRightClick(View view);
    }

    public void setDrawableRightListener(PZEditText.DrawableRightListener listener) {
        this.mRightListener = listener;
    }
}
