/*
 * Flattens an object's instance fields into an ordered name-to-text map by reflection.
 */
package com.calrito.lib.kit.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Convert {

    private Convert() {
    }

    /** The object's non-static, non-null fields (its class and superclasses) as text parameters. */
    public static Map<String, String> toMapFromObject(Object object) {
        Map<String, String> map = new LinkedHashMap<>();
        // Walks from the object's own class up to, but not including, Object, so subclass fields
        // come before inherited ones.
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // skipped along with statics.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    // When a subclass and a superclass both declare a name, the subclass's value
                    // wins because it was seen first; a null field adds no key.
                    if (value != null && !map.containsKey(field.getName())) {
                        map.put(field.getName(), String.valueOf(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
