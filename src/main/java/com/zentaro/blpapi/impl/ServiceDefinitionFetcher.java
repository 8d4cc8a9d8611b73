package com.zentaro.blpapi.impl;

/**
 * Fetches the definition of one service by name, asynchronously, and reports it to a listener.
 */
public interface ServiceDefinitionFetcher {

    /**
     * Receives the outcome of one fetch. On success the settings hold the service named by the
     * last argument; on failure the settings, the id and the name may be null.
     */
    interface Listener {
        void onFetchComplete(Result result, ServiceSettingsMap settings, ServiceDefinitionId definitionId,
                String serviceName);
    }

    /**
     * Starts fetching the definition of a service; the request id is the one a later cancel takes.
     */
    void fetch(String serviceName, int requestId, Listener listener);

    /**
     * Cancels a fetch in progress; its listener is answered with a CANCELED result before this
     * returns. An unknown id is ignored.
     */
    void cancel(int requestId);
}
