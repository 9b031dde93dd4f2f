/*
 * Handles row clicks, choosing the action by the discriminator given at construction. Kind 0
 * toggles a string in a shared set and syncs a checkbox. Kinds 1 and 2 rebuild an app routing
 * config and apply it through the activity's dispatcher. Any other kind flips a custom rule's
 * switch and queues the edit on the view model's background executor. Owner, target and item are
 * untyped and cast per case, so the constructor arguments must match the discriminator.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import app.callbacks.MainViewModel;
import app.callbacks.RuleEditSupplier;
import app.callbacks.TunnelTask;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ActionClickListener implements View.OnClickListener {
    public final int discriminator;
    public final Object owner;
    public final Object target;
    public final Object item;

    /**
     * Sets up kind 2, which removes the given app string from the config's app list.
     */
    public ActionClickListener(ConnectionsActivity theme, AppRoutingConfig selection, String permission) {
        this.discriminator = 2;
        this.owner = theme;
        this.target = selection;
        this.item = permission;
    }

    /**
     * The second argument becomes item and the third becomes target, the reverse of the parameter
     * order.
     */
    public ActionClickListener(Object set, Object value, Object box, int i) {
        this.discriminator = i;
        this.owner = set;
        this.item = value;
        this.target = box;
    }

    @Override
    public void onClick(View view) {
        switch (discriminator) {
            case 0:
                Set selected = (Set) owner;
                String permission = (String) item;

                // A click removes an existing entry; otherwise the entry is added only while the
                // set holds fewer than 256 items. With 256 already selected, 256 + 1 exceeds the
                // cap, so the method returns and the checkbox is not updated.
                if (!selected.remove(permission)) {
                    if (!(selected.size() + 1 <= 256)) {
                        return;
                    }
                    selected.add(permission);
                }
                ((CheckBox) target).setChecked(selected.contains(permission));
                return;
            case 1:
                ConnectionsActivity theme = (ConnectionsActivity) owner;
                theme.getClass();
                AppRoutingConfig planSelection = (AppRoutingConfig) item;
                List features = planSelection.apps;
                AppRoutingMode plan2 = (AppRoutingMode) target;
                // Keeps the app list from item but takes the mode from target.
                AppRoutingConfig planSelection2 = new AppRoutingConfig(plan2, features);
                theme.dispatcher.applyAppRules(planSelection2);
                return;
            case 2:
                ConnectionsActivity theme2 = (ConnectionsActivity) owner;
                theme2.getClass();
                AppRoutingConfig planSelection3 = (AppRoutingConfig) target;
                List list2 = planSelection3.apps;
                // The list is copied so the config in target keeps its own app list. The new
                // config keeps the old mode.
                List list = new ArrayList(list2);
                list.remove((String) item);
                AppRoutingMode plan3 = planSelection3.mode;
                AppRoutingConfig planSelection4 = new AppRoutingConfig(plan3, list);
                theme2.dispatcher.applyAppRules(planSelection4);
                return;
            default:
                RouteListAdapter adapter = (RouteListAdapter) owner;
                adapter.getClass();
                RuleLine serverDraft = (RuleLine) item;
                // Only custom rules react; for any other rule the click does nothing.
                if (serverDraft.custom) {
                    RouteRowHolder holder = (RouteRowHolder) target;
                    Switch sw = holder.switchBtn;
                    // The rule's enabled flag is not changed here. The switch shows the flipped
                    // value, and the view model is asked for action 3 to enable or action 4 to
                    // disable, with serverDraft.raw.
                    boolean nextActive = !serverDraft.enabled;
                    sw.setChecked(nextActive);

                    MainViewModel vm = ((NthbeActivity) adapter.screen.dispatcher.target).viewModel;
                    int action = nextActive ? 3 : 4;
                    Objects.requireNonNull(vm);
                    TunnelTask stateBuilder = new TunnelTask(vm, 0);
                    RuleEditSupplier effect = new RuleEditSupplier(action, vm, serverDraft.raw);
                    vm.enqueue(vm.backgroundExecutor, effect, null, stateBuilder);
                }
                break;
        }
    }
}
