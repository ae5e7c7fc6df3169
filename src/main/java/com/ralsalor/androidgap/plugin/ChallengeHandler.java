package com.ralsalor.androidgap.plugin;

import com.ralsalor.http.Callback;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpRequest;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * A handler the page runs for its realm: it takes over each response whose JSON names the realm,
 * passes it to the page, and lets the page complete, cancel, or submit an answer to the server.
 */
class ChallengeHandler extends ChallengeRegistration {

    ChallengeHandler(String realm, CallbackContext callbackContext) {
        super(realm, callbackContext);
    }

    @Override
    public boolean canHandle(HttpResponse response) {
        JSONObject json = response.getJson();
        // The realm must be a top-level key of the response JSON. Responses without JSON are never
        // handled.
        return json != null && json.has(getRealm());
    }

    /**
     * On success the waiting request is sent again; otherwise it fails with the given message.
     */
    void complete(boolean success, String message) {
        // With no waiting request, only clear runs.
        if (request != null) {
            if (success) {
                // On success the waiting request is sent again as it was.
                request.resendLastRequest();
            } else {
                request.notifyFailure(new RequestFailure(ErrorCode.AUTHORIZATION_FAILURE, message, request.getOptions()));
            }
        }
        clear();
    }

    void cancel() {
        // A cancel is a failed completion carrying the standard authorization-failure description.
        complete(false, ErrorCode.AUTHORIZATION_FAILURE.getDescription());
    }

    /**
     * Sends the page's answer to the server: parameters go in the query, headers as headers; the
     * server's reply goes back to the page.
     */
    void submit(String answer, Map<String, String> parameters, Map<String, String> headers, int timeout, String method) {
        HttpRequest answerRequest;
        try {
            answerRequest = new HttpRequest(new URI(answer), method, timeout);
        } catch (URISyntaxException e) {
            // An answer that is not a valid URI sends the page an error with no payload. Nothing
            // goes to the server.
            send(PluginResult.Status.ERROR, null);
            return;
        }
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // Parameters go into the query string, and headers are added separately below.
                answerRequest.setQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                answerRequest.addHeader(header.getKey(), header.getValue());
            }
        }
        answerRequest.get(new Callback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // A reply without JSON reaches the page as a bare status.
                send(PluginResult.Status.OK, response.getJson());
            }

            @Override
            public void onFailure(RequestFailure failure) {
                send(PluginResult.Status.ERROR, failure.getJson());
            }
        });
    }
}
