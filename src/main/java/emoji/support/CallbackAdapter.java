package emoji.support;

import actionmode.ActionModeCallback;
import actionmode.ActionModeHandle;

import app.account.AccountCore;
import app.callbacks.MainViewModel;
import app.dispatch.TaggedDispatcher;

import callbacks.ApiException;
import callbacks.Callback;

import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.E_2;

import compat.ViewCompat;
import compat.ViewGroupCompat;
import compat.ViewPropertyAnimatorCompat;

import delivery.SuccessTask;
import errors.FailureTask;
import fonts.FontResult;
import menu.MenuBuilder;

import java.util.WeakHashMap;
import java.util.function.Consumer;

// Two untyped slots shared by span collection, action-mode delegation and result callbacks.
public final class CallbackAdapter implements SpanProvider, ActionModeCallback, Callback {
    /**
     * Each method casts these slots to the type its role needs, so calling a method meant for
     * another role fails the cast.
     */
    public Object primary;
    public Object secondary;

    /**
     * The boolean only selects this overload. Its value is ignored, and the arguments land in
     * swapped order.
     */
    public CallbackAdapter(final Object secondary, final Object primary, final boolean reversed) {
        this.secondary = secondary;
        this.primary = primary;
    }

    public CallbackAdapter(final Object primary, final Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public boolean onActionItemClicked(final ActionModeHandle actionModeHandle, final MenuItem menuItem) {
        return ((ActionModeCallback) this.primary).onActionItemClicked(actionModeHandle, menuItem);
    }

    public boolean onPrepareActionMode(final ActionModeHandle actionModeHandle, final MenuBuilder menuBuilder) {
        final ViewGroup decorContent = ((E_2) this.secondary).B;
        final WeakHashMap viewAnimators = ViewCompat.viewAnimators;
        ViewGroupCompat.refresh(decorContent);
        return ((ActionModeCallback) this.primary).onPrepareActionMode(actionModeHandle, menuBuilder);
    }

    /**
     * The delegate is told first, and the action bar state is reset afterwards.
     */
    public void onDestroyActionMode(final ActionModeHandle actionModeHandle) {
        ((ActionModeCallback) this.primary).onDestroyActionMode(actionModeHandle);
        final E_2 actionBarDelegate = (E_2) this.secondary;
        if (actionBarDelegate.w != null) {
            actionBarDelegate.l.getDecorView().removeCallbacks(actionBarDelegate.x);
        }
        if (actionBarDelegate.v != null) {
            // A running animation is cancelled before the fade-out replaces it.
            final ViewPropertyAnimatorCompat previous = actionBarDelegate.y_3;
            if (previous != null) {
                previous.cancel();
            }
            final ViewPropertyAnimatorCompat animator = ViewCompat.animate(actionBarDelegate.v);
            animator.setAlpha(0.0f);
            actionBarDelegate.y_3 = animator;
            animator.setListener(new androidx.appcompat.app.s_2(2, this));
        }
        actionBarDelegate.u_3 = null;
        final ViewGroup decorContent = actionBarDelegate.B;
        final WeakHashMap viewAnimators = ViewCompat.viewAnimators;
        ViewGroupCompat.refresh(decorContent);
        actionBarDelegate.M();
    }

    public boolean onCreateActionMode(final ActionModeHandle actionModeHandle, final MenuBuilder menuBuilder) {
        return ((ActionModeCallback) this.primary).onCreateActionMode(actionModeHandle, menuBuilder);
    }

    /**
     * Throws code -13 if a reconnect was triggered, or if a session is required and none exists.
     * Otherwise it returns whether a confirmed or restorable session exists.
     */
    public boolean checkSession(final boolean requireSession, final String operation) {
        final boolean reconnectIfNeeded = this.reconnectIfNeeded();
        final TaggedDispatcher ref = (TaggedDispatcher) this.secondary;
        boolean hasSession;
        if (!((AccountCore) ref.target).hasConfirmedSession()
                && !AccountCore.hasRestorableSession((AccountCore) ref.target)) {
            hasSession = false;
        } else {
            hasSession = true;
        }
        if (reconnectIfNeeded || (requireSession && !hasSession)) {
            throw ApiException.create(operation, -13, 0, false, 0, null, true);
        }
        return hasSession;
    }

    @Override
    public Object getSpannable() {
        return (SpannableText) this.primary;
    }

    public boolean reconnectIfNeeded() {
        // Locks on primary, which therefore must be non-null here.
        synchronized (this.primary) {
            // Acts only in native mode with neither a confirmed nor a restorable session. It shuts
            // down and returns true only while the runtime is starting or running.
            if (((AccountCore) ((TaggedDispatcher) this.secondary).target).prefs.getBoolean("native", false)
                    && !((AccountCore) ((TaggedDispatcher) this.secondary).target).hasConfirmedSession()
                    && !AccountCore.hasRestorableSession((AccountCore) ((TaggedDispatcher) this.secondary).target)) {
                final TaggedDispatcher ref = (TaggedDispatcher) this.secondary;
                int n;
                synchronized ((AccountCore) ref.target) {
                    final AccountCore accountCore = (AccountCore) ref.target;
                    n = !accountCore.starting && !accountCore.running ? 0 : 1;
                }
                if (n != 0) {
                    ((TaggedDispatcher) this.secondary).shutdownRuntime();
                    return true;
                }
            }
            return false;
        }
    }

    public void dispatchResult(final FontResult result) {
        final int code = result.code;
        final Handler handler = (Handler) this.secondary;
        final TaggedDispatcher target = (TaggedDispatcher) this.primary;
        // Code 0 is success; any other code is handed to the failure task on the handler.
        if (code == 0) {
            handler.post(new SuccessTask(target, 3, result.value));
        } else {
            handler.post(new FailureTask(target, code));
        }
    }

    /**
     * checkSession also accepts a restorable session, so this second test demands a confirmed one.
     */
    public void requireConfirmedSession(final String operation) {
        this.checkSession(true, operation);
        final TaggedDispatcher ref = (TaggedDispatcher) this.secondary;
        if (!((AccountCore) ref.target).hasConfirmedSession()) {
            throw ApiException.create(operation.concat(" needs a confirmed session"), -13, 0, false, 0, null, false);
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        final MainViewModel viewModel = (MainViewModel) this.secondary;
        viewModel.handleError(t, viewModel.sessionEpoch);
    }

    @Override
    public void onSuccess(final Object result) {
        // A non-String result fails the cast before the consumer runs.
        final String s = (String) result;
        ((Consumer) this.primary).accept(s);
    }

    @Override
    public boolean addSpans(final CharSequence charSequence, final int n, final int n2, final SpanOptions spanOptions) {
        // Flag 0x4 skips the span but still returns true.
        if ((spanOptions.flags & 0x4) > 0) {
            return true;
        }
        // The spannable is created on the first span, wrapping the input directly when it is
        // already Spannable.
        if ((SpannableText) this.primary == null) {
            this.primary = new SpannableText(charSequence instanceof Spannable
                    ? (Spannable) charSequence
                    : new SpannableString(charSequence));
        }
        final RequestFactory span = new RequestFactory(spanOptions);
        ((SpannableText) this.primary).setSpan(span, n, n2, 33);
        return true;
    }

    public CallbackAdapter() {
    }
}
