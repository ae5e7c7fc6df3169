package com.ralsalor.net;

import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.http.ConnectOptions;
import com.ralsalor.net.http.challenge.ChallengeDataHandler;

import java.util.Collection;

/**
 * A server request of an application that is not registered yet (no application id).
 */
public class ServerRequestBasic extends ServerRequest {

    public ServerRequestBasic(ResponseCallback listener, ConnectOptions options, RalsalorSettings settings, Collection<ChallengeDataHandler> handlers) {
        // The false flag sets this request apart from those of a registered application.
        super(listener, options, settings, handlers, false);
    }
}
