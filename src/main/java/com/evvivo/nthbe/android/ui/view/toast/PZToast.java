/*
 * Shows a short centred toast built from a custom layout with an icon and a message. The check
 * flag picks the icon: "NO" shows ic_mark, while "YES" and "LOADDING" both show ic_check.
 */
package com.evvivo.nthbe.android.ui.view.toast;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.nthbe.android.R;

public class PZToast {

    /**
     * check must not be null, because equals is called on it.
     */
    public static void show(Activity activity, String msg, String check) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_toast, null);

        // set a message
        ImageView icon = (ImageView)layout.findViewById(R.id.toast_icon);
        TextView body = (TextView)layout.findViewById(R.id.toast_body);
        // Any other check value leaves the icon as the layout defines it.
        if(check.equals("NO")) {
            icon.setImageResource(R.drawable.ic_mark);
        }else if(check.equals("YES")) {
            icon.setImageResource(R.drawable.ic_check);
        }
        else if(check.equals("LOADDING")) {
            icon.setImageResource(R.drawable.ic_check);
        }



        body.setText(msg);

        Toast toast = new Toast(activity);
        // The toast is centred vertically with no offsets and shown for the short duration.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
