package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.List;

/**
 * Cancels the requests or subscriptions registered under the given correlation ids. Stored as the
 * user data of CorrelationRegistry entries, so a session's cancel can reach the owner of each id.
 */
public interface ResubscribeListener {
    void onCancel(List<CorrelationID> correlationIdList, List<PacketHeader> featureLists);
}
