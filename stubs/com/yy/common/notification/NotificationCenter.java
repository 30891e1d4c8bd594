// Stand-in for the host notification centre: keeps observers and calls their @CoreEvent methods by client class and name.
package com.yy.common.notification;

import android.os.Handler;
import android.os.Looper;

import com.yy.common.notification.annotation.CoreEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum NotificationCenter {
    INSTANCE;

    private final List<Object> observers = new CopyOnWriteArrayList<>();

    public void addObserver(Object observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(Object observer) {
        observers.remove(observer);
    }

    /** Calls method(args) of clientClass on every observer that has it as @CoreEvent, on the main thread. */
    public void notifyClients(Class<?> clientClass, String method, Object... args) {
        for (Object observer : observers) {
            for (Method m : observer.getClass().getMethods()) {
                CoreEvent event = m.getAnnotation(CoreEvent.class);
                if (event != null && event.coreClientClass() == clientClass && m.getName().equals(method)
                        && m.getParameterTypes().length == args.length) {
                    deliver(observer, m, args);
                }
            }
        }
    }

    private void deliver(final Object observer, final Method m, final Object[] args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call(observer, m, args);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> call(observer, m, args));
        }
    }

    private static void call(Object observer, Method m, Object[] args) {
        if (!INSTANCE.observers.contains(observer)) {
            return;
        }
        try {
            m.invoke(observer, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
