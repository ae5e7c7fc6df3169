package com.ralsalor.auth;

import com.ralsalor.common.security.CryptoHelper;
import com.ralsalor.common.security.SecurityManager;
import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.net.HttpMethod;
import com.ralsalor.net.NetworkManager;
import com.ralsalor.net.ResponseCallback;
import com.ralsalor.net.ServerRequest;
import com.ralsalor.net.ServerRequestBasic;
import com.ralsalor.http.Callback;
import com.ralsalor.http.ChallengeHandlerRegistry;
import com.ralsalor.http.ConnectOptions;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.LifecycleListener;
import com.ralsalor.net.http.LogoutCallback;
import com.ralsalor.http.RequestFailure;
import com.ralsalor.http.ResultCallback;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import app.bridge2.NativeBridge;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages application registration, login, logout and the cached authorization
 * entries, tokens and session keys.
 */
public class AuthorizationManager {

    //state variables
    private static boolean mfpOfflineLogin = false;
    /**
     * Shared by every instance and reassigned each time the constructor runs.
     */
    private static ClientLogger logger;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static AuthorizationManager mfpAuthManager;

    private URL mfpServerUrl;
    /**
     * Set when a registration is sent as a PUT for an existing application id. The registration
     * failure handler reads it to choose between resetting the session and repeating the
     * registration.
     */
    private boolean reregistering = false;
    /**
     * Zero means no timeout is applied to requests. setTimeoutSeconds only ever stores values of
     * at least 5000.
     */
    private int mfpTimeoutMillis = 0;
    private String mfpAppId = null;
    /**
     * Guards pendingCallbacks and resetSession. The registration callbacks take it again before
     * answering the pending list.
     */
    private final Object queueLock = new Object();
    /**
     * Guards mfpLoginInProgress and the request queue in the login, logout and queue-processing
     * paths.
     */
    private final Object stateLock = new Object();
    /**
     * Only the first invalid-client error resets the session and retries. After that, such errors
     * go straight to the caller, so a server that keeps rejecting the client cannot cause an
     * endless reset loop.
     */
    private boolean firstAttempt = true;
    /**
     * Keyed by the normalized scope, so lookups must pass through normalizeScope.
     */
    private Map<String, AuthorizationEntry> entries;
    /**
     * Memory copy of the offline tokens. The settings hold the persisted copy under the same
     * normalized key.
     */
    private Map<String, String> tokens;
    /**
     * Holds at most 100 keys, each built from a url and a method by the same format string used in
     * storeSessionKey, removeSessionKey and getSessionKey.
     */
    private Map<String, String> sessionKeys;
    /**
     * Callbacks waiting on the single registration request in flight. It is cleared once that
     * request answers.
     */
    private List<ResponseCallback> pendingCallbacks;
    private RequestQueue mfpRequestQueue;
    /**
     * True while a login or logout runs. Other logins are queued or refused until it is released.
     */
    private boolean mfpLoginInProgress;

    static {
        NativeBridge.a(AuthorizationManager.class, 180);
    }

    protected AuthorizationManager() {
        // The logger is static, so constructing a second instance replaces the shared logger.
        logger = ClientLogger.getInstance(AuthorizationManager.class.getSimpleName());
        entries = Collections.synchronizedMap(new HashMap<String, AuthorizationEntry>());
        tokens = Collections.synchronizedMap(new HashMap<String, String>());
        sessionKeys = new LruCache<String, String>(100);
        pendingCallbacks = new ArrayList<ResponseCallback>();
        mfpRequestQueue = new RequestQueue();
        mfpLoginInProgress = false;
        // The offline-login flag is read once here. Later changes to the setting are not seen by
        // this instance.
        mfpOfflineLogin = RalsalorSettings.getInstance().isOfflineLoginEnabled();
    }


