package com.ralsalor.core.http.settings;

/**
 * Default request settings.
 */
public final class Defaults {

    /** The request timeout in milliseconds, the same as HttpRequest's default. */
    public static final int TIMEOUT = 30000;

    /**
     * Only holds constants, so it is never instantiated.
     */
    private Defaults() {
    }
}
