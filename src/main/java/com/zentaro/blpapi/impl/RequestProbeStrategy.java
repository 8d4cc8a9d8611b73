/*
 * Keeps each service code bound to a connection that still serves it by probing connections one at
 * a time whenever the current binding is lost. A ProbeState per code tracks untried, tried and
 * currently probed connections. nextConnection picks a candidate, sendProbeRequest queues a probe
 * message, and handleProbeResponse or the on* callbacks advance or finish the probe.
 * serviceCodeConnections lists connections to skip for each code. downServiceCodes records codes
 * reported SERVICE_DOWN, so that a single SERVICE_UP follows. Results are pushed into the
 * SubscriptionContext's codes, entries, statusEvents and states lists.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

public class RequestProbeStrategy extends SubscriptionProcessor
{
    /**
     * Each chosen connection moves from untriedConnections to triedConnections. activeConnection
     * is the one whose reply is awaited, or null between attempts.
     */
    public static class ProbeState {
        public TreeSet<Connection3> triedConnections;
        public TreeSet<Connection3> untriedConnections;
        public Connection3 activeConnection;
        /**
         * Set once a type-1248 reply or a priority change has claimed the code, so replies from
         * other connections are dropped.
         */
        public boolean activityDetected;
        /**
         * Key of this probe in probes; nextConnection uses it to look up the connections to skip.
         */
        public int serviceCode;
        
        public ProbeState()
        {
            triedConnections = new TreeSet<Connection3>();
            untriedConnections = new TreeSet<Connection3>();
            activityDetected = false;
        }        
    };
    private ServiceContextRegistry      connectionView;
    private AbstractRegistrar           requestManager;
    /**
     * Outstanding probes by service code; an entry is removed as soon as its probe completes.
     */
    private TreeMap<Integer, ProbeState> probes;
    /**
     * Per code, the connections reported through onSubscribeAt, which nextConnection skips;
     * onPriorityChange and onUnsubscribe remove them and drop empty sets.
     */
    private TreeMap<Integer, TreeSet<Connection3>> serviceCodeConnections;
    /**
     * Every completion path checks this set, so SERVICE_UP is emitted only for codes previously
     * reported down, and the code is removed afterwards.
     */
    private TreeSet<Integer>            downServiceCodes;
    private Logger logger;
    
    public RequestProbeStrategy(
            ServiceContextRegistry     connectionView, 
            AbstractRegistrar          requestManager,
            int                        correlationId) 
    {
        this.connectionView = connectionView;
        this.requestManager = requestManager;
        probes = new TreeMap<Integer, ProbeState>();
        serviceCodeConnections = new TreeMap<Integer, TreeSet<Connection3>>();
        downServiceCodes = new TreeSet<Integer>();
        
        logger = Logger.getLogger("blpapi.session.RequestProbeStrategy." + correlationId);
    }
    
    /**
     * serviceCode comes from the closure in sendProbeRequest, not from the message. A type-1248
     * message binds the code to its connection. Any other type ends the attempt on the active
     * connection and moves on to the next connection.
     */
    private void handleProbeResponse(SubscriptionContext            context, 
                                     Message2                       message,
                                     ByteBuffer                     buffer,
                                     int                            serviceCode,
                                     AbstractRegistrar.RequestId    requestId,
                                     Connection3                    connection)
    {
        ProbeState probeState = probes.get(serviceCode);

        // Replies that arrive after the probe was removed end here, for example a second 1248
        // after the first one already bound the code.
        if (probeState == null) {
            logger.info("Received Probe response for non outstandingd probe serviceCode: " + Unsigned.intToUnsignedLong(message.getServiceCode()));
            return;
        }

        if (1248 != message.getMessageType()) {
            // Only the connection currently being probed may advance the probe; stray replies from
            // earlier attempts are ignored.
            if (probeState.activeConnection == null) {
                return;
            }
            else if (probeState.activeConnection == connection) {
                probeState.activeConnection = null;
            }
            else {
                return;
            }

            // Clearing activeConnection first lets tryProbe choose the next untried connection; a
            // true result means the code was bound directly.
            boolean probeComplete = tryProbe(context, probeState, serviceCode);
            if (probeComplete) {
                if (downServiceCodes.contains(serviceCode)) {
                    context.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_UP, serviceCode, connectionView.getContextForCode(serviceCode)));
                    downServiceCodes.remove(serviceCode);
                }
                probes.remove(serviceCode);
            }
        }
        else {
            assert(null != probeState.activeConnection);

            if (probeState.activityDetected &&
                connection != probeState.activeConnection)
            {
                logger.info("Activity has already occured on another connection, dropping messages on this connection");
                return;
            }

            if (!probeState.activityDetected) {
                probeState.activityDetected = true;

                // The first 1248 reply wins: the code is bound and the probe removed, so later
                // replies hit the null check above.
                bindServiceCode(context, serviceCode, connection);
                
                logger.info("Updating connection for serviceCode: " + Unsigned.intToUnsignedLong(serviceCode) + " with Ctx: " + connection);
                if (downServiceCodes.contains(serviceCode)) {
                    context.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_UP, serviceCode, connection));
                    downServiceCodes.remove(serviceCode);
                }
                 
                probes.remove(serviceCode);
            }
        }
    }

    @Override
    public void onCapacity(int correlationId) {
       // The correlation id serves as the service code of a probe with no connections; nothing is
       // sent until onSubscribe adds one.
       startProbe(new TreeSet<Connection3>(), correlationId);
    }

    /**
     * Registers a probe seeded with the given connections but sends nothing; callers follow with
     * tryProbe or wait for onSubscribe.
     */
    private ProbeState startProbe(TreeSet<Connection3> connection, int serviceCode) {
        logger.info("Adding a new probe for ServicCode: " + serviceCode);
        ProbeState probeState = new ProbeState();

        probeState.untriedConnections.addAll(connection);
        probeState.serviceCode = serviceCode;

        assert(!probes.containsKey(serviceCode));
        probes.put(serviceCode, probeState);
        return probeState;
    }

    /**
     * Takes connections in TreeSet order, moving each to triedConnections, until one is not listed
     * in serviceCodeConnections for the code; that one becomes activeConnection. For example,
     * untried {A, B} with A sorted first and listed leaves tried {A, B} and returns B. It returns
     * null when the untried set runs out, and activeConnection is then left unchanged.
     */
    private Connection3 nextConnection(ProbeState probeState) {       
        
        if (probeState.untriedConnections.isEmpty()) {
            return null;
        }
        Connection3 connection;

        TreeSet<Connection3> activeConnections = serviceCodeConnections.get(probeState.serviceCode);

        // Skip connections on which this service code has been removed.
        while (!probeState.untriedConnections.isEmpty()) {
            connection = probeState.untriedConnections.iterator().next();
            probeState.triedConnections.add(connection);
            probeState.untriedConnections.remove(connection);
            if (null == activeConnections ||
                !activeConnections.contains(connection))
            {
                probeState.activeConnection = connection;
                return connection;
            }
        }
        return null;
    }

    /**
     * Probe requests carry type 1247 and sequence number zero.
     */
    private void prepareProbeMessage(Message2 message, int serviceCode) {
        message.setServiceCode(serviceCode);
        message.setMessageType(1247);
        message.setSequenceNumber(0L);
    }

    /**
     * Returns 0 after queueing a probe message for connection. It returns -1 when requestManager
     * has no pending request for the code: the code is then bound to connection at once and no
     * message is sent. Callers treat any nonzero result as a finished probe.
     */
    private int sendProbeRequest(SubscriptionContext context,
                                 int               serviceCode,
                                 Connection3       connection) {
        
        if (!requestManager.isPending(serviceCode)) {
            logger.info("No outstanding request. ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode) + ". Updating ConnectionView with Ctx: " + connection);
            bindServiceCode(context, serviceCode, connection);
           return -1;
        }

        PendingMessage pendingMessage = new PendingMessage();
        context.entries.add(pendingMessage);
        pendingMessage.subscriber = connection;
        pendingMessage.message = new Message2();
        pendingMessage.resultSink = requestManager.getRequest(serviceCode);
        prepareProbeMessage(pendingMessage.message, serviceCode);
        pendingMessage.handler = new MessageHandler() {
            public void handle(SubscriptionContext          context,
                               Message2                     message,      
                               ByteBuffer                   buffer,       
                               AbstractRegistrar.RequestId  requestId,
                               Connection3                  connection) {
                
                handleProbeResponse(context, message, buffer, serviceCode,
                      requestId, connection);
            }
       };
       
       return 0;
    }

    /**
     * Adds the new connection to every outstanding probe. If it is the only connection, each probe
     * binds to it at once. Otherwise a probe that is idle between attempts starts a new attempt
     * immediately.
     */
    @Override
    public void onSubscribe(SubscriptionContext context, TreeSet<Connection3> allConnections, Connection3 newConnection) {
        ArrayList<Integer> completeProbes = new ArrayList<Integer>();

        // Add the new connection to every outstanding probe. If it is the only
        // connection, bind the service code to it and finish the probe.
        java.util.Iterator<Map.Entry<Integer, ProbeState>> iterator = probes.entrySet().iterator();
        while (iterator.hasNext()) { 
            Map.Entry<Integer, ProbeState> entry = (Map.Entry<Integer, ProbeState>) iterator.next();
            logger.info("Adding connection for an existing probe. Ctx: " + newConnection + " ServiceCode: " + Unsigned.intToUnsignedLong(entry.getKey()));
            ProbeState probe = entry.getValue();

            if (allConnections.size() == 1) {
                bindServiceCode(context, probe.serviceCode, newConnection);
                completeProbes.add(entry.getKey());
            }
            else {
                probe.untriedConnections.add(newConnection);

                // A probe already awaiting a reply keeps waiting; the new connection is tried only
                // after that attempt fails.
                if (null == probe.activeConnection) {
                    Connection3 nextConnection = nextConnection(probe);
    
                    int res = sendProbeRequest(context, entry.getKey(), nextConnection);
                    if (res != 0) {
                        completeProbes.add(entry.getKey());
                    }
                }
            }
        }

        // Completions are applied after the loop because removing from probes while its entry
        // iterator is live would break the iteration.
        for (int correlationId: completeProbes) {
            if (downServiceCodes.contains(correlationId)) {
                context.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_UP, correlationId, newConnection));
                downServiceCodes.remove(correlationId);
            }
            
            probes.remove(correlationId);
        }
    }

    @Override
    public void onSubscribeCode(SubscriptionContext context, TreeSet<Connection3> activeConnections, int serviceCode) {
    }

    private void bindServiceCode(SubscriptionContext context, int serviceCode, Connection3 connection) {
        context.codes.add(serviceCode);
        connectionView.setContextForCode(connection, serviceCode);
    }

    /**
     * Runs from the callback that tryProbe schedules once every connection has been tried or
     * skipped. Unless a request went out in the meantime, all tried connections become untried
     * again and a fresh round starts. Probing therefore repeats until a reply or a direct binding
     * ends it.
     */
    private void onProbeTimer(SubscriptionContext context,
                                    int serviceCode)
    {
        logger.fine("In timercb");
        ProbeState probeState = probes.get(serviceCode);
        if (probeState == null) {
            logger.info("No probe pending. ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode));
            return;
        }

        if (probeState.activeConnection != null) {
            logger.info("timerCb: probe request already in progress ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode));
            return;
        }

        probeState.untriedConnections.addAll(probeState.triedConnections);
        probeState.triedConnections.clear();

        boolean probeComplete = tryProbe(context, probeState, serviceCode);
        if (probeComplete) {
            if (downServiceCodes.contains(serviceCode)) {
                Connection3 connection = connectionView.getContextForCode(serviceCode);
                
                context.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_UP, serviceCode, connection));
                downServiceCodes.remove(serviceCode);
            }
            
            probes.remove(serviceCode);
        }
    }

    /**
     * Handles loss of context3 in three passes. It is dropped from the skip sets. It is dropped
     * from every probe, and a probe that was waiting on it moves to its next connection. Finally,
     * each code bound to it is rebound to the first remaining connection.
     */
    @Override
    public void onUnsubscribe(SubscriptionContext context, TreeSet<Connection3> allConnections, Connection3 context3) {
        Iterator<Map.Entry<Integer, TreeSet<Connection3>>> iterator = serviceCodeConnections.entrySet().iterator();
        while (iterator.hasNext()) { 
            Map.Entry<Integer, TreeSet<Connection3>> entry = (Map.Entry<Integer, TreeSet<Connection3>>) iterator.next();
            entry.getValue().remove(context3);
    
            if (entry.getValue().isEmpty()) {
                iterator.remove();
            }
        }
    
        ArrayList<Integer> listToRemove = new ArrayList<Integer>();
        {
            // Search through existing probes to remove the connection.

            Iterator<Map.Entry<Integer, ProbeState>> iterator2 = probes.entrySet().iterator();
            while (iterator2.hasNext()) { 
                Map.Entry<Integer, ProbeState> entry = (Map.Entry<Integer, ProbeState>) iterator2.next();
    
                logger.info("Removing connection for an existing probe. Ctx: " + context3 + " ServiceCode: " + Unsigned.intToUnsignedLong(entry.getKey()));
                ProbeState probeState = entry.getValue();
                probeState.untriedConnections.remove(context3);
                probeState.triedConnections.remove(context3);
    
                // If this was the active connection then try the next connection
                // and add the probe to the "to be removed list" once it completes.
                if (probeState.activeConnection != null &&
                    probeState.activeConnection == context3)
                {
                    // Clearing activeConnection lets tryProbe pick the next candidate instead of
                    // waiting on the lost connection.
                    probeState.activeConnection = null;
                    if (tryProbe(context, entry.getValue(), entry.getKey())) {
                        listToRemove.add(entry.getKey());
                    }
                }
            }
        }

        // Remove all the "to be removed" probes.

        for (int i: listToRemove) {
            probes.remove(i);
        }

        // Rebind the service codes of the removed connection to a remaining
        // connection, starting probes where needed.

        Iterator<Integer> csIt = connectionView.getCodesForContext(context3).iterator();
        while (csIt.hasNext()) {
            
            int serviceCode = csIt.next();
            
            if (!allConnections.isEmpty()) {
                // The first remaining connection in TreeSet order takes the code unconditionally,
                // before checking its skip set.
                Connection3 c = allConnections.first();
                bindServiceCode(context, serviceCode, c);
                
                TreeSet<Connection3> givenConns = serviceCodeConnections.get(serviceCode);
                // If c is listed as lacking the service for this code, the code is reported down
                // and probed over the other connections, excluding c. An outstanding probe for the
                // code is left to continue.
                if (givenConns != null && givenConns.contains(c)) {
                    
                    context.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_DOWN, serviceCode, c));
                    downServiceCodes.add(serviceCode);
                    ProbeState probe = probes.get(serviceCode);
                    if (probe == null) {
                        probe = startProbe(allConnections, serviceCode);
                        probe.untriedConnections.remove(c);
                        boolean probeComplete = tryProbe(context, probe, serviceCode);
                        if (probeComplete) {
                            probes.remove(serviceCode);
                        }
                    }
                }
                else {
                    probes.remove(serviceCode);
                }
            }
            else if (!probes.containsKey(serviceCode)) {

                // No connection is left to bind this service code to. Start the probe and try immediately.
                
                boolean probeComplete = tryProbe(context, startProbe(allConnections, serviceCode), serviceCode);
                // With allConnections empty, tryProbe returns false straight away, so the probe
                // stays registered until onSubscribe brings a connection.
                if (probeComplete) {
                    probes.remove(serviceCode);
                }
            }
        }
    }

    /**
     * Takes connection off the skip set for the code. If a probe is outstanding, it ends with the
     * code bound to connection and SERVICE_UP if the code was down. Without a probe, only the skip
     * set changes.
     */
    @Override
    public void onPriorityChange(SubscriptionContext context, Connection3 connection, int serviceCode) {
        TreeSet<Connection3> contexts = serviceCodeConnections.get(serviceCode);
        if (contexts != null) {
            contexts.remove(connection);
            if (contexts.isEmpty()) {
                serviceCodeConnections.remove(serviceCode);
            }
        }
        
        ProbeState probeState = probes.get(serviceCode);
        if (probeState == null) {
            return;
        }
        logger.info("addServiceCodeOnConnection for an existing probe. Ctx: " + connection + " ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode));
        
        probeState.activityDetected = true;
        // context.codes is updated only when the binding actually changes, unlike bindServiceCode.
        if (connection != connectionView.getContextForCode(serviceCode)) {
            context.codes.add(serviceCode);
            connectionView.setContextForCode(connection, serviceCode);
        }
        
        if (downServiceCodes.contains(serviceCode)) {
            context.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_UP, serviceCode, connection));
            downServiceCodes.remove(serviceCode);
        }
        
        probes.remove(serviceCode);
    }

    /**
     * Advances a probe by one step. It returns true only when the code was bound directly because
     * no request was pending. False covers three cases: no connections at all, so the probe waits
     * for onSubscribe; every connection tried or skipped, so a retry callback to onProbeTimer is
     * queued; or a request was queued and a reply is awaited.
     */
    private boolean tryProbe(SubscriptionContext context,
                             ProbeState probeState, int serviceCode) {
        
        if (probeState.untriedConnections.isEmpty() &&
            probeState.triedConnections.isEmpty()) {
            
            logger.info(" No active connections, will retry when a connection comes up. ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode));
            return false;
        }
        
        Connection3 connection = nextConnection(probeState);
        if (connection == null) {
            logger.info(" No connections to try. Scheduling a timer. ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode));
            ServiceState state = new ServiceState();
            state.code = 1;
            state.contextCallback = new ContextCallback() {
                
                public void invoke(SubscriptionContext context) {
                    onProbeTimer(context, serviceCode);
                }
            };
            context.states.add(state);
            return false;
        }
        else {
            int res = sendProbeRequest(context, serviceCode, connection);
            if (res != 0) {
                logger.info("No probe requests found. Marking the current connection good. ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode) + " Ctx: " + connection);
                return true;
            }
        }
        return false;
    }

    /**
     * Lists connection as lacking the service for serviceCode so probes skip it. An outstanding
     * probe advances only if this was its active connection. Without a probe, one starts only when
     * the code is currently bound to this connection. If the probe does not finish at once,
     * SERVICE_DOWN is emitted.
     */
    @Override
    public void onSubscribeAt(SubscriptionContext context, TreeSet<Connection3> allConnections, Connection3 connection, int serviceCode) {
        TreeSet<Connection3> contexts;
        if (!serviceCodeConnections.containsKey(serviceCode)) {
            contexts = new TreeSet<Connection3>();
            serviceCodeConnections.put(serviceCode, contexts);
        }
        else {
            contexts = serviceCodeConnections.get(serviceCode);
        }
        
        contexts.add(connection);
        
        ProbeState probe = probes.get(serviceCode);
        if (probe != null) {
            
            logger.info("removeServiceCodeOnConnection for an existing probe. Ctx: " + connection + " ServiceCode: " + Unsigned.intToUnsignedLong(serviceCode));
            if (probe.activeConnection == null ||
                probe.activeConnection != connection) {
                
                logger.info("Spurious ServiceDown message received, ignore. Received ctx: " + connection + " Probed ctx: " + (probe.activeConnection == null ? "NULL" : probe.activeConnection) + " ServiceCode: " + serviceCode);
                return;
            }
       
            probe.activeConnection = null;
        }
        else {
            
            if (connection != connectionView.getContextForCode(serviceCode)) {
                return;
            }
            
            probe = startProbe(allConnections, serviceCode);
            // connection is already in serviceCodeConnections, so nextConnection would skip it as
            // well.
            probe.untriedConnections.remove(connection);
        }

        boolean probeComplete = tryProbe(context, probe, serviceCode);
        if (probeComplete) {
            probes.remove(serviceCode);
        }
        else {
            // Emitted even when a request was just queued; the entry added to downServiceCodes
            // makes the later completion emit SERVICE_UP.
            context.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_DOWN, serviceCode, connection));
            downServiceCodes.add(serviceCode);
        }
    }
}
