package com.ralsalor.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsalor.common.security.CryptoHelper;
import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.http.Callback;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;

/**
 * What AuthorizationManager's jobs rest on; the manager itself is not built without the SDK's
 * settings (README, "The SDK start").
 */
@RunWith(RobolectricTestRunner.class)
public class AuthSupportTest {

    private static Callback recorder(List<String> answers, String name) {
        return new Callback() {
            @Override
            public void onSuccess(HttpResponse response) {
                answers.add(name + ":ok");
            }

            @Override
            public void onFailure(RequestFailure failure) {
                answers.add(name + ":" + failure.getErrorMessage());
            }
        };
    }

    @Test
    public void queuedCallbacksAreAnsweredOncePerScopeInOrder() {
        List<String> answers = new ArrayList<>();
        RequestQueue queue = new RequestQueue();
        Callback first = recorder(answers, "first");
        queue.enqueueCallback("scope-a", first);
        queue.enqueueCallback("scope-b", recorder(answers, "second"));
        queue.enqueueCallback("scope-a", first);
        assertEquals("scope-a", queue.peekKey());
        queue.putResponse("scope-a", new RequestFailure(ErrorCode.UNEXPECTED_ERROR, "x", null));
        queue.failAll(new RequestFailure(ErrorCode.AUTHORIZATION_FAILURE, "denied", null));
        assertEquals("[first:ok, second:denied]", answers.toString());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void headerParametersAndEncryptedPayloadsHaveTheShapeTheManagerReads() throws Exception {
        Map<String, String> parameters = FileUtils.parseToMap("Bearer scope=\"a b\", error=invalid_token");
        assertEquals("a b", parameters.get("scope"));
        assertEquals("invalid_token", parameters.get("error"));
        String encrypted = CryptoHelper.getInstance().encrypt(new JSONObject().put("k", 1), "app-id");
        assertEquals(3, encrypted.split(NativeBridge.a(7913)).length);
    }
}
