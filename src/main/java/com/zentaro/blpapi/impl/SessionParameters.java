/*
 * Holds session settings with defaults set in the constructor; setters check ranges and throw
 * IllegalArgumentException for values outside them, while getters return the stored values.
 * SessionEventManager turns maxEventQueueSize and the two water-mark fractions into entry counts.
 * Server addresses are kept as an array whose first element backs the single host and port
 * accessors.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.util.Arrays;

final public class SessionParameters
{
    public int getMaxEventQueueSize() {
        return this.maxEventQueueSize;
    }

    public int getMaxOutstandingRequests() {
        return this.maxOutstandingRequests;
    }

    public int getMaxPendingRequests() {
        return this.maxPendingRequests;
    }

    /**
     * Only the first address is reported; setServerAddresses rejects an empty array, so element 0
     * is present.
     */
    public String getServerHost() {
        return serverAddresses[0].host();
    }

    public int getServerPort() {
        return serverAddresses[0].port();
    }

    public SessionOptions.ServerAddress[] getServerAddresses() {
        return this.serverAddresses;
    }

    public boolean isAutoRestartOnDisconnection() {
        return this.autoRestartOnDisconnection;
    }

    public String authenticationOptions() {
        return this.authenticationOptions;
    }

    public int getMaxEventQueueSizeBytes() {
        return this.maxEventQueueSizeBytes;
    }

    public boolean isAllowMultipleCorrelatorsPerMsg()
    {
        return this.allowMultipleCorrelatorsPerMsg;
    }

    public float getSlowConsumerWarningHiWaterMark()
    {
        return this.slowConsumerWarningHiWaterMark;
    }

    public float getSlowConsumerWarningLoWaterMark()
    {
        return this.slowConsumerWarningLoWaterMark;
    }

    public String[] getDefaultServices() {
        return this.defaultServices;
    }

    public String getDefaultSubscriptionService() {
        return this.defaultSubscriptionService;
    }

    public String getDefaultTopicPrefix() {
        return this.defaultTopicPrefix;
    }

    public SessionOptions.ClientMode getClientMode() {
        return this.clientMode;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    /**
     * The constructor's -1 means one attempt per configured server address, so 3 addresses give 3;
     * any value set through the setter is returned as is.
     */
    public int numStartAttempts() {
        if (this.numStartAttempts > -1) {
            return this.numStartAttempts;
        }
        return this.serverAddresses.length;
    }

    public int getReconnectionInterval() {
        return this.reconnectionInterval;
    }

    /**
     * @return true if settings require 3.3.x compatibility
     */
    public boolean isCompat33x()
    {
        return compat33x;
    }

    public int getKeepAliveRequestInterval() { return keepAliveRequestInterval; }

    public int getKeepAliveResponseTimeout() { return this.keepAliveResponseTimeout; }

    public boolean isKeepAliveEnabled() { return this.keepAliveEnabled; }

    public boolean isRecordSubscriptionDataReceiveTimes() {
        return this.recordSubscriptionDataReceiveTimes;
    }

    /**
     * Zero and negatives are rejected; any positive int is accepted.
     */
    public void setMaxEventQueueSize(int eventQueueSize) throws IllegalArgumentException {
        if (eventQueueSize <= 0) {
            throw new IllegalArgumentException("Specified eventQueueSize = "
                    + eventQueueSize + " is out of range of (0, "
                    + Integer.MAX_VALUE + "]");
        }
        this.maxEventQueueSize = eventQueueSize;
    }

    public void setMaxPendingRequests(int maxPendingRequests) {
        this.maxPendingRequests = maxPendingRequests;
    }

    /**
     * With several addresses the list is first reset to one default address, so the port reverts
     * too: two addresses followed by setServerHost(h) leave h with port 8194. With one address
     * that element is changed in place, which also changes it in an array passed to
     * setServerAddresses.
     */
    public void setServerHost(String serverHost) {
        if (serverAddresses.length > 1) {
            serverAddresses = new SessionOptions.ServerAddress[] {
                    new SessionOptions.ServerAddress("127.0.0.1", 8194) };
        }
        serverAddresses[0].setHost(serverHost);
    }

    /**
     * Same reset as setServerHost: a multi-address list collapses to one default address before
     * the port is applied.
     */
    public void setServerPort(int serverPort) {
        if (serverAddresses.length > 1) {
            serverAddresses = new SessionOptions.ServerAddress[] {
                    new SessionOptions.ServerAddress("127.0.0.1", 8194) };
        }
        serverAddresses[0].setPort(serverPort);
    }

    /**
     * Rejects an empty array or any null element; the array itself is kept, not copied, so later
     * changes by the caller show through.
     */
    public void setServerAddresses(SessionOptions.ServerAddress[] serverAddresses) throws IllegalArgumentException {
        if (serverAddresses.length < 1) {
            throw new IllegalArgumentException("No server address configured");
        }
        else {
            for (int i = 0; i < serverAddresses.length; ++i) {
                if (serverAddresses[i] == null) {
                    throw new IllegalArgumentException("Server address could not be null!");
                }
            }
        }
        this.serverAddresses = serverAddresses;
    }

    public void setAutoRestartOnDisconnection(boolean autoRestartOnDisconnection) {
        this.autoRestartOnDisconnection = autoRestartOnDisconnection;
    }

    public void setAuthenticationOptions(String authenticationOptions) {
        this.authenticationOptions = authenticationOptions;
    }

    public void setMaxEventQueueSizeBytes(int bytes) {
        this.maxEventQueueSizeBytes = bytes;
    }

    public void setAllowMultipleCorrelatorsPerMsg(
            boolean allowMultipleCorrelatorsPerMsg)
    {
        this.allowMultipleCorrelatorsPerMsg = allowMultipleCorrelatorsPerMsg;
    }

    // Sets the default services to use to a semi-colon separated list of
    // service names.
    public void setDefaultServices(String list) {
        // String.split drops trailing empty pieces, so "a;b;" yields [a, b], while an empty piece
        // in the middle, as in "a;;b", stays as an empty name after trim.
        String[] arr = list.split(";");

        for (int i = 0; i < arr.length; i++) {
            arr[i]=arr[i].trim();
        }
        this.defaultServices = arr;
    }

    /**
     * Only the range of each fraction is checked here; whether the high mark exceeds the low one
     * is checked in SessionEventManager.start once both are scaled to counts.
     */
    public void setSlowConsumerWarningHiWaterMark(
            float slowConsumerWarningHiWaterMark) throws IllegalArgumentException {
        if (slowConsumerWarningHiWaterMark <= 0
            || slowConsumerWarningHiWaterMark > 1) {
            throw new IllegalArgumentException(
                    "Specified slowConsumerWarningHiWaterMark = "
                    + slowConsumerWarningHiWaterMark
                    + " is out of range of (0, 1]");
        }
        this.slowConsumerWarningHiWaterMark = slowConsumerWarningHiWaterMark;
    }

    public void setSlowConsumerWarningLoWaterMark(
            float slowConsumerWarningLoWaterMark) throws IllegalArgumentException {
        if (slowConsumerWarningLoWaterMark < 0
            || slowConsumerWarningLoWaterMark >= 1) {
            throw new IllegalArgumentException(
                    "Specified slowConsumerWarningLoWaterMark = "
                    + slowConsumerWarningLoWaterMark
                    + " is out of range of [0, 1)");
        }
        this.slowConsumerWarningLoWaterMark = slowConsumerWarningLoWaterMark;
    }

    public void setDefaultSubscriptionService(String defaultSubscriptionService) {
        this.defaultSubscriptionService = defaultSubscriptionService;
    }

    /**
     * Adds a slash at the start and at the end when missing: "ticker" becomes "/ticker/", "/a"
     * becomes "/a/", and an empty string becomes "/".
     */
    public void setDefaultTopicPrefix(String str) {
        if(str == null) {
            throw new IllegalArgumentException("defaultTopicPrefix cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        int l = str.length();
        if (l == 0 || str.charAt(0) != '/') {
            sb.append('/');
        }
        sb.append(str);
        if (l > 0 && str.charAt(l-1) != '/') {
            sb.append('/');
        }
        this.defaultTopicPrefix = sb.toString();
    }

    public void setClientMode(SessionOptions.ClientMode clientMode) {
        this.clientMode = clientMode;
    }

    /**
     * Negatives clamp to 0 rather than throwing, so after any call the address-count fallback in
     * numStartAttempts, which needs -1, no longer applies.
     */
    public void setNumStartAttempts(int numStartAttempts) {
        if (numStartAttempts < 0) {
            this.numStartAttempts = 0;
        }
        else {
            this.numStartAttempts = numStartAttempts;
        }
    }

    /**
     * Accepts 1 to 120000 inclusive.
     */
    public void setConnectTimeout(int connectTimeout) {
        if(connectTimeout <=0 || connectTimeout> 120000) {
            throw new IllegalArgumentException("ConnectTimeout is out of range of [1, 120000]");
        }
        this.connectTimeout = connectTimeout;
    }

    public void setKeepAliveRequestInterval(int inactivityTime) {
        if (inactivityTime < 250) {
            throw new IllegalArgumentException("KeepAliveInactivityTime must be >= 250");
        }
        this.keepAliveRequestInterval = inactivityTime;
    }

    public void setKeepAliveResponseTimeout(int responseTimeout) {
        if (responseTimeout <= 0) {
            throw new IllegalArgumentException("KeepAliveResponseTimeout must be > 0");
        }
        this.keepAliveResponseTimeout = responseTimeout;
    }


    public void setRecordSubscriptionDataReceiveTimes(boolean value) {
        this.recordSubscriptionDataReceiveTimes = value;
    }

    public void setKeepAliveEnabled(boolean enableKeepAlive) {
        this.keepAliveEnabled = enableKeepAlive;
    }

    /**
     * Leaves out maxEventQueueSizeBytes, maxOutstandingRequests and
     * recordSubscriptionDataReceiveTimes.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SessionParameters: [ ")
            .append("defaultServices = ")
            .append(Arrays.toString(defaultServices)).append(", ")
            .append("defaultSubscriptionService = ")
            .append(defaultSubscriptionService).append(", ")
            .append("defaultTopicPrefix = ")
            .append(defaultTopicPrefix).append(", ")
            .append("allowMultiCorrelatorsPerMsg = ")
            .append(allowMultipleCorrelatorsPerMsg).append(", ")
            .append("connectTimeout = ")
            .append(connectTimeout).append(", ")
            .append("clientMode = ")
            .append(clientMode).append(", ")
            .append("maxPendingRequests = ")
            .append(maxPendingRequests).append(", ")
            .append("autoRestartOnDisconnection = ")
            .append(autoRestartOnDisconnection).append(", ")
            .append("authenticationOptions = ")
            .append(authenticationOptions).append(", ")
            .append("numStartAttempts = ")
            .append(numStartAttempts).append(", ")
            .append("reconnectionInterval = ")
            .append(reconnectionInterval).append(", ")
            .append("compat33x = ")
            .append(compat33x).append(", ")
            .append("serverAddress = ")
            .append(Arrays.toString(serverAddresses)).append(", ")
            .append("keepAliveEnabled = ")
            .append(keepAliveEnabled).append(", ")
            .append("keepAliveRequestInterval = ")
            .append(keepAliveRequestInterval).append(", ")
            .append("keepAliveResponseTimeout = ")
            .append(keepAliveResponseTimeout).append(", ")
            .append("maxEventQueueSize = ")
            .append(maxEventQueueSize).append(", ")
            .append("slowConsumerWarningHiWaterMark = ")
            .append(slowConsumerWarningHiWaterMark).append(", ")
            .append("slowConsumerWarningLoWaterMark = ")
            .append(slowConsumerWarningLoWaterMark)
            .append("]");

        return sb.toString();
    }

    public SessionParameters() {
        maxEventQueueSizeBytes = 128 * 1024 * 1024;         // 128Mb
        maxEventQueueSize = 10000;                          // number of events
        maxOutstandingRequests = 128;
        maxPendingRequests = 1024;
        allowMultipleCorrelatorsPerMsg = false;
        // With the default queue size of 10000 these give high and low marks of 7500 and 5000
        // entries.
        slowConsumerWarningHiWaterMark = 0.75F;
        slowConsumerWarningLoWaterMark = 0.50F;
        defaultSubscriptionService = "//blp/mktdata";
        defaultTopicPrefix = "/ticker/";
        clientMode = SessionOptions.ClientMode.AUTO;
        autoRestartOnDisconnection = false;
        authenticationOptions = "";
        numStartAttempts = -1;
        reconnectionInterval = 3000;
        connectTimeout = 5000;
        keepAliveEnabled = true;
        keepAliveRequestInterval = 20000;
        keepAliveResponseTimeout = 5000;
        recordSubscriptionDataReceiveTimes = false;

        // Goes through the setter so the defaults are split and trimmed like caller input, giving
        // //blp/mktdata and //blp/refdata.
        setDefaultServices("//blp/mktdata;//blp/refdata");

        // 3.3.x compatibility is enabled when the system property is set
        if (getProperty("com.zentaro.blpapi.compat33x") != null) {
            compat33x = true;
        }
        else {
            compat33x = false;
        }
    }

    private static String getProperty(String propertyName)
    {
        String propertyValue = null;
        // System.getProperty can throw SecurityException when a security manager denies access.
        try {
            propertyValue = System.getProperty(propertyName);
        }
        catch (Throwable t) {
            // Property not readable; treat it as unset
            propertyValue = null;
        }
        return propertyValue;
    }

    private boolean  compat33x;
    private int maxEventQueueSizeBytes;
    private int maxEventQueueSize;
    private int maxOutstandingRequests;

    /**
     * Starts as a single local address so the host and port accessors have an element 0 before any
     * setter runs.
     */
    private SessionOptions.ServerAddress[] serverAddresses = new SessionOptions.ServerAddress[] {
            new SessionOptions.ServerAddress("127.0.0.1", 8194) };
    private int maxPendingRequests;
    private boolean allowMultipleCorrelatorsPerMsg;
    private float slowConsumerWarningHiWaterMark;
    private float slowConsumerWarningLoWaterMark;
    private String[] defaultServices;
    private String defaultSubscriptionService;
    private String defaultTopicPrefix;
    private SessionOptions.ClientMode clientMode;
    private boolean autoRestartOnDisconnection;
    private String authenticationOptions;
    private int numStartAttempts;
    private int reconnectionInterval;
    private int connectTimeout;
    private int keepAliveRequestInterval;
    private int keepAliveResponseTimeout;
    private boolean keepAliveEnabled;
    private boolean recordSubscriptionDataReceiveTimes;
}
