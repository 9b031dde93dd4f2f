/*
 * Shows a centred notice dialog with one message, an OK button and a close icon. The message is
 * fixed in the constructor and the button text defaults to a localized string. Both can only take
 * effect if set before onCreate, which runs when the dialog is first shown. buttonClick and
 * setButtonTxt return the dialog so calls can be chained.
 */
package com.evvivo.nthbe.android.ui.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.calrito.lib.util.PZRes;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.constant.PZLang;

public class SystemDialog extends AppCompatDialog implements View.OnClickListener {

    private Context context;
    private String result;
    private OnClickListener listener;
    private Button dialogButton;
    private String buttonTxt;

    public interface OnClickListener {
        void onClick(SystemDialog dialog);
    }

    public SystemDialog(Context context, String result) {
        super(context, R.style.dialogstyle_system_noti);
        this.result = result;
        this.context = context;
        // Default button label, which setButtonTxt can replace before the dialog is shown.
        this.buttonTxt = PZLang.forKey("GOT_THAT");
    }

    /**
     * With a listener set, the OK button calls it instead of closing the dialog, and the dialog is
     * passed in so the listener can dismiss it.
     */
    public SystemDialog buttonClick(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The close icon dismisses the dialog regardless of any listener.
            case R.id.image_button:
                dismiss();
                break;
            case R.id.button_ok:
                if(listener != null) {
                    listener.onClick(this);
                } else {
                    dismiss();
                }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_system_noti);

        ImageButton confirmClose = (ImageButton) findViewById(R.id.image_button);
        dialogButton = (Button) findViewById(R.id.button_ok);
        TextView resultTxt = (TextView) findViewById(R.id.text_dialog_system);

        resultTxt.setTextColor(PZRes.idForColor(R.color.textColor1));
        resultTxt.setText(result);
        // buttonTxt is read here, so a setButtonTxt call made after the dialog has been created
        // does not change the label.
        dialogButton.setText(this.buttonTxt);

        confirmClose.setOnClickListener(this);
        dialogButton.setOnClickListener(this);


        Window window = this.getWindow();
        // The context must be an Activity for this cast, and the width is the display width in
        // pixels.
        int width=((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The dialog takes 90% of the display width, for example 1080 px gives (int) 972.0, which
        // is 972 px.
        lp.width = (int) (width*0.9);
        window.setAttributes(lp);
    }

    public SystemDialog setButtonTxt(String value) {
        this.buttonTxt = value;
        return this;
    }
}
