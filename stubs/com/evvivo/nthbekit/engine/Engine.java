// Stand-in for the handle table and the JNI object calls (NewObject, CallObjectMethod) of the
// missing native library nthbekit_jni, as the engine shadows of this folder use them: every native
// object (tun, local service, file log, Mesh state ...) lives here under a long handle, 0 meaning
// none, and the kit's result objects are built through the constructors the native side calls,
// looked up by class name so that these shadows compile while the kit's classes join the build.
package com.evvivo.nthbekit.engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {
    static final String KIT = "com.evvivo.nthbekit.";

    /** Engine handles start high so they are told apart from the service stand-in's handles. */
    private static final AtomicLong NEXT = new AtomicLong(0x7E000000L);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();

    private Engine() {
    }

    static long register(Object object) {
        long handle = NEXT.incrementAndGet();
        OBJECTS.put(handle, object);
        return handle;
    }

    static <T> T lookup(long handle, Class<T> type) {
        Object object = OBJECTS.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static <T> T remove(long handle, Class<T> type) {
        Object object = OBJECTS.get(handle);
        if (!type.isInstance(object)) return null;
        OBJECTS.remove(handle);
        return type.cast(object);
    }

    /** Drops every object of a test; a running engine is stopped first. */
    static void reset() {
        for (Object object : OBJECTS.values()) {
            if (object instanceof TunEngine) ((TunEngine) object).stop();
            if (object instanceof Blocker) ((Blocker) object).cancel();
        }
        OBJECTS.clear();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(KIT + name, true, Engine.class.getClassLoader());
        } catch (ClassNotFoundException missing) {
            throw new NoClassDefFoundError(KIT + name);
        }
    }

    /** NewObject: the constructor of the kit class with exactly these parameter types. */
    static Object newObject(String name, Class<?>[] types, Object... args) {
        try {
            Constructor<?> constructor = type(name).getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot build " + name, failure);
        }
    }

    /** CallObjectMethod / CallBooleanMethod on an object Java handed in. */
    static Object call(Object target, String method, Class<?>[] types, Object... args) {
        try {
            Method found = target.getClass().getMethod(method, types);
            found.setAccessible(true);
            return found.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException thrown) {
            Throwable cause = thrown.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot call " + method, failure);
        }
    }

    /** Something whose native call blocks until it is cancelled (local service, listener). */
    static class Blocker {
        final java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);

        void cancel() {
            cancelled.countDown();
        }

        int await() {
            try {
                cancelled.await();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }
}
