/*
 * Builds an OkHttp request from the settings, headers and ConnectOptions properties, hands it to
 * NetworkManager, and routes each response through a version check, challenge handlers and then
 * the caller's ResponseCallback and the shared EventListener set. request() fixes the URL in a
 * field, and sendRequest() rebuilds the whole request from scratch in a fixed order, so
 * resendLastRequest() can replay it after challenges are answered or a conflict is seen. Challenge
 * answers flow through params: challenge names are registered as pending null values, handlers
 * fill them through addParam, and once none is null the request is resent with the answers folded
 * into the options as one JSON property. The LISTENERS set is shared by every instance and is
 * locked while it is iterated.
 */
package com.ralsalor.net;

import android.content.Context;
import android.util.Pair;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.crypto.Version;
import com.ralsalor.auth.AuthorizationManager;
import com.ralsalor.http.ChallengeHandlerRegistry;
import com.ralsalor.http.ConnectOptions;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;
import com.ralsalor.net.http.challenge.ChallengeDataHandler;
import com.ralsalor.net.http.challenge.ChallengeHandler;

/**
 * Sends requests to the server and dispatches the responses to the challenge handlers and listeners.
 */
public class ServerRequest {

    /**
     * Shared by all instances for error, warning and debug logs; the enter and exit tracing calls
     * go through ClientLogger's static methods instead.
     */
    private static ClientLogger LOGGER = ClientLogger.getInstance(ServerRequest.class.getName());

    /**
     * Process-wide observers told of every send, response and failure of every ServerRequest.
     * Iterating a synchronizedSet requires holding its lock, which is why each loop over it sits
     * in a synchronized block.
     */
    private final static Set<EventListener> LISTENERS = Collections.synchronizedSet(new HashSet<EventListener>());

    /**
     * Set by request() and kept so resendLastRequest() can rebuild and resend; it is null until
     * then, and a resend in that state only logs.
     */
    private String url = null;
    /**
     * POST by default, which buildRequest() turns into a body request; any method other than POST
     * or PUT takes the query-string path.
     */
    private HttpMethod method = HttpMethod.POST;
    private Context context;
    /**
     * Per-request callback, told after the shared listeners; the forbidden-challenge,
     * missing-handler and handleError paths call it directly without telling the shared listeners.
     */
    private ResponseCallback listener;
    /**
     * Challenge answers keyed by challenge name; a null value marks an answer still pending, and
     * flushParams() folds a complete set into the options.
     */
    private Map<String, Object> params;
    /**
     * OkHttp requests are immutable, so every header or body step replaces this field with a
     * rebuilt copy.
     */
    private Request request;
    protected ConnectOptions options;
    private RalsalorSettings settings;
    private boolean anonymous;
    /**
     * Counts conflict resends in onResponse; only the constructor sets it to zero, so the limit
     * applies over the life of the instance.
     */
    private int retryCount;

    public ServerRequest(ResponseCallback listener, ConnectOptions options, RalsalorSettings settings, Context context) {
        this(listener, options, settings, context, false);
    }

    public ServerRequest(ResponseCallback listener, ConnectOptions options, RalsalorSettings settings, Context context, boolean anonymous) {
        this.listener = listener;
        this.options = options;
        this.settings = settings;
        this.context = context;
        this.anonymous = anonymous;
        // Starts empty, so a fresh request has no pending answers and flushParams() adds nothing.
        this.params = new HashMap<String, Object>();
        this.retryCount = 0;
    }

    /**
     * A request that the registry's challenge handlers answer; they are looked up in
     * ChallengeHandlerRegistry when a challenge arrives.
     */
    public ServerRequest(ResponseCallback listener, ConnectOptions options, RalsalorSettings settings, Collection<ChallengeDataHandler> handlers, boolean anonymous) {
        this(listener, options, settings, (Context) null, anonymous);
    }

