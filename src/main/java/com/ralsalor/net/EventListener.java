package com.ralsalor.net;

import com.ralsalor.http.ConnectOptions;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

/**
 * Told of every server request: when it is sent, answered or failed.
 */
public interface EventListener {

    /**
     * Receives the path and the options the request is sent under.
     */
    void onRequestSent(String path, ConnectOptions options);

    void onResponseReceived(HttpResponse response);

    void onRequestFailed(RequestFailure failure);
}
