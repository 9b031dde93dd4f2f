/*
 * Stores app routing rules when its dialog button is tapped: it builds a new AppRoutingConfig from
 * the original config's mode and the edited package set and hands it to the screen's controller.
 */
package app.ui;

import android.content.DialogInterface;

import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;

import java.util.Set;
import java.util.TreeSet;

public final class RuleSaveListener2 implements DialogInterface.OnClickListener {
    public final MainScreen screen;
    public final AppRoutingConfig config;
    public final Set selected;


    public RuleSaveListener2(final MainScreen mainScreen, final AppRoutingConfig config, final TreeSet selected) {
        this.screen = mainScreen;
        this.config = config;
        this.selected = selected;
    }


    @Override
    public void onClick(android.content.DialogInterface dialogInterface, int i2) {
        MainScreen mainScreen = this.screen;
        AppRoutingConfig saved_rules_tmp = this.config;
        Set<String> rule_package_names = this.selected;
        // The mode comes from the original config; only the packages change.
        AppRoutingConfig routingConfig = new AppRoutingConfig(saved_rules_tmp.effectiveMode(), rule_package_names);
        mainScreen.controller.saveAppRoutingConfig(routingConfig);
    }
}
