/*
 * Shared click listener whose three Object fields are cast differently for each action code. Code
 * 0 toggles a package in a selected set and syncs a checkbox, code 1 saves the routing config with
 * a new mode, code 2 removes one package and saves, and any other code flips an editable rule's
 * enabled flag through an async edit. Saving goes through owner.host.saveRouting, and rule edits
 * run on the view model's executor.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import app.actions.HomeViewModel;
import app.actions.RuleEditSupplier;
import app.actions.TaskRunnable;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RowClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object extra;
    public final Object payload;

    /**
     * Always builds a code 2 listener: extra holds the current config and payload the package to
     * remove.
     */
    public RowClickListener(MainScreen owner, AppRoutingConfig config, String packageName) {
        action = 2;
        target = owner;
        extra = config;
        this.payload = packageName;
    }

    /**
     * Parameters come in the order target, payload, extra, action; swapping payload and extra
     * makes the casts in onClick throw ClassCastException.
     */
    public RowClickListener(Object target, Object payload, Object extra, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                {
                    Set checked = (Set) target;
                    String packageName = (String) this.payload;
                    // remove returns true when the package was present, which deselects it;
                    // otherwise the package is added unless 256 are already selected.
                    if (!checked.remove(packageName)) {
                        // At most 256 apps may be selected
                        if (checked.size() >= 256) {
                            return;
                        }
                        checked.add(packageName);
                    }
                    // The checkbox is set from the set's membership rather than flipped, so it
                    // always matches the set.
                    boolean contains = checked.contains(packageName);
                    ((CheckBox) extra).setChecked(contains);
                    return;
                }
            case 1:
                {
                    MainScreen owner = (MainScreen) target;
                    List packages = ((AppRoutingConfig) this.payload).packages;
                    AppRoutingMode mode = (AppRoutingMode) extra;
                    // Keeps the existing package list and replaces only the mode.
                    AppRoutingConfig config = new AppRoutingConfig(mode, packages);
                    owner.host.saveRouting(config);
                    return;
                }
            case 2:
                {
                    MainScreen owner = (MainScreen) target;
                    AppRoutingConfig current = (AppRoutingConfig) extra;
                    List packages = current.packages;
                    // The list is copied so the current config's list stays unchanged; casting to
                    // String picks remove(Object), which removes the first match, instead of
                    // remove(int).
                    ArrayList list = new ArrayList<>(packages);
                    list.remove((String) this.payload);
                    AppRoutingMode mode = current.mode;
                    AppRoutingConfig config = new AppRoutingConfig(mode, list);
                    owner.host.saveRouting(config);
                    return;
                }
            default:
                {
                    RuleAdapter adapter = (RuleAdapter) target;
                    RuleLine rule = (RuleLine) this.payload;
                    // Clicks on rules that are not editable are ignored.
                    if (rule.editable) {
                        Switch toggle = ((RuleViewHolder) extra).toggle;
                        boolean enable = !rule.enabled;
                        // The switch is flipped at once, before the async edit; operation 3
                        // enables the rule and 4 disables it.
                        toggle.setChecked(enable);
                        HomeViewModel viewModel = ((NthbeActivity) adapter.screen.host.target).viewModel;
                        int operation = enable ? 3 : 4;
                        TaskRunnable onDone = new TaskRunnable(viewModel, 0);
                        String ruleId = rule.id;
                        RuleEditSupplier edit = new RuleEditSupplier(operation, viewModel, ruleId);
                        viewModel.runAsync(viewModel.executor, edit, null, onDone);
                    }
                    return;
                }
        }
    }
}
