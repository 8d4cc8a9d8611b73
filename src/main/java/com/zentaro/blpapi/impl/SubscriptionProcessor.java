/*
 * Base for subscription processing. Subclasses implement the abstract hooks for subscribe,
 * unsubscribe, priority change, positional subscribe, capacity and subscription-code events, and
 * most hooks take a shared SubscriptionContext. The context collects results in plain lists of
 * subscription references, pending messages, codes, service states and status events. The nested
 * interfaces are the callbacks that those entries carry.
 */
package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TreeSet;

public abstract class SubscriptionProcessor {
    /**
     * Records a service status for one service id and one subscriber connection.
     */
    public static class StatusEvent
    {
        public SubscriptionContext.ServiceStatus status;
        public int              serviceId;
        public Connection3      subscriber;

        public StatusEvent(SubscriptionContext.ServiceStatus status, int serviceId, Connection3 subscriber) {
            this.status = status;
            this.serviceId = serviceId;
            this.subscriber = subscriber;
        }
    }
    
    public static class SubscriptionContext {
        enum ServiceStatus {
            NONE,
            SERVICE_UP,
            SERVICE_DOWN,
        }
        
        public ArrayList<SubscriptionRef>       refs;
        public ArrayList<PendingMessage>        entries;
        public ArrayList<Integer>               codes;
        public ArrayList<ServiceState>          states;
        public ArrayList<StatusEvent>           statusEvents;

        /**
         * All five lists start empty, so code holding a context can add to them without null
         * checks.
         */
        public SubscriptionContext() {
            refs = new ArrayList<>();
            entries = new ArrayList<>();
            codes = new ArrayList<>();
            states = new ArrayList<>();
            statusEvents = new ArrayList<>();
        }
    }
    
    /**
     * Links a subscriber connection to a registrar request id.
     */
    static class SubscriptionRef
    {
        public Connection3                   subscriber;
        public AbstractRegistrar.RequestId   serviceRef;
    }

    public interface MessageSink {
        public void accept(Object object);
    }

    public interface ContextCallback {
        public void invoke(SubscriptionContext context);
    }
    
    public interface ResultCallback {
        public void onResult(AbstractRegistrar.RequestId requestId);
    }

    public interface MessageHandler {
        public void handle(SubscriptionContext context, Message2 message, ByteBuffer response, AbstractRegistrar.RequestId serviceRequestId,
                Connection3 sender);
    }


    /**
     * The connection sets are TreeSets, so subclasses see the connections in sorted order.
     */
    public abstract void onSubscribe(SubscriptionContext context, TreeSet<Connection3> connections,
            Connection3 subscriber);
    
    public abstract void onUnsubscribe(SubscriptionContext context, TreeSet<Connection3> connections,
            Connection3 subscriber);

    public abstract void onPriorityChange(SubscriptionContext context, Connection3 subscriber,
            int priority);

    public abstract void onSubscribeAt(SubscriptionContext context, TreeSet<Connection3> connections,
            Connection3 subscriber, int position);

    public abstract void onCapacity(int capacity);

    public abstract void onSubscribeCode(SubscriptionContext context, TreeSet<Connection3> connections, int code);
    
    /**
     * Bundles a message with its subscriber, buffers, user handle, MessageHandler and
     * ResultCallback.
     */
    static
    class PendingMessage 
    {
        public Connection3       subscriber;
        public Message2          message;
        public ByteBuffer[]      buffers;
        public UserHandleImpl    resultSink;
        public MessageHandler    handler;
        public ResultCallback    resultHandler;
    }
    
    /**
     * Groups a MessageSink and a ContextCallback with an int code.
     */
    static
    class ServiceState
    {
        MessageSink       sink;
        ContextCallback   contextCallback;
        int               code;
    }

}
