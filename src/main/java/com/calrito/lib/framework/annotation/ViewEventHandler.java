package com.calrito.lib.framework.annotation;

import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Calls the method named by a FindView click or touch on the target: method(View) for a click,
 * method(View, MotionEvent) returning boolean for a touch. A non-empty className names the class
 * to look the method up in (a superclass of the target); otherwise the target's class and its
 * superclasses are searched.
 */
public class ViewEventHandler implements View.OnClickListener, View.OnTouchListener {

    private final Object target;
    private final String methodName;
    private final String className;

    public ViewEventHandler(Object target, String methodName, String className) {
        this.target = target;
        this.methodName = methodName;
        this.className = className;
    }

    private Method find(Class<?>... parameterTypes) throws Exception {
        Class<?> type = (className == null || className.isEmpty()) ? target.getClass() : Class.forName(className);
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    @Override
    public void onClick(View view) {
        try {
            find(View.class).invoke(target, view);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("No click method " + methodName, e);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            Object handled = find(View.class, MotionEvent.class).invoke(target, view, event);
            return handled instanceof Boolean && (Boolean) handled;
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("No touch method " + methodName, e);
        }
    }
}
