/*
 * Declares the operations for finding, opening and registering services. Results of openService
 * and registerService are delivered through a ResponseListener rather than returned. It also
 * covers dispatching a RangeDifference for a service name, subscription queries per Connection3,
 * cancellation by correlation id, and notices when a connection goes down or comes up. The nested
 * interfaces are the callback and factory shapes that implementations use to report results and to
 * create subscription events.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.List;

public interface ServiceManager {

    /**
     * Passed to openService and registerService to receive their result for a service.
     */
    public interface ResponseListener {
        void onResponse(Result result, ServiceImpl service);
    }

    public interface MessageListener {
        void onMessage(Result result, ServiceImpl service, Connection3 connection);
    }

    public interface SubscriptionFactory {
        InternalEvent createSubscription(SessionContext sessionContext,
                                   CaseInsensitiveName topic,
                                   List<String> subscriptionIdentity);
    }

    public interface ServiceRegisteredListener {
        void onServiceRegistered(ServiceImpl service);
    }

    public interface ServiceDeregisteredListener {
        void onServiceOpened(ServiceImpl service);
    } 

    public ServiceImpl findService(String serviceName);
    public ServiceImpl getServiceAt(int i);

    public void openService(String serviceName,
            CorrelationID correlationId, ResponseListener responseListener);

    public void registerService(String serviceName, UserHandleImpl userHandle,
            CorrelationID correlationId, ServiceRegistrationOptions options,
            ResponseListener responseListener);

    /**
     * Takes the service as a CaseInsensitiveName, the same type that ServiceImpl.getServiceName
     * returns.
     */
    public void dispatchMessages(CaseInsensitiveName serviceName, RangeDifference difference);

    void addMessageListener(MessageListener listener);

    public boolean registerListener(String serviceName,
            ServiceRegisteredListener newService);

    boolean hasSubscription(CaseInsensitiveName serviceName, Connection3 context);

    CaseInsensitiveName findServiceName(int subscriptionId, Connection3 context);

    void cancel(CorrelationID correlationID);
    void cancelSubscriptions(List<CorrelationID> correlationIds);

    ResubscribeListener getDispatcher();

    /**
     * Connection changes are reported per Connection3, the same context type that hasSubscription
     * and findServiceName take.
     */
    void onConnectionDown(Connection3 context);
    void onConnectionUp(Connection3 context);

    void stop();
    
    List<ServiceImpl> getServicesByPublisherType(int type);
}