    /**
     * Registers each name with a null value so resendWhenParamsReady() waits until every one is
     * answered; an answer already stored under the same name is reset to null.
     */
    private void addParamNames(List<String> names) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(134));
        for (String name : names) {
            params.put(name, null);
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(134));
    }

    /**
     * Turns an exception raised while handling a response into an UNEXPECTED_ERROR failure
     * carrying its message and these options.
     */
    private void handleError(Exception exception) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(135));
        this.getListener().onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, exception.getMessage(), this.getOptions()));
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(135));
    }

    /**
     * Adds OkHttp Basic credentials built from two stored credentials, read from the settings
     * singleton rather than the settings field. If either is null the request is left without this
     * header.
     */
    private void addAuthorizationHeader() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(136));
        final String userName = RalsalorSettings.getInstance().getCredential(NativeBridge.getString(137));
        final String password = RalsalorSettings.getInstance().getCredential(NativeBridge.getString(138));
        if (userName != null && password != null) {
            String credentials = Credentials.basic(userName, password);
            request = request.newBuilder().header(NativeBridge.getString(139), credentials).build();
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(136));
    }

    private void addLocaleHeaders() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(140));
        String localeString = null;
        // On API 21 and above the locale is rendered as a BCP 47 language tag; older releases use
        // Locale.toString() and swap one substring for another.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            localeString = Locale.getDefault().toLanguageTag();
        }
        else {
            localeString = Locale.getDefault().toString();
            if(localeString.contains(NativeBridge.getString(141))) {
                localeString = localeString.replace(NativeBridge.getString(141),NativeBridge.getString(142));
            }
        }
        // header() replaces any earlier value of the same name; the device token and the channel
        // fall back to the same default string when unset.
        request = request.newBuilder().header(NativeBridge.getString(143), NativeBridge.getString(144))
                .header(NativeBridge.getString(146),
                        settings.getDeviceToken() != null ? settings.getDeviceToken()
                                : NativeBridge.getString(145))
                .header(NativeBridge.getString(147), localeString)
                .header(NativeBridge.getString(148),
                ((settings.getChannel() != null) ? settings.getChannel() : NativeBridge.getString(145)))
                .build();
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(140));
    }

    /**
     * Returns null and leaves params untouched when there are none or any answer is still null, so
     * a partial set is never sent. Otherwise the answers become one JSON object stored as an
     * options property and params is emptied; because the property lives in the options, later
     * rebuilds of the request keep carrying it.
     */
    private String flushParams() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(149));
        String message = null;
        if (params.isEmpty()) {
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(149));
            return null;
        }

        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (null == value) {
                ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(149));
                return null;
            }
            try {
                // accumulate only builds an array for a repeated key, which a map cannot hold, so
                // each key gets its single value here.
                json.accumulate(key, value);
            } catch (JSONException e) {
                LOGGER.logErrorWithThrowable(e.getMessage(), e);
                ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(149));
                throw new RuntimeException(e);
            }
        }

        message = json.toString();
        options.putProperty(NativeBridge.getString(150), message);
        params.clear();
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(149));
        return message;
    }

    /**
     * Copies the options' header pairs onto the request, reading the two lists by index, so the
     * second must be at least as long as the first. Running after addLocaleHeaders lets an option
     * header override a locale header of the same name.
     */
    private void applyOptionHeaders() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(151));
        Pair<List<String>, List<String>> entries = options.getEntries();
        Request.Builder builder = request.newBuilder();
        if (entries == null) {
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(151));
            return;
        }
        for (int i = 0; i < entries.first.size(); i++) {
            builder.header(entries.first.get(i), entries.second.get(i));
        }
        request = builder.build();
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(151));
    }

    /**
     * POST and PUT carry the option properties in a body; every other method carries them in the
     * query string.
     */
    private void buildRequest() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(152));
        if(getMethod().name().equals(HttpMethod.POST.name()) || getMethod().name().equals(HttpMethod.PUT.name())){
            buildBodyRequest(options);
        } else {
            buildQueryRequest(options);
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(152));
    }

    /**
     * Appends every option property as a query parameter, then two extras: a constant pair and one
     * holding a random number, so the URL differs between sends.
     */
    private void buildQueryRequest(ConnectOptions options) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(153));
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        Map<String, String> map = new HashMap<String, String>();
        if(options.getProperties() != null && !options.getProperties().isEmpty()) {
            for(String key : options.getProperties().keySet()) {
                map.put(key, options.getProperties().get(key));
                urlBuilder.addQueryParameter(key, options.getProperties().get(key));
            }
        }
        map.put(NativeBridge.getString(154), NativeBridge.getString(155));
        map.put(NativeBridge.getString(156),String.valueOf(Math.random()));

        HttpUrl urlParams = urlBuilder.addQueryParameter(NativeBridge.getString(154),NativeBridge.getString(155))
                .addQueryParameter(NativeBridge.getString(156), String.valueOf(Math.random())).build();
        if(HttpMethod.GET.equals(getMethod())) {
            request = request.newBuilder().get().url(urlParams).build();
        } else {
            request = request.newBuilder().url(urlParams).build();
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(153));
    }

    /**
     * Collects the option properties both into a form builder and a name/value list, then picks
     * the body: async options send the list as JSON with one media type, otherwise secure options
     * send it as JSON with another, and the rest send a form with two extra fields. Async is
     * checked first, so it wins when both flags are set.
     */
    private void buildBodyRequest(ConnectOptions options) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(157));
        RequestBody body;
        FormBody.Builder builder = new FormBody.Builder();
        List<Pair<String,String>> nameValues = new ArrayList<Pair<String,String>>();
        if(options.getProperties() != null && !options.getProperties().isEmpty()) {
            for(String key : options.getProperties().keySet()) {
                String value = options.getProperties().get(key);
                nameValues.add(new Pair<String, String>(key, value));
                builder.add(key, options.getProperties().get(key));
            }
        }

        if(options.isAsync()) {
            body = RequestBody.create(MediaType.get(NativeBridge.getString(159)),toJsonBody(nameValues).toString());
        } else if (options.isSecure()) {
            body = RequestBody.create(MediaType.get(NativeBridge.getString(160)), toJsonBody(nameValues).toString());
        } else {
            // The extras go into the list too, so the gzip branch below sends them only in the
            // form case.
            nameValues.add(new Pair<String, String>(NativeBridge.getString(161), NativeBridge.getString(158)));
            nameValues.add(new Pair<String, String>(NativeBridge.getString(162), String.valueOf(Math.random())));
            body = builder.add(NativeBridge.getString(161), NativeBridge.getString(158))
                    .add(NativeBridge.getString(162), String.valueOf(Math.random())).build();
        }
        // For URLs with a certain ending the body chosen above is replaced: the list is written as
        // a JSON object, gzip-compressed in memory and sent with three extra headers.
        if (request.url().toString().endsWith(NativeBridge.getString(163))) {
            // gzip-compress the parameters as JSON and send them as the request body
            request = request.newBuilder()
                    .header(NativeBridge.getString(164), NativeBridge.getString(158))
                    .header(NativeBridge.getString(165), NativeBridge.getString(166))
                    .header(NativeBridge.getString(167), NativeBridge.getString(168))
                    .build();
            JSONObject jsonBody = new JSONObject();
            for (Iterator iter = nameValues.iterator(); iter.hasNext();) {
                Pair<String, String> pair = (Pair<String, String>) iter.next();
                try {
                    // put overwrites, so for a repeated name the last pair in the list wins.
                    jsonBody.put(pair.first, pair.second);
                } catch (JSONException e) {
                    ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(157));
                    throw new RuntimeException(e);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                GZIPOutputStream zip = new GZIPOutputStream(baos);
                zip.write(jsonBody.toString().getBytes(NativeBridge.getString(169)));
                // finish() writes the gzip trailer, so baos holds a complete stream before
                // toByteArray() reads it.
                zip.finish();
                zip.close();
                body = RequestBody.create(MediaType.get(NativeBridge.getString(170)), baos.toByteArray());
                request = request.newBuilder().method(getMethod().name(), body).build();
            } catch (UnsupportedEncodingException e) {
                LOGGER.logErrorWithThrowable(e.getMessage(), e);
                ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(157));
                throw new RuntimeException(e);
            } catch (IOException e) {
                LOGGER.logErrorWithThrowable(e.getMessage(), e);
                ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(157));
                throw new RuntimeException(e);
            }
        } else {
            request = request.newBuilder().method(getMethod().name(), body).build();
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(157));
    }

    /**
     * Returns whether the response was dealt with here, which makes onResponse skip its own
     * status-code handling. Three cases are tried in order: a 401 challenge, a 403 challenge, or a
     * registry handler chosen for the whole response.
     */
    private boolean handleChallenges(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(171));
        FileUtils.getResourceBundle();
        List<String> list = new ArrayList<String>();
        boolean responseHandled = false;
        if (isUnauthorizedChallenge(response)) {
            responseHandled = true;
            JSONObject responseJSON = response.getJson();
            try {
                JSONObject challenges = responseJSON.getJSONObject(NativeBridge.getString(172));
                JSONArray jsonChallengeNames = challenges.names();
                for (int i = 0; i < jsonChallengeNames.length(); i++) {
                    list.add(jsonChallengeNames.getString(i));
                }
                // All names are registered as pending before any handler runs, so an answer a
                // handler adds at once through addParam cannot trigger a resend while later
                // challenges are still unregistered.
                addParamNames(list);
                for (String challengeName : list) {
                    JSONObject challenge = challenges.getJSONObject(challengeName);
                    ChallengeHandler handler = ChallengeHandlerRegistry.getInstance()
                            .getChallengeHandler(challengeName);
                    // One missing handler fails the whole request and stops, even if earlier
                    // challenges were already passed to handlers. The failure is reported here, so
                    // the response counts as handled.
                    if (handler == null) {
                        LOGGER.logError(NativeBridge.getString(173) + challengeName
                                + NativeBridge.getString(174));
                        this.listener.onFailure(new RequestFailure(ErrorCode.MISSING_CHALLENGE_HANDLER,
                                ErrorCode.MISSING_CHALLENGE_HANDLER.getDescription(), null));
                        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(171));
                        return true;
                    }
                    // The handler receives this request, so it can answer through addParam or
                    // removeParam, which drive the resend.
                    handler.handle(this, challenge);
                }
            } catch (JSONException e) {
                // A malformed challenge body is not handled, so onResponse reports the failure.
                LOGGER.logDebugWithThrowable(NativeBridge.getString(175) + e.getMessage(), e);
                responseHandled = false;
            }
        } else if (isForbiddenChallenge(response)) {
            responseHandled = true;
            JSONObject responseJSON = response.getJson();
            try {
                JSONObject challenges = responseJSON.getJSONObject(NativeBridge.getString(176));
                JSONArray jsonChallenge = challenges.names();
                for (int i = 0; i < jsonChallenge.length(); i++) {
                    String challengeName = jsonChallenge.getString(i);
                    JSONObject challenge = challenges.getJSONObject(challengeName);
                    ChallengeDataHandler handler = ChallengeHandlerRegistry.getInstance()
                            .getChallengeHandler(challengeName);
                    if (handler != null) {
                        // Each found handler stores and processes its entry; an unknown name is
                        // only logged and the loop goes on.
                        handler.storeResponse(challenge);
                        handler.process();
                    } else {
                        LOGGER.logWarn(NativeBridge.getString(177) + challengeName
                                + NativeBridge.getString(178));
                    }
                }
                // One failure for the response, however many challenge entries it carries.
                this.listener.onFailure(new RequestFailure(response));
            } catch (JSONException e) {
                LOGGER.logDebugWithThrowable(NativeBridge.getString(179) + e.getMessage(), e);
                responseHandled = false;
            }
        } else {
            responseHandled = dispatchToHandler(response);
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(171));
        return responseHandled;
    }

    /**
     * Runs on every response that passed the version check, before challenge handling: each entry
     * under one top-level key is stored in and handled by the registered handler of that name. A
     * response without JSON or without that key is left alone.
     */
    private void handleResponseData(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(181));
        final String responseKey = NativeBridge.getString(180);
        JSONObject json = response.getJson();
        if (null == json) {
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(181));
            return;
        }
        try {
            if (!json.has(responseKey)) {
                ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(181));
                return;
            }
            final JSONObject challenges = json.getJSONObject(responseKey);
            if (challenges != null) {
                JSONArray names = challenges.names();
                // length() and names() describe the same object, so every index has a name.
                for (int i = 0; i < challenges.length(); i++) {
                    String handlerName = names.getString(i);
                    JSONObject challenge = challenges.getJSONObject(handlerName);
                    ChallengeDataHandler handler = ChallengeHandlerRegistry.getInstance()
                            .getChallengeHandler(handlerName);
                    if (handler != null) {
                        handler.storeChallenge(challenge);
                        handler.handleChallenge();
                    } else {
                        LOGGER.logWarn(NativeBridge.getString(182) + handlerName
                                + NativeBridge.getString(183));
                    }
                }
            }
        } catch (Exception exception) {
            // onResponse reports it through handleError and stops there.
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(181));
            throw new RuntimeException(exception.getMessage(), exception);
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(181));
    }

    /**
     * Lets the registry pick a handler for the whole response; when one exists it takes over and
     * the response counts as handled.
     */
    private boolean dispatchToHandler(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(184));
        boolean responseHandled = false;
        ChallengeHandler handler = ChallengeHandlerRegistry.getInstance().findHandler(response);
        if (handler != null) {
            handler.handle(this, response);
            responseHandled = true;
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(184));
        return responseHandled;
    }

    /**
     * True only for status 401 whose first value of a given header equals a given string, ignoring
     * case; further values of that header are not looked at.
     */
    private boolean isUnauthorizedChallenge(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(185));
        final String headerName = NativeBridge.getString(186);
        List<String> authenticateHeaders = response.getHeaderValues(headerName);
        if (response.getStatusCode() == 401 && authenticateHeaders != null) {
            String firstHeader = authenticateHeaders.get(0);
            if (null != firstHeader && firstHeader.equalsIgnoreCase(NativeBridge.getString(187))) {
                ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(185));
                return true;
            }
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(185));
        return false;
    }

    private boolean isForbiddenChallenge(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(188));
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(188));
        // True for status 403 with a JSON body holding a given key; the enter and exit traces are
        // logged before the check itself runs.
        return (response.getStatusCode() == 403 && response.getJson() != null && response.getJson()
                .has(NativeBridge.getString(189)));
    }

    /**
     * The version is checked only while AuthorizationManager has pending requests and the registry
     * does not consider the response handled; a body without JSON or without the version key
     * passes, and an unreadable version fails. A failure is reported through notifyFailure, and
     * onResponse then stops.
     */
    private boolean checkMinimumServerVersion(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(190));
        boolean isServerOk = true;
        if (AuthorizationManager.getInstance().hasPendingRequests() && !ChallengeHandlerRegistry.getInstance()
                .isHandled(response)) {
            JSONObject json = response.getJson();
            if (json != null) {
                String versionKey = NativeBridge.getString(191);
                if (json.has(versionKey)) {
                    try {
                        Version version = new Version(json.getString(versionKey));
                        Version minimumVersion = new Version(NativeBridge.getString(192));
                        // Equal versions pass; only a server version below the minimum fails.
                        isServerOk = !version.isLessThan(minimumVersion);
                    } catch (JSONException e) {
                        LOGGER.logError(e.getMessage());
                        isServerOk = false;
                    }
                }
            }
        }
        if (!isServerOk) {
            final String errorMessage = NativeBridge.getString(193);
            LOGGER.logError(errorMessage);
            notifyFailure(new RequestFailure(ErrorCode.MINIMUM_SERVER, errorMessage, null));
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(190));
        return isServerOk;
    }

    /**
     * Values starting with a given prefix are parsed into nested JSON objects and the rest stay
     * strings; a prefixed value that fails to parse aborts the build with a RuntimeException.
     */
    private JSONObject toJsonBody(List<Pair<String,String>> parameters) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(194));
        JSONObject json = new JSONObject();
        for (Pair<String,String> parameter : parameters) {
            try {
                String value = parameter.second;
                if (value.startsWith(NativeBridge.getString(195))) {
                    json.put(parameter.first, new JSONObject(value));
                } else {
                    json.put(parameter.first, value);
                }
            } catch (JSONException e) {
                ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(194));
                throw new RuntimeException(e);
            }
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(194));
        return json;
    }

    private void notifyListeners(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(196));
        // The shared listeners hear of the response first, under the set's lock, and the request's
        // own callback gets onSuccess afterwards.
        synchronized (LISTENERS) {
            // The loop variable hides the listener field; the onSuccess call after the block uses
            // the field again.
            for(EventListener listener : LISTENERS) {
                listener.onResponseReceived(response);
            }
        }
        listener.onSuccess(response);
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(197));
    }

    /**
     * An empty or fully answered params map counts as ready, so addParam or removeParam resends at
     * once in that case; while any answer is still null nothing is sent.
     */
    private void resendWhenParamsReady() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(198));
        boolean isReady = true;
        if (params != null) {
            for (Object param : params.values()) {
                if (null == param) {
                    isReady = false;
                    break;
                }
            }
        }

        if (isReady) {
            resendLastRequest();
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(198));
    }

    public void setMethod(HttpMethod method) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(205));
        this.method = method;
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(205));
    }

    public boolean isAnonymous() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(206));
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(206));
        return anonymous;
    }

    /**
     * Rebuilds the request in a fixed order: new URL, locale headers, optional credentials, option
     * headers, then params into options before buildRequest, so the body or query includes the
     * answers. It then logs an analytics event and hands this object to NetworkManager.
     */
    private void sendRequest(String requestUrl) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(199));
        request = new Request.Builder().url(requestUrl).build();
        addLocaleHeaders();
        // Credentials are attached only for URLs containing a certain substring.
        if(requestUrl.contains(NativeBridge.getString(200))) {
            addAuthorizationHeader();
        }
        applyOptionHeaders();
        flushParams();
        buildRequest();

        String serializedBody;
        // The body is copied into a buffer only to measure it; reading it does not consume the body
        // that is sent. Its text carries challenge answers and tokens, so the analytics copy holds
        // its size alone.
        if(request.body() == null) {
            serializedBody = NativeBridge.getString(201);
        }
        else {
            try {
                final RequestBody copy = request.body();
                final Buffer buffer = new Buffer();
                copy.writeTo(buffer);
                serializedBody = String.valueOf(buffer.size());
            } catch(final IOException e) {
                System.out.println(NativeBridge.getString(202));
                serializedBody = NativeBridge.getString(203);
            }
        }
        // The analytics message holds the headers without the credentials header, the method, the
        // URL, and the body size or a placeholder.
        String analyticsMessage = String.format(NativeBridge.getString(204), headersForAnalytics(request.headers()), request.method(), request.url(), serializedBody);
        ClientLogger.sendAnalyticsEvent(analyticsMessage);
        NetworkManager.getInstance().send(this);
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(199));
    }

    /**
     * Works on the text form of the headers, one "name: value" line each, and drops every line
     * whose name before the first colon, trimmed, matches the credentials header name ignoring
     * case. Example: "A: 1\nX: y\n" with X as that name splits into "A: 1", "X: y" and "" and
     * yields "A: 1\n".
     */
    private String headersForAnalytics(Object headers) {
        final String authorizationHeader = NativeBridge.getString(139);
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String line : String.valueOf(headers).split("\n", -1)) {
            int colon = line.indexOf(':');
            // colon > 0 keeps lines with no name, such as the empty tail left by the split.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(authorizationHeader)) {
                continue;
            }
            if (!first) {
                result.append('\n');
            }
            result.append(line);
            first = false;
        }
        return result.toString();
    }

    /**
     * Stores one challenge answer and resends once no answer is null; on an instance whose
     * request() has not run, that resend only logs.
     */
    public void addParam(String key, Object value) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(207));
        params.put(key, value);
        resendWhenParamsReady();
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(207));
    }

    public HttpMethod getMethod() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(208));
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(208));
        return method;
    }

    public Request getRequest() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(209));
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(209));
        return request;
    }

    /**
     * Package-private, letting same-package code replace the built request.
     */
    void setRequest(Request request) {
        this.request = request;
    }

    public ConnectOptions getOptions() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(210));
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(210));
        return options;
    }

    public ResponseCallback getListener() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(211));
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(211));
        return listener;
    }

    /**
     * Tells the shared listeners of the send first, then builds and stores the URL.
     */
    public void request(String path, boolean isAbsolute) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(212));
        synchronized (LISTENERS) {
            for(EventListener listener : LISTENERS) {
                listener.onRequestSent(path, options);
            }
        }

        // With isAbsolute the base is the authorization manager's server address for verbose
        // options or the settings server URL otherwise, joined to the path by a fixed separator;
        // without it, the full settings URL is prefixed directly.
        url = (isAbsolute) ? (options.isVerbose() ? AuthorizationManager.getInstance().getServerAddress() : settings.getServerUrl()) + NativeBridge.getString(213) + path : settings.getFullUrl().toExternalForm()
                + path;

        // For paths containing a given marker, a stored custom URL replaces the built one, but
        // only when it contains a given substring and both user and password are stored.
        if(path.contains(NativeBridge.getString(214))) {
            final String customURL = RalsalorSettings.getInstance().getCredential(NativeBridge.getString(215));
            final String user = RalsalorSettings.getInstance().getCredential(NativeBridge.getString(216));
            final String password = RalsalorSettings.getInstance().getCredential(NativeBridge.getString(217));

            if (customURL != null && customURL.contains(NativeBridge.getString(218)) && user != null && password != null) {
                url = customURL + NativeBridge.getString(219);
            }
        }

        sendRequest(url);
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(220));
    }

    /**
     * Accepts a RequestFailure as is or wraps a plain response, stamps these options as its
     * source, tells the shared listeners, then the request's own callback.
     */
    public void notifyFailure(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(221));
        RequestFailure failure = (response instanceof RequestFailure ? (RequestFailure) response : new RequestFailure(response));
        failure.setSource(options);

        synchronized (LISTENERS) {
            for (EventListener listener : LISTENERS) {
                listener.onRequestFailed(failure);
            }
        }

        listener.onFailure(failure);
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(222));
    }

    /**
     * Dropping a pending name can complete the set, so this too may resend.
     */
    public void removeParam(String key) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(223));
        params.remove(key);
        resendWhenParamsReady();
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(223));
    }

    /**
     * Handles a response in stages: version check, response data, challenges, then status. An
     * exception in the data or challenge stage becomes an UNEXPECTED_ERROR through handleError and
     * ends processing.
     */
    public void onResponse(HttpResponse response) {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(224));

        if (!checkMinimumServerVersion(response)) {
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(224));
            return;
        }

        try {
            handleResponseData(response);
        } catch (Exception e) {
            handleError(e);
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(224));
            return;
        }

        boolean responseHandled;
        try {
            responseHandled = handleChallenges(response);
        } catch (Exception e) {
            handleError(e);
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(224));
            return;
        }

        // The conflict check runs even when a challenge handler took the response.
        if (AuthorizationManager.getInstance().isConflict(response)) {
            // Post-increment: at counts 0 to 6 the request is resent, so seven resends are made;
            // on the eighth conflict retryCount is 7, the failure is reported, and every later
            // conflict fails too.
            if (retryCount++ >= 7) {
                LOGGER.logWarn(NativeBridge.getString(225));
                notifyFailure(response);
            } else {
                resendLastRequest();
            }
        }

        else if(response.getStatusCode() == 222) {
            // no special handling - just notify listeners
            notifyListeners(response);
        } else {
            // A handled response is left to its handler, which may resend through addParam or
            // resendLastRequest.
            if(!responseHandled) {
                if (response.getStatusCode() == 200) {
                    notifyListeners(response);
                } else if (response.getStatusCode() == 201 || response.getStatusCode() == 204) {
                    // 201 and 204 are logged at debug level and then treated as success.
                    LOGGER
                            .logDebug(NativeBridge.getString(226) + response.getStatusCode());
                    notifyListeners(response);
                } else {
                    // Any other status, including a 401 whose challenge JSON failed to parse,
                    // reaches the caller as a failure.
                    notifyFailure(response);
                }
            }
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(224));
    }

    /**
     * Public so handlers can replay the request; it rebuilds from the stored URL, so the current
     * headers, options and params are applied anew.
     */
    public void resendLastRequest() {
        ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(227));
        if (url != null) {
            sendRequest(url);
        } else {
            LOGGER.logDebug(NativeBridge.getString(228));
        }
        ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(227));
    }
}
