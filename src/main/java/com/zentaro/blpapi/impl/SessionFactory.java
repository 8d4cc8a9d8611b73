/*
 * Declares the factory contract for opening a Connection2 from connection options, a listener, an
 * event manager, authentication, request headers, client mode, request limits, an out-of-band
 * callback, an executor and a session id.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.util.concurrent.ExecutorService;

public interface SessionFactory {
    public Connection2 createSession(
        Connection2.ConnectionOptions connectionOptions,
        Connection3.ConnectionListener connectionListener,
        EventManager eventManager,
        AuthenticationContext authenticationContext,
        String requestHeaders,
        SessionOptions.ClientMode clientMode,
        int maxPendingRequests,
        int maxOutstandingRequests,
        PlatformProxy.OutOfBandMsgCallback outOfBandMsgCallback,
        ExecutorService executorService,
        int sessionId);
}
