package com.ralsalor.net.http.challenge;

import com.ralsalor.http.HttpResponse;
import com.ralsalor.net.ServerRequest;

import org.json.JSONObject;

/**
 * Answers the server's challenges for one realm. The request that met the challenge waits until
 * the handler adds its answer (setParameters) and is then sent again.
 */
public abstract class ChallengeHandler {

    private final String realm;
    /**
     * Null after clear, and setParameters then does nothing.
     */
    protected ServerRequest request;

    protected ChallengeHandler(String realm) {
        this.realm = realm;
    }

    public String getRealm() {
        return realm;
    }

    /**
     * A challenge for this realm in a 401 response to the request.
     */
    public abstract void handle(ServerRequest request, JSONObject challenge);

    /**
     * A response that canHandle took over.
     */
    public abstract void handle(ServerRequest request, HttpResponse response);

    public boolean canHandle(HttpResponse response) {
        // By default no response is taken over; subclasses override this to claim responses that
        // are not 401s.
        return false;
    }

    /**
     * The answer to the challenge; the waiting request is sent again once every challenge it met
     * is answered.
     */
    public void setParameters(JSONObject parameters) {
        // Without a waiting request the answer is dropped, for example after clear.
        if (request != null) {
            request.addParam(realm, parameters);
        }
    }

    /**
     * Forgets the waiting request.
     */
    public void clear() {
        request = null;
    }
}
