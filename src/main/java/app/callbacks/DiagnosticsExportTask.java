/*
 * A Runnable with two jobs, chosen by constructor. Kind 0 exports diagnostics through the settings
 * store with a fixed version label and the given details, then posts a DialogTask with the index,
 * a cancel flag and the file to the view model's main handler. Kind 1 shows a single-choice dialog
 * of items, routing clicks to a DialogClickListener that gets the matching int values. The fields
 * are loosely typed and cast per kind.
 */
package app.callbacks;

import androidx.appcompat.app.AlertDialog;
import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.nthbe.R;

import logging.Log2;
import app.ui.DialogClickListener;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.CancellationException;

public final class DiagnosticsExportTask implements Runnable {

    /**
     * target is a MainViewModel for kind 0 and a ConnectionsActivity for kind 1. names is the
     * version label or the item labels, and values is the details string or the item values.
     */
    public final Object target;
    public final Serializable names;
    public final int index;
    public final Serializable values;
    public final int kind;

    public DiagnosticsExportTask(int index, MainViewModel mainViewModel, String details) {
        this.kind=0;
        this.target= mainViewModel;
        this.names="2.0.13 (577)";
        this.values=details;
        this.index =index;
    }

    public DiagnosticsExportTask(ConnectionsActivity screen, CharSequence[] items, int checkedItem, int[] itemValues) {
        this.kind=1;
        this.target = screen;
        this.names = items;
        this.index= checkedItem;
        this.values= itemValues;
    }


    @Override
    public final void run() {
        switch(this.kind){
            case 0:{
                final String version =(String) this.names;
                final String details=(String) this.values;
                final MainViewModel mainViewModel =
                        (MainViewModel) this.target;
                final int index = this.index;
                mainViewModel.getClass();
                boolean cancelled = false;
                File file = null;
                // Cancellation sets the flag, and any other runtime failure is logged with the
                // file left null. The DialogTask is posted in each of these outcomes, so the main
                // thread gets a result.
                try {
                    file = mainViewModel.settingsStore.exportDiagnostics(version, details);
                }
                catch (CancellationException ignored) {
                    cancelled = true;
                }
                catch (RuntimeException e) {
                    Log2.d("Diagnostics export failed: %s", e.getMessage());
                }
                mainViewModel.mainHandler.post(new DialogTask(mainViewModel, index,cancelled,file,1));
                return;
            }
            default: {
                // Single-choice list dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ((ConnectionsActivity) this.target).getContext());
                builder.setTitle(R.string.settings_module_title);
                DialogClickListener listener = new DialogClickListener(
                                (ConnectionsActivity) this.target,
                                (int[]) this.values,5);
                // index is the preselected item. Cancel just closes the dialog.
                builder.setSingleChoiceItems((CharSequence[]) this.names, this.index, listener);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }

        }
    }
}
