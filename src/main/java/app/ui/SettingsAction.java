/*
 * Runs one settings-screen action picked by the code passed at construction; codes 0 to 13 each
 * have a branch, and any other code opens the mesh screen. Navigation goes through the owner's
 * modeStore, and some branches reach the activity's viewModel through modeStore.activity. Other
 * branches build and show dialogs: a rules-action choice, a mode dialog kept in
 * owner.activeDialog, a language choice, a full-screen feedback form, a full-screen settings view
 * and a redeem prompt. The owner supplies the state, colors, view factories and dp conversion used
 * to build them.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.c_2;
import androidx.appcompat.app.g;
import androidx.appcompat.app.p_2;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;

import app.actions.AccountSyncTask;
import app.actions.DialogTaskRunnable;
import app.actions.HomeViewModel;

import controller.ModeStore;

public final class SettingsAction
implements Runnable {
    public final int action;
    public final MainScreen owner;

    public SettingsAction(MainScreen owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                this.owner.modeStore.navigate(Screen.RULES);
                return;
            }
            case 1: {
                AppState state = this.owner.appState;
                // Nothing is shown when there is no app state or the summary is not active.
                if (state != null) {
                    ServerSummary summary = state.summary;
                    if (summary.active) {
                        // Row index to mode value: row 0 gives 1, row 1 gives 3 and row 2 gives 2,
                        // the same order the preselection below follows.
                        int[] modes = {1, 3, 2};
                        Context context = this.owner.getContext();
                        g builder = new g(context);
                        builder.g(2131624438);
                        String[] labels = {this.owner.text(R.string.nthbe_prefs_app_policy_direct), this.owner.text(2131624358), this.owner.text(2131624370)};
                        int generation = summary.rulesFinalAction;
                        // Maps the rules final action to the preselected row: 3 selects row 1, 2
                        // selects row 2, and any other value falls back to row 0.
                        int checked = 2;
                        if (generation == 3) {
                            checked = 1;
                        } else if (generation != 2) {
                            checked = 0;
                        }
                        // The listener receives the row-to-mode table together with the current
                        // final action value.
                        ChoiceClickListener listener = new ChoiceClickListener(this.owner, modes, generation);
                        // Labels, listener and preselected row are written into the builder's
                        // parameter object, with its flag s set, before the cancel button is added
                        // and the dialog shown.
                        c_2 params = (c_2) builder.b;
                        params.o = labels;
                        params.q = listener;
                        params.t = checked;
                        params.s = true;
                        builder.e(R.string.cancel);
                        builder.h();
                    }
                }
                return;
            }
            case 2: {
                Dialog dialog = this.owner.activeDialog;
                // Only one mode dialog at a time: a new one is built only when none is stored or
                // the stored one is no longer showing.
                if (dialog == null || !dialog.isShowing()) {
                    Context context = this.owner.getContext();
                    ModeStore modeStore = this.owner.modeStore;
                    ModeStoreAction storeAction = new ModeStoreAction(modeStore, 0);
                    ModeStoreCallback storeCallback = new ModeStoreCallback(modeStore, 0);
                    ActionDialog modeDialog = new ActionDialog(context, storeAction, storeCallback);
                    // The dialog is stored before it is shown, so a repeated tap finds it showing
                    // and does nothing.
                    this.owner.activeDialog = modeDialog;
                    modeDialog.setOnDismissListener(new DialogDismissListener(this.owner, modeDialog));
                    modeDialog.show();
                }
                return;
            }
            case 3: {
                this.owner.modeStore.navigate(Screen.PLANS);
                return;
            }
            case 4: {
                // Same navigation as action 3, followed by an account fetch on the activity's view
                // model with a null argument.
                ModeStore modeStore = this.owner.modeStore;
                modeStore.navigate(Screen.PLANS);
                ((NthbeActivity) modeStore.activity).viewModel.fetchAccount(null);
                return;
            }
            case 5: {
                // tags and labels are parallel arrays, and index 0 holds the empty tag.
                String[] tags = {"", "en", "zh-CN", "zh-TW"};
                CharSequence[] labels = {this.owner.text(2131624203), this.owner.text(2131624201), this.owner.text(2131624202), this.owner.text(2131624204)};
                String currentTag = p_2.b().b();
                int checked = 0;
                // The loop starts at 1, so the empty tag is only the default: an empty current tag
                // matches nothing and leaves row 0, while a current tag of zh-cn matches index 2
                // because case is ignored.
                for (int index = 1; index < 4; index++) {
                    if (currentTag.equalsIgnoreCase(tags[index])) {
                        checked = index;
                    }
                }
                Context context = this.owner.getContext();
                g builder = new g(context);
                builder.g(2131624200);
                // The listener receives the tag array, which runs parallel to the labels, so a row
                // index lines up with a tag.
                DialogClickListener listener = new DialogClickListener(this.owner, tags, 1);
                c_2 params = (c_2) builder.b;
                params.o = labels;
                params.q = listener;
                params.t = checked;
                params.s = true;
                builder.e(android.R.string.cancel);
                builder.h();
                return;
            }
            case 6: {
                AppState state = this.owner.appState;
                // A refresh is requested unless an update check is already CHECKING or the update
                // info reports work in progress; with no app state at all the refresh is still
                // requested.
                if (state == null || state.updateState != UpdateCheckState.CHECKING) {
                    UpdateInfo updateInfo = state == null ? null : state.updateInfo;
                    if (updateInfo == null || !updateInfo.isInProgress()) {
                        ((NthbeActivity) this.owner.modeStore.activity).viewModel.requestRefresh(true, true);
                    }
                }
                return;
            }
            case 7: {
                Context context = this.owner.getContext();
                Dialog dialog = new Dialog(context);
                LinearLayout root = this.owner.createColumn();
                int backgroundColor = this.owner.backgroundColor;
                root.setBackgroundColor(backgroundColor);
                root.setPadding(this.owner.dp(18.0f), this.owner.dp(9.0f), this.owner.dp(18.0f), this.owner.dp(20.0f));
                LinearLayout header = this.owner.createRow();
                // 16 is Gravity.CENTER_VERTICAL.
                header.setGravity(16);
                View spacer = new View(this.owner.getContext());
                int spacerSize = this.owner.dp(46.0f);
                // An empty 46dp spacer on the left balances the 46dp close button on the right, so
                // the weighted title between them stays centered.
                header.addView(spacer, new LinearLayout.LayoutParams(spacerSize, spacerSize));
                String title = this.owner.text(R.string.feedback_title);
                int primaryTextColor = this.owner.primaryTextColor;
                TextView titleView = this.owner.createTitle(title, 18.0f, primaryTextColor, 600);
                titleView.setGravity(17);
                int titleHeight = this.owner.dp(46.0f);
                header.addView(titleView, new LinearLayout.LayoutParams(0, titleHeight, 1.0f));
                ImageButton closeButton = this.owner.createIconButton(IconType.CLOSE, R.string.close, primaryTextColor);
                closeButton.setPadding(this.owner.dp(14.0f), this.owner.dp(14.0f), this.owner.dp(14.0f), this.owner.dp(14.0f));
                int cardColor = this.owner.cardColor;
                closeButton.setBackground(this.owner.roundedBackground(cardColor, 0, 50.0f));
                int closeSize = this.owner.dp(46.0f);
                header.addView(closeButton, new LinearLayout.LayoutParams(closeSize, closeSize));
                root.addView(header, MainScreen.fullWidthParams());
                ScrollView scrollView = this.owner.createScrollView();
                LinearLayout content = this.owner.createColumn();
                content.setPadding(this.owner.dp(2.0f), this.owner.dp(24.0f), this.owner.dp(2.0f), this.owner.dp(8.0f));
                content.addView(this.owner.createTitle(this.owner.text(R.string.feedback_heading), 20.0f, primaryTextColor, 600), MainScreen.fullWidthParams());
                String intro = this.owner.text(R.string.feedback_description);
                int secondaryTextColor = this.owner.secondaryTextColor;
                TextView introView = this.owner.createLabel(intro, 14.0f, secondaryTextColor, false);
                int introMargin = this.owner.dp(8.0f);
                LinearLayout.LayoutParams introParams = MainScreen.fullWidthParams();
                introParams.topMargin = introMargin;
                content.addView(introView, introParams);
                EditText input = this.owner.createInput(R.string.feedback_hint, 147457);
                input.setTag("feedback-entry");
                input.setSingleLine(false);
                input.setTextSize(14.0f);
                // 48 is Gravity.TOP, so multi-line text starts at the top of the 210dp box.
                input.setGravity(48);
                input.setHintTextColor(MainScreen.withAlpha(secondaryTextColor, 184));
                input.setPadding(this.owner.dp(15.0f), this.owner.dp(13.0f), this.owner.dp(15.0f), this.owner.dp(13.0f));
                input.setBackground(this.owner.roundedBackground(cardColor, MainScreen.withAlpha(primaryTextColor, 36), 8.0f));
                // The 300-character cap matches the denominator shown in the counter label below.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
                int inputMargin = this.owner.dp(20.0f);
                LinearLayout.LayoutParams inputParams = MainScreen.fixedHeightParams(this.owner.dp(210.0f));
                inputParams.topMargin = inputMargin;
                content.addView(input, inputParams);
                TextView counter = this.owner.createLabel("0 / 300", 12.0f, secondaryTextColor, false);
                // Tabular figures give every digit the same width, so the counter does not shift
                // as the count changes.
                counter.setFontFeatureSettings("tnum");
                // 8388613 is Gravity.END.
                counter.setGravity(8388613);
                int counterMargin = this.owner.dp(6.0f);
                LinearLayout.LayoutParams counterParams = MainScreen.fullWidthParams();
                counterParams.topMargin = counterMargin;
                content.addView(counter, counterParams);
                AppState state = this.owner.appState;
                // identity stays empty when there is no app state or no profile.
                TunnelProfile profile = state == null ? null : state.profile;
                String identity = "";
                if (profile != null) {
                    identity = profile.name;
                }
                // A profile name containing @ is shown as the reply-to address; any other name,
                // including the empty default, gives the no-email text.
                TextView identityView = this.owner.createLabel(identity.contains("@") ? this.owner.getResources().getString(R.string.feedback_reply_to, identity)
                        : this.owner.text(R.string.feedback_no_email), 12.0f, secondaryTextColor, false);
                int identityMargin = this.owner.dp(14.0f);
                LinearLayout.LayoutParams identityParams = MainScreen.fullWidthParams();
                identityParams.topMargin = identityMargin;
                content.addView(identityView, identityParams);
                scrollView.addView(content, MainScreen.fullWidthParams());
                // Height 0 with weight 1 lets the scroll view fill the space between the header
                // and the send button.
                root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                Button sendButton = this.owner.createButton(2131624415, MainScreen.primaryButtonStyle);
                sendButton.setTag("feedback-send");
                sendButton.setTextSize(17.0f);
                sendButton.setTypeface(MainScreen.typefaceForWeight(600));
                sendButton.setText(this.owner.createIconLabel(IconType.PAPER_PLANE, this.owner.text(2131624415)));
                sendButton.setGravity(17);
                // The send button starts disabled at half opacity; the text watcher added below
                // receives it along with the counter and the shared flag.
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.5f);
                // Shared flag between the send button, the text watcher and the close action
                boolean[] submitting = {false};
                sendButton.setOnClickListener(new SubmitClickListener(dialog, sendButton, input, closeButton, this.owner, submitting));
                int sendMargin = this.owner.dp(12.0f);
                LinearLayout.LayoutParams sendParams = MainScreen.fixedHeightParams(this.owner.dp(50.0f));
                sendParams.topMargin = sendMargin;
                root.addView(sendButton, sendParams);
                input.addTextChangedListener(new CharacterCountWatcher(this.owner, counter, submitting, sendButton));
                // One close action serves both the close button and the back key, so both paths
                // share the submitting flag, the input and the dialog.
                DialogTaskRunnable closeAction = new DialogTaskRunnable(this.owner, submitting, input, dialog, 1);
                closeButton.setOnClickListener(new RunnableClickListener(closeAction, 1));
                dialog.setCancelable(true);
                dialog.setOnKeyListener(new BackKeyDismisser(closeAction));
                dialog.setContentView(root);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(-1, -1);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.getWindow().setStatusBarColor(backgroundColor);
                    dialog.getWindow().setNavigationBarColor(backgroundColor);
                    // 16 is SOFT_INPUT_ADJUST_RESIZE, so the keyboard resizes the window rather
                    // than covering the send button.
                    dialog.getWindow().setSoftInputMode(16);
                }
                dialog.show();
                // The match-parent size is applied once more after show, so the shown window keeps
                // the full-screen size.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(-1, -1);
                }
                return;
            }
            case 8: {
                Context context = this.owner.getContext();
                Dialog dialog = new Dialog(context);
                // The settings view receives false and its own dialog; unlike the feedback form,
                // size and bar colors are applied only after show, and only when a window exists.
                dialog.setContentView(this.owner.createSettingsView(false, dialog));
                dialog.show();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(-1, -1);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    Window window = dialog.getWindow();
                    int backgroundColor = this.owner.backgroundColor;
                    window.setStatusBarColor(backgroundColor);
                    dialog.getWindow().setNavigationBarColor(backgroundColor);
                }
                return;
            }
            case 9: {
                String languageTag = p_2.b().b();
                // An empty result falls back to the first locale of the current resource
                // configuration.
                if (languageTag.isEmpty()) {
                    languageTag = this.owner.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
                }
                // Keep only the first tag of a comma-separated list
                int comma = languageTag.indexOf(',');
                // For example en-US,zh-CN becomes en-US, while a tag without a comma is kept
                // whole.
                if (comma >= 0) {
                    languageTag = languageTag.substring(0, comma);
                }
                NthbeActivity activity = (NthbeActivity) this.owner.modeStore.activity;
                HomeViewModel viewModel = activity.viewModel;
                // Only one account sync runs at a time: while requestInFlight is set, a short
                // toast (duration 0) is shown instead.
                if (viewModel.requestInFlight) {
                    Toast.makeText(activity, R.string.request_in_progress, 0).show();
                } else {
                    // The flag is set before the task is queued, so a second tap sees it; the task
                    // carries the current requestId and the chosen tag.
                    viewModel.requestInFlight = true;
                    int requestId = viewModel.requestId;
                    AccountSyncTask task = new AccountSyncTask(requestId, viewModel, languageTag);
                    viewModel.executor.execute(task);
                }
                return;
            }
            case 10: {
                Context context = this.owner.getContext();
                EditText input = new EditText(context);
                input.setSingleLine(true);
                input.setHint(2131624325);
                // 129 is a text input with the password variation, so the typed code is masked.
                input.setInputType(129);
                input.setTypeface(MainScreen.typefaceForWeight(400));
                FrameLayout container = new FrameLayout(this.owner.getContext());
                container.setPadding(this.owner.dp(20.0f), this.owner.dp(4.0f), this.owner.dp(20.0f), 0);
                container.addView(input);
                g builder = new g(this.owner.getContext());
                builder.g(R.string.redeem_title);
                builder.d(R.string.redeem_message);
                ((c_2) builder.b).r = container;
                builder.e(R.string.cancel);
                // Confirm passes the owner and the input to the listener, while cancel gets no
                // listener.
                builder.f(R.string.confirm, new InputDialogClickListener(this.owner, input, 0));
                builder.h();
                return;
            }
            case 11: {
                this.owner.performSettingsAction();
                return;
            }
            case 12: {
                this.owner.modeStore.navigate(Screen.SERVERS);
                return;
            }
            case 13: {
                this.owner.modeStore.navigate(Screen.POLICY);
                return;
            }
            // Any code other than 0 to 13 ends here and opens the mesh screen.
            default: {
                this.owner.modeStore.navigate(Screen.MESH);
                return;
            }
        }
    }
}
