/*
 * Wraps an HTTP response as a status code, a message, headers as a name-to-list map, and a body
 * held as raw bytes and/or a string, plus an optional parsed JSONObject. The OkHttp constructor
 * reads the whole body eagerly, decompressing it with GZIPInputStream when a header matches a
 * given value. The other two constructors copy an existing response or take a ready string body.
 * getBody decodes the bytes lazily and caches the string, and getJson parses lazily from that
 * string. Construction also sends an analytics event, except when the OkHttp constructor returns
 * early on a 204.
 */
package com.ralsalor.http;

import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.config.ClientLogger;

public class HttpResponse {

    private static ClientLogger LOG = ClientLogger
            .getInstance(NativeBridge.getString(487));

    private int statusCode;
    protected String message;
    private ConnectOptions source;
    /**
     * Cached string form of the body, filled by a constructor or on the first getBody call.
     */
    private String body;
    /**
     * Null until a parse succeeds. A failed parse leaves it null, so each getJson call tries
     * again.
     */
    private JSONObject json;
    /**
     * Raw body read by the OkHttp constructor. It stays null for a 204 and for the other
     * constructors unless copied.
     */
    private byte[] bodyBytes;
    private Map<String, List<String>> headers;

    HttpResponse(HttpResponse another) {
        statusCode = another.statusCode;
        message = another.message;
        source = another.source;
        body = another.body;
        json = another.json;
        bodyBytes = another.bodyBytes;
        // Assigns references, so the copy shares the same headers map and body byte array as the
        // original.
        headers = another.getHeaders();
        ClientLogger.sendAnalyticsEvent(String.format(NativeBridge.getString(489), getHeaders(), getStatusCode(), getMessage(), getBody()));
    }

    HttpResponse(int statusCode, String body, ConnectOptions source) {
        this.statusCode = statusCode;
        this.source = source;
        this.body = body;
        this.headers = new HashMap<String, List<String>>();
        // body must be non-null here, because parseJson calls indexOf on it.
        this.parseJson(body);
        ClientLogger.sendAnalyticsEvent(String.format(NativeBridge.getString(488), getHeaders(), getStatusCode(), getMessage(), getBody()));
    }

    /**
     * A body that cannot be read or decompressed throws, so the response is not taken for a whole
     * one.
     */
    public HttpResponse(Response response) throws IOException {
        String header = NativeBridge.getString(490);

        statusCode = response.code();
        message = response.message();
        headers = response.headers().toMultimap();

        try {
            //response without content
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return;
            }

            if (response.header(header) != null) {

                LOG.logTrace(NativeBridge.getString(491) + response.header(header));

                // The header value is compared ignoring case. When it matches, the stream is
                // decompressed, and a body that is not valid gzip throws IOException.
                if (response.header(header)
                        .equalsIgnoreCase(NativeBridge.getString(492))) {
                    bodyBytes = FileUtils.readAllBytes(new GZIPInputStream(response.body().byteStream()));
                } else {
                    bodyBytes = response.body().bytes();
                }
            } else {
                if (response.header(NativeBridge.getString(493)) != null)
                    LOG.logTrace(NativeBridge.getString(494));

                bodyBytes = FileUtils.readAllBytes(response.body().byteStream());
            }
            // getBody here decodes bodyBytes and caches the string, so the body is already decoded
            // after construction.
            ClientLogger.sendAnalyticsEvent(String.format(NativeBridge.getString(495), getHeaders(), getStatusCode(), getMessage(), getBody()));

        } catch (Exception e) {
            LOG.logErrorWithThrowable(
                    NativeBridge.getString(496) + e.getMessage(), e);
            ClientLogger.sendAnalyticsEvent(String.format(NativeBridge.getString(497), e.getMessage()));
            // Java's precise rethrow allows this, since the try block can throw only IOException
            // or unchecked exceptions.
            throw e;
        }
    }

    // Parses the part of the body between the first '{' and the last '}'
    private void parseJson(String jsonString) {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(498));

        // Parses this.body, not the argument, which is used only in the log message. For example,
        // the body "ok {"a":1} end" parses as {"a":1}.
        int start = this.body.indexOf('{');
        int end = this.body.lastIndexOf('}');

        if (start != -1 && end != -1) {
            String jsonPayload = this.body.substring(start, end + 1);
            try {
                this.json = new JSONObject(jsonPayload);
            } catch (JSONException e) {
                this.json = null;
                LOG.logErrorWithThrowable(NativeBridge.getString(499) + jsonString, e);
            }
        } else {
            this.json = null;
        }

        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(498));
    }


    public String getHeader(String name) {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(500));

        List<String> values = getHeaderValues(name);
        if (values != null) {
            ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(500));
            // Only the first value is returned, so for repeated headers use getHeaderValues.
            return values.get(0);
        } else {
            ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(500));
            return null;
        }
    }

    public List<String> getHeaderValues(String name) {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(501));

        // Matches names ignoring case by scanning every key, returning the first match in the
        // map's iteration order.
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(501));
                return headers.get(key);
            }
        }

        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(501));

        return null;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public ConnectOptions getSource() {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(502));
        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(502));

        return source;
    }

    public JSONObject getJson() {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(503));

        if (this.json == null) {
            // Called for its effect of filling body from bodyBytes before the null check.
            getBody();

            if (this.body != null) {
                parseJson(getBody());
            }
        }

        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(503));

        return json;
    }

    public String getBody() {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(504));

        if (this.body == null) {
            if (this.bodyBytes == null) {
                this.body = NativeBridge.getString(505);
            } else {
                // Decodes with the platform default charset rather than a charset taken from the
                // response headers.
                this.body = new String(this.bodyBytes);
            }
        }

        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(504));

        return this.body;
    }

    public int getStatusCode() {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(506));
        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(506));

        return statusCode;
    }

    public String getMessage() {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(507));
        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(507));

        return message;
    }

    public void setSource(ConnectOptions options) {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(508));

        source = options;

        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(508));
    }

    protected void setJson(JSONObject json) {
        ClientLogger.enter(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(509));

        this.json = json;

        ClientLogger.exit(HttpResponse.this.getClass().getSimpleName(), NativeBridge.getString(509));
    }

    @Override
    public String toString() {
        // Calls getBody, so printing a response also decodes and caches its body.
        return NativeBridge.getString(510) + (source != null ? source.getPayload() : NativeBridge.getString(511))
                + NativeBridge.getString(512) + getBody()
                + NativeBridge.getString(513)
                + statusCode + NativeBridge.getString(514);
    }
}
