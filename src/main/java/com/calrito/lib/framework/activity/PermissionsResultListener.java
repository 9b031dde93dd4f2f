/*
 * Callbacks for the outcome of a permission request, where handling a denial is optional.
 */
package com.calrito.lib.framework.activity;

public interface PermissionsResultListener {

    /**
     * 用户允许权限申请回调
     */
    void onPermissionGranted();

    /**
     * 用户拒绝权限申请回调
     */
    default void onPermissionDenied() {
    }
}
