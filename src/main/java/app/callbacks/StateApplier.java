/*
 * Consumer whose kind selects one action applied to the accepted object. Kinds 0 and 1 open a URL
 * string, and kind 2 handles a save result for a dialog. Most other kinds mutate an AppState from
 * value. Null counters, policy and entry list are replaced by empty defaults. Page and list
 * results are copied into unmodifiable lists, so later changes to the source lists do not reach
 * the state. Kind 12 and the default both overwrite the whole state with one freshly built by a
 * controller.
 */
package app.callbacks;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.AccountRequestCallback;
import androidx.lifecycle.AndroidViewModel;

import app.account.AccountCore;
import app.dispatch.TaggedDispatcher;
import app.ui.SaveResultHandler;

import app.failure.NetworkException;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.Page;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.PagedList;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class StateApplier implements Consumer {
   public final int kind;
   public final Object value;

   public StateApplier(int kind, Object value) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final void accept(Object o) {
      switch (this.kind) {
         case 0 -> {
            String url = (String)o;
            TaggedDispatcher holder = (TaggedDispatcher)this.value;
            // A plain VIEW intent on the parsed URL, started from the activity held in the
            // dispatcher's target.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            ((NthbeActivity)holder.target).startActivity(intent);
            return;
         }
         case 1 -> {
            String url = (String)o;
            NthbeActivity.openExternalUrl((NthbeActivity)this.value, url);
            return;
         }
         case 2 -> {
            boolean saved = (Boolean)o;
            SaveResultHandler callback = (SaveResultHandler)this.value;
            // Acts only while the anchor view is attached and the dialog is showing; otherwise the
            // result is ignored.
            if (callback.anchor.isAttachedToWindow() && callback.dialog.isShowing()) {
               if (saved) {
                  callback.dialog.dismiss();
                  return;
               }

               // On a failed save the busy flag is cleared, all three buttons are enabled again
               // and the confirm label is restored, so the user can retry.
               callback.busy[0] = false;
               callback.firstButton.setEnabled(true);
               callback.secondButton.setEnabled(true);
               callback.confirmButton.setEnabled(true);
               callback.confirmButton.setText(callback.confirmLabel);
            }

            return;
         }
         case 3 -> {
            List devices = (List)this.value;
            ((AppState)o).setRoutedApps(devices);
            return;
         }
         case 4 -> {
            OutboundMode mode = (OutboundMode)this.value;
            ((AppState)o).outboundMode = mode;
            return;
         }
         case 5 -> {
            AppState state = (AppState)o;
            UpdateStatus updateState = UpdateStatus.DOWNLOADING;
            state.updateInfo = ((UpdateInfo)this.value).withStatus(updateState, 0, null);
            return;
         }
         case 6 -> {
            AppState state = (AppState)o;
            ConnectionState connectionState = (ConnectionState)this.value;
            state.status = connectionState;
            return;
         }
         case 7 -> {
            AppState state = (AppState)o;
            Screen target = (Screen)this.value;
            // Traffic is cleared only on a real screen change; selecting the current screen again
            // keeps it.
            if (state.screen != target) {
               state.traffic = null;
            }

            state.screen = target;
            return;
         }
         case 8 -> {
            AppState state = (AppState)o;
            LongMap ruleSet = (LongMap)this.value;
            // A null map becomes LongMap.EMPTY, so counters is never null after this kind.
            if (ruleSet != null) {
               state.counters = ruleSet;
               return;
            }

            state.counters = LongMap.EMPTY;
            return;
         }
         case 9 -> {
            AppState state = (AppState)o;
            AppRoutingConfig selection = (AppRoutingConfig)this.value;
            // A null policy becomes mode ALL with an empty app list.
            if (selection != null) {
               state.policy = selection;
               return;
            }

            state.policy = new AppRoutingConfig(AppRoutingMode.ALL, Collections.emptyList());
            return;
         }
         case 10 -> {
            AppState state = (AppState)o;
            ConnectionFilter sortOrder = (ConnectionFilter)this.value;
            state.connectionFilter = sortOrder;
            // A new filter resets the limit to 100 and clears traffic.
            state.limit = Math.max(100, 100);
            state.traffic = null;
            return;
         }
         case 11 -> {
            AppState state = (AppState)o;
            EntryList index = (EntryList)this.value;
            if (index != null) {
               state.entryList = index;
               return;
            }

            state.entryList = EntryList.EMPTY;
            return;
         }
         case 12 -> {
            // Replaces every field of the accepted state with a state freshly built by the session
            // callback's controller.
            MainViewModel.copyState((AppState)o, ((SessionCallback)this.value).controller.buildState());
            return;
         }
         case 13 -> {
            AppState state = (AppState)o;
            // Applies a page of routes: locked and online end false, busy becomes true, index
            // takes the page total and paused takes hasMore.
            state.locked = false;
            Page result = (Page)this.value;
            List devices = result.items;
            // The copy keeps later changes to result.items out of state.routes.
            state.routes = Collections.unmodifiableList(new ArrayList<>(devices));
            state.busy = true;
            state.index = result.total;
            state.paused = result.hasMore;
            state.online = false;
            return;
         }
         case 14 -> {
            AppState state = (AppState)o;
            state.loading = false;
            PagedList result = (PagedList)this.value;
            List servers = result.items;
            state.entries = Collections.unmodifiableList(new ArrayList<>(servers));
            // Same pattern as kind 13 for entries: loading ends, checked is set, offset takes the
            // count and expanded takes hasMore.
            state.checked = true;
            state.offset = result.count;
            state.expanded = result.hasMore;
            return;
         }
         case 15 -> {
            AppState state = (AppState)o;
            AndroidViewModel controller = (MainViewModel)((AccountRequestCallback)this.value).model;
            // All three texts come from the application's resources, with OK as the third string.
            state.setAccount(
               controller.getApplication().getString(R.string.content_update_failed_title),
               controller.getApplication().getString(R.string.content_update_failed_body),
               controller.getApplication().getString(R.string.action_ok)
            );
         }
         case 16 -> {
            AppState state = (AppState)o;
            SessionErrorCallback service = (SessionErrorCallback)this.value;
            // Unlike kind 15, this also ends loading and passes null as the third string.
            state.loading = false;
            AndroidViewModel controller = service.controller;
            state.setAccount(
               controller.getApplication().getString(R.string.account_data_unavailable_title),
               controller.getApplication().getString(R.string.account_data_unavailable_body),
               null
            );
         }
         case 17 -> {
            AppState state = (AppState)o;
            Throwable error = (Throwable)this.value;
            // True only for a NetworkException with errorCode -4; any other throwable, including
            // null, clears hasError.
            state.hasError = error instanceof NetworkException && ((NetworkException)error).errorCode == -4;
            return;
         }
         case 18 -> {
            AppState state = (AppState)o;
            AccountRequestCallback holder = (AccountRequestCallback)this.value;
            // Loading ends, and the account and its recovery flag are both read from the
            // controller's backend holder.
            state.autoStart = false;
            MainViewModel controller = (MainViewModel)holder.model;
            // The profile comes from currentAccount, and notified comes from describing the native
            // backend's shared account.
            state.setProfile(controller.backendHolder.currentAccount());
            state.notified = AccountCore.describe(((NthbeNativeAccountBackend)controller.backendHolder.target).sharedAccount);
            return;
         }
         case 19 -> {
            AppState state = (AppState)o;
            Credentials notice = (Credentials)this.value;
            state.credentials = notice;
            return;
         }
         default -> {
            // Same as kind 12, except that value is a SessionErrorCallback.
            MainViewModel.copyState((AppState)o, ((SessionErrorCallback)this.value).controller.buildState());
            return;
         }
      }
   }
}
