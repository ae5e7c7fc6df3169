package com.ralsalor.http;

/**
 * Hears the outcome of a login: success, or the failure.
 */
public interface LifecycleListener {

    void onSuccess();

    void onFailure(RequestFailure failure);

}
