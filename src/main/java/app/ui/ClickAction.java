/*
 * Runs one of several screen actions for a ConnectionsActivity, chosen by an integer code fixed
 * when the object is built. Codes 0, 3, 12 and 13 switch screens through the owner's dispatcher,
 * and any code outside 0 to 13 opens the mesh screen. The other codes open choice dialogs, the
 * devices dialog, a full-screen feedback window or dialog-content window and a redeem prompt, or
 * start an update check or a diagnostics export. Every branch reads the owner's fields when run is
 * called, not when the object is made. Listeners created here keep references to the owner and to
 * the views they need.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ImageSpan;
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

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;

import app.dispatch.TaggedDispatcher;
import app.callbacks.DialogActionRunnable;
import app.callbacks.DiagnosticsExportTask;
import app.callbacks.MainViewModel;

/**
 * Because run looks up the code on every call, one instance can be run any number of times.
 * Dialog-opening codes create a fresh dialog on each run, except code 2, which first checks
 * whether its dialog is already showing.
 */
public final class ClickAction implements Runnable {
    /**
     * Branch selector: 0 to 13 each pick a case, and every other value falls to the default mesh
     * screen.
     */
    public final int action;
    public final ConnectionsActivity owner;

    public ClickAction(ConnectionsActivity owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        ConnectionsActivity activity = owner;
        switch (action) {
            case 0:
                activity.dispatcher.selectServer(Screen.RULES);
                return;
            case 1: {
                AppState state = activity.state;
                // Nothing happens unless a state exists and its summary is active, so the
                // final-rule dialog is only offered for an active summary.
                if (state != null) {
                    ServerSummary settings = state.summary;
                    if (settings.active) {
                        // Maps list positions to stored mode values: position 0 is mode 1,
                        // position 1 is mode 3 and position 2 is mode 2. This matches the label
                        // order below: direct, default, reject.
                        int[] modes = {1, 3, 2};
                        Context context = activity.getContext();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.final_rule_title);
                        String[] labels = {activity.text(R.string.nthbe_prefs_app_policy_direct), activity.text(R.string.nthbe_prefs_app_policy_default), activity.text(R.string.nthbe_prefs_app_policy_reject)};
                        int targetMode = settings.rulesFinalAction;
                        // Inverse of modes: a stored mode of 3 checks position 1 and a mode of 2
                        // checks position 2. A mode of 1, or any other value, checks position 0,
                        // so an unknown mode shows direct as selected.
                        int checkedItem = targetMode == 3 ? 1 : (targetMode == 2 ? 2 : 0);
                        // The listener gets the position-to-mode table and the mode in force when
                        // the dialog opened, so a picked position can be turned back into a mode
                        // value.
                        ItemPickListener listener = new ItemPickListener(activity, modes, targetMode);
                        builder.setSingleChoiceItems(labels, checkedItem, listener);
                        // Cancel has no listener, so it only closes the dialog and leaves the mode
                        // unchanged.
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                }
                return;
            }
            case 2: {
                Dialog current = activity.devicesDialog;
                // Opens a new devices dialog only if none was opened yet or the last one is no
                // longer showing, so repeated taps do not stack copies.
                if (current == null || !current.isShowing()) {
                    Context context = activity.getContext();
                    TaggedDispatcher controller = activity.dispatcher;
                    // Both callbacks wrap the same dispatcher with code 0.
                    ErrorCallback deviceAction = new ErrorCallback(controller, 0);
                    ActionRunnable deviceCallback = new ActionRunnable(controller, 0);
                    DevicesDialog devicesDialog = new DevicesDialog(context, deviceAction, deviceCallback);
                    // Stored before show so the check above sees it on the next run. The dismiss
                    // listener receives this exact dialog instance.
                    activity.devicesDialog = devicesDialog;
                    devicesDialog.setOnDismissListener(new DialogDismissListener(activity, devicesDialog));
                    devicesDialog.show();
                }
                return;
            }
            case 3:
                activity.dispatcher.selectServer(Screen.PLANS);
                return;
            case 4: {
                TaggedDispatcher controller = activity.dispatcher;
                // Switches to plans first, then asks the view model to fetch the account. The
                // dispatcher's target must be an NthbeActivity or the cast fails.
                controller.selectServer(Screen.PLANS);
                ((NthbeActivity) controller.target).viewModel.fetchAccount(null);
                return;
            }
            case 5: {
                // Index 0 holds the empty code that stands for following the system language. The
                // labels array lists the same four choices in the same order.
                String[] languageCodes = new String[]{"", "en", "zh-CN", "zh-TW"};
                CharSequence[] languageLabels = new CharSequence[]{activity.text(R.string.language_system), activity.text(R.string.language_english), activity.text(R.string.language_chinese_simplified), activity.text(R.string.language_chinese_traditional)};
                String currentLanguage = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags();
                int selectedIndex = 0;
                // Starts at 1, so the empty system code is only ever chosen as the fallback. A
                // match picks its index, e.g. "zh-TW" gives 3. An empty tag list, or a
                // multi-locale list like "en,fr", matches nothing and keeps 0. The comparison
                // ignores case.
                for (int i = 1; i < 4; i++) {
                    if (currentLanguage.equalsIgnoreCase(languageCodes[i])) {
                        selectedIndex = i;
                    }
                }
                Context context = activity.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.language_title);
                // The listener receives the code array so a chosen position can be mapped back to
                // its language code.
                DialogClickListener listener = new DialogClickListener(activity, languageCodes, 1);
                builder.setSingleChoiceItems(languageLabels, selectedIndex, listener);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            }
            case 6: {
                AppState state = activity.state;
                // Skips the check while one is already running, shown either by the state's
                // CHECKING value or by an update that reports itself in progress. A missing state
                // counts as idle on both tests.
                if (state == null || state.updateState != UpdateCheckState.CHECKING) {
                    UpdateInfo updateTask;
                    if (state == null) {
                        updateTask = null;
                    } else {
                        updateTask = state.updateInfo;
                    }
                    if (updateTask == null || !updateTask.isInProgress()) {
                        ((NthbeActivity) activity.dispatcher.target).viewModel.checkForUpdate(true, true);
                    }
                }
                return;
            }
            case 7: {
                Context context = activity.getContext();
                // Builds a full-screen feedback window by hand: a header row, a scrolling body
                // holding the text entry, and a send button pinned below.
                Dialog dialog = new Dialog(context);
                LinearLayout root = activity.newColumn();
                int backgroundColor = activity.backgroundColor;
                root.setBackgroundColor(backgroundColor);
                root.setPadding(activity.dp(18.0F), activity.dp(9.0F), activity.dp(18.0F), activity.dp(20.0F));
                LinearLayout header = activity.newRow();
                header.setGravity(16);
                Context headerContext = activity.getContext();
                // The empty 46dp spacer mirrors the 46dp close button on the right, so the
                // weighted title between them stays centred across the row.
                View spacer = new View(headerContext);
                int spacerSize = activity.dp(46.0F);
                header.addView(spacer, new LinearLayout.LayoutParams(spacerSize, spacerSize));
                String title = activity.text(R.string.feedback_title);
                int textColor = activity.textColor;
                TextView titleView = activity.label(title, 18.0F, textColor, 600);
                titleView.setGravity(17);
                int titleHeight = activity.dp(46.0F);
                // Zero width with weight 1 lets the title take all the width left over by the
                // spacer and the close button.
                header.addView(titleView, new LinearLayout.LayoutParams(0, titleHeight, 1.0F));
                ImageButton closeButton = activity.iconButton(IconType.CLOSE, R.string.close, textColor);
                closeButton.setPadding(activity.dp(14.0F), activity.dp(14.0F), activity.dp(14.0F), activity.dp(14.0F));
                int surfaceColor = activity.cardColor;
                closeButton.setBackground(activity.roundedBackground(surfaceColor, 0, 50.0F));
                int closeSize = activity.dp(46.0F);
                header.addView(closeButton, new LinearLayout.LayoutParams(closeSize, closeSize));
                root.addView(header, ConnectionsActivity.wrapParams());
                ScrollView scrollView = activity.scrollView();
                LinearLayout content = activity.newColumn();
                content.setPadding(activity.dp(2.0F), activity.dp(24.0F), activity.dp(2.0F), activity.dp(8.0F));
                content.addView(activity.label(activity.text(R.string.feedback_heading), 20.0F, textColor, 600), ConnectionsActivity.wrapParams());
                String description = activity.text(R.string.feedback_description);
                int secondaryTextColor = activity.colorBody;
                TextView descriptionView = activity.subtitleText(description, 14.0F, secondaryTextColor, false);
                int descriptionMargin = activity.dp(8.0F);
                LinearLayout.LayoutParams descriptionParams = ConnectionsActivity.wrapParams();
                descriptionParams.topMargin = descriptionMargin;
                content.addView(descriptionView, descriptionParams);
                EditText entry = activity.editText(R.string.feedback_hint, 147457);
                entry.setTag("feedback-entry");
                entry.setSingleLine(false);
                entry.setTextSize(14.0F);
                entry.setGravity(48);
                entry.setHintTextColor(ConnectionsActivity.withAlpha(secondaryTextColor, 184));
                entry.setPadding(activity.dp(15.0F), activity.dp(13.0F), activity.dp(15.0F), activity.dp(13.0F));
                entry.setBackground(activity.roundedBackground(surfaceColor, ConnectionsActivity.withAlpha(textColor, 36), 8.0F));
                // Caps the entry at 300 characters, the same limit shown in the counter text
                // below.
                entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
                int entryMargin = activity.dp(20.0F);
                LinearLayout.LayoutParams entryParams = ConnectionsActivity.dividerParams(activity.dp(210.0F));
                entryParams.topMargin = entryMargin;
                content.addView(entry, entryParams);
                // The counter starts at zero because the entry is new and empty. The text watcher
                // added later is given this view.
                TextView counterView = activity.subtitleText("0 / 300", 12.0F, secondaryTextColor, false);
                counterView.setFontFeatureSettings("tnum");
                counterView.setGravity(8388613);
                int counterMargin = activity.dp(6.0F);
                LinearLayout.LayoutParams counterParams = ConnectionsActivity.wrapParams();
                counterParams.topMargin = counterMargin;
                content.addView(counterView, counterParams);
                AppState state = activity.state;
                TunnelProfile account;
                if (state == null) {
                    account = null;
                } else {
                    account = state.profile;
                }
                // Starts empty so that a missing state or profile falls through to the no-email
                // message.
                String email = "";
                if (account != null) {
                    email = account.name;
                }
                TextView contactView = activity.subtitleText(email.contains("@") ? activity.getResources().getString(R.string.feedback_reply_to, email)
                        : activity.text(R.string.feedback_no_email), 12.0F, secondaryTextColor, false);
                int contactMargin = activity.dp(14.0F);
                LinearLayout.LayoutParams contactParams = ConnectionsActivity.wrapParams();
                contactParams.topMargin = contactMargin;
                content.addView(contactView, contactParams);
                scrollView.addView(content, ConnectionsActivity.wrapParams());
                // Zero height with weight 1 makes the scroll area take all the space between the
                // header and the send button, so the button stays at the bottom however long the
                // body is.
                root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                Button sendButton = activity.button(R.string.send, ConnectionsActivity.primaryStyle);
                sendButton.setTag("feedback-send");
                sendButton.setTextSize(17.0F);
                sendButton.setTypeface(ConnectionsActivity.typeface(600));
                IconType sendIcon = IconType.PAPER_PLANE;
                String sendText = activity.text(R.string.send);
                // Read after the button is styled, so the tinted icon matches the label's colour.
                int currentTextColor = sendButton.getCurrentTextColor();
                // Two spaces: the span below covers only the first, and the second stays as the
                // gap between icon and text.
                String labelText = "  " + sendText;
                SpannableString label = new SpannableString(labelText);
                IconDrawable iconDrawable = activity.tintedIcon(sendIcon, currentTextColor, 17.0F);
                // The leading space is replaced by the icon
                label.setSpan(new ImageSpan(iconDrawable, 2), 0, 1, 33);
                sendButton.setText(label);
                sendButton.setGravity(17);
                // The button starts disabled and half transparent. The text watcher added below
                // receives it together with the sending flag.
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.5F);
                // A one-element array lets the send listener, the text watcher and the close
                // action share one mutable flag. All three get this same array.
                boolean[] sending = {false};
                sendButton.setOnClickListener(new ServerDialogClickListener(activity, entry, sending, closeButton, sendButton, dialog, label));
                int sendMargin = activity.dp(12.0F);
                LinearLayout.LayoutParams sendParams = ConnectionsActivity.dividerParams(activity.dp(50.0F));
                sendParams.topMargin = sendMargin;
                root.addView(sendButton, sendParams);
                entry.addTextChangedListener(new CharLimitWatcher(activity, counterView, sending, sendButton));
                // One close action serves both the close button and the back-key listener, so both
                // exits go through the same handling with the same flag, entry and dialog.
                DialogActionRunnable closeAction = new DialogActionRunnable(activity, sending, entry, dialog, 1);
                closeButton.setOnClickListener(new RunnableClickListener(closeAction, 3));
                dialog.setCancelable(true);
                dialog.setOnKeyListener(new BackKeyListener(closeAction));
                dialog.setContentView(root);
                // Window settings are applied only when the dialog has a window. The full-size
                // layout is applied again after show.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(-1, -1);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.getWindow().setStatusBarColor(backgroundColor);
                    dialog.getWindow().setNavigationBarColor(backgroundColor);
                    dialog.getWindow().setSoftInputMode(16);
                }
                dialog.show();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(-1, -1);
                }
                return;
            }
            case 8: {
                Context context = activity.getContext();
                Dialog dialog = new Dialog(context);
                // Content comes from the activity with false as its first argument. Unlike the
                // feedback window, this window is styled only after show.
                dialog.setContentView(activity.buildDialogContent(false, dialog));
                dialog.show();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(-1, -1);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    Window window = dialog.getWindow();
                    int backgroundColor = activity.backgroundColor;
                    window.setStatusBarColor(backgroundColor);
                    dialog.getWindow().setNavigationBarColor(backgroundColor);
                }
                return;
            }
            case 9: {
                // Uses the app's chosen locales and falls back to the first system locale when
                // none is set. Only the first tag is kept, e.g. "en,fr" becomes "en".
                String locale = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags();
                if (locale.isEmpty()) locale = activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
                int comma = locale.indexOf(',');
                if (comma >= 0) locale = locale.substring(0, comma);
                NthbeActivity nthbeActivity = (NthbeActivity) activity.dispatcher.target;
                MainViewModel manager = nthbeActivity.viewModel;
                // pausedFlag acts as a busy guard. While it is set, a tap only shows a toast;
                // otherwise it is set before the task is submitted, so a second tap sees it
                // already set and gets the toast instead of a second export.
                if (manager.pausedFlag) {
                    Toast.makeText(nthbeActivity, R.string.request_in_progress, 0).show();
                } else {
                    manager.pausedFlag = true;
                    // The pending count at submit time is handed to the task together with the
                    // view model and the locale.
                    int requestToken = manager.pendingCount;
                    DiagnosticsExportTask task = new DiagnosticsExportTask(requestToken, manager, locale);
                    manager.backgroundExecutor.execute(task);
                }
                return;
            }
            case 10: {
                // Builds the redeem prompt: a single-line field wrapped in a frame that insets it
                // 20dp on each side and 4dp at the top.
                EditText editText = new EditText(activity.getContext());
                editText.setSingleLine(true);
                editText.setHint(R.string.redeem_hint);
                editText.setInputType(129);
                editText.setTypeface(ConnectionsActivity.typeface(400));
                FrameLayout container = new FrameLayout(activity.getContext());
                int padding = activity.dp(20.0F);
                int margin = activity.dp(4.0F);
                container.setPadding(padding, margin, padding, 0);
                container.addView(editText);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getContext());
                builder.setTitle(R.string.redeem_title);
                builder.setMessage(R.string.redeem_message);
                builder.setView(container);
                builder.setNegativeButton(R.string.cancel, null);
                // The confirm listener holds the field so it can read the entered text when
                // pressed. Cancel only closes the dialog.
                builder.setPositiveButton(R.string.confirm, new DialogClickListener2(activity, editText, 0));
                builder.show();
                return;
            }
            case 11:
                // Delegates entirely to the activity.
                activity.showMoreOptions();
                return;
            case 12:
                activity.dispatcher.selectServer(Screen.SERVERS);
                return;
            case 13:
                activity.dispatcher.selectServer(Screen.POLICY);
                return;
            // Any code not matched above, including negatives and values over 13, opens the mesh
            // screen.
            default:
                activity.dispatcher.selectServer(Screen.MESH);
        }
    }
}
