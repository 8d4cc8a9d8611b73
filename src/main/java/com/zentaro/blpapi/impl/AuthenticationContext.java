package com.zentaro.blpapi.impl;

/**
 * Role a session announces in the handshake; value() is the code written into the connect
 * request.
 */
public enum AuthenticationContext {
    CONSUMER(1),
    PROVIDER(2);

    /**
     * Provider sessions are set up with DEFAULT and must announce the provider role.
     */
    public static final AuthenticationContext DEFAULT = PROVIDER;

    private final int code;

    AuthenticationContext(int code) {
        this.code = code;
    }

    public int value() {
        return code;
    }
}
