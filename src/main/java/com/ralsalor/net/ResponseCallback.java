package com.ralsalor.net;

import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

/**
 * Methods used for handling communication responses.
 */
public interface ResponseCallback {

    /**
     * Called for a response treated as successful.
     */
    void onSuccess(HttpResponse response);

    /**
     * Called once for each failure reported.
     */
    void onFailure(RequestFailure failure);

}
