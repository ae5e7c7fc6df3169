package com.ralsalor.http;

/**
 * Receives reset notifications and request failure events.
 */
public interface LifecycleListener {

    void onReset();

    void onEvent(RequestFailure failure);

}
