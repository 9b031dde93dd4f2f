package com.calrito.lib.framework.activity;

import androidx.activity.OnBackPressedCallback;

/** Back on a list screen does what its back button does. */
public class BackPressedHandler extends OnBackPressedCallback {

    private final PuzzPTRListActivity<?> activity;

    public BackPressedHandler(PuzzPTRListActivity<?> activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.clickBack(PuzzPTRListActivity.getAbBack(activity));
    }
}
