package com.calrito.lib.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A view field bound by PuzzActivity after setContentView: id is looked up, and click / touch
 * name public methods of the activity (or of className) taking the View (and the MotionEvent).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FindView {
    int id();

    String click() default "";

    String touch() default "";

    String className() default "";
}