    /**
     * Handle a failed logout request: on the first invalid-client error the
     * session is reset, otherwise the next queued request is processed. The
     * failure is always passed to the callback.
     */
    private void handleAuthFailure(final RequestFailure result, final LogoutCallback callback) {
        String tag = NativeBridge.a(7867);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // On the first invalid-client error, the session is reset and the queue is not advanced.
        // The logout failure still reaches the callback below.
        if (isInvalidClientError(result) && firstAttempt) {
            firstAttempt = false;
            logger.logError(NativeBridge.a(7868));
            resetSession();
            logger.logDebug(NativeBridge.a(7869));
            // allow subsequent queued requests to proceed
            mfpLoginInProgress = false;
        }
        else {
            logger.logDebug(NativeBridge.a(7870));
            // allow subsequent queued requests to proceed
            mfpLoginInProgress = false;
            // Any other failure releases the flag and moves on to the next queued scope.
            processNextQueued();
        }
        logger.logDebug(NativeBridge.a(7871) + result.getStatusCode() + NativeBridge.a(7872) + result.getMessage());
        callback.onFailure(result);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * Fail a request for the given scope. On the first invalid-client error the
     * session is reset and the registration is repeated before the scope is
     * checked again.
     * 
     * @param scope
     *            the request scope
     * @param result
     *            the failed request result
     */
    final void failRequest(final String scope, final RequestFailure result) {
        String tag = NativeBridge.a(7873);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        String detail = result.getMessage();
        // On the first invalid-client error, the application registers again and the scope is then
        // checked anew. Otherwise the failure is recorded and the queue advances.
        if (isInvalidClientError(result) && firstAttempt) {
            firstAttempt = false;
            logger.logError(NativeBridge.a(7874));
            resetSession();
            enqueueRequest(new ResponseCallback() {

                @Override
                public void onFailure(RequestFailure result) {
                    String tag = NativeBridge.a(2950);
                    ClientLogger.enter(this.getClass().getSimpleName(), tag);
                    // The failure is stored under the normalized scope so that it matches the key
                    // used by enqueueCallback.
                    String errorScope = normalizeScope(scope);
                    mfpRequestQueue.putFailure(errorScope, result);
                    processNextQueued();
                    ClientLogger.exit(this.getClass().getSimpleName(), tag);
                }


                @Override
                public void onSuccess(HttpResponse response) {
                    String tag = NativeBridge.a(2951);
                    ClientLogger.enter(this.getClass().getSimpleName(), tag);
                    checkRegistration(scope);
                    ClientLogger.exit(this.getClass().getSimpleName(), tag);
                }

            });
        }
        else {
            // The resolved message is used only in the log line below.
            if (detail == null)
                detail = resolveMessage(result, ErrorCode.AUTHORIZATION_FAILURE);
            String errorScope = normalizeScope(scope);
            mfpRequestQueue.putFailure(errorScope, result);
            processNextQueued();
        }

        logger.logDebug(NativeBridge.a(7875) + result.getStatusCode() + NativeBridge.a(7876) + detail);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    private void reportResult(final RequestFailure result) {
        String tag = NativeBridge.a(7877);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        dispatchResult(result);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * Process a registration response. A non-200 response must carry a location
     * header pointing to this server; the application id taken from it and the
     * optional response fields are stored in the settings.
     * 
     * @param data
     *            the response data
     * @throws Exception
     *             if the location header is missing or does not match
     */
    private void applyServerSettings(HttpResponse data) throws Exception {
        // The four field names are read from the JSON body only for a non-200 response.
        String fourthField = NativeBridge.a(7878);
        String thirdField = NativeBridge.a(7879);
        String secondField = NativeBridge.a(7880);
        String firstField = NativeBridge.a(7881);
        String tag = NativeBridge.a(7882);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        // A 200 response carries nothing to extract, but the timestamp is still saved below.
        if (data.getStatusCode() == 200) {
            logger.logDebug(NativeBridge.a(7883));
        }
        else {
            String locationUrl = data.getHeader(NativeBridge.a(7884));
            // Without a location header there is no application id to store, so the registration
            // counts as failed.
            if (locationUrl == null) {
                ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
                throw new Exception(NativeBridge.a(7896));
            }
            // the location must point to the configured server
            else if (!locationUrl.contains(String.format(
                    NativeBridge.a(7887),
                    RalsalorSettings.getInstance().getProtocol(),
                    NativeBridge.a(7885),
                    NativeBridge.a(7886)))) {
                ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
                throw new Exception(NativeBridge.a(7895));
            }
            else {
                // the application id is the last segment of the location
                String[] segments = locationUrl.split(NativeBridge.a(7888));
                // The id is kept in memory and in the settings, so getApplicationId and
                // shouldRegister both see it.
                String applicationId = mfpAppId = segments[segments.length - 1];
                RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(7889), applicationId);
                try {
                    JSONObject serverResponse = data.getJson();
                    // marks a field that is missing from the response
                    String missing = NativeBridge.a(7890);
                    String firstValue = serverResponse.has(firstField) ? (String) serverResponse.get(firstField) : missing;
                    String secondValue = serverResponse.has(secondField) ? (String) serverResponse.get(secondField) : missing;
                    String thirdValue = serverResponse.has(thirdField) ? (String) serverResponse.get(thirdField) : missing;
                    String fourthValue = serverResponse.has(fourthField) ? (String) serverResponse.get(fourthField) : missing;
                    if (firstValue != missing)
                        RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(7891), firstValue);
                    if (secondValue != missing)
                        RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(7892), secondValue);
                    if (thirdValue != missing)
                        RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(7893), thirdValue);
                    if (fourthValue != missing)
                        RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(7894), fourthValue);
                }
                catch (JSONException e) {
                }
            }

        }
        // Storing the current offset makes shouldRegister return false until the offset changes.
        saveTimestamp();
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * Store the entry carried by a response in memory and, with offline login,
     * its token in memory and in the settings, then process the next queued
     * request.
     * 
     * @param data
     *            the response
     * @throws JSONException
     *             if the response has no JSON body
     */
    final void cacheResponse(final HttpResponse data) throws JSONException {
        String tag = NativeBridge.a(7897);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        JSONObject json = data.getJson();
        if (json == null) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            throw new JSONException(NativeBridge.a(7899));
        }
        // The key is normalized so that later lookups with the parts in another order find this
        // entry.
        AuthorizationEntry entry = new AuthorizationEntry(json);
        String key = normalizeScope(entry.getKey());
        entries.put(key, entry);
        if (mfpOfflineLogin) {
            // Throws if the token field is missing. By then the entry is already in memory, but
            // the queue has not been advanced.
            String token = json.getString(NativeBridge.a(7898));
            tokens.put(key, token);
            RalsalorSettings.getInstance().putSecureValue(key, token);
        }
        // The response is recorded before the next scope starts, so callbacks waiting on this key
        // are answered first.
        mfpRequestQueue.putResponse(key, data);
        processNextQueued();
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    private String formatUrl(String prefix, String middle, String suffix) {
        String tag = NativeBridge.a(7900);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        // Joins the three parts with one shared format string. Every endpoint url in this class is
        // built this way.
        return String.format(NativeBridge.a(7901), prefix, middle, suffix);
    }


    private void performLogout(final String scope, final LogoutCallback callback, Map<String, Object> properties, String urlPath) {
        String tag = NativeBridge.a(7902);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // Logout is sent asynchronously and without verbose logging.
        sendRequest(urlPath, properties, null, HttpMethod.POST, false, true, new Callback() {

            @Override
            public void onSuccess(HttpResponse data) {
                ClientLogger.enter(this.getClass().getSimpleName(), NativeBridge.a(2871));

                // all request dispatching must be synchronized: check and set
                synchronized (stateLock) {
                    // clear the memory and persisted caches
                    entries.clear();
                    tokens.clear();
                    RalsalorSettings.getInstance().clearAll();
                    logger.logDebug(NativeBridge.a(2872) + scope);
                    logger.logDebug(NativeBridge.a(2873));
                    mfpLoginInProgress = false;

                    callback.onLogout();
                }
                // The queue is advanced outside the block. processNextQueued takes stateLock
                // itself.
                processNextQueued();
                ClientLogger.exit(this.getClass().getSimpleName(), NativeBridge.a(2874));
            }


            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(2870);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                handleAuthFailure(result, callback);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }

        });
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * Send a request with the given parameters, extra headers and the headers of
     * the network manager, and forward its result to the callback.
     * 
     * @param url
     *            the request url
     * @param params
     *            the request parameter map
     * @param headers
     *            the request header map. Can be null
     * @param method
     *            the http method
     * @param verbose
     *            the verbose status
     * @param async
     *            the async status
     * @param callback
     *            the result callback
     */
    private void sendRequest(
            final String url,
            final Map<String, Object> params,
            final HashMap<String, String> headers,
            final HttpMethod method,
            final boolean verbose,
            final boolean async,
            final Callback callback) {
        String tag = NativeBridge.a(7903);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        ConnectOptions requestProps = new ConnectOptions();
        {
            // add parameters to request
            for (String key : params.keySet())
                requestProps.putProperty(key, params.get(key).toString());
            // add any additional provided headers
            if (headers != null) {
                for (String key : headers.keySet())
                    requestProps.addEntry(key, headers.get(key));
            }
            // set request timeout if one was set
            if (mfpTimeoutMillis > 0)
                requestProps.setTimeout(mfpTimeoutMillis);

            // add the network manager's headers to the current request
            Map<String, String> requestHeaders = NetworkManager.getInstance().getHeaders();
            // The network manager's headers are added after the caller's headers.
            if (requestHeaders != null) {
                for (String key : requestHeaders.keySet())
                    requestProps.addEntry(key, requestHeaders.get(key));
            }
            requestProps.setVerbose(verbose);
            requestProps.setAsync(async);
            requestProps.setListener(callback);
        }
        // Forwards the outcome unchanged. It exists only to adapt Callback to ResponseCallback.
        ResponseCallback resultListener = new ResponseCallback() {
            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(2942);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                callback.onFailure(result);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }


            @Override
            public void onSuccess(HttpResponse result) {
                String tag = NativeBridge.a(2943);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                callback.onSuccess(result);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }

        };

        // a registered application uses the full request type
        ServerRequest request;
        // The request type depends on whether an application id exists. Registration itself runs
        // before one is known.
        if (getApplicationId() != null)
            request = new ServerRequest(
                    resultListener,
                    requestProps,
                    RalsalorSettings.getInstance(),
                    ChallengeHandlerRegistry.getInstance().getHandlers(),
                    true);
        else
            request = new ServerRequestBasic(
                    resultListener,
                    requestProps,
                    RalsalorSettings.getInstance(),
                    ChallengeHandlerRegistry.getInstance().getHandlers());
        request.setMethod(method);
        request.request(url, true);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * extract the scope string from a header value
     * 
     * @param data
     *            the header value
     * @return the scope, or null if the value holds none
     */
    private String extractScope(String data) {
        String tag = NativeBridge.a(7904);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        String result;
        // The 6 skips the marker that indexOf found. If the marker changes, this count must change
        // with it.
        int pos = data.indexOf(NativeBridge.a(7905));
        if (pos < 0)
            result = null;
        else
            result = data.substring(pos + 6).replaceAll(Pattern.quote(NativeBridge.a(7906)), NativeBridge.a(7907));
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return result;
    }


    private String getScopeFromHeaders(List<String> values) {
        String tag = NativeBridge.a(7908);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        // A null or empty list yields null, and more than one value throws an Error.
        if (values != null && !values.isEmpty()) {
            // more than one header value is not allowed
            if (values.size() > 1) {
                ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
                throw new Error(NativeBridge.a(7909));
            }
            String result = values.get(0);
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return extractScope(result);
        }
        return null;
    }


    /**
     * Persist the current time offset to the settings.
     * 
     * @throws JSONException if the time offset cannot be read
     */
    private void saveTimestamp() throws JSONException {
        String tag = NativeBridge.a(7910);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // getTimeOffset may throw a JSONException, which propagates to the caller of
        // applyServerSettings.
        String offset = String.valueOf(RalsalorSettings.getInstance().getTimeOffset());
        RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(7911), offset);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * encrypt a JSON object and return its three segments in a new JSON object
     * 
     * @param source
     *            the JSON source
     * @return the JSON object holding the segments
     * @throws Exception
     *             on encryption failure
     */
    private JSONObject encryptPayload(JSONObject source) throws Exception {
        String tag = NativeBridge.a(7912);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // The helper is reset before every payload encryption.
        CryptoHelper.getInstance().reset();
        String encrypted = CryptoHelper.getInstance().encrypt(source, null);
        // The encrypted text must split into at least three pieces, or the indexing below throws.
        String[] segments = encrypted.split(NativeBridge.a(7913));
        JSONObject data = new JSONObject();
        data.put(NativeBridge.a(7914), segments[0]);
        data.put(NativeBridge.a(7915), segments[1]);
        data.put(NativeBridge.a(7916), segments[2]);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return data;
    }


    /**
     * Build the parameters map for an authorization request.
     * 
     * @param scope
     *            the original request name, may be null
     * @return the request parameters
     */
    private HashMap<String, Object> buildRequestParams(String scope) {
        HashMap<String, Object> query = new HashMap<String, Object>();
        query.put(NativeBridge.a(7917), NativeBridge.a(7918));
        String id = getApplicationId();
        query.put(NativeBridge.a(7919), id);
        String server = RalsalorSettings.getInstance().getHost() + NativeBridge.a(7920);
        query.put(NativeBridge.a(7921), server);
        // A null scope falls back to a fixed realm name.
        String realm = scope == null ? NativeBridge.a(7922) : scope;
        query.put(NativeBridge.a(7923), realm);
        return query;
    }


    /**
     * normalize the scope parameter: its parts are sorted so that equal sets
     * give the same key
     * 
     * @param requested
     *            the source
     * @return the normalized scope
     */
    private String normalizeScope(String requested) {
        String tag = NativeBridge.a(7924);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        String defaultScope = NativeBridge.a(7925);
        if (requested == null) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return defaultScope;
        }
        // The default scope is appended when it is absent. Sorting then makes the same set of
        // parts give one key regardless of order.
        String names = !requested.contains(defaultScope) ? requested + NativeBridge.a(7926) : requested;
        String[] values = names.split(NativeBridge.a(7927));
        Arrays.sort(values);
        StringBuilder builder = new StringBuilder();
        for (String value : values)
            builder.append(value).append(NativeBridge.a(7928));

        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        // trim removes only surrounding whitespace.
        return builder.toString().trim();
    }


    /**
     * Resolve the message of a failure: taken from its header if present,
     * falling back to the code's description, otherwise from its details.
     */
    private String resolveMessage(RequestFailure result, ErrorCode code) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(7929));
        String header = NativeBridge.a(7930);
        String detail;
        // With no matching header the failure details are used. Otherwise the message comes from
        // the parsed first header value, falling back to the code's description.
        if (result.getHeaderValues(header) == null)
            detail = result.getDetails();
        else {
            detail = FileUtils.parseToMap(result.getHeaderValues(header).get(0)).get(NativeBridge.a(7931));
            if (detail == null)
                detail = code.getDescription();
            new RequestFailure(code, detail, null);
        }
        return detail;
    }


    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AuthorizationManager getInstance() {
        if (mfpAuthManager == null) {
            mfpAuthManager = new AuthorizationManager();
        }
        return mfpAuthManager;
    }


    /**
     * Build the parameters map for a logout request, with an encrypted payload.
     * 
     * @param action
     *            the logout scope
     * @return the request properties
     */
    private Map<String, Object> buildSecureParams(String action) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        RequestBuilder builder = new RequestBuilder();
        String cipher;
        try {
            // If encryption fails, the cipher parameter is null.
            cipher = CryptoHelper.getInstance().encrypt(builder.build(), getApplicationId());
        }
        catch (Exception e) {
            logger.logDebug(NativeBridge.a(7932) + e.getMessage());
            cipher = null;
        }
        result.put(NativeBridge.a(7933), action);
        result.put(NativeBridge.a(7934), cipher);
        result.put(NativeBridge.a(7935), NativeBridge.a(7936));
        return result;
    }


    private HashMap<String, Object> buildCallbackParams(String name, JSONObject json) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        String id = getApplicationId();
        properties.put(NativeBridge.a(7937), id);
        // A null name is replaced before it becomes both a parameter and the JSON key.
        name = (name == null ? NativeBridge.a(7938) : name);
        properties.put(NativeBridge.a(7939), name);
        if (json != null) {
            try {
                JSONObject newJson = new JSONObject().put(name, json);
                properties.put(NativeBridge.a(7940), newJson);
            }
            catch (JSONException e) {
                logger.logDebug(NativeBridge.a(7941));
            }
        }

        return properties;
    }


    /**
     * Collect the security, device and application information into one JSON
     * object.
     * 
     * @return the JSON data
     * @throws JSONException on serialization error
     */
    private JSONObject collectDeviceInfo() throws JSONException {
        String tag = NativeBridge.a(7942);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        JSONObject json = new JSONObject();
        JSONObject secJson = SecurityManager.getInstance().toJson();
        json.put(NativeBridge.a(7943), secJson);
        JSONObject devJson = RalsalorSettings.getInstance().toJsonWithDevice();
        json.put(NativeBridge.a(7944), devJson);
        JSONObject appJson = RalsalorSettings.getInstance().getJsonInfo();
        json.put(NativeBridge.a(7945), appJson);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return json;
    }


    /**
     * fail all queued requests with the given result and release the login
     * flag
     * 
     * @param result
     *            the request result
     */
    private void dispatchResult(RequestFailure result) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(7946));
        // Every queued scope fails with the same result and the flag is released, so new logins
        // can start.
        synchronized (stateLock) {
            mfpRequestQueue.failAll(result);
            logger.logDebug(NativeBridge.a(7947));
            mfpLoginInProgress = false;
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), NativeBridge.a(7948));
    }


    /**
     * synchronized queue processor: take the first scope and its first callback
     * from the queue and start a login with them
     */
    private void processNextQueued() {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(7949));
        synchronized (stateLock) {
            // The first callback of the first scope starts the next login. An empty queue releases
            // the flag instead.
            if (!mfpRequestQueue.isEmpty()) {
                String scope = mfpRequestQueue.peekKey();
                if (scope != null) {
                    startRegisteredLogin(scope, mfpRequestQueue.getCallbacks(scope).get(0));
                }
            }
            // the queue is empty
            else {
                logger.logDebug(NativeBridge.a(7950));
                mfpLoginInProgress = false;
            }
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), NativeBridge.a(7951));
    }


    private void postRequest(String action, JSONObject data, Callback resultListener) {
        String tag = NativeBridge.a(7952);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        HashMap<String, Object> properties = buildCallbackParams(action, data);
        String url = formatUrl(NativeBridge.a(7953), NativeBridge.a(7954), NativeBridge.a(7955));
        sendRequest(url, properties, null, HttpMethod.POST, true, false, resultListener);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * Request the entry again using a stored token.
     * 
     * @param scope
     *            the request scope
     * @param retryToken
     *            the token sent with the request
     * @param callback
     *            the result callback
     */
    private void refreshEntry(final String scope, final String retryToken, final ResultCallback callback) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(7956));
        Callback resultListener = new Callback() {

            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(2819);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                boolean removeToken = isAuthorizationChallenge(result.getStatusCode(), result.getHeaders());
                logger.logDebug(NativeBridge.a(2820) + removeToken);
                logger.logDebug(NativeBridge.a(2821));
                // the stored token is no longer accepted: drop it from memory and settings
                if (removeToken) {
                    tokens.remove(normalizeScope(scope));
                    RalsalorSettings.getInstance().putSecureValue(normalizeScope(scope), null);
                }

                failRequest(scope, result);

                callback.onFailure(result);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }


            @Override
            public void onSuccess(HttpResponse data) {
                String tag = NativeBridge.a(2822);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                try {
                    cacheResponse(data);
                    AuthorizationEntry entry = getEntry(scope);
                    if (entry != null) {
                        logger.logDebug(NativeBridge.a(2823));
                        callback.onSuccess(entry);
                    }
                }
                catch (JSONException t) {
                    onFailure(new RequestFailure(data));
                }
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }

        };
        // The stored token goes out with the request. On success the fresh entry is cached and
        // handed to the caller.
        sendAuthenticatedRequest(NativeBridge.a(7957), resultListener, retryToken);
    }


    /**
     * register or update the application with the server, once for all
     * pending callbacks
     */
    private void sendPendingRequest() {
        String tag = NativeBridge.a(7958);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        // only the first pending callback starts the request
        if (pendingCallbacks.size() == 1) {
            try {
                Map<String, Object> params = collectParams();
                String url = formatUrl(NativeBridge.a(7959), NativeBridge.a(7960), NativeBridge.a(7961));
                HttpMethod method = HttpMethod.POST;
                // An existing application id turns registration into a PUT on that id.
                if (getApplicationId() != null && !getApplicationId().isEmpty()) {
                    logger.logDebug(NativeBridge.a(7962));
                    method = HttpMethod.PUT;
                    reregistering = true;
                    url = url + NativeBridge.a(7963) + getApplicationId();

                }
                sendRequest(url, params, null, method, true, false, new Callback() {

                    @Override
                    public void onFailure(RequestFailure result) {
                        ClientLogger.enter(this.getClass().getSimpleName(), NativeBridge.a(2864));
                        // all request dispatching must be synchronized: check and set
                        synchronized (queueLock) {
                            // A failed first registration resets the session unless the
                            // application is disabled. A disabled application keeps its state.
                            if (!reregistering && !result.getErrorCode().equals(ErrorCode.APPLICATION_DISABLED))
                                resetSession();
                            // a failed re-registration of this kind repeats the whole registration
                            else if (result.getStatusCode() == 403 && result.getMessage().contains(NativeBridge.a(2865)))
                            {
                                resetSession();
                                // sendPendingRequest sends only for a single waiting callback, so
                                // every waiting callback is queued again and the first one sends.
                                List<ResponseCallback> waiting = new ArrayList<ResponseCallback>(pendingCallbacks);
                                pendingCallbacks.clear();
                                for (ResponseCallback pending : waiting)
                                    enqueueRequest(pending);
                                return;
                            }

                            // The failure is reported to all queued scopes and then to every
                            // pending callback.
                            reportResult(result);
                            for (ResponseCallback pending : pendingCallbacks)
                                pending.onFailure(result);
                            pendingCallbacks.clear();
                        }
                        ClientLogger.exit(this.getClass().getSimpleName(), NativeBridge.a(2866));
                    }


                    @Override
                    public void onSuccess(HttpResponse result) {
                        ClientLogger.enter(this.getClass().getSimpleName(), NativeBridge.a(2867));
                        // all request dispatching must be synchronized: check and set
                        synchronized (queueLock) {
                            try {
                                applyServerSettings(result);
                            }
                            catch (Exception e) {
                                logger.logErrorWithThrowable(NativeBridge.a(2868), e);
                                // onFailure clears pendingCallbacks, so the success loop below
                                // finds nothing left to call.
                                onFailure(new RequestFailure(result));
                            }
                            for (ResponseCallback pending : pendingCallbacks)
                                pending.onSuccess(result);
                            pendingCallbacks.clear();
                        }
                        ClientLogger.exit(this.getClass().getSimpleName(), NativeBridge.a(2869));
                    }


                });
            }
            catch (Exception e) {
                ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
                // Collecting the device parameters or encrypting them failed. This is raised as an
                // Error, so callers do not see a checked exception.
                throw new Error(e);
            }
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * send an encrypted authorization request for the given action
     * 
     * @param action
     *            the requested action
     * @param resultListener
     *            the result callback
     * @param token
     *            the token to send, may be null
     */
    private void sendAuthenticatedRequest(final String action, final Callback resultListener, final String token) {
        String tokenKey = NativeBridge.a(7964);
        String directAction = NativeBridge.a(7965);
        String tag = NativeBridge.a(7966);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        try {
            final String url = formatUrl(NativeBridge.a(7967), NativeBridge.a(7968), NativeBridge.a(7969));
            String serverHost = getServerAddress();
            RequestBuilder builder = new RequestBuilder();
            builder.url = serverHost + NativeBridge.a(7970) + url;
            builder.action = action;
            String urlCipher = CryptoHelper.getInstance().encrypt(builder.build(), getApplicationId());
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // The direct action sends the token. Any other action sends its name and, with offline
            // login, a flag asking for a token.
            boolean isDirectAction = directAction.equals(action);
            String fixedValue = NativeBridge.a(7971);
            String fixedKey = NativeBridge.a(7972);
            String serverSuffix = NativeBridge.a(7973);
            String serverKey = NativeBridge.a(7974);
            String modeKey = NativeBridge.a(7975);
            String appIdKey = NativeBridge.a(7976);
            String cipherKey = NativeBridge.a(7977);

            if (isDirectAction) {
                parameters.put(cipherKey, urlCipher);
                parameters.put(appIdKey, getApplicationId());
                parameters.put(modeKey, tokenKey);
                parameters.put(serverKey, RalsalorSettings.getInstance().getHost() + serverSuffix);
                parameters.put(fixedKey, fixedValue);
                parameters.put(tokenKey, token);
            }
            else {
                parameters.put(cipherKey, urlCipher);
                parameters.put(NativeBridge.a(7978), action);
                parameters.put(appIdKey, getApplicationId());
                parameters.put(modeKey, NativeBridge.a(7979));
                parameters.put(serverKey, RalsalorSettings.getInstance().getHost() + serverSuffix);
                parameters.put(fixedKey, fixedValue);
                if (mfpOfflineLogin)
                    parameters.put(directAction, NativeBridge.a(7980));
            }

            sendRequest(url, parameters, null, HttpMethod.POST, false, true, resultListener);
        }
        catch (Exception e) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            throw new Error(e);
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    private Boolean hasAuthenticateHeader(List<String> values) {
        String tag = NativeBridge.a(7981);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // An empty list means no challenge.
        if (values.size() == 0) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return Boolean.FALSE;
        }

        // only the first value is examined; any value yields true
        Iterator<String> iterator = values.iterator();
        // Any non-empty list yields TRUE. The content test only affects the trace.
        if (iterator.hasNext()) {
            if (iterator.next().contains(NativeBridge.a(7982))) {
                ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            }
            return Boolean.TRUE;
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return null;

    }


    /**
     * @param response
     *            the response
     * @return true for a 409 response that carries the checked header
     */
    private boolean isConflictResponse(Response response) {
        String tag = NativeBridge.a(7983);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // A 409 counts only when it carries the header.
        if (response.code() == 409 && response.headers().toMultimap().containsKey(NativeBridge.a(7984))) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return true;
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return false;
    }


    /**
     * Examine a response for an invalid client error: a 400 status whose JSON
     * body carries the matching error code.
     * 
     * @param result
     *            the result
     * @return true if this is an invalid client error
     */
    private boolean isInvalidClientError(HttpResponse result) {
        String tag = NativeBridge.a(7985);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        JSONObject json = result.getJson();
        // a response without JSON is not an invalid client error
        if (json == null) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return false;
        }
        String codeFound = null;
        try {
            // Only a 400 whose JSON code matches is an invalid-client error. A missing code field
            // is caught and logged.
            if (result.getStatusCode() == 400) {
                codeFound = json.getString(NativeBridge.a(7986));
                if (codeFound.equals(NativeBridge.a(7987))) {
                    ClientLogger.exit(this.getClass().getSimpleName(), tag);
                    return true;
                }
            }
        }
        catch (JSONException e) {
            logger.logDebug(NativeBridge.a(7988));
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return false;
    }


    private void registerAndLogin(final String name, final JSONObject data, final LifecycleListener lifecycleListener) {
        String tag = NativeBridge.a(7989);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // register first, then log in
        enqueueRequest(new ResponseCallback() {

            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(3495);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                handleLoginFailure(name, data, result, lifecycleListener);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }


            @Override
            public void onSuccess(HttpResponse response) {
                String tag = NativeBridge.a(3496);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                sendLogin(name, data, lifecycleListener);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }

        });
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * send a login request
     * 
     * @param name
     *            the realm name
     * @param json
     *            the JSON parameter data object
     * @param listener
     *            the lifecycle listener
     */
    private void sendLogin(final String name, final JSONObject json, final LifecycleListener listener) {
        String tag = NativeBridge.a(7990);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        Callback resultListener = new Callback() {

            // A successful login notifies the listener, releases the flag and then advances the
            // queue.
            @Override
            public void onSuccess(HttpResponse result) {
                ClientLogger.enter(this.getClass().getSimpleName(), NativeBridge.a(3469));
                // all request dispatching must be synchronized: check and set
                synchronized (stateLock) {
                    logger.logDebug(NativeBridge.a(3470));
                    listener.onSuccess();
                    logger.logDebug(NativeBridge.a(3471));
                    mfpLoginInProgress = false;
                }
                processNextQueued();
                ClientLogger.exit(this.getClass().getSimpleName(), NativeBridge.a(3472));
            }


            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(3468);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                handleLoginFailure(name, json, result, listener);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }

        };

        postRequest(name, json, resultListener);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * Start a new login procedure, or queue the callback if a login is already
     * in progress.
     * 
     * @param scope
     *            the scope: if null, the default is used
     * @param callback
     *            the request response callback
     */
    private void startLogin(final String scope, final Callback callback) {
        String tag = NativeBridge.a(7991);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        final String requestName = scope == null ? NativeBridge.a(7992) : scope;
        // This does not lock by itself. Callers run it while holding stateLock.
        if (!mfpLoginInProgress) {
            logger.logDebug(NativeBridge.a(7993));
            mfpLoginInProgress = true;

            // An unregistered or outdated application registers before the scope is checked.
            if (shouldRegister())
                registerAndStartLogin(requestName, callback);
            else
                startRegisteredLogin(requestName, callback);
        }
        else
            enqueueCallback(requestName, callback);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    private void checkRegistration(final String name) {
        String tag = NativeBridge.a(7994);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        Callback callback = new Callback() {

            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(2657);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                failRequest(name, result);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }


            @Override
            public void onSuccess(HttpResponse result) {
                String tag = NativeBridge.a(2658);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                logger.logDebug(NativeBridge.a(2659));
                // After the scope is checked, the authorization is fetched, and its result is
                // routed through ScopedCallback.
                fetchAuthorization(name, new ScopedCallback(name));
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }

        };
        postRequest(name, null, callback);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * register the application first, then queue the callback and check the
     * scope
     * 
     * @param name
     *            the scope
     * @param callback
     *            the result callback
     */
    private void registerAndStartLogin(final String name, final Callback callback) {
        String tag = NativeBridge.a(7995);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        enqueueRequest(new ResponseCallback() {

            @Override
            public void onSuccess(HttpResponse result) {
                String tag = NativeBridge.a(3446);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                // The callback is queued only after registration succeeds, so it waits in the
                // queue under its scope.
                enqueueCallback(name, callback);
                checkRegistration(name);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }


            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(3443);
                ClientLogger.enter(this.getClass().getSimpleName(), tag);
                logger.logDebug(NativeBridge.a(3444) + result.getStatusCode() + NativeBridge.a(3445) + result.getMessage());
                callback.onFailure(result);
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
            }

        });
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    private void startRegisteredLogin(final String name, final Callback callback) {
        String tag = NativeBridge.a(7996);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        enqueueCallback(name, callback);
        checkRegistration(name);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * read the authorization header of a response and, if it names an action,
     * send the authenticated request for it; otherwise fail the scope
     * 
     * @param name
     *            the scope
     * @param result
     *            the response
     * @param responseListener
     *            the result callback
     */
    final void resolveRegistration(final String name, final HttpResponse result, final Callback responseListener) {
        String tag = NativeBridge.a(7997);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // The first value of the header is taken; without the header the scope fails.
        String authorization = result.getHeader(NativeBridge.a(7998));
        if (authorization == null) {
            failRequest(name, new RequestFailure(result));
        }
        else {
            // Without a scheme, the scope fails. With one, that scheme is sent as the action.
            String scheme = FileUtils.parseToMap(authorization).get(NativeBridge.a(7999));
            if (scheme == null)
                failRequest(name, new RequestFailure(result));
            else
                sendAuthenticatedRequest(scheme, responseListener, null);
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * place the callback onto the queue under the normalized scope
     * 
     * @param scope
     *            the scope
     * @param callback
     *            the result callback
     */
    private void enqueueCallback(String scope, Callback callback) {
        String tag = NativeBridge.a(8000);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        String requestKey = normalizeScope(scope);
        mfpRequestQueue.enqueueCallback(requestKey, callback);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * handle a failed login: on the first invalid-client error the session is
     * reset and the login is repeated with registration, otherwise the failure
     * is passed to the listener
     * 
     * @param scope
     *            the realm name
     * @param data
     *            the login data
     * @param failure
     *            the failure
     * @param listener
     *            the lifecycle listener
     */
    private void handleLoginFailure(final String scope, JSONObject data, RequestFailure failure, LifecycleListener listener) {
        String tag = NativeBridge.a(8001);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        if (isInvalidClientError(failure) && firstAttempt) {
            firstAttempt = false;
            logger.logError(NativeBridge.a(8002));
            // The session is reset, then the login runs again with registration, using the same
            // data and listener.
            resetSession();
            registerAndLogin(scope, data, listener);
        }
        else {
            listener.onFailure(failure);
            logger.logDebug(NativeBridge.a(8003));
            // allow subsequent queued requests to proceed
            mfpLoginInProgress = false;
            // The listener has been told of the failure, so the queue can move on.
            processNextQueued();
        }
        logger.logDebug(NativeBridge.a(8004) + failure.getStatusCode() + NativeBridge.a(8005) + failure.getMessage());
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * add a session key to memory cache
     * 
     * @param url
     *            the request url
     * @param method
     *            the http method
     * @param sessionKey
     *            the session key
     */
    public void storeSessionKey(String url, String method, String sessionKey) {
        String tag = NativeBridge.a(8006);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // The key combines url and method with the same format used in removeSessionKey and
        // getSessionKey.
        String key = String.format(NativeBridge.a(8007), url, method);
        sessionKeys.put(key, normalizeScope(sessionKey));
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * add a session key for the url and method of a request
     * 
     * @param request
     *            the http request
     * @param sessionKey
     *            the session key
     */
    public void cacheSessionKey(Request request, String sessionKey) {
        String tag = NativeBridge.a(8008);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        if (request != null) {
            if (sessionKey != null)
                storeSessionKey(request.url().toString(), request.method(), sessionKey);
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * clear the specified entry from cache
     * 
     * @param entry
     *            the entry
     */
    public void evictEntry(AuthorizationEntry entry) {
        String tag = NativeBridge.a(8009);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        if (entry != null)
            removeEntry(entry.getKey());
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * clear the entry, session key and token caches and the stored settings
     */
    public void clearCache() {
        String tag = NativeBridge.a(8010);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        entries.clear();
        sessionKeys.clear();
        tokens.clear();
        // The persisted settings are cleared along with the memory caches.
        RalsalorSettings.getInstance().clearAll();
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * reset the session completely, eg. clear all memory and persisted cache
     * data
     */
    public void resetSession() {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8011));
        // Reset runs under queueLock, so it does not interleave with the registration callbacks.
        synchronized (queueLock) {
            clearCache();
            // Clearing the id makes shouldRegister return true on the next login.
            mfpAppId = null;
            RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(8012), null);
            RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(8013), null);
            RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(8014), null);
            RalsalorSettings.getInstance().putEncryptedValue(NativeBridge.a(8015), null);
            CryptoHelper.getInstance().clear();
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8016));
    }


    /**
     * delete an individual session key from memory
     * 
     * @param request
     *            the http request
     */
    public void removeSessionKey(Request request) {
        String tag = NativeBridge.a(8017);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        sessionKeys.remove(String.format(NativeBridge.a(8018), request.url().toString(), request.method()));
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * remove the entry of the given scope from memory
     * 
     * @param scope
     *            the key name
     */
    public void removeEntry(String scope) {
        String tag = NativeBridge.a(8019);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        entries.remove(normalizeScope(scope));
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * @param response
     *            the HTTP response object
     * @return the response header string, or null without a response
     */
    public String getResponseHeader(Response response) {
        String tag = NativeBridge.a(8020);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        if (response != null) {
            Headers headers = response.headers();
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return headers.get(NativeBridge.a(8021));
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return null;
    }


    /**
     * Set the server address used instead of the configured one.
     * 
     * @param server
     *            the server url
     */
    public void setServerUrl(URL server) {
        String tag = NativeBridge.a(8022);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        mfpServerUrl = server;
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    public String getScopeFromResponse(Response response) {
        String tag = NativeBridge.a(8023);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        if (response != null) {
            List<String> values = response.headers().values(NativeBridge.a(8024));
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return getScopeFromHeaders(values);
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return null;
    }


    /**
     * Set the request timeout in seconds. Values below 5 seconds are raised to
     * 5 seconds.
     * 
     * @param seconds
     *            the timeout
     */
    public void setTimeoutSeconds(int seconds) {
        String tag = NativeBridge.a(8025);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        // For example, 3 seconds becomes 3000 ms, which is raised to 5000 ms. Zero and negative
        // values also become 5000. A product beyond the int range wraps around, and a negative
        // result is raised the same way.
        int requestTimeout = seconds * 1000;
        // make sure timeout is not shorter than 5 seconds
        if (requestTimeout < 5000)
            requestTimeout = 5000;

        mfpTimeoutMillis = requestTimeout;
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * @return the set server address, or the configured one
     */
    public String getServerAddress() {
        String tag = NativeBridge.a(8026);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return mfpServerUrl != null ? mfpServerUrl.toString() : RalsalorSettings.getInstance().getServerUrl();
    }


    /**
     * @return true if there is no application id, or the stored timestamp
     *         differs from the current time offset
     */
    public boolean shouldRegister() {
        String tag = NativeBridge.a(8027);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        if (getApplicationId() == null) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return true;
        }
        else {
            String cachedDate = RalsalorSettings.getInstance().getCredential(NativeBridge.a(7911));
            String newDate;
            try {
                newDate = String.valueOf(RalsalorSettings.getInstance().getTimeOffset());
            }
            catch (JSONException e) {
                ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
                throw new Error(NativeBridge.a(8029));
            }
            // A missing stored timestamp, or one that differs from the current offset, means the
            // application registers again.
            boolean shouldUpdate = cachedDate != null && cachedDate.equalsIgnoreCase(newDate) ? false : true;
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return shouldUpdate;
        }
    }


    /**
     * @return the set server url, or the configured one; null if that is
     *         malformed
     */
    public URL getServerUrl() {
        String tag = NativeBridge.a(8030);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        try {
            ClientLogger.exit(this.getClass().getSimpleName(), tag);
            // A set url takes priority over the one in the settings.
            return mfpServerUrl != null ? mfpServerUrl : new URL(RalsalorSettings.getInstance().getServerUrl());
        }
        catch (MalformedURLException e) {
            logger.logDebug(NativeBridge.a(8031));
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return null;
        }
    }


    /**
     * fetch the entry with the given key. An entry that is no longer valid is
     * removed from cache.
     * 
     * @param scope
     *            the scope
     * @return the entry object or null
     */
    public AuthorizationEntry getEntry(String scope) {
        String tag = NativeBridge.a(8032);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        String key = normalizeScope(scope);
        AuthorizationEntry entry = entries.get(key);
        if (entry == null) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return null;
        }
        // An expired entry is removed so the next lookup misses at once.
        if (entry.isValid()) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return entry;
        }
        removeEntry(key);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return null;
    }


    /**
     * return the token of a scope from memory, or else from the settings
     * 
     * @param scope
     *            the scope
     * @return the token or null
     */
    public String getToken(String scope) {
        String tag = NativeBridge.a(8033);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        String key = normalizeScope(scope);
        String token = tokens.get(key);
        // no memory token: check the settings
        if (token == null)
            token = RalsalorSettings.getInstance().getSecureValue(key);
        if (token != null) {
            // A token found only in the settings is copied into memory for later lookups.
            tokens.put(key, token);
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return token;
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return null;
    }


    /**
     * @param url
     *            the request url
     * @param method
     *            the http method
     * @return the session key
     */
    public String getSessionKey(String url, String method) {
        String tag = NativeBridge.a(8037);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return sessionKeys.get(String.format(NativeBridge.a(8038), url, method));
    }


    /**
     * @return the application id, read from the settings when not yet known
     */
    public String getApplicationId() {
        String tag = NativeBridge.a(8034);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        if (mfpAppId == null)
            mfpAppId = RalsalorSettings.getInstance().getCredential(NativeBridge.a(7889));
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return mfpAppId;
    }


    /**
     * Collect the encrypted device information sent with a registration.
     * 
     * @return the request parameters
     * @throws Exception
     */
    protected Map<String, Object> collectParams() throws Exception {
        JSONObject root = encryptPayload(collectDeviceInfo());
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(NativeBridge.a(8036), root);
        return result;
    }


    /**
     * send an authorization GET request for the scope
     * 
     * @param scope
     *            the scope name
     * @param listener
     *            the result listener
     */
    public void fetchAuthorization(final String scope, Callback listener) {
        String tag = NativeBridge.a(8039);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        HashMap<String, Object> params = buildRequestParams(scope);
        String url = formatUrl(NativeBridge.a(8040), NativeBridge.a(8041), NativeBridge.a(8042));
        sendRequest(url, params, null, HttpMethod.GET, false, true, listener);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * send an authorization GET request for the scope and resolve the returned
     * challenge before alerting the listener
     * 
     * @param scope
     *            the scope name
     * @param listener
     *            the result listener
     */
    public void fetchChallenge(String scope, Callback listener) {
        String tag = NativeBridge.a(8043);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        fetchAuthorization(scope, new ChallengeCallback(this, scope, listener));
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * request the status of the registered application
     * 
     * @param callback
     *            the response callback
     */
    public void fetchApplicationStatus(final ResponseCallback callback) {
        String tag = NativeBridge.a(8044);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        try {
            String applicationId = getApplicationId();
            // An unregistered application fails at once, with no request sent.
            if (applicationId == null) {
                callback.onFailure(new RequestFailure(ErrorCode.APPLICATION_NOT_REGISTERED, NativeBridge.a(8045), null));
                ClientLogger.exit(this.getClass().getSimpleName(), tag);
                return;
            }
            RequestBuilder builder = new RequestBuilder();
            String encryptedBody = CryptoHelper.getInstance().encrypt(builder.build(), applicationId);
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put(NativeBridge.a(8046), encryptedBody);
            parameters.put(NativeBridge.a(8047), NativeBridge.a(8048));
            // The application id is appended to the status url.
            String url = formatUrl(NativeBridge.a(8049), NativeBridge.a(8050), NativeBridge.a(8051))
                    + NativeBridge.a(8052) + applicationId;
            sendRequest(url, parameters, null, HttpMethod.GET, true, false, new Callback() {

                @Override
                public void onFailure(RequestFailure result) {
                    String tag = NativeBridge.a(2792);
                    ClientLogger.enter(this.getClass().getSimpleName(), tag);
                    callback.onFailure(result);
                    ClientLogger.exit(this.getClass().getSimpleName(), tag);
                }


                @Override
                public void onSuccess(HttpResponse result) {
                    String tag = NativeBridge.a(2793);
                    ClientLogger.enter(this.getClass().getSimpleName(), tag);
                    callback.onSuccess(result);
                    ClientLogger.exit(this.getClass().getSimpleName(), tag);
                }

            });

        }
        catch (Exception e) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            throw new Error(e);
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
    }


    /**
     * Add a callback to the pending list; the first one starts the
     * registration request
     * 
     * @param callback
     *            the result callback
     */
    public void enqueueRequest(final ResponseCallback callback) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8053));
        synchronized (queueLock) {
            // The callback is added before sendPendingRequest runs its size check, so the first
            // caller sees a size of 1.
            pendingCallbacks.add(callback);
            sendPendingRequest();
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8054));
    }


    /**
     * Check a 401 or 403 response's header map for an authorization challenge
     * 
     * @param status
     *            the http response status
     * @param headers
     *            a map of string lists
     * @return true if a matching header value is found
     */
    public boolean isAuthorizationChallenge(int status, Map headers) {
        String tag = NativeBridge.a(8055);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        if (headers == null) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return false;
        }
        // Only 401 and 403 responses can carry a challenge. Any other status returns false.
        if (status == 401 || status == 403) {
            String headerName = NativeBridge.a(8056);
            if (headers.containsKey(headerName)) {
                for (String value : (List<String>) headers.get(headerName)) {
                    if (value.contains(NativeBridge.a(8057))) {
                        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
                        return true;
                    }
                }
            }
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return false;
    }


    /**
     * @param response
     *            the http response
     * @return true if the response is a 401/403 with the checked header, or a
     *         conflict response
     */
    public boolean shouldRetry(Response response) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8058));

        int status = response.code();
        // A 401 or 403 is decided by the header check. Any other status retries only for a
        // conflict response.
        if (status == 401 || status == 403) {
            List<String> values = response.headers(NativeBridge.a(8059));
            Boolean auth = hasAuthenticateHeader(values);
            if (auth != null) {
                return auth;
            }
        }
        else if (isConflictResponse(response)) {
            return true;
        }
        return false;
    }


    /**
     * @param response
     *            the response
     * @return true if the response status is 403
     */
    public boolean isForbidden(Response response) {
        String tag = NativeBridge.a(8060);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return response.code() == 403;
    }


    public boolean isConflict(HttpResponse response) {
        String tag = NativeBridge.a(8061);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        if (response.getStatusCode() == 409
                && response.getHeaders().containsKey(NativeBridge.a(8062))) {
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return true;
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return false;
    }


    /**
     * @return true if there are pending callbacks
     */
    public boolean hasPendingRequests() {
        String tag = NativeBridge.a(8063);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return !pendingCallbacks.isEmpty();
    }


    /**
     * Log in, registering the application first if needed. Fails at once if a
     * login is already in progress.
     * 
     * @param realm
     *            the realm name
     * @param data
     *            the login data
     * @param listener
     *            the lifecycle listener
     */
    public void login(final String realm, final JSONObject data, final LifecycleListener listener) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8064));
        // all request dispatching must be synchronized: check and set
        synchronized (stateLock) {
            // A single login runs at a time. A second one fails at once instead of being queued.
            if (!mfpLoginInProgress) {
                logger.logDebug(NativeBridge.a(8065));
                mfpLoginInProgress = true;
                if (shouldRegister())
                    registerAndLogin(realm, data, listener);
                else
                    sendLogin(realm, data, listener);
            }
            else {
                ErrorCode errorCode = ErrorCode.LOGIN_ALREADY_IN_PROCESS;
                listener.onFailure(new RequestFailure(errorCode, errorCode.getDescription(), null));
            }
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8066));
    }


    /**
     * synchronized logout procedure
     * 
     * @param scope
     *            the logout scope
     * @param callback
     *            the logout response callback
     */
    public void logout(String scope, LogoutCallback callback) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8067));
        synchronized (stateLock) {
            // A null scope reports a failure to the callback.
            if (scope == null) {
                String detail = NativeBridge.a(8068);
                logger.logDebug(detail);
                callback.onFailure(new RequestFailure(ErrorCode.AUTHORIZATION_FAILURE, detail, null));
            }
            // The same flag covers logins and logouts, so a logout is refused while either one
            // runs.
            else if (mfpLoginInProgress) {
                ErrorCode errorCode = ErrorCode.LOGOUT_ALREADY_IN_PROCESS;
                callback.onFailure(new RequestFailure(errorCode, errorCode.getDescription(), null));
            }
            else {
                logger.logDebug(NativeBridge.a(8069));
                mfpLoginInProgress = true;
                if (getApplicationId() != null) {
                    Map<String, Object> parameterObject = buildSecureParams(scope);
                    String urlString = formatUrl(NativeBridge.a(8070), NativeBridge.a(8071), NativeBridge.a(8072));
                    performLogout(scope, callback, parameterObject, urlString);
                }
                // no application id: there is no logout request to send
                else {
                    String detail = NativeBridge.a(8073);
                    logger.logDebug(detail);
                    logger.logDebug(NativeBridge.a(8074));
                    mfpLoginInProgress = false;
                    callback.onFailure(new RequestFailure(ErrorCode.AUTHORIZATION_FAILURE, detail, null));
                }
            }
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8075));
    }


    /**
     * Load the entry of a scope. A valid cached entry is returned at once; with
     * offline login and a stored token the entry is requested again with that
     * token; otherwise a new login is started.
     * 
     * @param scope
     *            the request scope
     * @param callback
     *            the request response callback
     */
    public void loadEntry(final String scope, final ResultCallback callback) {
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8076));
        logger.logDebug(NativeBridge.a(8077));
        // all request dispatching must be synchronized: check and set
        synchronized (stateLock) {
            // A valid cached entry answers at once, with no request sent.
            final AuthorizationEntry entry = getEntry(scope);
            if (entry != null) {
                callback.onSuccess(entry);
                logger.logDebug(NativeBridge.a(8078));
                ClientLogger.exit(this.getClass().getSimpleName(), NativeBridge.a(8079));
                return;
            }
            final String token = getToken(scope);
            // Without offline login, or without a stored token, a full login starts. Otherwise the
            // scope is checked and then the entry is refreshed with the token.
            if (!mfpOfflineLogin || token == null) {
                logger.logDebug(NativeBridge.a(8084) + mfpOfflineLogin);
                startLogin(scope, new Callback() {

                    @Override
                    public void onFailure(RequestFailure result) {
                        String tag = NativeBridge.a(2831);
                        ClientLogger.enter(this.getClass().getSimpleName(), tag);
                        callback.onFailure(result);
                        ClientLogger.exit(this.getClass().getSimpleName(), tag);
                    }


                    @Override
                    public void onSuccess(HttpResponse result) {
                        String tag = NativeBridge.a(2832);
                        ClientLogger.enter(this.getClass().getSimpleName(), tag);
                        callback.onSuccess(getEntry(scope));
                        ClientLogger.exit(this.getClass().getSimpleName(), tag);
                    }

                });
            }
            else {
                logger.logDebug(NativeBridge.a(8080));
                logger.logDebug(NativeBridge.a(8081));
                postRequest(scope, null, new Callback() {

                    @Override
                    public void onFailure(RequestFailure result) {
                        String tag = NativeBridge.a(2728);
                        ClientLogger.enter(this.getClass().getSimpleName(), tag);
                        failRequest(scope, result);
                        callback.onFailure(result);
                        ClientLogger.exit(this.getClass().getSimpleName(), tag);
                    }


                    @Override
                    public void onSuccess(HttpResponse result) {
                        String tag = NativeBridge.a(2729);
                        ClientLogger.enter(this.getClass().getSimpleName(), tag);
                        logger.logDebug(NativeBridge.a(2730));
                        refreshEntry(scope, token, callback);
                        ClientLogger.exit(this.getClass().getSimpleName(), tag);
                    }

                });
                logger.logDebug(NativeBridge.a(8082));
                ClientLogger.exit(this.getClass().getSimpleName(), NativeBridge.a(8083));
                return;
            }
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), NativeBridge.a(8085));
    }


    public Request addTokenHeader(Request request, String token) {
        String tag = NativeBridge.a(8086);
        ClientLogger.enter(AuthorizationManager.class.getSimpleName(), tag);

        // Any token other than this fixed value is added to a new request. The original request is
        // never changed.
        if (!token.equals(NativeBridge.a(8087))) {
            // build a new request carrying the token header
            ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
            return request.newBuilder().header(NativeBridge.a(8088), token).build();
        }
        ClientLogger.exit(AuthorizationManager.class.getSimpleName(), tag);
        return request;
    }

    /**
     * Carries the scope through the authorization fetch and resolves the registration from its
     * response.
     */
    private final class ScopedCallback implements Callback {

        private final String scope;

        @Override
        public void onFailure(RequestFailure result) {
            String tag = NativeBridge.a(2642);
            ClientLogger.enter(ScopedCallback.class.getSimpleName(), tag);
            failRequest(scope, result);
            ClientLogger.exit(ScopedCallback.class.getSimpleName(), tag);
        }


        @Override
        public void onSuccess(HttpResponse result) {
            String tag = NativeBridge.a(2643);
            ClientLogger.enter(ScopedCallback.class.getSimpleName(), tag);
            resolveRegistration(scope, result, new FallbackCallback());
            ClientLogger.exit(ScopedCallback.class.getSimpleName(), tag);
        }


        private ScopedCallback(String name) {
            scope = name;
        }


        /**
         * Caches the response of the resolved request. A response with no JSON body fails the
         * scope.
         */
        private final class FallbackCallback implements Callback {

            @Override
            public void onFailure(RequestFailure result) {
                String tag = NativeBridge.a(4984);
                ClientLogger.enter(FallbackCallback.class.getSimpleName(), tag);
                failRequest(scope, result);
                ClientLogger.exit(FallbackCallback.class.getSimpleName(), tag);
            }


            @Override
            public void onSuccess(HttpResponse data) {
                String tag = NativeBridge.a(4985);
                ClientLogger.enter(FallbackCallback.class.getSimpleName(), tag);
                try {
                    cacheResponse(data);
                }
                catch (JSONException e) {
                    onFailure(new RequestFailure(data));
                }
                ClientLogger.exit(FallbackCallback.class.getSimpleName(), tag);
            }

        }
    }

}
