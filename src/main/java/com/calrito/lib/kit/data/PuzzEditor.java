package com.calrito.lib.kit.data;

import android.content.SharedPreferences;

/**
 * Editor of the library's preferences: values put here are stored together by {@link #commit()}.
 */
public class PuzzEditor {

    private final SharedPreferences.Editor editor;

    public PuzzEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public PuzzEditor putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public PuzzEditor remove(String key) {
        editor.remove(key);
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }
}
