package com.ralsalor.androidgap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.ccbapp.PluginHarness;
import com.ralsalor.http.ChallengeHandlerRegistry;
import com.ralsalor.http.ConnectOptions;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;
import com.ralsalor.net.ResponseCallback;
import com.ralsalor.net.ServerRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;

/**
 * The page's challenge handlers, each reached through Cordova's PluginManager. A challenge is
 * handed to the registered handler as ServerRequest.handleChallenges does with a 401's challenges;
 * the SDK's own requests stop at its settings (README, "The SDK start").
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeHandlerPluginTest {
    /**
     * These are the failures the handlers report on the request, in the order they were reported.
     */
    private final List<RequestFailure> failures = new ArrayList<>();
    /**
     * The request is only handed to the handlers, and the test never sends it.
     */
    private final ServerRequest request = new ServerRequest(new ResponseCallback() {
        @Override
        public void onSuccess(HttpResponse response) {
        }

        @Override
        public void onFailure(RequestFailure failure) {
            failures.add(failure);
        }
    }, new ConnectOptions(), null, (android.content.Context) null);

    private static String exec(PluginHarness app, int action, String args) {
        return app.exec("ChallengeHandlerPlugin", NativeBridge.decode(action), args);
    }

    @Test
    public void aRegisteredRealmGetsItsChallengesThroughItsCallback() throws Exception {
        PluginHarness app = PluginHarness.start();
        String registration = exec(app, 3664, "[\"realm-a\"]");
        // A short wait lets registration finish. Its first answer, possibly null, is not checked.
        app.await(registration, 100);
        ChallengeHandlerRegistry.getInstance().getChallengeHandler("realm-a").handle(request, new JSONObject().put("question", 7));
        PluginResult challenge = app.await(registration);
        assertEquals(PluginResult.Status.OK.ordinal(), challenge.getStatus());
        assertEquals(7, new JSONObject(challenge.getMessage()).getInt("question"));
        // keepCallback holds the registration open so later challenges reach the same callback.
        assertTrue(challenge.getKeepCallback());
        // Answering and the next step send no result to the caller, so both awaits time out to
        // null.
        assertNull(app.await(exec(app, 3668, "[\"realm-a\", {\"answer\": 1}]"), 100));
        assertNull(app.await(exec(app, 3670, "[\"realm-a\"]"), 100));
    }

    @Test
    public void aHandlerTakesOverItsResponseAndCompletesOrCancelsIt() throws Exception {
        PluginHarness app = PluginHarness.start();
        String registration = exec(app, 3666, "[\"realm-b\"]");
        app.await(registration, 100);
        // The failure's body is a JSON object whose top key names realm-b, and findHandler picks
        // the handler from it.
        HttpResponse response = new RequestFailure(ErrorCode.UNEXPECTED_ERROR, "{\"realm-b\": {\"step\": 2}}", null);
        ChallengeHandlerRegistry.getInstance().findHandler(response).handle(request, response);
        assertEquals(2, new JSONObject(app.await(registration).getMessage()).getJSONObject("realm-b").getInt("step"));

        exec(app, 3672, "[\"realm-b\", false, \"denied\"]");
        // The response is handled twice. The first failure carries the page's "denied" text and
        // the second the cancel's authorization failure.
        ChallengeHandlerRegistry.getInstance().findHandler(response).handle(request, response);
        exec(app, 3674, "[\"realm-b\"]");
        app.await(registration, 100);
        assertEquals("denied", failures.get(0).getErrorMessage());
        assertEquals(ErrorCode.AUTHORIZATION_FAILURE.getDescription(), failures.get(1).getErrorMessage());
    }

    @Test
    public void aCallWithoutARealmIsInvalid() {
        PluginHarness app = PluginHarness.start();
        // A null realm answers INVALID_ACTION, not ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.await(exec(app, 3664, "[null]")).getStatus());
    }
}
