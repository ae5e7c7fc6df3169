package com.ralsalor.auth;

import com.ralsalor.http.Callback;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Callbacks waiting for a scope's authorization, scopes in the order they were first queued.
 */
class RequestQueue {

    /**
     * Insertion order makes peekKey return the scope queued first. Queuing again under an existing
     * scope does not move it.
     */
    private final Map<String, List<Callback>> callbacks = new LinkedHashMap<String, List<Callback>>();

    /**
     * A callback already waiting for the scope is not queued twice.
     */
    synchronized void enqueueCallback(String scope, Callback callback) {
        List<Callback> list = callbacks.get(scope);
        if (list == null) {
            list = new ArrayList<Callback>();
            callbacks.put(scope, list);
        }
        // Duplicates are found by equals.
        if (!list.contains(callback)) {
            list.add(callback);
        }
    }

    synchronized boolean isEmpty() {
        return callbacks.isEmpty();
    }

    synchronized String peekKey() {
        return callbacks.isEmpty() ? null : callbacks.keySet().iterator().next();
    }

    synchronized List<Callback> getCallbacks(String scope) {
        // Returns the queued list itself, or null for a scope with nothing queued.
        return callbacks.get(scope);
    }

    void putResponse(String scope, HttpResponse response) {
        // The list is taken under the lock and the callbacks run outside it. A callback can queue
        // again without blocking, and what it queues waits for the next response.
        for (Callback callback : remove(scope)) {
            callback.onSuccess(response);
        }
    }

    void putFailure(String scope, RequestFailure failure) {
        // An unknown scope yields an empty list, so no callback is called.
        for (Callback callback : remove(scope)) {
            callback.onFailure(failure);
        }
    }

    void failAll(RequestFailure failure) {
        List<Callback> all = new ArrayList<Callback>();
        synchronized (this) {
            for (List<Callback> list : callbacks.values()) {
                all.addAll(list);
            }
            // The queue is emptied under the lock, then every callback is failed outside it.
            callbacks.clear();
        }
        for (Callback callback : all) {
            callback.onFailure(failure);
        }
    }

    private synchronized List<Callback> remove(String scope) {
        List<Callback> list = callbacks.remove(scope);
        return list != null ? list : new ArrayList<Callback>();
    }
}
