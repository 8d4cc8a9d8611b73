/*
 * Sends a request through the registrar's failover path and turns each response status into events
 * for the caller. sendRequest bundles the feature options and the operation's timeout, then
 * registers a handler that routes each response to handleResponse with this request's correlation
 * id, queue and listener. handleResponse maps failure statuses to a RequestFailure status event,
 * and maps partial or final responses to PARTIAL_RESPONSE or RESPONSE events decoded by encoding.
 * dispatchEvent logs each event and posts it to the request's queue or, when there is none, to the
 * session handler. The listener's onAdd runs on send failure, on a failure status and on the final
 * response, but not on partial ones.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.InvalidRequestException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.RequestQueueOverflowException;
import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.AsyncLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestManager {

    private Logger logger;

    private static final Name REQUEST_FAILURE_NAME =
        Name.getName("RequestFailure");

    private AbstractRegistrar sendQueue;
    private SessionContext eventCreator;
    private EventHandler eventHandler;

    /**
     * The registrar carries requests out, the context builds status events, and the handler
     * receives events for requests posted without a queue.
     */
    public RequestManager(
            AbstractRegistrar sendQueue,
            SessionContext eventCreator,
            EventHandler eventHandler,
            int guid) {
        this.logger = LogConfig.getLogger("blpapi.Session.RequestManager." + guid);

        this.sendQueue = sendQueue;
        this.eventCreator = eventCreator;
        this.eventHandler = eventHandler;
    }

    public void sendRequest(
            final RequestWrapper request,
            final UserHandleImpl userHandle,
            final EventQueue2 eventQueue,
            final CorrelationID correlationId,
            String options,
            final CorrelationAddListener listener)
        throws IllegalStateException, IllegalArgumentException, InvalidRequestException,
               RequestQueueOverflowException {
        final OperationImpl operation = request.getOperationImpl();

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Received: %1$s for: %2$s", new Object[] {
                operation.name(), request.service().name()
            });
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(" <-- " + request);
        }

        final ServiceImpl service = (ServiceImpl) request.service();

        // The feature list is built from the caller's option string; the operation's timeout is
        // added below only when it is non-zero.
        ArrayList features = FeatureUsageBuilder.parseFeatures(options);

        int modeIndicator = operation.getTimeout();

        if (modeIndicator != 0) {
            features.add(new CountPacket(modeIndicator));
        }

        try {
            // The anonymous handler captures this request's correlation id, service, user,
            // operation, queue and listener, so each response routed through it reaches
            // handleResponse with that context.
            sendQueue.requestFailover(
                new AbstractRegistrar.MessageHandler() {
                    public void handle(PlatformProxy.ResponseStatus status, Message2 message, ByteBuffer data) {
                        handleResponse(status, message, data,
                            correlationId, service, userHandle, operation, eventQueue, listener);
                    }
                },
                userHandle,
                (Request2)request.getRootElement(),
                correlationId,
                service,
                operation,
                (short) 1214,
                operation.getOperationId(),
                SessionUtil.sessionCacheA,
                SessionUtil.sessionCacheB,
                features,
                Connection2.RegisterMode.REGISTER_REQUEST,
                FailoverManager.FailoverResult.FAILOVER_REQUEST,
                0L);
        }
        catch (QueueOverflowException ex) {
            // A refused request still signals onAdd before surfacing as the public
            // RequestQueueOverflowException; a RequestException is signalled the same way and
            // rethrown unchanged.
            listener.onAdd(correlationId);
            throw new RequestQueueOverflowException(ex.toString());
        }
        catch (RequestException ex) {
            listener.onAdd(correlationId);
            throw ex;
        }
    }

    private void handleResponse(
                PlatformProxy.ResponseStatus status,
                Message2 response,
                ByteBuffer pb,
                CorrelationID correlationId,
                ServiceImpl service,
                UserHandleImpl userHandle,
                OperationImpl operation,
                EventQueue2 eventQueue,
                CorrelationAddListener listener) {

        InternalEvent ev = null;

        logger.fine(" --> Response");

        // These defaults make any status the switch does not name a failure with category
        // UNCLASSIFIED.
        String errorDescription = "Unknown request error";

        String categoryString = "UNCLASSIFIED";

        switch (status) {
            case IO_ERROR:
                errorDescription = "Request failed on lost connection";
                categoryString = "IO_ERROR";
                break;
            case ERROR_COMM:
                {
                    // Only a 2049 packet that decodes to sequence number -2199 turns ERROR_COMM
                    // into TIMEOUT. A missing packet or a decode IOException leaves the
                    // UNCLASSIFIED defaults, and the IOException is logged at FINE.
                    RawPacket errorResponse = null;

                    if (response != null) {
                        errorResponse =
                            response.getPacket(2049);
                    }
                    try {
                        if (errorResponse != null) {
                            SequencePacket seqNum = new SequencePacket(errorResponse);

                            if (seqNum.getSequenceNumber() == -2199) {
                                errorDescription = "Request timed out at backend";
                                categoryString = "TIMEOUT";
                            }
                        }
                    }
                    catch (IOException ex) {
                        logger.log(Level.FINE, "Could not decode option");
                    }
                }
                break;
            case AUTH_FAILURE:
                errorDescription = "Request cancelled due to authorization failure";
                categoryString = "CANCELED";
                break;
            case FINAL_RESPONSE:
            case PARTIAL_RESPONSE:
                // A null description is what routes partial and final responses to the decoding
                // path below.
                errorDescription = null;
                break;
        }

        if (errorDescription != null) {
            logger.log(Level.WARNING,
                "Request failed. Service: %1$s Operation: %2$s Category:  %3$s Description: %4$s",
                new Object[] { service.name(), operation.name(), categoryString, errorDescription });

            // If no event can be built, nothing is dispatched, but onAdd still runs before
            // returning.
            ev = AdminEventsUtil.createRequestStatusEvent(eventCreator, REQUEST_FAILURE_NAME,
                "RequestManager", -1, categoryString, errorDescription, null, correlationId, null);

            if (ev == null) {
                logger.fine("Failed to create service open failure event");
            }
            else {
                dispatchEvent(ev, service, eventQueue);
            }

            //invoke callback
            listener.onAdd(correlationId);
            return;
        }

        // Only FINAL_RESPONSE calls onAdd; PARTIAL_RESPONSE events are delivered without it.
        boolean isFinal = status == PlatformProxy.ResponseStatus.FINAL_RESPONSE;
        Event.EventType eventType;

        if (isFinal) {
            eventType = Event.EventType.RESPONSE;
        }
        else {
            eventType = Event.EventType.PARTIAL_RESPONSE;
        }

        // Success statuses need a non-null response, since its encoding picks the decoder; the BER
        // path also passes the operation.
        switch (response.getEncoding()) {
            case API_SELF_DESCRIBING:
                ev = EventFactory.createResponseEvent(eventType, correlationId,
                    service, pb);
                break;
            case BER:
                ev = EventFactory.createEventWithInfo(eventType, correlationId,
                    service, pb, operation);
                break;
            // With an unknown encoding no event is dispatched, yet a final response still reaches
            // onAdd below.
            default:
                logger.log(Level.WARNING,
                    "Received response for: %1$s with unknown encoding: %2$s",
                    new Object[] {
                        correlationId, response.getEncoding()
                    });
        }

        if (ev != null) {
            dispatchEvent(ev, service, eventQueue);
        }

        if (isFinal) {
            listener.onAdd(correlationId);
        }
    }

    /**
     * Each event is logged with the service's entitlement checker, or with null when there is no
     * service, before delivery; a queue given with the request takes precedence over the
     * session-wide handler.
     */
    private void dispatchEvent(InternalEvent ev, ServiceImpl service, EventQueue2 eventQueue) {
        AsyncLogger entitlementChecker = (service != null) ? service.getEntitlementChecker() : null;

        SubscriptionEventHandler.logEvent(entitlementChecker, ev);

        if (eventQueue != null) {
            eventQueue.post(ev);
        }
        else {
            this.eventHandler.onEvent(ev);
        }
    }

}
