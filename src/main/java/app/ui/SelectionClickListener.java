/*
 * Applies a routing selection through the owner's dispatcher when a dialog button or item is
 * clicked.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.DialogInterface;

import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;

import java.util.Set;
import java.util.TreeSet;

public final class SelectionClickListener implements DialogInterface.OnClickListener {
    public final Set items;
    public final ConnectionsActivity owner;
    public final AppRoutingConfig selection;

    public SelectionClickListener(ConnectionsActivity connectionsActivity, AppRoutingConfig selection, TreeSet treeSet) {
        this.owner = connectionsActivity;
        this.selection = selection;
        this.items = treeSet;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The clicked position is ignored. A new config pairs the original mode with the held item
        // set, leaving the stored selection object untouched.
        AppRoutingConfig selection = new AppRoutingConfig(this.selection.mode, this.items);
        this.owner.dispatcher.applyAppRules(selection);
    }
}
