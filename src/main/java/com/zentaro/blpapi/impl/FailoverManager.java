/*
 * Contract for moving a request when its connection is lost or a failover is needed. The
 * request-handling methods each take the state of one request: handler, user handle, request,
 * correlation ID, message, expected response count, error list, register mode, status and start
 * time. Only requestFailover declares RequestException.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.List;

public interface FailoverManager {
    /**
     * Passed in as the status argument of the handling methods.
     */
    enum FailoverResult {
        FAILOVER_REQUEST, NO_FAILOVER_NEEDED;
    }

    void requestFailover(AbstractRegistrar.MessageHandler messageHandler, UserHandleImpl handle, Request2 request, CorrelationID correlation,
            ServiceImpl service, OperationImpl operation, short message, int numResponsesExpected, EntryListPacket addRequest, EntryListPacket removeRequest,
            List<PacketHeader> errorList, Connection2.RegisterMode mode, FailoverResult status, long startTime) throws RequestException;

    /**
     * Unlike the other handlers, this one takes no service or operation.
     */
    void handleConnectionLost(AbstractRegistrar.MessageHandler messageHandler, UserHandleImpl handle, Request2 request, CorrelationID correlation,
            short message, int numResponsesExpected, EntryListPacket addRequest, EntryListPacket removeRequest, List<PacketHeader> errorList,
            Connection2.RegisterMode mode, FailoverResult status, long startTime);

    void handleFailover(AbstractRegistrar.MessageHandler messageHandler, UserHandleImpl handle, Request2 request, CorrelationID correlation,
            ServiceImpl service, OperationImpl operation, short message, int numResponsesExpected, EntryListPacket addRequest, EntryListPacket removeRequest,
            List<PacketHeader> errorList, Connection2.RegisterMode mode, FailoverResult status, long startTime);

    /**
     * Takes the Connection3 involved instead of add and remove entry lists.
     */
    void recordFailover(AbstractRegistrar.MessageHandler messageHandler, UserHandleImpl handle, Request2 request, CorrelationID correlation,
            ServiceImpl service, OperationImpl operation, short message, int numResponsesExpected, List<PacketHeader> errorList, Connection3 channel);

    void setRetryLimit(int attempt);

    ResubscribeListener getFailoverState();

    void stop();
}
