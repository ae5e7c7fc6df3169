package com.ralsalor.net.http.challenge;

import org.json.JSONObject;

/**
 * A challenge handler that also receives challenge data outside a 401: data the server adds to a
 * successful response (storeChallenge, handleChallenge) and to a 403 (storeResponse, process).
 */
public abstract class ChallengeDataHandler extends ChallengeHandler {

    protected JSONObject data;

    protected ChallengeDataHandler(String realm) {
        super(realm);
    }

    public void storeChallenge(JSONObject challenge) {
        // Both store methods overwrite the same field, so handleChallenge or process sees only the
        // latest challenge or response.
        data = challenge;
    }

    public void storeResponse(JSONObject response) {
        data = response;
    }

    public abstract void handleChallenge();

    public abstract void process();
}
