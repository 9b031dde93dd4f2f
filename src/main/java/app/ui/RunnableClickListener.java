/*
 * Click listener that runs its Runnable once per click; every mode, including unknown values,
 * takes the same action.run() path.
 */
package app.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    /**
     * The mode is stored but does not change what onClick does.
     */
    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            case 2:
                action.run();
                break;
            default:
                action.run();
                break;
        }
    }
}
