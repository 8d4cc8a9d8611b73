/*
 * Declares the contract for sending requests over a Connection3, either from a flat list of
 * arguments or from a built request element for a service operation, flushing events, cancelling
 * requests and closing services.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.util.ArrayList;

public interface RequestDispatcher {
    public void sendRequestWithArgs(ArrayList<String> identity, Integer requestStreamId, Integer msgType, Integer extraPartType, String paramName, String paramType,
            String paramUnit, String paramDescription, long timeout, int status, Connection3 connection);

    public void sendRequestForService(ElementImpl request,
            ServiceImpl service, OperationImpl requestInfo, long timeout, Connection3 connection);

    /**
     * Implementations may fail with IOException while flushing the event.
     */
    public void flush(InternalEvent event, boolean isPartialResponse) 
        throws IOException;

    /**
     * Cancels a single request identified by its id on the given connection, whereas
     * cancelRequestsFor targets every request of that connection.
     */
    public void cancelRequestById(long requestId, Connection3 connection);

    public void cancelRequestsFor(Connection3 connection);

    public void closeService(ServiceImpl service);

}
