/*
 * Adapts one TextWatcher to two kinds of listener, chosen by kind. With kind 0 the target is cast
 * to Runnable and run from afterTextChanged. With any other kind it is cast to ResultCallback and
 * receives the whole current text from onTextChanged on every change, and beforeTextChanged does
 * nothing for either kind.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that, for kind 0, runs a Runnable after each edit and, for any other kind,
 * passes the changed text to a ResultCallback.
 */
public final class CallbackTextWatcher implements TextWatcher {

    /**
     * Besides choosing which callback fires, kind fixes the cast applied to target, so a
     * kind/target mismatch surfaces as a ClassCastException on the first edit.
     */
    public final int kind;
    public final Object target;

    public CallbackTextWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void onAfterEdit(Editable result) {}

    private void onTextEdit(int subSeqStart, int subSeqEnd, int strStart, CharSequence text) {}

    private void onBeforeTextEdit(int subSeqStart, int subSeqEnd, int strStart, CharSequence text) {}

    private void onTextEditEnd(int subSeqStart, int subSeqEnd, int strStart, CharSequence text) {}

    @Override
    public void afterTextChanged(Editable result) {
        switch (kind) {
            case 0: ((Runnable) target).run();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence result, int startIndex, int chunkEnd, int outerEnd) {
        switch (kind) {
            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence result, int startIndex, int chunkEnd, int outerEnd) {
        switch (kind) {
            case 0:
                break;
            default: ((ResultCallback) target).accept(result.toString());
                break;
        }
    }

}
