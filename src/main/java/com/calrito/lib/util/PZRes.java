package com.calrito.lib.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.calrito.lib.kit.application.PuzzApplication;

/**
 * Resources of the application by name or id.
 */
public final class PZRes {

    private PZRes() {
    }

    /** The string resource named name, or "" when there is none. */
    public static String stringValue(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(PuzzApplication.context(), id);
    }

    /** The colour value of a colour resource. */
    public static int idForColor(int id) {
        return ContextCompat.getColor(PuzzApplication.context(), id);
    }
}
