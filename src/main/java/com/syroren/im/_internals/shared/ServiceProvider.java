/*
 * Services are added with register or loadModule, then driven by initServices, openServices and
 * closeServices. Those three use the order sortedKeys computes from each service's declared
 * dependencies. Opening is a chain of completions, so it also works with services that finish
 * opening asynchronously. The opened list records each service whose open succeeded. closeServices
 * consumes that list, so only opened services get closed.
 */
package com.syroren.im._internals.shared;

import android.support.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.completion.RichCompletion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the SDK's services, keyed by the class they are looked up by. Services are inited,
 * opened (one after another, each once the previous completed) and closed (in reverse) in
 * dependency order: a service comes after its static and inherent dependencies and before its
 * planting dependencies. Dependencies that are not registered are ignored.
 */
public final class ServiceProvider {

    public interface Service {
        Class[] staticDependencies();

        Class[] inherentDynamicDependencies();

        Class[] plantingDynamicDependencies();

        void initService();

        void openService(@NonNull RichCompletion completion);

        void closeService();
    }

    public interface ModuleLoader {
        void initModule();

        Map<Class, Service> getServices();
    }

    private static final String TAG = "ServiceProvider";

    /**
     * Insertion order breaks ties in the sort. Registering an existing key again replaces the
     * service but keeps its first position.
     */
    private final Map<Class, Service> services = new LinkedHashMap<>();
    /**
     * Keys whose open succeeded, in open order. Read and emptied by closeServices.
     */
    private final List<Class> opened = new ArrayList<>();

    public synchronized void register(Class key, Service service) {
        services.put(key, service);
    }

    public void loadModule(ModuleLoader loader) {
        // The module is initialized before its services are read and registered.
        loader.initModule();
        for (Map.Entry<Class, Service> entry : loader.getServices().entrySet()) {
            register(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> key) {
        return (T) services.get(key);
    }

    public void initServices() {
        for (Class key : sortedKeys()) {
            // Every service is inited synchronously, in dependency order, before any is opened.
            services.get(key).initService();
        }
    }

    /**
     * Opens the services in order; on the first failure the opened ones are closed again and the
     * failure is reported. Must start on a thread with a Looper; completions come on the main one.
     */
    public void openServices(RichCompletion completion) {
        openFrom(sortedKeys(), 0, completion);
    }

    private void openFrom(final List<Class> keys, final int index, final RichCompletion completion) {
        // The last service opened, so the whole chain succeeded.
        if (index == keys.size()) {
            CompletionUtils.dispatchSuccess(completion);
            return;
        }
        final Class key = keys.get(index);
        Log.i(TAG, Trace.once().method("openService").info("service", key.getSimpleName()));
        // The next service is opened only from this one's success callback, so opens never
        // overlap.
        services.get(key).openService(new RichCompletion()
                .onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Recorded before moving on, so a later failure closes this service too.
                        opened.add(key);
                        openFrom(keys, index + 1, completion);
                    }
                })
                .onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error error) {
                        Log.e(TAG, error, Trace.once().method("openService").info("failed", key.getSimpleName()));
                        // The failing service was never added to opened, so it is not closed.
                        closeServices();
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                }));
    }

    /**
     * Closes the opened services in reverse order.
     */
    public void closeServices() {
        // The list is copied and cleared before any closeService runs, so a nested call finds
        // nothing left to close.
        List<Class> keys = new ArrayList<>(opened);
        opened.clear();
        Collections.reverse(keys);
        for (Class key : keys) {
            Log.i(TAG, Trace.once().method("closeService").info("service", key.getSimpleName()));
            services.get(key).closeService();
        }
    }

    private synchronized List<Class> sortedKeys() {
        // before.get(X) holds the keys that must come before X. For example, if A lists B as a
        // static dependency, B goes into before.get(A).
        Map<Class, Set<Class>> before = new LinkedHashMap<>();
        for (Class key : services.keySet()) {
            before.put(key, new HashSet<Class>());
        }
        for (Map.Entry<Class, Service> entry : services.entrySet()) {
            Service service = entry.getValue();
            // Static and inherent dependencies come before the declaring service. Classes that are
            // not registered are skipped.
            for (Class dep : concat(service.staticDependencies(), service.inherentDynamicDependencies())) {
                if (before.containsKey(dep)) {
                    before.get(entry.getKey()).add(dep);
                }
            }
            // A planting dependency is reversed: the declaring service goes into the dependency's
            // set, so it comes first.
            for (Class dep : concat(service.plantingDynamicDependencies(), null)) {
                if (before.containsKey(dep)) {
                    before.get(dep).add(entry.getKey());
                }
            }
        }
        List<Class> sorted = new ArrayList<>();
        for (Class key : before.keySet()) {
            // Depth-first from each key in registration order, with a new in-progress set per
            // root. Example: A is registered before B and depends on B. visit(A) first adds B,
            // then A, giving [B, A].
            visit(key, before, sorted, new HashSet<Class>());
        }
        return sorted;
    }

    private static void visit(Class key, Map<Class, Set<Class>> before, List<Class> sorted, Set<Class> visiting) {
        // A key already placed, or met again while still in progress, returns at once. A cycle
        // therefore ends instead of recursing forever, and its members follow the order they were
        // reached in.
        if (sorted.contains(key) || !visiting.add(key)) {
            return;
        }
        for (Class dep : before.get(key)) {
            visit(dep, before, sorted, visiting);
        }
        sorted.add(key);
    }

    /**
     * Null arrays count as empty.
     */
    private static List<Class> concat(Class[] a, Class[] b) {
        List<Class> list = new ArrayList<>();
        if (a != null) {
            list.addAll(Arrays.asList(a));
        }
        if (b != null) {
            list.addAll(Arrays.asList(b));
        }
        return list;
    }
}
