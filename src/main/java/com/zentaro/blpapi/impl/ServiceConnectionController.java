/*
 * Decides which connection serves each service code and service, and passes every change to two
 * SubscriptionProcessor handlers. The public entry points share a pattern. Each one fills a fresh
 * SubscriptionContext while holding lock, then hands it to applyResult outside the lock.
 * applyResult sends subscription refs, schedules delayed updates, registers requests, removes
 * codes and publishes ServiceUp/ServiceDown events. Requests registered there deliver their
 * responses through handleResponse, which runs the same cycle again. activeContexts and all
 * handler calls are guarded by lock. contextMap holds the code-to-connection and
 * service-to-connection assignments and is shared with both handlers.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class ServiceConnectionController {

     /**
      * Map key that groups status codes by (service, connection) pair. Two keys are equal when
      * both parts are the same reference or equal by equals(). A null part matches only null.
      */
     private static class ServiceContextKey {
         ServiceImpl service;
         Connection3 context;
        
         public ServiceContextKey(ServiceImpl service, Connection3 context) {
             super();
             this.service = service;
             this.context = context;
         }     
        
         @Override
         public int hashCode() {
             int hash = 3;
             // Folds the two hashes as 47*(47*3+s)+c, using 0 for a null part, so keys that are
             // equal always hash alike.
             hash = 47 * hash + (this.service != null ? this.service.hashCode() : 0);
             hash = 47 * hash + (this.context != null ? this.context.hashCode() : 0);
             return hash;
         }
        
         @Override
         public boolean equals(Object obj) {
             if (obj == null) {
                 return false;
             }
             if (getClass() != obj.getClass()) {
                 return false;
             }
             final ServiceContextKey other = (ServiceContextKey) obj;
             if (this.service != other.service && (this.service == null || !this.service.equals(other.service))) {
                 return false;
             }
             if (this.context != other.context && (this.context == null || !this.context.equals(other.context))) {
                 return false;
             }
             return true;
         }
        
     }
    
     private static final Name SERVICE_UP = Name.getName("ServiceUp");
     private static final Name SERVICE_DOWN = Name.getName("ServiceDown");
     private static final Name SERVICE_PART = Name.getName("servicePart");
     private static final Name PUBLISHING = Name.getName("publishing");
     private static final Name ENDPOINT = Name.getName("endpoint");
     private static final Name SUBSCRIBER_RESOLUTION = Name.getName("subscriberResolution");
     private static final Name PUBLISHER_RESOLUTION = Name.getName("publisherResolution");
     private static final Name OPERATIONS = Name.getName("operations");
     private static final Name OPERATION_NAMES = Name.getName("operationNames");

     /**
      * Also handed to both handlers in the constructor, so assignments made here and assignments
      * made by the handlers land in the same registry.
      */
     private ServiceContextRegistry contextMap;
     /**
      * Connections that are currently usable, kept in the natural order of Connection3. The first
      * element is the one that new codes and services are pinned to. Guarded by lock.
      */
     private TreeSet<Connection3> activeContexts;
     /**
      * Guards activeContexts and every handler callback. It is released before applyResult runs,
      * and registerRequests asserts this.
      */
     private Object lock;
     private AbstractRegistrar codeRegistry;
     private SubscriptionManager2 resolver;     
     private PlatformProxy transport;
     private final EventManager scheduler;
     private ServiceManager serviceDirectory;
     private EventHandler eventSender;
     private final SessionContext sessionContext;
     /**
      * Iterated in insertion order, so the request handler always runs before the resolver
      * handler.
      */
     private ArrayList<SubscriptionProcessor> handlers;
     private SubscriptionProcessor defaultHandler;
     private SubscriptionProcessor resolverHandler;
    
     private Logger logger;

     public ServiceConnectionController(ServiceContextRegistry contextMap,
             EventManager scheduler,
             AbstractRegistrar codeRegistry,
             SubscriptionManager2 resolver,
             PlatformProxy transport,
             ServiceManager serviceDirectory,
             EventHandler eventSender,
             SessionContext sessionContext,
             int uniqueId
         ) {
         this.contextMap = contextMap;
         this.activeContexts = new TreeSet<Connection3>();
         this.lock = new Object();
         this.codeRegistry = codeRegistry;
         this.resolver = resolver;  
         this.transport = transport;       
         this.scheduler = scheduler;
         this.serviceDirectory = serviceDirectory;
         this.eventSender = eventSender;
         this.sessionContext = sessionContext;

         this.logger = LogConfig.getLogger(
             "blpapi.Session.ServiceConnectionController." + uniqueId);

         this.handlers = new ArrayList<SubscriptionProcessor>();

         // Added first: loops over handlers reach it before resolverHandler, and activateService
         // sends service ids only to it.
         defaultHandler = new RequestProbeStrategy(
                 contextMap,
                 codeRegistry,
                 uniqueId);
         handlers.add(defaultHandler);

         resolverHandler = new SubscriptionProbeStrategy(
                 contextMap,
                 resolver,
                 serviceDirectory,
                 uniqueId);

         handlers.add(resolverHandler);
     }
         
     /**
      * Publishes one ServiceUp or ServiceDown event per (service, connection) key. Each code in
      * the key's set is matched against the subscriber-resolution id, the publisher-resolution id, the service id
      * (only when the service has event definitions) and every operation id.
      */
     private void publishServiceStatus(Map<ServiceContextKey, TreeSet<Integer>> services,
             boolean isDown) {
         for (Map.Entry<ServiceContextKey, TreeSet<Integer>> entry : services.entrySet()) {
             final ServiceImpl service = entry.getKey().service;
            
             InternalEvent event = AdminEventsUtil.createServiceStatusEvent(
                     sessionContext,
                     isDown ? SERVICE_DOWN : SERVICE_UP,
                     null,
                     service.name());
            
             // Uses the first message of the newly built status event as the root element that the
             // parts below are filled into.
             ElementImpl msgElement = (ElementImpl) ((MessageImpl)event.messageIterator().next()).asElement();
            
            
             // A single code can match several roles. For example, a code equal to both the
             // subscriber-resolution id and the service id touches both the subscriberResolution
             // and publishing children.
             if (msgElement.typeDefinition().hasElementDefinition(SERVICE_PART)) {
                 ElementImpl servicePart = msgElement.getChildByName(SERVICE_PART);
                
                 for (int i : entry.getValue()) {                    
                     if (service.getSubscriberResolutionServiceId() != null && service.getSubscriberResolutionServiceId().intValue() == i) {
                         servicePart.getChildByName(SUBSCRIBER_RESOLUTION);
                     }

                     if (service.getPublisherResolutionServiceId() != null &&
                             service.getPublisherResolutionServiceId().intValue() == i)
                     {
                         servicePart.getChildByName(PUBLISHER_RESOLUTION);
                     }

                     if (service.numEventDefinitions() > 0 && service.getServiceId().intValue() == i) {
                         servicePart.getChildByName(PUBLISHING);
                     }
                    
                     for (int o = 0; o < service.numOperations(); ++o) {
                         final OperationImpl operation = service.getOperationAt(o);
                         if (operation.getOperationId().intValue() == i) {
                             // The operation's entry under operations/operationNames is looked up
                             // by the operation's name as a string.
                             servicePart.getChildByName(OPERATIONS).getChildByName(OPERATION_NAMES).getChildByStringName(operation.name().toString());
                         }
                     }
                 }
             }
            
             if (msgElement.typeDefinition().hasElementDefinition(ENDPOINT)) {
                 ElementImpl endpoint = msgElement.getChildByName(ENDPOINT);
                 // Writes the transport's server address for this key's connection at index 0 of
                 // the endpoint element.
                 int i = 0;
                 endpoint.setStringValue(transport.getServerAddress(entry.getKey().context).toString(), i);
             }
            
             // Sends exactly one event per key, after all of that key's codes have been applied.
             eventSender.onEvent(event);
         }
     }
    
     /**
      * Carries out what the handlers collected in the context. The order is: send refs, schedule
      * tasks, register requests, remove codes, then publish status events. It must run without
      * lock, because registerRequests asserts that and handleResponse takes the lock itself.
      */
     private void applyResult(SubscriptionProcessor.SubscriptionContext context) {
         for (SubscriptionProcessor.SubscriptionRef ref : context.refs) {
             try {
                 // An IOException on one send does not stop the loop, so the remaining refs are
                 // still sent.
                 transport.sendOnConnection(ref.serviceRef, ref.subscriber);
             } catch (IOException ioe) {
             }
         }
          
         scheduleTasks(context.states);
          
         registerRequests(context.entries);
          
         // Code 0 is removed before any other code, whatever the iteration order of codes.
         if (context.codes.contains(0)) {
             removeServiceCode(0);
         }
          
         // The remaining codes are removed in iteration order. Code 0 is skipped here so it is not
         // removed twice.
         for (int i: context.codes) {
             if (i == 0) continue;
             removeServiceCode(i);
         }

         final Map<ServiceContextKey, TreeSet<Integer>> serviceDownMap =
             new HashMap<ServiceContextKey, TreeSet<Integer>>();
         final Map<ServiceContextKey, TreeSet<Integer>> serviceUpMap =
             new HashMap<ServiceContextKey, TreeSet<Integer>>();
        
         for (SubscriptionProcessor.StatusEvent event : context.statusEvents) {
             // One status event fans out to every service whose publisher type matches. For
             // example, serviceId 7 for connection C with matching services S1 and S2 adds 7 to
             // the set of key (S1,C) and to the set of key (S2,C).
             for (final ServiceImpl service : serviceDirectory.getServicesByPublisherType(event.serviceId)) {
                 final ServiceContextKey key =
                     new ServiceContextKey(service, event.subscriber);
                 // Only the two statuses below are collected. Any other status adds nothing to
                 // either map.
                 switch (event.status) {
                 case SERVICE_DOWN: {
                     TreeSet<Integer> statuses = serviceDownMap.get(key);
                     if (statuses == null) {
                         statuses = new TreeSet<Integer>();
                         serviceDownMap.put(key, statuses);
                     }
                     statuses.add(event.serviceId);
                     break;
                 }
                 case SERVICE_UP: {
                     TreeSet<Integer> statuses = serviceUpMap.get(key);
                     if (statuses == null) {
                         statuses = new TreeSet<Integer>();
                         serviceUpMap.put(key, statuses);
                     }
                     statuses.add(event.serviceId);
                     break;
                 }
                 }
             }
         }
        
         // Down events are published before up events, so a pair that appears in both maps gets
         // its ServiceDown first.
         publishServiceStatus(serviceDownMap, true);
         publishServiceStatus(serviceUpMap, false);
     }
      
     /**
      * Routes all of a service's ids. With no active connection they go to the handlers as free
      * capacity; otherwise they are pinned to the first active connection.
      */
     public void activateService(ServiceImpl service) {
         final List<Integer> services =
             service.getAllServiceIds();
        
         // The publisher-resolution id is appended to the list returned by getAllServiceIds, so it
         // is routed like the other ids.
         if (service.getPublisherResolutionServiceId() != null) {
             services.add(service.getPublisherResolutionServiceId());
         }
        
         synchronized (lock) {
             for (int i : services) {
                 // Only defaultHandler hears about these ids here. addServiceCodes, by contrast,
                 // notifies every handler.
                 if (activeContexts.isEmpty()) {
                     defaultHandler.onCapacity(i);
                 }
                 else {
                     contextMap.setContextForCode(activeContexts.iterator().next(), i);
                 }
             }
        
             // Resolver ids are offered to resolverHandler only when no connection is active.
             // Otherwise the whole service, not each resolver id, is mapped to the first
             // connection.
             if (activeContexts.isEmpty()) {
                 for (int i : resolver.getIds(service)) {
                     resolverHandler.onCapacity(i);
                 }
             }
             else {
                 contextMap.setContextForService(activeContexts.iterator().next(), service);
             }
         }
     }
      
     /**
      * Same routing rule as activateService for raw codes. Each code is also written in unsigned
      * form to an info log line.
      */
     public void addServiceCodes(Iterable<Integer> serviceCodes) {
         StringBuilder buffer = new StringBuilder();
        
         synchronized(lock) {
             buffer.append("Adding ServiceCodes: ");
            
             for (int i : serviceCodes) {
                 buffer.append(Unsigned.intToUnsignedLong(i));
                 buffer.append(", ");
                 // With no active connection, each code goes to every handler through
                 // notifyAddCode.
                 if (activeContexts.isEmpty()) {
                     notifyAddCode(i);
                 }
                 else {
                     logger.fine("ServiceCode: " + Unsigned.intToUnsignedLong(i) + " Ctx: " + activeContexts.first());
                     contextMap.setContextForCode(activeContexts.first(), i);
                 }
             }
         }
        
         // Logged after the lock is released. The text keeps a trailing ", " after the last code.
         logger.info(buffer.toString());
     }
      
     /**
      * Passes each resolver id of each service to resolverHandler together with the current
      * activeContexts, then applies the collected result outside the lock.
      */
     public void resolveServices(Iterable<ServiceImpl> services) {
         SubscriptionProcessor.SubscriptionContext context = new SubscriptionProcessor.SubscriptionContext();
         synchronized (lock) {
             for (ServiceImpl service : services) {
                 for (int i : resolver.getIds(service)) {
                     resolverHandler.onSubscribeCode(context, activeContexts, i);
                 }
             }
         }
        
         applyResult(context);
     }

     /**
      * Called only while holding lock, from addServiceCodes.
      */
     private void notifyAddCode(int code) {
         for (SubscriptionProcessor handler : handlers) {
             handler.onCapacity(code);
         }
     }

     /**
      * Runs for every response to a request registered in registerRequests. resultHandler is the
      * handler stored on that request's pending message.
      */
     private void handleResponse(PlatformProxy.ResponseStatus responseStatus,
             Message2 message,
             ByteBuffer resultSink,
             final AbstractRegistrar.RequestId requestId,
             final Connection3 subscriber,
             SubscriptionProcessor.MessageHandler resultHandler) {
         // Partial and final responses are handled alike, so every response batch is applied as
         // soon as it arrives.
         switch (responseStatus) {
         case PARTIAL_RESPONSE:
             // drop through
         case FINAL_RESPONSE: {
             final SubscriptionProcessor.SubscriptionContext context = new SubscriptionProcessor.SubscriptionContext();
             synchronized (lock) {
                     resultHandler.handle(context, message, resultSink, requestId, subscriber);
             }
            
             applyResult(context);
            
             break;
         }
         // A communication error goes to the same handler with the same arguments; the handler
         // decides what to do with it.
         case ERROR_COMM: {            
             final SubscriptionProcessor.SubscriptionContext context = new SubscriptionProcessor.SubscriptionContext();
             synchronized (lock) {
                 resultHandler.handle(context, message, resultSink, requestId, subscriber);
             }
            
             applyResult(context);
            
             break;
         }
         // Timeout and auth failure are treated as not expected on this path. With assertions
         // disabled they are ignored, like unknown statuses.
         case TIMEOUT: {
             assert false;
             break;
         }
         case AUTH_FAILURE: {
             assert false;
             break;
         }
         default:
             break;
         }
     }
     /**
      * Sends each pending message as a registered request on its connection and reports the new
      * request id.
      */
     private void registerRequests(List<SubscriptionProcessor.PendingMessage> entries) {
         // Callers must not hold lock here. All callers reach this only through applyResult, after
         // their synchronized block has ended.
         assert !Thread.holdsLock(lock);
        
         for (final SubscriptionProcessor.PendingMessage pending : entries) {
             // The callback captures this pending message's subscriber and handler, so every
             // response to the request is routed with them. It returns true on each call.
             final PlatformProxy.ResponseCallback callback = new PlatformProxy.ResponseCallback() {                
                 public boolean onResponse(PlatformProxy.ResponseStatus responseStatus,
                         Message2 message,
                         ByteBuffer resultSink,
                         final AbstractRegistrar.RequestId requestId) {
                     handleResponse(responseStatus,
                             message,
                             resultSink,
                             requestId,
                             pending.subscriber,
                             pending.handler);
                     return true;
                 }
             };
            
             // A fresh correlation id for each pending message.
             final AbstractRegistrar.RequestId requestId = transport.createCorrelationId();
             transport.sendRequestForceBuffered(
                     requestId,
                     pending.message,
                     pending.buffers,
                     pending.resultSink,
                     callback,
                     Connection2.RegisterMode.REGISTER_REQUEST,
                     pending.subscriber);
            
             // resultHandler learns the request id only after the send call has returned, and it
             // is told under lock.
             synchronized (lock) {
                 if (pending.resultHandler != null) {
                     pending.resultHandler.onResult(requestId);
                 }
             }
         }
     }

     /**
      * Takes no lock of its own. applyResult calls it outside lock for every code the handlers
      * marked.
      */
     public void removeServiceCode(int code) {
         codeRegistry.setRetryLimit(code);
         resolver.failover(code);
     }

     /**
      * Runs a deferred handler callback under lock, then applies what it produced, in the same
      * pattern as the public entry points.
      */
     private void processUpdate(final SubscriptionProcessor.ContextCallback callback) {
         SubscriptionProcessor.SubscriptionContext context = new SubscriptionProcessor.SubscriptionContext();
         synchronized (lock) {
             callback.invoke(context);
         }
         applyResult(context);        
     }

     private void scheduleTasks(List<SubscriptionProcessor.ServiceState> states) {
         for (final SubscriptionProcessor.ServiceState state : states) {
             // Delay is state.code seconds, computed in int arithmetic. For example, code 3 runs
             // processUpdate at now + 3000 ms.
             final Object future = scheduler.schedule(System.currentTimeMillis() + state.code * 1000, new Callable<Void>() {
                 public Void call() throws Exception {
                     processUpdate(state.contextCallback);
                     return null;
                 }
             });
             synchronized (lock) {
                 if (state.sink != null) {
                     // The scheduler's return value is passed to the state's sink, when one is
                     // set, under lock.
                     state.sink.accept(future);
                 }
             }
         }       
     }    

     public void addContext(Connection3 context) {
         final SubscriptionProcessor.SubscriptionContext subscriptionContext = new SubscriptionProcessor.SubscriptionContext();
         synchronized(lock) {
             // Added before the handlers run, so they see the new connection in activeContexts.
             // Adding a connection already present leaves the set unchanged, but the handlers are
             // still called.
             activeContexts.add(context);

             for (SubscriptionProcessor handler : handlers) {
                 handler.onSubscribe(subscriptionContext, activeContexts, context);       
             }
         }
         applyResult(subscriptionContext);
     }

     public void removeContext(Connection3 context) {
         final SubscriptionProcessor.SubscriptionContext subscriptionContext = new SubscriptionProcessor.SubscriptionContext();
         synchronized(lock) {
             // Removed before the handlers run, so they see only the remaining connections. Once
             // the set is empty, later codes go to the handlers as capacity.
             activeContexts.remove(context);

             for (SubscriptionProcessor handler : handlers) {
                 handler.onUnsubscribe(subscriptionContext, activeContexts, context);
             }
         }
         applyResult(subscriptionContext);
     }
    
     /**
      * Handlers get onPriorityChange for this connection and code. activeContexts is not passed on
      * this path.
      */
     public void addContextCode(Connection3 context, int code) {
         final SubscriptionProcessor.SubscriptionContext subscriptionContext = new SubscriptionProcessor.SubscriptionContext();
         synchronized(lock) {
             for (SubscriptionProcessor handler : handlers) {
                 handler.onPriorityChange(subscriptionContext,
                         context,
                         code);
             }
         }
         applyResult(subscriptionContext);
     }

     /**
      * Lets every handler subscribe the code on the given connection, with the current
      * activeContexts available.
      */
     public void updateContextCode(Connection3 context, int code) {
         final SubscriptionProcessor.SubscriptionContext subscriptionContext = new SubscriptionProcessor.SubscriptionContext();
         synchronized(lock) {
             for (SubscriptionProcessor handler : handlers) {
                 handler.onSubscribeAt(subscriptionContext, activeContexts, context, code);
             }           
         }
         applyResult(subscriptionContext);
     }
}
