package com.ralsalor.androidgap.plugin;

import com.ralsalor.http.HttpResponse;
import com.ralsalor.net.ServerRequest;
import com.ralsalor.net.http.challenge.ChallengeDataHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * A realm registered by the page: each challenge for the realm goes to the page through the
 * registering call's callback, which stays open; the page answers with setParameters.
 */
class ChallengeRegistration extends ChallengeDataHandler {

    protected final CallbackContext callbackContext;

    ChallengeRegistration(String realm, CallbackContext callbackContext) {
        super(realm);
        this.callbackContext = callbackContext;
    }

    @Override
    public void handle(ServerRequest request, JSONObject challenge) {
        // The request is kept so that ChallengeHandler.complete can resend or fail it later.
        this.request = request;
        send(PluginResult.Status.OK, challenge);
    }

    @Override
    public void handle(ServerRequest request, HttpResponse response) {
        this.request = request;
        send(PluginResult.Status.OK, response.getJson());
    }

    @Override
    public void handleChallenge() {
        send(PluginResult.Status.OK, data);
    }

    @Override
    public void process() {
        // process passes data to the page as an error, and handleChallenge passes it as OK.
        send(PluginResult.Status.ERROR, data);
    }

    void send(PluginResult.Status status, JSONObject message) {
        // A null message gives a result that carries only the status.
        PluginResult result = message != null ? new PluginResult(status, message) : new PluginResult(status);
        // Keeping the callback lets every later challenge and reply reach the page through the one
        // registration call. Otherwise Cordova drops it after the first result.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
}
