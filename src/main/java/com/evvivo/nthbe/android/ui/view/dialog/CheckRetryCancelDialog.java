/*
 * Shows a full-width dialog with check, retry and cancel actions and forwards each tap to a
 * caller-supplied listener. The constructor stores the listener, and onCreate inflates the layout,
 * wires the three text views to this dialog's onClick and sizes the window. onClick then maps the
 * tapped view's id to the matching listener method.
 */
package com.evvivo.nthbe.android.ui.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.evvivo.nthbe.android.R;

public class CheckRetryCancelDialog extends AppCompatDialog implements View.OnClickListener {

    private Context context;
    private ClickListener listener;

    /**
     * Only onRetry must be implemented, while onCheck and onCancel default to doing nothing, so
     * callers can ignore those two taps.
     */
    public interface ClickListener {
        default void onCheck() {
        }
        void onRetry();
        default void onCancel() {
        }
    }

    public CheckRetryCancelDialog(Context context, ClickListener listener) {
        super(context, R.style.dialogstyle);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // None of the branches dismisses the dialog, so closing it is left to the listener.
        switch (view.getId()) {
            case R.id.textview_check:
                listener.onCheck();
                break;
            case R.id.textview_retry:
                listener.onRetry();
                break;
            case R.id.textview_cancel:
                listener.onCancel();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_retry_cancel);

        TextView check = (TextView) findViewById(R.id.textview_check);
        TextView retry = (TextView) findViewById(R.id.textview_retry);
        TextView cancel = (TextView) findViewById(R.id.textview_cancel);

        check.setOnClickListener(this);
        retry.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Touches outside the dialog do not close it, so the window closes only through an
        // explicit dismiss.
        setCanceledOnTouchOutside(false);

        // Full-width dialog pushed to the bottom of the screen
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        // The context must be an Activity, or this cast throws ClassCastException, and getHeight
        // returns the display height in pixels.
        int height = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        lp.y = height;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // lp is the window's own attributes object, so the edits above are kept for when the
        // window is laid out.
        this.onWindowAttributesChanged(lp);

    }
}
