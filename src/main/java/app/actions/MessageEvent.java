/*
 * Consumer whose kind selects one action on the accepted value, with cases 0 to 19 plus a default.
 * Kinds 0 and 1 open a URL string, and kind 2 updates a progress dialog from a Boolean. Every
 * later kind changes the AppState it is given, using the fixed payload. These changes copy a value
 * in, swap a null payload for an empty default, store a fetched page, fill account text from
 * string resources, or replace the whole state with one rebuilt by the view model.
 */
package app.actions;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.widget.AccountRequestCallback;

import app.icons.AccountHolder;
import app.failure.NetworkException;
import app.store.ModeStore;
import app.ui.IconType;
import app.ui.MainScreen;
import app.ui.ProgressDialogHolder;
import app.util.BackendStatus;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.Page;
import com.evvivo.nthbe.android.nthbe.domain.PagedList;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class MessageEvent implements Consumer {
    /**
     * Fixed argument set at construction; its type depends on kind. The value passed to accept is
     * the URL string, the Boolean, or the AppState to change.
     */
    public final Object payload;
    public final int kind;

    public MessageEvent(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                ModeStore store = (ModeStore) this.payload;
                store.getClass();
                // The string is parsed as a URI and sent as an ACTION_VIEW intent through the
                // store's activity.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                ((NthbeActivity) store.activity).startActivity(intent);
                return;
            case 1:
                String str2 = (String) obj;
                NthbeActivity.openUrl((NthbeActivity) this.payload, str2);
                return;
            case 2:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                ProgressDialogHolder progressDialogHolder = (ProgressDialogHolder) this.payload;
                MainScreen mainScreen = progressDialogHolder.screen;
                // Nothing is touched once the screen has left the window or the dialog is no
                // longer showing.
                if (mainScreen.isAttachedToWindow()) {
                    Dialog dialog = progressDialogHolder.dialog;
                    if (dialog.isShowing()) {
                        // True closes the dialog. False clears flags[0], re-enables all three
                        // buttons and restores the action button's icon and label so it can be
                        // pressed again.
                        if (booleanValue) {
                            dialog.dismiss();
                            return;
                        }
                        progressDialogHolder.flags[0] = false;
                        progressDialogHolder.positiveButton.setEnabled(true);
                        progressDialogHolder.negativeButton.setEnabled(true);
                        Button button = progressDialogHolder.actionButton;
                        button.setEnabled(true);
                        button.setText(mainScreen.icon(IconType.PAPER_PLANE, mainScreen.getString(2131624415)));
                        return;
                    }
                    return;
                }
                return;
            case 3:
                ((AppState) obj).outboundMode = (OutboundMode) this.payload;
                return;
            case 4:
                ((AppState) obj).updateInfo = ((UpdateInfo) this.payload).withStatus(UpdateStatus.DOWNLOADING, 0, null);
                return;
            case 5:
                ((AppState) obj).vpnState = (ConnectionState) this.payload;
                return;
            case 6:
                AppState appState = (AppState) obj;
                Screen screen = appState.screen;
                Screen screen2 = (Screen) this.payload;
                // Traffic data is cleared only on an actual screen change; setting the same screen
                // again keeps it.
                if (screen != screen2) {
                    appState.traffic = null;
                }
                appState.screen = screen2;
                return;
            case 7:
                AppState appState2 = (AppState) obj;
                LongMap longMap = (LongMap) this.payload;
                // A null payload becomes LongMap.EMPTY, so this case never stores null in
                // networkMode.
                if (longMap == null) {
                    appState2.getClass();
                    longMap = LongMap.EMPTY;
                }
                appState2.networkMode = longMap;
                return;
            case 8:
                AppState appState3 = (AppState) obj;
                AppRoutingConfig appRoutingConfig = (AppRoutingConfig) this.payload;
                // A null payload becomes routing mode ALL with an empty app list.
                if (appRoutingConfig == null) {
                    appState3.getClass();
                    appRoutingConfig = new AppRoutingConfig(AppRoutingMode.ALL, Collections.emptyList());
                }
                appState3.routing = appRoutingConfig;
                return;
            case 9:
                AppState appState4 = (AppState) obj;
                appState4.connectionFilter = (ConnectionFilter) this.payload;
                // Changing the connection filter resets maxRows to 100 and drops current traffic
                // data.
                appState4.maxRows = Math.max(100, 100);
                appState4.traffic = null;
                return;
            case 10:
                AppState appState5 = (AppState) obj;
                EntryList entryList = (EntryList) this.payload;
                // A null payload falls back to EntryList.EMPTY.
                if (entryList == null) {
                    appState5.getClass();
                    entryList = EntryList.EMPTY;
                }
                appState5.stage = entryList;
                return;
            case 11:
                ((AppState) obj).setRoutedApps((List) this.payload);
                return;
            case 12:
                // Overwrites the whole state with a fresh one built by the view model, reached
                // here through a StateHolder; the default case does the same through a
                // ViewModelHolder.
                HomeViewModel.copyState((AppState) obj, ((StateHolder) this.payload).viewModel.buildState());
                return;
            case 13:
                AppState appState6 = (AppState) obj;
                appState6.busy = false;
                Page page = (Page) this.payload;
                List list = page.items;
                // Items are copied into a new list and wrapped as unmodifiable, so later changes
                // to the Page's list do not reach the state.
                appState6.serverList = Collections.unmodifiableList(new ArrayList(list));
                appState6.dirty = true;
                appState6.pageIndex = page.total;
                appState6.syncing = page.hasMore;
                appState6.paused = false;
                return;
            case 14:
                AppState appState7 = (AppState) obj;
                appState7.loading = false;
                PagedList pagedList = (PagedList) this.payload;
                List list2 = pagedList.items;
                // The same copy is made for routes. online becomes true, and retryCount and
                // checked take the page's count and hasMore.
                appState7.routes = Collections.unmodifiableList(new ArrayList(list2));
                appState7.online = true;
                appState7.retryCount = pagedList.count;
                appState7.checked = pagedList.hasMore;
                return;
            case 15:
                AppState appState8 = (AppState) obj;
                HomeViewModel homeViewModel = (HomeViewModel) ((AccountRequestCallback) this.payload).model;
                // Fills the three account texts from string resources of the HomeViewModel's
                // context; the last one is the done label.
                appState8.setAccount(homeViewModel.c().getString(2131624163), homeViewModel.c().getString(2131624162), homeViewModel.c().getString(R.string.done));
                return;
            case 16:
                AppState appState9 = (AppState) obj;
                ViewModelHolder viewModelHolder = (ViewModelHolder) this.payload;
                viewModelHolder.getClass();
                appState9.loading = false;
                // Ends loading and sets two account texts, with the third left null.
                appState9.setAccount(viewModelHolder.viewModel.c().getString(2131624422), viewModelHolder.viewModel.c().getString(2131624365), null);
                return;
            case 17:
                AppState appState10 = (AppState) obj;
                Throwable th = (Throwable) this.payload;
                // True only for a NetworkException whose errorCode is -4; any other throwable sets
                // hasError to false.
                appState10.hasError = (th instanceof NetworkException) && ((NetworkException) th).errorCode == -4;
                return;
            case 18:
                AppState appState11 = (AppState) obj;
                AccountRequestCallback request = (AccountRequestCallback) this.payload;
                request.getClass();
                appState11.autoStart = false;
                HomeViewModel homeViewModel2 = (HomeViewModel) request.model;
                AccountHolder accountHolder = homeViewModel2.backendHolder;
                // The profile comes from the backend holder, and the notified flag is read from
                // the native backend's runtime.
                appState11.setProfile(accountHolder.currentProfile());
                appState11.notified = BackendStatus.isNotified(((NthbeNativeAccountBackend) accountHolder.backend).runtime);
                return;
            case 19:
                ((AppState) obj).credentials = (Credentials) this.payload;
                return;
            default:
                AppState appState12 = (AppState) obj;
                HomeViewModel.copyState(appState12, ((ViewModelHolder) this.payload).viewModel.buildState());
                return;
        }
    }
}
