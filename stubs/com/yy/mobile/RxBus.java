// Stand-in for the host's RxBus: an rxjava subject that delivers each posted event to the subscribers of its type.
package com.yy.mobile;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {

    private static final RxBus DEFAULT = new RxBus();

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    protected RxBus() {
    }

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    /**
     * Events of eventType. uiThread: delivered on the main thread (events posted off it are moved there);
     * sync: an event posted on the delivering thread is delivered at once, else it is queued to the main thread.
     */
    public <T> Observable<T> register(final Class<T> eventType, final boolean sync, final boolean uiThread) {
        final Observable<T> events = subject.ofType(eventType);
        if (!uiThread) {
            return events;
        }
        return Observable.<T>create(emitter -> {
            Disposable d = events.subscribe(event -> {
                if (sync && Looper.myLooper() == Looper.getMainLooper()) {
                    emitter.onNext(event);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!emitter.isDisposed()) {
                            emitter.onNext(event);
                        }
                    });
                }
            });
            emitter.setDisposable(d);
        }).serialize();
    }
}
