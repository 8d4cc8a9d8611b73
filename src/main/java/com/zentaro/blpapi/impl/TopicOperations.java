package com.zentaro.blpapi.impl;

/**
 * Topic operations of a provider session, implemented by TopicManager.
 */
public interface TopicOperations {

    /**
     * Told once per list entry, with the entry's index, when that entry reaches a final status.
     */
    interface StatusCallback {
        void onStatus(int index);
    }
}
