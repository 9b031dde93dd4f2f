/*
 * Describes one image load: its source, either a uri or a resource id, and the shaping that
 * BitmapHunter applies. The request is built through Builder, which checks size and crop mode as
 * they are set and again in build. createKey turns the source and shaping into a string key for
 * the cache.
 */
package com.calrito.lib.kit.network.request;

import android.net.Uri;

/** An image to load (by URL or resource id) and how to shape it. */
public class ImageRequest extends RequestData {

    public final int resourceId;
    public final int targetWidth;
    public final int targetHeight;
    public final boolean centerCrop;
    public final boolean centerInside;
    public final boolean roundRadius;
    public final float rotationDegrees;
    public final float rotationPivotX;
    public final float rotationPivotY;
    public final boolean hasRotationPivot;

    private ImageRequest(Builder builder) {
        // Only the uri reaches RequestData; the type is set afterwards, so every image request is
        // an HTTP GET.
        super(builder.uri);
        this.resourceId = builder.resourceId;
        this.targetWidth = builder.targetWidth;
        this.targetHeight = builder.targetHeight;
        this.centerCrop = builder.centerCrop;
        this.centerInside = builder.centerInside;
        this.roundRadius = builder.roundRadius;
        this.rotationDegrees = builder.rotationDegrees;
        this.rotationPivotX = builder.rotationPivotX;
        this.rotationPivotY = builder.rotationPivotY;
        this.hasRotationPivot = builder.hasRotationPivot;
        type = HTTP_GET;
    }

    /** Source and shaping together, so the same image shaped alike shares one cache entry. */
    public static String createKey(ImageRequest request) {
        StringBuilder key = new StringBuilder();
        // Without a uri the key uses the resource id with a res: prefix, keeping resource loads
        // apart from URL loads; each part ends in a newline so parts cannot run together.
        key.append(request.uri != null ? request.uri.toString() : "res:" + request.resourceId);
        key.append('\n');
        if (request.rotationDegrees != 0) {
            key.append("rotation:").append(request.rotationDegrees);
            if (request.hasRotationPivot) {
                key.append('@').append(request.rotationPivotX).append('x').append(request.rotationPivotY);
            }
            key.append('\n');
        }
        // A zero side stays in the key, so 100x0 and 100x100 are separate entries.
        if (request.targetWidth != 0 || request.targetHeight != 0) {
            key.append("resize:").append(request.targetWidth).append('x').append(request.targetHeight).append('\n');
        }
        // Only one crop mode is written, matching Builder, which never sets both.
        if (request.centerCrop) {
            key.append("centerCrop\n");
        } else if (request.centerInside) {
            key.append("centerInside\n");
        }
        if (request.roundRadius) {
            key.append("round\n");
        }
        return key.toString();
    }

    public boolean hasSize() {
        return targetWidth != 0 || targetHeight != 0;
    }

    /**
     * Collects the shaping options: uri and resource id are fixed at construction, and the other
     * options may be set in any order, subject to the checks below.
     */
    public static class Builder {
        private final Uri uri;
        private final int resourceId;
        private int targetWidth;
        private int targetHeight;
        private boolean centerCrop;
        private boolean centerInside;
        private boolean roundRadius;
        private float rotationDegrees;
        private float rotationPivotX;
        private float rotationPivotY;
        private boolean hasRotationPivot;

        public Builder(Uri uri, int resourceId) {
            this.uri = uri;
            this.resourceId = resourceId;
        }

        public boolean hasImage() {
            // True for a uri or a nonzero resource id; build does not check it.
            return uri != null || resourceId != 0;
        }

        public boolean hasSize() {
            return targetWidth != 0 || targetHeight != 0;
        }

        public Builder resize(int targetWidth, int targetHeight) {
            // Negative sides and 0x0 are rejected; one zero side is allowed and follows the aspect
            // ratio in BitmapHunter, e.g. resize(100, 0).
            if (targetWidth < 0 || targetHeight < 0 || (targetWidth == 0 && targetHeight == 0)) {
                throw new IllegalArgumentException("Invalid size " + targetWidth + "x" + targetHeight);
            }
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            return this;
        }

        public Builder centerCrop() {
            // The crop modes exclude each other: calling one after the other throws, while
            // repeating the same one is fine.
            if (centerInside) {
                throw new IllegalStateException("Center crop can not be used after calling centerInside");
            }
            centerCrop = true;
            return this;
        }

        public Builder centerInside() {
            if (centerCrop) {
                throw new IllegalStateException("Center inside can not be used after calling centerCrop");
            }
            centerInside = true;
            return this;
        }

        public Builder roundRadius() {
            roundRadius = true;
            return this;
        }

        public Builder rotate(float degrees) {
            // Leaves any earlier pivot and hasRotationPivot in place, so after rotate(d, x, y)
            // this call still rotates about that pivot.
            rotationDegrees = degrees;
            return this;
        }

        public Builder rotate(float degrees, float pivotX, float pivotY) {
            rotationDegrees = degrees;
            rotationPivotX = pivotX;
            rotationPivotY = pivotY;
            hasRotationPivot = true;
            return this;
        }

        public ImageRequest build() {
            // Checked here because resize may be called after centerCrop or centerInside.
            if ((centerCrop || centerInside) && !hasSize()) {
                throw new IllegalStateException("Center crop and center inside require a size.");
            }
            return new ImageRequest(this);
        }
    }
}
