package com.ralsalor.common.security;

/**
 * Sets up the SDK's security helpers at its start.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Starts a fresh session key for the encrypted payloads.
     */
    public static void initialize() throws Exception {
        // Any earlier session key is replaced here.
        CryptoHelper.getInstance().reset();
    }
}
