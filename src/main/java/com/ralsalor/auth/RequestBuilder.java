package com.ralsalor.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of an encrypted authorization payload: the url and the action it is for.
 */
class RequestBuilder {

    String url;
    String action;

    JSONObject build() throws JSONException {
        JSONObject json = new JSONObject();
        // With org.json, a null url or action leaves that key out.
        json.put("url", url);
        json.put("action", action);
        // Each build stamps the current time, so two builds for the same url and action differ.
        json.put("time", System.currentTimeMillis());
        return json;
    }
}
