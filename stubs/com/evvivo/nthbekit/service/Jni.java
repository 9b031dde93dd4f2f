// Stand-in for the JNI calls of the missing native library nthbekit_jni (NewObject, NewObjectArray,
// CallBooleanMethod ...): the service shadows build the kit's result objects through the same
// constructors the native side uses, looked up by class name so that the shadows compile while
// the kit's classes are still being brought into the build.
package com.evvivo.nthbekit.service;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public final class Jni {
    private Jni() {
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, Jni.class.getClassLoader());
        } catch (ClassNotFoundException missing) {
            throw new NoClassDefFoundError(name);
        }
    }

    /** NewObject: the one constructor of the class that takes these arguments. */
    public static Object newObject(String className, Object... args) {
        Class<?> type = type(className);
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!fits(constructor.getParameterTypes(), args)) continue;
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(className, failure);
            }
        }
        throw new NoSuchMethodError(className + ".<init> with " + args.length + " arguments");
    }

    /** NewObjectArray of the named element class. */
    public static Object[] newArray(String className, int length) {
        return (Object[]) Array.newInstance(type(className), length);
    }

    /** Call*Method on an object handed in from Java (a callback such as SocketProtector). */
    public static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || !fits(method.getParameterTypes(), args)) continue;
            try {
                // JNI calls a method whatever the access of its class (AndroidProfileKeyStore is package-private).
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(name, failure.getCause() == null ? failure : failure.getCause());
            }
        }
        throw new NoSuchMethodError(target.getClass().getName() + "." + name);
    }

    public static byte[] utf8(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    public static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static boolean fits(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) return false;
        for (int index = 0; index < args.length; index++) {
            Class<?> parameter = box(parameters[index]);
            if (args[index] == null ? parameters[index].isPrimitive() : !parameter.isInstance(args[index]))
                return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
