package com.calrito.lib;

/**
 * The library's resource ids: the library's layouts, views and colours live in the app's
 * resources (one package, one R), and these are the same ids under the library's name.
 */
public final class R {

    private R() {
    }

    public static final class layout {
        public static final int content_pulltorefresh = com.evvivo.nthbe.android.R.layout.content_pulltorefresh;
        public static final int list_message = com.evvivo.nthbe.android.R.layout.list_message;
        public static final int list_seprator = com.evvivo.nthbe.android.R.layout.list_seprator;
    }

    public static final class id {
        public static final int ab_title = com.evvivo.nthbe.android.R.id.ab_title;
        public static final int ab_back = com.evvivo.nthbe.android.R.id.ab_back;
        public static final int content_empty = com.evvivo.nthbe.android.R.id.content_empty;
        public static final int content_empty_txt = com.evvivo.nthbe.android.R.id.content_empty_txt;
        public static final int content_ptr = com.evvivo.nthbe.android.R.id.content_ptr;
        public static final int text = com.evvivo.nthbe.android.R.id.text;
    }

    public static final class color {
        public static final int redF7594D = com.evvivo.nthbe.android.R.color.redF7594D;
        public static final int green2DC987 = com.evvivo.nthbe.android.R.color.green2DC987;
        public static final int yellowFFAB0F = com.evvivo.nthbe.android.R.color.yellowFFAB0F;
        public static final int whiteFFFFFF = com.evvivo.nthbe.android.R.color.whiteFFFFFF;
    }
}
