/*
 * Holds request jobs back until a service is registered on a given connection, then runs or drops
 * them. sendOrDefer either runs a job at once or, when the registry's hasSubscription check is
 * true for the service and connection, parks it in a store keyed by that pair. onServiceRegistered
 * takes the parked list for the pair and runs each job unless registration failed.
 * onServiceDeregistered drops every parked job for the service on all connections. All store
 * access happens under one shared lock, while jobs run outside it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeferredRequestManager implements Job
{
    /**
     * A job tied to the service name and connection it waits on; the constructor rejects a null
     * job only when assertions are enabled.
     */
    public static class DeferredRequest
    {
        private CaseInsensitiveName   service;
        private Connection3           connection;
        private Job.Task              job;

        DeferredRequest(CaseInsensitiveName service, Connection3 connection, Job.Task job)
        {
            assert job != null;
            this.service = service;
            this.connection = connection;
            this.job = job;
        }

        CaseInsensitiveName getService()
        {
            return service;
        }

        Connection3 getConnection()
        {
            return connection;
        }

        /**
         * Runs the wrapped job on the caller's thread; any exception propagates, and
         * onServiceRegistered catches and logs it.
         */
        void execute()
        {
            job.execute();
        }

        @Override
        public String toString()
        {
            return "Service Name: " + service + " Connection: " + connection + " Job: " + job;
        }
    }

    /**
     * Map key pairing a service with a connection; both fields must be non-null because equals and
     * hashCode call methods on them.
     */
    private static class RequestKey
    {
        public CaseInsensitiveName service;
        public Connection3 connection;

        public RequestKey(CaseInsensitiveName service, Connection3 connection)
        {
            this.service = service;
            this.connection = connection;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) {
                return true;
            }

            if(o instanceof RequestKey) {
                RequestKey key = (RequestKey) o;
                return service.equals(key.service) && connection.equals(key.connection);
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            // Sums the two hashes so keys that are equal under equals hash alike; an int overflow
            // just wraps, which still gives a usable hash.
            return service.hashCode() + connection.hashCode();
        }
    }

    /**
     * Groups parked requests by service and connection; it has no locking of its own, so callers
     * must hold the manager's lock.
     */
    public static class DeferredRequestStore
    {
        HashMap<RequestKey, ArrayList<DeferredRequest>> requestsByKey = new HashMap<RequestKey, ArrayList<DeferredRequest>>();

        DeferredRequestStore() {}

        void addRequest(DeferredRequest request)
        {
            // A fresh key is built for each call, and equal keys find the same list, so requests
            // for one pair accumulate in arrival order.
            RequestKey key = new RequestKey(request.getService(), request.getConnection());

            ArrayList<DeferredRequest> list = requestsByKey.get(key);

            if (null == list)
            {
                list = new ArrayList<DeferredRequest>();
                requestsByKey.put(key, list);
            }

            list.add(request);
        }

        /**
         * Return and remove the list of requests for
         * the service and connection given from the store.
         */
        List<DeferredRequest> removeRequests(CaseInsensitiveName serviceName, Connection3 connection)
        {
            // Returns null, not an empty list, when nothing was parked for the pair;
            // onServiceRegistered checks for this.
            return requestsByKey.remove(new RequestKey(serviceName, connection));
        }

        /**
         * Scans every key because the map is keyed by the pair; e.g. requests parked for service S
         * on connections A and B both come back and both entries are removed, in map order, and an
         * empty list is returned when none match.
         */
        List<DeferredRequest> removeRequestsForService(CaseInsensitiveName serviceName)
        {
            List<DeferredRequest> requests = new ArrayList<DeferredRequest>();

            Iterator<Map.Entry<DeferredRequestManager.RequestKey, ArrayList<DeferredRequest>>> it =
                    requestsByKey.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<DeferredRequestManager.RequestKey, ArrayList<DeferredRequest>> entry = it.next();

                if(entry.getKey().service.equals(serviceName)) {
                    requests.addAll(entry.getValue());
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the scan.
                    it.remove();
                }
            }

            return requests;
        }

    }

    /**
     * Monitor guarding every access to deferredRequests.
     */
    final Object lock = new Object();
    private Logger logger;
    private ServiceManager              serviceRegistry;
    private DeferredRequestStore        deferredRequests;

    public DeferredRequestManager(
        ServiceManager serviceRegistry,
        int            id)
    {
        // The id makes each manager's logger name distinct, e.g. id 3 gives
        // blpapi.Session.DeferredRequestManager.3.
        this.logger = LogConfig.getLogger("blpapi.Session.DeferredRequestManager." + id);
        this.serviceRegistry = serviceRegistry;
        deferredRequests = new DeferredRequestStore();
    }

    /**
     * Handles the end of a registration attempt for a service on a connection: the parked requests
     * for that pair are removed in every case, then run one by one on success or dropped on error.
     */
    public void onServiceRegistered(Result result, ServiceImpl serviceDefinition,
        Connection3 connection) {

        if (serviceDefinition == null)
        {
            getLogger().fine("Received service registration without any service.Will not be able to find deferred requests if any");
            return;
        }

        CaseInsensitiveName   serviceName = serviceDefinition.getServiceName();

        List<DeferredRequest> requestList = null;

        // Only the removal is locked; jobs run after the lock is released, so other threads
        // calling sendOrDefer do not wait on job execution.
        synchronized (lock)
        {
            requestList = deferredRequests.removeRequests(serviceName, connection);
        }

        if (null == requestList)
        {
            getLogger().log(Level.FINER, "No deferred requests found for service %1$s", serviceName);
            return;
        }

        if (result.isError()) // Error in service registration
        {
           // The removed requests are not put back, so after a failed registration they are lost
           // rather than retried.
           getLogger()
                    .log(Level.FINER,
                            "Ignoring %1$d deferred requests for service %2$s",
                            new Object[]{Integer.valueOf(requestList.size()), serviceName});
        }
        else
        {
            for (DeferredRequest request : requestList)
            {
                // Each job runs in its own try block, so one failing job is logged and the rest
                // still run.
                try
                {
                    getLogger().log(Level.FINER, "Executing request: { %1$s }", request);
                    request.execute();
                }
                catch (Exception e)
                {
                    getLogger().log(Level.INFO, "Caught exception when executing deferred request", e);
                }
            }
        }
    }

    /**
     * The registry check and the add happen under the lock, so a registration cannot take the
     * pair's list between them. When the check is false the job runs at once on the caller's
     * thread, outside the lock.
     */
    public void sendOrDefer(Job.Task requestJob, CaseInsensitiveName serviceName, Connection3 connection)
    {
        synchronized(lock)
        {
            if(serviceRegistry.hasSubscription(serviceName, connection))
            {
                DeferredRequest deferredRequest =
                    new DeferredRequest(serviceName, connection, requestJob);
                getLogger().log(Level.FINE, "Deferring request { %1$s } because " +
                "service %2$s is not fully registered.", new Object[]{deferredRequest, serviceName});
                deferredRequests.addRequest(deferredRequest);
                return;
            }
        }
        requestJob.execute();
    }

    /**
     * Drops all jobs parked for the service on every connection without running them; the returned
     * list is discarded.
     */
    public void onServiceDeregistered(CaseInsensitiveName serviceName)
    {
        synchronized (lock)
        {
            deferredRequests.removeRequestsForService(serviceName);
        }
    }

    protected Logger getLogger()
    {
        return logger;
    }
}
