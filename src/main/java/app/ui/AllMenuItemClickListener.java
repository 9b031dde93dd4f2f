/*
 * Menu item listener that resets the main screen's filters to show everything, passing
 * RouteAction.ALL and StatusFilter.ALL to the mode store.
 */
package app.ui;

import android.view.MenuItem;

import app.store.ModeStore;

import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;

public final class AllMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final MainScreen owner;

    public AllMenuItemClickListener(MainScreen owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        MainScreen mainScreen = owner;
        ModeStore activity = mainScreen.modeStore;
        RouteAction ruleAction = RouteAction.ALL;
        activity.applyFilter(ruleAction, StatusFilter.ALL);
        // Returning true tells the menu that the click was handled.
        return true;
    }
}
