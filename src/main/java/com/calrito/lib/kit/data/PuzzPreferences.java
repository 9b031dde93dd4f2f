/*
 * Wraps one SharedPreferences for string reads and hands out PuzzEditor instances that batch
 * writes.
 */
package com.calrito.lib.kit.data;

import android.content.SharedPreferences;

/**
 * The library's preference file ("calrito"), shared with the application's keys.
 */
public class PuzzPreferences {

    private final SharedPreferences preferences;

    public PuzzPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * Each call starts a new batch; nothing is saved until that editor's commit.
     */
    public PuzzEditor edit() {
        return new PuzzEditor(preferences.edit());
    }
}
