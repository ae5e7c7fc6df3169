/*
 * Builds an OkHttp request from a URI and a method name, sends it asynchronously and reports the
 * outcome to a Callback. init splits the query into queryParameters and resolves a scheme-less URI
 * against the server URL. get, post and postJson rebuild the URL with buildUrl, attach a body and
 * call executeRequest. That step adds device info, resolves a scope through AuthorizationManager,
 * and then either enqueues through execute or waits for an authorization entry in
 * RetryingCallback. handleResponse either resends the request or passes the response or failure to
 * the callback. The fields scope, retryCount and request are mutable state shared by these steps
 * and the asynchronous callbacks.
 */
package com.ralsalor.http;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.core.http.settings.Defaults;
import com.ralsalor.net.HttpMethod;
import com.ralsalor.net.NetworkManager;
import com.ralsalor.net.SecureHttpClient;
import com.ralsalor.net.DeviceHeaderHelper;
import com.ralsalor.auth.AuthorizationManager;
import com.ralsalor.auth.AuthorizationEntry;

/**
 * Builds one request from a URI and a method name and sends it asynchronously. Authorization
 * handling runs before the callback receives a single success or failure. Query parameters are
 * held in the queryParameters map, not in the URL, until buildUrl adds them back.
 */
public class HttpRequest{

    private static final ClientLogger LOG = ClientLogger.getInstance(NativeBridge.getString(329));

    /**
     * Never null after construction, because setMethod throws instead of storing an unknown method
     * name.
     */
    private HttpMethod method;
    /**
     * Null means executeRequest looks up a cached session key. It is later overwritten by that
     * lookup or by a forbidden response, and RetryingCallback resets it to null after a 500.
     */
    private String scope;
    /**
     * Maps each parameter name to its values in arrival order. It is a HashMap, so the order of
     * names in the rebuilt query is not the order they arrived in.
     */
    private Map<String, List<String>> queryParameters;
    /**
     * Holds no query string until buildUrl writes the collected parameters back into it.
     */
    private URL url;
    /**
     * Starts as a bare request built in init. addHeader and each send method replace it, and
     * handleResponse resends this field on conflicts and retries.
     */
    private Request request;
    /**
     * Milliseconds, applied by createClient to the read, connect and write timeouts of each client
     * it builds.
     */
    private int timeout ;
    /**
     * Counts conflict resends for one send. executeRequest resets it to zero and handleResponse
     * increments it.
     */
    private int retryCount;

    /**
     * Uses Defaults.TIMEOUT and no scope, so executeRequest will look up a session key.
     */
    public HttpRequest(URI uri, String method) {
        this(uri, method, Defaults.TIMEOUT);
    }

    /**
     * Leaves scope null, so a session key lookup happens on send.
     */
    public HttpRequest(URI uri, String method, int  timeout) {
        init(uri, method, timeout);
    }

    public HttpRequest(URI uri, String method, String scope) {
        this(uri, method, Defaults.TIMEOUT, scope);
    }

    /**
     * A scope passed here means executeRequest skips the session key lookup.
     */
    public HttpRequest(URI uri, String method, int timeout, String scope) {
        init(uri, method, timeout);
        this.scope = scope;
    }

