package com.calrito.lib.framework.manage;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open PuzzActivity screens, newest last: pushed on create, popped on finish.
 */
public class ActivityStackMgr {

    private static final ActivityStackMgr INSTANCE = new ActivityStackMgr();

    private final List<Activity> stack = new ArrayList<>();

    public static ActivityStackMgr getInstance() {
        return INSTANCE;
    }

    public synchronized void pushActivity(Activity activity) {
        stack.remove(activity);
        stack.add(activity);
    }

    /** Removes the activity without finishing it (it is finishing itself). */
    public synchronized void popNofinishActivity(Activity activity) {
        stack.remove(activity);
    }

    /** The newest screen still open, or null. */
    public synchronized Activity currentActivity() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    public void finishAllActivity() {
        List<Activity> open;
        synchronized (this) {
            open = new ArrayList<>(stack);
            stack.clear();
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
