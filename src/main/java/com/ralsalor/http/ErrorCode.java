package com.ralsalor.http;

/**
 * Error codes carried by a RequestFailure.
 */
public enum ErrorCode {
    /**
     * A RequestFailure built from a server response always carries UNEXPECTED_ERROR.
     */
    UNEXPECTED_ERROR("Unexpected error"),
    REQUEST_TIMEOUT("Request timed out"),
    ILLEGAL_ARGUMENT_EXCEPTION("Illegal argument"),
    MISSING_CHALLENGE_HANDLER("No challenge handler registered for the challenge"),
    MINIMUM_SERVER("The server version is below the minimum"),
    AUTHORIZATION_FAILURE("Authorization failed"),
    APPLICATION_DISABLED("The application is disabled"),
    APPLICATION_NOT_REGISTERED("The application is not registered"),
    LOGIN_ALREADY_IN_PROCESS("A login is already in process"),
    LOGOUT_ALREADY_IN_PROCESS("A logout is already in process");

    private final String description;

    ErrorCode(String description) {
        this.description = description;
    }

    /**
     * Fixed text per code; the failure's own message is kept apart in RequestFailure.
     */
    public String getDescription() {
        return description;
    }
}