    /**
     * normalizeUri must run before setUrl, because it fills the queryParameters map and returns the URI
     * without its query. The stored URL therefore has no query string until buildUrl runs.
     */
    private void init(URI uri, String method, int timeout) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(354));

        // An empty URI is swapped for a fixed one. This also guarantees that setUrl and
        // normalizeUri can read charAt(0) without an index error.
        if (uri == null || uri.toString() == null || uri.toString().isEmpty()) {
            try {
                uri = new URI(NativeBridge.getString(355));
            } catch (URISyntaxException e) {
                ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(354));
                // The failed URI is reported through IllegalStateException, so construction never
                // completes with an unusable URL.
                throw new IllegalStateException(NativeBridge.getString(356) + uri + NativeBridge.getString(357));
            }
        }
        // Strip the query string from the URI, keeping its parameters
        uri = normalizeUri(uri);

        setUrl(uri);
        // Called after setUrl, so an unknown method name throws IllegalArgumentException only
        // after the URL has already been resolved.
        setMethod(method);
        this.timeout = timeout;
        // The initial request carries only the query-less URL. Headers added through addHeader
        // accumulate on it until a send method sets the method and body.
        request = new Request.Builder().url(getUrl()).build();

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(354));
    }


    private void setUrl(URI url) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(358));

        try {
            // A URI with no scheme is appended to the configured server URL. A separator is
            // inserted first when the path does not start with '/', so "items" and "/items"
            // resolve to the same place.
            if (url.getScheme() == null) {
                String serverURL = RalsalorSettings.getInstance().getServerUrl();

                if (url.toString().charAt(0) != '/') {
                    serverURL += NativeBridge.getString(359);
                }

                this.url = new URL(serverURL + url.toString());
            } else {
                // A URI that has a scheme is used as given. An unsupported protocol raises
                // MalformedURLException, which becomes IllegalStateException below.
                this.url = url.toURL();
            }
        } catch (MalformedURLException e) {
            ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(358));
            throw new IllegalStateException(NativeBridge.getString(360) + url + NativeBridge.getString(361));
        }

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(358));
    }

    public void addHeader(String header, String value) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(369));

        // Uses addHeader rather than header, so calling this twice with the same name sends both
        // values.
        if (request != null)
            request = request.newBuilder().addHeader(header, value).build();

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(369));
    }

    /**
     * Moves each query parameter into a fresh queryParameters map, keyed by name. Repeated names keep
     * every value in order: "p?x=1&x=2&y=3" gives x -> [1, 2] and y -> [3].
     */
    private URI normalizeUri(URI uri) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(334));

        // A fresh map on every call, so any parameters collected earlier are discarded.
        queryParameters = new HashMap<String, List<String>>();
        String uriString;

        // Resolves the URI the same way setUrl does, so that HttpUrl.parse below gets an absolute
        // URL.
        if (uri.getScheme() == null) {
            String serverURL = RalsalorSettings.getInstance().getServerUrl();
            if (uri.toString().charAt(0) != '/') {
                serverURL += NativeBridge.getString(335);
            }

            uriString = serverURL + uri.toString();
        } else {
            uriString = uri.toString();
        }

        try {
            // This check only logs a warning. Parsing continues even when the string is not a
            // valid URL.
            new URL(uriString);
        } catch (MalformedURLException e) {
            LOG.logWarn(NativeBridge.getString(336) + uriString + NativeBridge.getString(337) + e.getLocalizedMessage());
        }

        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL, in
        // which case querySize throws NullPointerException.
        HttpUrl parsedUrl = HttpUrl.parse(uriString);
        int count = parsedUrl.querySize();

        for (int i = 0; i < count; ++i) {
            String key = parsedUrl.queryParameterName(i);
            // Values come back percent-decoded. A bare "x" with no '=' yields a null value in the
            // list.
            String value = parsedUrl.queryParameterValue(i);

            List<String> values = queryParameters.get(key);
            if (values == null) {
                values = new LinkedList<String>();
                queryParameters.put(key, values);
            }

            values.add(value);
        }

        // Cuts the original, unresolved URI string, so a relative URI stays relative for setUrl.
        // Everything from '?' onward is dropped, including any fragment. A '?' at index 0, as in
        // "?a=1", fails the i > 0 test and leaves the URI unchanged.
        String uriWithoutParams = uri.toString();
        int i = uriWithoutParams.indexOf('?');

        if (i > 0) {
            try {
                uri = new URI(uriWithoutParams.substring(0, i));
            } catch (URISyntaxException e) {
                ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(334));
                throw new IllegalStateException(NativeBridge.getString(338) + uri + NativeBridge.getString(339));
            }
        }

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(334));

        return uri;
    }


    public URL getUrl() {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(371));
        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(371));

        return this.url;
    }

    public String getMethodName() {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(370));
        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(370));

        return method.toString();
    }

    /**
     * The body media type. A value already on the request under this header key takes precedence
     * over the given default type.
     */
    private MediaType getMediaType(String type) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(362));

        // Reads the header from the current request, so a value set through addHeader before
        // sending overrides the default type. MediaType.get throws IllegalArgumentException on a
        // malformed value.
        String contentType = request.headers().get(NativeBridge.getString(363));

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(362));

        return contentType == null ? MediaType.get(type) : MediaType.get(contentType);
    }

    public void get(Callback callback) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(372));

        // Must run before getUrl is read below, so that the collected parameters are part of the
        // URL that is sent.
        buildUrl();
        // OkHttp rejects a body on methods such as GET and requires one on methods such as POST. A
        // fixed placeholder body is therefore created only when the method needs one, and null is
        // passed otherwise.
        RequestBody body = HttpMethod.requiresRequestBody(getMethodName()) ? RequestBody.create(getMediaType(NativeBridge.getString(373)), NativeBridge.getString(374)) : null;

        request = request.newBuilder().url(getUrl()).method(getMethodName(), body).build();

        executeRequest(request, callback);

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(372));
    }

    public void post(String requestBody, Callback callback) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(375));

        buildUrl();
        RequestBody body;

        MediaType type = getMediaType(NativeBridge.getString(376));

        // Three cases: a body is needed but none was given, so a fixed placeholder is sent.
        // Otherwise any given body is sent, even for methods where OkHttp may reject it. With
        // neither, no body is sent.
        if (HttpMethod.requiresRequestBody(getMethodName()) && requestBody == null) {
            body = RequestBody.create(type, NativeBridge.getString(377));
        } else if (requestBody != null) {
            body = RequestBody.create(type, requestBody);
        } else {
            body = null;
        }

        request = request.newBuilder().url(getUrl()).method(getMethodName(), body).build();

        executeRequest(request, callback);

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(375));
    }

    public void postJson(JSONObject json, Callback callback) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(378));

        buildUrl();
        RequestBody body;

        MediaType type = getMediaType(NativeBridge.getString(379));

        if (HttpMethod.requiresRequestBody(getMethodName()) && json == null) {
            body = RequestBody.create(type, NativeBridge.getString(380));
        } else if (json != null) {
            // The JSON is serialized with JSONObject.toString, which produces compact text with no
            // added whitespace.
            body = RequestBody.create(type, json.toString());
        } else {
            body = null;
        }

        request = request.newBuilder().url(getUrl()).method(getMethodName(), body).build();

        executeRequest(request, callback);

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(378));
    }

    public void setQueryParameter(String name, String value) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(381));

        // Replaces every existing value for this name with the single new value. It takes effect
        // at the next buildUrl, which runs inside each send method.
        List<String> values = new LinkedList<String>();
        values.add(value);
        queryParameters.put(name, values);

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(381));
    }

    private void setMethod(String methodName) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(366));

        HttpMethod method = HttpMethod.fromValue(methodName);
        if (method == null) {
            ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(366));
            throw new IllegalArgumentException(NativeBridge.getString(367) + methodName + NativeBridge.getString(368));
        }

        this.method = method;

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(366));
    }

    public void setTimeout(int timeout) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(382));

        // Only clients built after this call use the new value. createClient runs on every send
        // and resend, so later resends pick it up.
        this.timeout = timeout;

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(382));
    }

    // Appends the collected parameters to the URL's query string
    private void buildUrl() {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(330));

        // With no parameters the URL is left untouched, so the query-less URL from init is sent.
        if (queryParameters.isEmpty()) {
            ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(330));
            return;
        }

        // The query is built anew from the collected parameters, so a second send repeats none.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url.toString()).newBuilder().query(null);

        for (String name : queryParameters.keySet()) {
            List<String> values = queryParameters.get(name);

            if (values.isEmpty()) {
                // A name with an empty value list is written as a bare name with no value.
                urlBuilder.addQueryParameter(name, null);
            } else {
                for (String value : values) {
                    urlBuilder.addQueryParameter(name, value);
                }
            }
        }

        try {
            url = urlBuilder.build().url();
            LOG.logInfo(NativeBridge.getString(331) + url);
        } catch (Exception e) {
            LOG.logError(NativeBridge.getString(332) + e.getLocalizedMessage());
            // Any failure to convert to a java.net.URL is wrapped in an Error, which escapes the
            // send methods unchecked.
            throw new Error(e);
        }
    }


    /**
     * Headers from NetworkManager are added on every send, retries included. The outcome always
     * goes to handleResponse or handleFailure, never straight to callback.
     */
    private void execute(Request request, OkHttpClient client, final Callback callback, final int tries) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(333));
        // The custom headers are added to a new Request that is not stored. Repeated sends from
        // the same stored request therefore do not stack duplicate headers.
        client.newCall(addCustomHeaders(request))
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(9074));
                        try {
                            // Constructing HttpResponse reads the body, so a read or decompression
                            // IOException is turned into a failure here rather than escaping the
                            // OkHttp callback.
                            handleResponse(response, callback, tries);
                        } catch (IOException exception) {
                            // A body that could not be read fails the request.
                            handleFailure(exception, callback);
                        }
                        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(9074));
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, IOException exception) {
                        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(9075));
                        handleFailure(exception, callback);
                        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(9075));
                    }
                });


        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(333));
    }

    private void executeRequest(Request request, Callback callback) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(364));

        // Resetting here makes the conflict limit in handleResponse count per send rather than
        // over the object's lifetime.
        retryCount = 0;
        OkHttpClient client = createClient();

        final Request authRequest = DeviceHeaderHelper.addDeviceInfo(request);

        AuthorizationManager manager = AuthorizationManager.getInstance();

        // A cached session key is looked up from the prepared request, but only when no scope was
        // supplied.
        if (scope == null && authRequest != null)
            scope = manager.getSessionKey(authRequest.url().toString(), authRequest.method());

        // Without a scope authRequest is sent at once. With a scope, it is handed to the
        // authorization manager and resent from RetryingCallback.
        if (scope == null)
            execute(authRequest, client, callback, 0);
        else
            manager.loadEntry(scope, new RetryingCallback(authRequest, callback, 0));

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(364));
    }

    private Request addCustomHeaders(Request request) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(365));

        if (request != null) {
            Map<String, String> headers = NetworkManager.getInstance().getHeaders();
            if (headers != null) {
                for (String header : headers.keySet()) {
                    String value = headers.get(header);
                    request = request.newBuilder().addHeader(header, value).build();
                }
            }
        }

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(365));

        return request;
    }

    private void handleFailure(IOException ex, Callback callback) {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(341));

        if (ex instanceof SocketTimeoutException) {
            LOG.logDebug(ErrorCode.REQUEST_TIMEOUT.getDescription());
            callback.onFailure(new RequestFailure(ErrorCode.REQUEST_TIMEOUT, ErrorCode.REQUEST_TIMEOUT.getDescription(), null).withRequest(request));
        } else {
            LOG.logDebug(ErrorCode.UNEXPECTED_ERROR.getDescription());
            callback.onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, ex.getMessage(), null).withRequest(request));
        }

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(341));
    }

    private OkHttpClient createClient() {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(340));

        // Derives from the shared client, so its other settings are kept and only the three
        // timeouts are replaced.
        OkHttpClient.Builder builder = SecureHttpClient.get().getClient().newBuilder();

        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout, TimeUnit.MILLISECONDS);

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(340));

        return builder.build();
    }

    private void handleResponse(Response response, Callback callback, int tries) throws IOException {
        ClientLogger.enter(HttpRequest.class.getSimpleName(), NativeBridge.getString(342));

        AuthorizationManager manager = AuthorizationManager.getInstance();
        LOG.logDebug(NativeBridge.getString(343));

        HttpResponse httpResponse = new HttpResponse(response);

        // A conflict resends the request field with the same tries value. retryCount++ compares
        // the old value, so counts 0 through 6 resend and the eighth conflict fails the request.
        if (manager.isConflict(httpResponse)) {
            LOG.logDebug(NativeBridge.getString(344));
            if (retryCount++ >= 7) {
                LOG.logWarn(NativeBridge.getString(345));
                callback.onFailure(new RequestFailure(ErrorCode.AUTHORIZATION_FAILURE, NativeBridge.getString(345), null));
            } else {
                OkHttpClient newClient = createClient();
                // No authorization header is re-added here. What is sent is whatever the request
                // field holds.
                execute(request, newClient, callback, tries);
            }
        } else if (manager.shouldRetry(response)) {
            LOG.logDebug(NativeBridge.getString(346));
            // tries starts at 0 and each retry passes tries + 1. Retries therefore happen at tries
            // 0 to 4, and a retryable response arriving at tries 5 fails the request.
            if (tries < 5) {
                // A forbidden response supplies a new scope that is cached for this request. Any
                // other retryable response caches a fixed value instead, and drops the current
                // entry when the response header matches.
                if (manager.isForbidden(response)) {
                    LOG.logDebug(NativeBridge.getString(347));
                    scope = manager.getScopeFromResponse(response);
                    manager.cacheSessionKey(request, scope);
                } else {
                    LOG.logDebug(NativeBridge.getString(348));

                    String value = manager.getResponseHeader(response);
                    manager.cacheSessionKey(request, NativeBridge.getString(349));

                    if (value.contains(NativeBridge.getString(350)))
                        manager.removeEntry(scope);
                }

                LOG.logDebug(NativeBridge.getString(351));

                // The resend happens only after loadEntry calls back, which is when
                // RetryingCallback adds the entry value as a header.
                manager.loadEntry(scope, new RetryingCallback(request, callback, tries + 1));
            } else {
                LOG.logWarn(ErrorCode.AUTHORIZATION_FAILURE.getDescription());
                callback.onFailure(new RequestFailure(ErrorCode.AUTHORIZATION_FAILURE, NativeBridge.getString(352) + request.url().toString() + NativeBridge.getString(353), null));
            }
        } else if (ChallengeHandlerRegistry.getInstance().isHandled(httpResponse)) {
            // A handled challenge evicts the current entry and reloads it. This branch increments
            // tries but does not check it against a limit.
            AuthorizationManager.getInstance().evictEntry(AuthorizationManager.getInstance().getEntry(scope));
            manager.loadEntry(scope, new RetryingCallback(request, callback, tries + 1));
        } else {
            if (response.isSuccessful()) {
                // scheduleUpload is called only on success.
                ClientLogger.scheduleUpload();
                callback.onSuccess(httpResponse);
            } else {
                LOG.logDebug(response.toString());
                // withRequest attaches the request field, not the request that was actually sent
                // with added headers.
                RequestFailure failure = new RequestFailure(httpResponse).withRequest(request);
                callback.onFailure(failure);
            }
        }

        ClientLogger.exit(HttpRequest.class.getSimpleName(), NativeBridge.getString(342));
    }

    /**
     * Continues a request after an authorization lookup. onFailure ends the request with a failure.
     * onSuccess resends with the entry's value added as a header, keeping the attempt count.
     */
    private class RetryingCallback implements ResultCallback {
        private Callback callback;
        /**
         * Carried into execute as tries, so it sets the limit check in handleResponse for the
         * resend.
         */
        private int attempt;
        private Request request;

        public RetryingCallback(Request request, Callback callback, int attempt) {
            this.request = request;
            this.callback = callback;
            this.attempt = attempt;
        }

        @Override
        public void onFailure(RequestFailure failure) {
            ClientLogger.enter(RetryingCallback.class.getSimpleName(), NativeBridge.getString(9080));
            LOG.logDebug(NativeBridge.getString(9081) + failure.getStatusCode() + NativeBridge.getString(9082) + failure.getErrorMessage());

            // A 500 clears both the scope and the cached session key, so the next executeRequest
            // looks the key up again.
            if (failure.getStatusCode() == 500) {
                // Clears the outer object's scope, so the next executeRequest on this object does
                // a fresh session key lookup.
                scope = null;
                AuthorizationManager.getInstance().removeSessionKey(request);
            }

            callback.onFailure(failure);

            ClientLogger.exit(RetryingCallback.class.getSimpleName(), NativeBridge.getString(9080));
        }

        @Override
        public void onSuccess(AuthorizationEntry entry) {
            ClientLogger.enter(RetryingCallback.class.getSimpleName(), NativeBridge.getString(9083));

            // Replaces the stored request, so a later onSuccess on this callback builds on the
            // request that already has the header.
            request = AuthorizationManager.getInstance().addTokenHeader(request, entry.getValue());
            // A new client per resend, so a timeout changed through setTimeout in the meantime
            // applies.
            OkHttpClient client = createClient();
            execute(request, client, callback, attempt);

            ClientLogger.exit(RetryingCallback.class.getSimpleName(), NativeBridge.getString(9083));
        }
    }
}
