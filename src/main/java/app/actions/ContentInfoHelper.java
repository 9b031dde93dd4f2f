/*
 * Static wrappers around ContentInfo.Builder: one creates a builder from clip data and a source,
 * and the others set its flags, link URI or extras. The caller keeps the builder and builds it
 * afterwards.
 */
package app.actions;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public abstract class ContentInfoHelper {
    public static ContentInfo.Builder create(ClipData clipData, int source) {
        return new ContentInfo.Builder(clipData, source);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri link) {
        builder.setLinkUri(link);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
