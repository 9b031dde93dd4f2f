/*
 * Forwards an AdapterView selection, with its position and row id, to the list screen's
 * onPItemSelected.
 */
package com.calrito.lib.framework.activity;

import android.view.View;
import android.widget.AdapterView;

/** Hands a list row's selection to its screen. */
public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private final PuzzPTRListActivity<?> activity;

    public ItemSelectedListener(PuzzPTRListActivity<?> activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.onPItemSelected(parent, view, position, id);
    }

    /**
     * When the selection becomes empty, nothing reaches the screen.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
