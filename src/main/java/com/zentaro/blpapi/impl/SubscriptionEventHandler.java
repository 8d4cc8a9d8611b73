/*
 * Logs published subscription data through each service's entitlement-check logger, plus static
 * helpers that format messages, correlation ids, events and subscription lists for such a logger.
 * dispatchEvent hands each buffered event to a background dispatcher, creating and starting the
 * dispatcher on first use. The static helpers do nothing when given a null logger.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.MessageIterator;
import com.zentaro.blpapi.impl.infr.util.AsyncLogger;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class SubscriptionEventHandler {
     private SubscriptionRegistry registry;
     /**
      * Created lazily in dispatchEvent. It stays null if construction throws IOException, in which
      * case creation is tried again on the next event.
      */
     private EventDispatcherImpl dispatcher = null; 

     public SubscriptionEventHandler(SubscriptionRegistry registry) {
         super();
         this.registry = registry;
     }

     /**
      * The event must be a BufferedEvent, since it is cast before anything else. Events are
      * dropped while the registry reports no active subscriptions.
      */
     public synchronized void dispatchEvent(InternalEvent event) {
         final BufferedEvent be = (BufferedEvent) event;
        
         if (registry.getActiveCount() <= 0) return;

         if (dispatcher == null) {
             try {
                 dispatcher = new EventDispatcherImpl();
             } catch (IOException ioe) {
             }
            
             if (dispatcher != null) {
                 dispatcher.start();
             }
         }
        
         if (dispatcher != null) {
             Callable<Void> task = new Callable<Void>() {
                 public Void call() throws Exception {
                     // Checked again when the task runs, because subscriptions may have ended
                     // since it was queued.
                     if (registry.getActiveCount() <= 0) return null;
                    
                     // Walks a cursor from copyShared, logging each non-null message with its own
                     // service's entitlement checker.
                     Cursor cursor = be.copyShared();
                     while (cursor.isValid()) {
                         MessageImpl msg = cursor.current();
                         if (msg != null) {
                             logMessage(((ServiceImpl)msg.service()).getEntitlementChecker(),
                                     msg);
                         }
                         cursor.next();
                     }
                    
                     return null;
                 }
             };
            
             dispatcher.submit(task);
         }
     }

     public static void logMessage(AsyncLogger entitlementChecker, Message msg) {
         if (entitlementChecker != null) {           
             StringWriter eventBuffer = new StringWriter();
             // The text is built as the correlation id's hash code and a line separator, then the
             // topic name and a space if non-empty, then the printed message.
             if (msg.correlationID() != null) {
                 eventBuffer.write("Correlation ID: " +
                     msg.correlationID().hashCode());
                 eventBuffer.write(AsyncLogger.lineSeparator);
             }
             if (msg.topicName() != null && msg.topicName().length() > 0) {
                 eventBuffer.write(msg.topicName());
                 eventBuffer.write(" ");
             }
             try {
                 // If print throws IOException, whatever was written before the failure is still
                 // logged.
                 msg.print(eventBuffer);
             } catch (IOException e) {
             }
             entitlementChecker.log(Level.INFO, eventBuffer.toString());
         }
     }

     public static void logCorrelation(AsyncLogger entitlementChecker,
             CorrelationID correlationID,
             String message) {
         if (entitlementChecker != null) {
             // correlationID must not be null here, because its hashCode is called
             // unconditionally.
             entitlementChecker.log(Level.INFO,
                     "Correlation ID: " + correlationID.hashCode() +
                 AsyncLogger.lineSeparator + message);
         }
     }

     public static void logEvent(AsyncLogger entitlementChecker,
             InternalEvent event) {
         if (entitlementChecker != null) {
             // A null event is ignored only when a logger is given.
             if (event == null) {
                 return;
             }
             MessageIterator it = event.messageIterator();
             while(it.hasNext()) {
                 logMessage(entitlementChecker, it.next());
             }
         }
     }

     public static void logSubscriptions(AsyncLogger entitlementChecker,
             List<Subscription2> subscriptions) {
         if (entitlementChecker != null) {
             StringBuilder buffer = new StringBuilder();
             // For example, two subscriptions give "Making 2 subscriptions:", followed by a
             // correlation hash line and a topic prefix line for each subscription.
             buffer.append("Making ");
             buffer.append(subscriptions.size());
             buffer.append(" subscriptions:");
             for (int i = 0; i < subscriptions.size(); i++) {
                 buffer.append(AsyncLogger.lineSeparator);
                 buffer.append("Correlation ID: ");
                 buffer.append(subscriptions.get(i).getCorrelationId().hashCode());
                 buffer.append(AsyncLogger.lineSeparator);
                 buffer.append(subscriptions.get(i).getTopicPrefix());                
             }
             entitlementChecker.log(Level.INFO, buffer.toString());
         }
     }
}
