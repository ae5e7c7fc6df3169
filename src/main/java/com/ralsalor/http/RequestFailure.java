package com.ralsalor.http;

import okhttp3.Request;

/**
 * A failed request: either a server response that is not a success, or a local error with its
 * code and message.
 */
public class RequestFailure extends HttpResponse {

    private ErrorCode errorCode;
    private String errorMessage;
    private String requestUrl;
    private String requestMethod;

    public RequestFailure(HttpResponse response) {
        super(response);
        // A server response always gets UNEXPECTED_ERROR; its status and body stay in the
        // inherited response.
        errorCode = ErrorCode.UNEXPECTED_ERROR;
        errorMessage = response.getMessage();
    }

    public RequestFailure(ErrorCode errorCode, String errorMessage, ConnectOptions source) {
        // Status 0 marks a local failure with no server response; a null message is passed up as
        // "null".
        super(0, String.valueOf(errorMessage), source);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        // The raw message, which may be null, unlike the text passed to the superclass.
        this.message = errorMessage;
    }

    /** Keeps the URL and method of the request that failed. */
    RequestFailure withRequest(Request request) {
        // Only set here; without withRequest, the URL and method stay null.
        requestUrl = request.url().toString();
        requestMethod = request.method();
        return this;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDetails() {
        return getBody();
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
