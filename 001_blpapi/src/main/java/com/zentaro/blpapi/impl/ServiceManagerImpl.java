package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceManagerImpl implements au
{
	final static class ServiceCancelAdapter implements com.zentaro.blpapi.impl.n {
		private au owner;
		public ServiceCancelAdapter(au owner) {
			this.owner = owner;
		}
		@Override
		public void a(List<CorrelationID> invalidate,
				List<dH> resubscribe) {
			// Only the invalidated correlation ids are forwarded; the resubscribe list is ignored.
			owner.f(invalidate);
		}
	}
		
	private static class PendingRegistration {
		private at service;
		private au.b callback;
		private LinkedList<com.zentaro.blpapi.impl.i> connections;
		public PendingRegistration(at service,
				LinkedList<com.zentaro.blpapi.impl.i> connections, au.b callback) {
			this.service = service;
			this.callback = callback;
			this.connections = connections;
		}
		public at getService() {
			return service;
		}
		public au.b getCallback() {
			return callback;
		}
		public LinkedList<com.zentaro.blpapi.impl.i> getConnections() {
			return connections;
		}
	}

	/**
	 * ServiceJob In flight open/register service request to be executed
	 * asynchronously.
	 */
	final static class ServiceJob {
		final ay service;
		final int jobId;
		final String description;
		final JobRunner runner;
		final au.b callback;
		final JobDoneCallback doneCallback;
		JobCancelCallback cancelCallback;
		final AtomicInteger state;

		private enum JobState {
			IDLE, RUNNING, CANCELLED, COMPLETED
		}

		public ServiceJob(int jobId, ay service,
				String description, JobRunner runner,
				au.b callback, JobCancelCallback cancelCallback,
				JobDoneCallback doneCallback) {
			this.service = service;
			this.jobId = jobId;
			this.description = description;
			this.runner = runner;
			this.callback = callback;
			this.cancelCallback = cancelCallback;
			this.doneCallback = doneCallback;
			this.state = new AtomicInteger(JobState.IDLE.ordinal());
			assert this.runner != null;
			assert this.doneCallback != null;
		}

		public void start() {
			// Only an IDLE job runs. The else branch is reached only when cancel won first; the
			// job is marked COMPLETED and still signals done, so the rest of its queue can
			// advance.
			if (this.state.compareAndSet(JobState.IDLE.ordinal(),
					JobState.RUNNING.ordinal())) {
				au.b cb = new au.b() {
					@Override
					public void a(final r result,
							final at service) {
						onComplete(result, service);
					}
				};
				this.runner.run(this, cb);
			} else {
				assert this.state.get() == JobState.CANCELLED.ordinal();
				this.state.set(JobState.COMPLETED.ordinal());
				this.doneCallback.onJobDone();
			}
		}

		private void onComplete(r result, at service) {
			// Accepting both RUNNING and CANCELLED means a cancel that only called cancelCallback
			// still delivers the runner's late result exactly once. If cancel already moved the
			// job to COMPLETED, both swaps fail and the late result is dropped.
			if (this.state
					.compareAndSet(JobState.RUNNING.ordinal(),
							JobState.COMPLETED.ordinal())
					|| this.state.compareAndSet(JobState.CANCELLED.ordinal(),
							JobState.COMPLETED.ordinal())) {
				finish(result, service);
			}
		}

		private void finish(r result, at service) {
			if (this.callback != null) {
				this.callback.a(result, service);
			}
			this.doneCallback.onJobDone();
		}

		/**
		 * IDLE jobs are answered at once with a CANCELED result, but they do not signal done
		 * because they never started. RUNNING jobs with a cancelCallback stay CANCELLED until the
		 * runner answers; without one they finish here with an "interrupted" result.
		 */
		public void cancel() {
			if (this.state
					.compareAndSet(JobState.IDLE.ordinal(),
							JobState.CANCELLED.ordinal())) {
				if (this.callback != null) {
					final String message = String
							.format("Job %1$s for service %2$s abandoned",
									this.description, this.service);
					this.callback.a(new r(1, message,
							"ServiceManager", "CANCELED", null), null);

				}
			} else if (this.state.compareAndSet(JobState.RUNNING.ordinal(),
					JobState.CANCELLED.ordinal())) {
				if (this.cancelCallback != null) {
					this.cancelCallback.onCancel();
				} else if (this.state.compareAndSet(JobState.CANCELLED.ordinal(),
						JobState.COMPLETED.ordinal())) {
					final String message = String
							.format("Active Job %1$s for service %2$s interrupted",
									this.description, this.service);

					this.finish(new r(1, message, "ServiceManager",
							"CANCELED", null), null);
				}
			}
		}

		public final ay getService() {
			return this.service;
		}

		public final String getDescription() {
			return this.description;
		}

		public final int getJobId() {
			return this.jobId;
		}

		/**
		 * CANCELLED already counts as terminated, so registration steps stop as soon as a cancel
		 * is requested, even while a runner result is still outstanding.
		 */
		public final boolean isTerminated() {
			final int current = this.state.get();
			return current == JobState.CANCELLED.ordinal()
					|| current == JobState.COMPLETED.ordinal();
		}

	}

	/**
	 * ServiceJobManager All open/register service request are submitted via
	 * this queue. Jobs that land in the same queue (chosen by the service's
	 * hash) are executed sequentially in order; different queues run
	 * independently.
	 */
	final static class ServiceJobManager {
		List<List<ServiceJob>> queues;
		Logger logger;
		private ManagerState state;
		private final ReentrantLock lock;
		private final Condition stoppedCondition;

		private enum ManagerState {
			STOPPING, STOPPED, RUNNING,
		}

		public ServiceJobManager(int numQueues, Logger logger) {
			this.queues = new ArrayList<List<ServiceJob>>(numQueues);
			for (int i = 0; i < numQueues; ++i) {
				this.queues.add(new LinkedList<ServiceJob>());
			}
			this.logger = logger;
			this.state = ManagerState.RUNNING;
			this.lock = new ReentrantLock();
			this.stoppedCondition = lock.newCondition();
		}

		private void runNext(final int queueId) {
			ServiceJob nextJob = null;
			List<ServiceJob> queue = this.queues.get(queueId);
			boolean isRunning = false;
			ServiceJob lastJob = null;
			this.lock.lock();
			try {
				isRunning = (ManagerState.RUNNING == this.state);
				// The head of each queue is the job that is running; it stays in the list until
				// its done callback removes it here.
				lastJob = queue.remove(0);
				if (queue.size() > 0) {
					nextJob = queue.get(0);
				}
			} finally {
				this.lock.unlock();
			}
			this.logger
					.log(Level.FINER,
							"Completed Job %1$s for service %2$s in queue %3$d",
							new Object[] { lastJob.getDescription(),
									lastJob.getService(), queueId });
			// After stop begins, the next job is not started, which lets cancelPending finish
			// emptying the queues.
			if (nextJob != null && isRunning) {
				this.logger
						.log(Level.FINER,
								"Starting next pending Job %1$s for service %2$s in queue %3$d",
								new Object[] { nextJob.getDescription(),
										nextJob.getService(), queueId });
				nextJob.start();
			} else {
				if (!isRunning) {
					this.logger
							.log(Level.FINER,
									"Not starting next pending Job in queue %1$d. State is %2$s",
									new Object[] { queueId, this.state });
				} else {
					this.logger
							.log(Level.FINER,
									"No more pending Jobs in queue %1$s",
									queueId);
				}
			}
		}

		/**
		 * <b>effects:</b>
		 * <ul>
		 * <li>if the ServiceJobManager is in STOPPED or STOPPING state, we
		 * reject the job, i.e. call the callback with an error message</li>
		 * <li>add the job to appropriate queue determined by service</li>
		 * <li>if there are no other pending (running) jobs in that queue, we
		 * start the job</li>
		 * <li> otherwise this job is kept pending, i.e. it waits in the queue
		 * until the jobs ahead of it finish.</li>
		 * </ul>
		 */
		public void submit(int jobId, final ay service,
				String description, JobRunner runner,
				JobCancelCallback cancelCallback,
				final au.b callback) {
			// Equal services always hash to the same queue, so opens and registrations of one
			// service run one at a time. For example, a hash of 10 with 4 queues gives queue 2.
			int queueId = Math.abs(service.hashCode()) % this.queues.size();
			this.logger
					.log(Level.FINEST,
							"Adding Job %1$s for service %2$s to queue : %3$d",
							new Object[] { description, service, queueId });
			JobDoneCallback doneCallback = new JobDoneCallback() {
				public void onJobDone() {
					runNext(queueId);
				}
			};
			ServiceJob job = new ServiceJob(jobId, service, description,
					runner, callback, cancelCallback, doneCallback);
			List<ServiceJob> queue = this.queues.get(queueId);
			ServiceJob pendingJob = null;
			this.lock.lock(); // this method will block
			try {
				// The lock is released around the callback and then taken again, so the unlock in
				// the finally block stays balanced.
				if (ManagerState.RUNNING != this.state) {
					if (callback != null) {
						// the callback is invoked without holding the lock
						this.lock.unlock();
						String message = null;
						try {
							message = "Job " + description + " for service "
									+ service + "cannot be submitted";
							this.logger.finer(message);
							callback.a(new r(1, message,
									"ServiceManager"), null);
						} finally {
							this.lock.lock();
						}
					}
					return;
				}
				queue.add(job);
				// A job ahead in the list means this one waits; the done callback of the job ahead
				// will start it.
				if (queue.size() > 1) {
					pendingJob = queue.get(0);
				}
			} finally {
				this.lock.unlock();
			}
			// there are pending jobs in the same queue. wait for their
			// completion.
			if (pendingJob != null) {
				this.logger
						.log(Level.FINER,
								"Deferring Job %1$s for service %2$s due to %3$s for service %4$s",
								new Object[] { description, service,
										pendingJob.getDescription(),
										pendingJob.getService() });
				return;
			}
			this.logger
					.log(Level.FINER,
							"Starting first Job %1$s for service %2$s in queue %3$d",
							new Object[] { job.getDescription(),
									job.getService(), queueId });
			job.start();
		}

		public void stop() {
			this.lock.lock(); // this method will block
			try {
				if (ManagerState.RUNNING == this.state) {
					this.state = ManagerState.STOPPING;
					this.cancelPending();
					this.state = ManagerState.STOPPED;
					this.stoppedCondition.signalAll();
				} else if (ManagerState.STOPPING == this.state) {
					// cancelPending drops the lock while it runs callbacks, so a second caller can
					// see STOPPING. That caller waits here until the first caller reaches STOPPED.
					while (ManagerState.STOPPED != this.state) {
						this.stoppedCondition.awaitUninterruptibly();
					}
				}
			} finally {
				this.lock.unlock();
			}
			this.logger.log(Level.FINER, "ServiceJobManager stopped");
		}

		// Cancels all queued jobs; called with the lock held while STOPPING.
		private void cancelPending() {
			// Non-head jobs must still be IDLE because only a queue head is ever started. Head
			// jobs are cancelled outside the lock; their done callback then removes them through
			// runNext, which leaves each queue empty.
			assert this.lock.isHeldByCurrentThread();
			List<ServiceJob> canceledJobs = new ArrayList<ServiceJob>();
			for (int queue = 0; queue < this.queues.size(); ++queue) {
				List<ServiceJob> q = this.queues.get(queue);
				while (q.size() > 1) {
					ServiceJob removed = q.remove(1);
					assert (ServiceJob.JobState.IDLE.ordinal() == removed.state
							.get());
					canceledJobs.add(removed);
				}
			}
			for (int queue = 0; queue < this.queues.size(); ++queue) {
				List<ServiceJob> q = this.queues.get(queue);
				if (!q.isEmpty()) {
					ServiceJob pendingJob = q.get(0);
					this.lock.unlock(); // can't call callbacks with locks held
					try {
						this.logger
								.log(Level.INFO,
										"pendingJob %1$s for service %2$s abandoned.",
										new Object[] {
												pendingJob.getDescription(),
												pendingJob.getService() });
						pendingJob.cancel();
					} finally {
						this.lock.lock();
					}
				}
				assert q.isEmpty();
			}
			// The detached jobs are cancelled last and without the lock, because cancelling an
			// IDLE job calls its user callback.
			this.lock.unlock();
			try {
				for (ServiceJob canceled : canceledJobs) {
					canceled.cancel();
				}
			} finally {
				this.lock.lock();
			}
		}

		public void cancelJob(Integer requestId, ay service) {
			int queueId = Math.abs(service.hashCode()) % this.queues.size();
			this.logger
					.log(Level.FINEST,
							"Canceling Job ID %1$d for service %2$s from queue : %3$d",
							new Object[] { requestId, service, queueId });
			List<ServiceJob> queue = this.queues.get(queueId);
			this.lock.lock(); // this method will block
			try {
				for (ServiceJob job : queue) {
					if (job.getJobId() == requestId) {
						// A non-head job is removed because it will never start; the head is left
						// for runNext to remove when it signals done.
						if (job != queue.get(0)) { // the head job stays queued
							queue.remove(job);
						}
						this.lock.unlock(); // cancel without holding the lock
						try {
							job.cancel();
						} finally {
							this.lock.lock(); // relock
						}
						// The loop stops after the first match, because the list may have changed
						// while the lock was released.
						break;
					}
				}
			} finally {
				this.lock.unlock();
			}
		}

		public void collectRegistrationJobs(ArrayList<ServiceJob> jobArray,
				ay service) {

			int queueId = Math.abs(service.hashCode()) % this.queues.size();
			this.logger
					.log(Level.FINEST,
							"Canceling Registration Job for service %1$s from queue : %2$d",
							new Object[] { service, queueId });
			List<ServiceJob> queue = this.queues.get(queueId);
			synchronized (this.lock) {
				for (ServiceJob job : queue) {
					// Every registerService job for this service is collected, including a running
					// head, and all of them are cancelled after the scan.
					if (job.getDescription().equals("registerService")
							&& job.getService().equals(service)) {
						jobArray.add(job);
					}
				}

			}
			for (ServiceJob job : jobArray) {
				job.cancel();
			}

		}
	}

	// connection and service of a pending registration request
	private static class ConnectionService {
		public com.zentaro.blpapi.impl.i connection;
		public at service;

		public ConnectionService(com.zentaro.blpapi.impl.i connection,
				at service) {
			this.connection = connection;
			this.service = service;
		}
	}

	/**
	 * Equality and hash combine the service with the parts mask, so one service can carry several
	 * independent registrations with different parts.
	 */
	private static class RegistrationKey {
		public ay service;
		public int flags;

		public RegistrationKey(ay service, int flags) {
			this.service = service;
			this.flags = flags;
		}

		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o instanceof RegistrationKey) {
				RegistrationKey key = (RegistrationKey)o;

				return this.service.equals(key.service)
					&& this.flags == key.flags;
			}
		    return false;
		}

		public int hashCode() {
		    return this.service.hashCode() + this.flags;
		}
	}

	private static class RegistrationKeyComparator implements Comparator {
		/**
		 * TreeMaps using this comparator order keys by the service's text and then by flags. That
		 * keeps every key of one service contiguous, which the subMap ranges in deregistration
		 * rely on.
		 */
		public int compareKeys(RegistrationKey a,
				RegistrationKey b) {
			int result = a.service.toString().compareTo(b.service.toString());
			if (0 != result) {
				return result;
			}
			return a.flags - b.flags;
		}

		public int compare(Object arg0, Object arg1) {
			return compareKeys((RegistrationKey)arg0,
				(RegistrationKey)arg1);
		}
	}

	private static final Name OPENED_NAME = Name.getName("ServiceOpened");
	private static final Name OPEN_FAILURE_NAME = Name
			.getName("ServiceOpenFailure");
	private static final Name REGISTERED_NAME = Name
			.getName("ServiceRegistered");
	private static final Name REGISTER_FAILURE_NAME = Name
			.getName("ServiceRegisterFailure");
	private static final Name DEREGISTERED_NAME = Name
			.getName("ServiceDeregistered");
	private final String groupId = az.a.dF();
	private Logger logger;
	// read and written from several threads, so a concurrent map is used.
	private final ConcurrentHashMap<ay, at> services;
	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private final HashMap<Integer, ay> serviceIds; // service
																	// code ->
																	// service
																	// definition
																	// name
	private final ServiceJobManager jobManager;
	private final G schemaDownloader;
	private av comm;
	private final O serviceConfig;
	private final au.e statusNotifier;
	private es pendingCallback = null;
	/**
	 * Guards connections, pendingRegistrations, connectionsByService, subscribersByCode,
	 * registeredConnections and registrationRequests; all of them are touched only while holding
	 * it.
	 */
	private final Object lockObject = new Object();

	private static RegistrationKeyComparator keyComparator = new RegistrationKeyComparator();

	// connections that are currently active
	private final Set<com.zentaro.blpapi.impl.i> connections = new HashSet<com.zentaro.blpapi.impl.i>();

	// registrations still waiting to be sent, keyed by service and parts
	private final TreeMap<RegistrationKey, PendingRegistration>pendingRegistrations =
		new TreeMap<RegistrationKey, PendingRegistration>(keyComparator);

	//
	// connectionsByService
	//
	// connections that reported a partial registration for each service
	//
	private final HashMap<ay, LinkedList<com.zentaro.blpapi.impl.i>>
		connectionsByService =
		new HashMap<ay, LinkedList<com.zentaro.blpapi.impl.i>>();

	//
	// subscribersByCode
	//
	// resolution service id -> service and its connections
	//
	static class ServiceSubscribers {
		public ay service;
		public HashSet<com.zentaro.blpapi.impl.i> connections =
			new HashSet<com.zentaro.blpapi.impl.i>();
	}

	private final HashMap<Integer, ServiceSubscribers >subscribersByCode =
		new HashMap<Integer, ServiceSubscribers >();

	//
	// connections on which each registration succeeded
	//
	private final TreeMap<RegistrationKey, LinkedList<com.zentaro.blpapi.impl.i>>
		registeredConnections = new
		TreeMap<RegistrationKey, LinkedList<com.zentaro.blpapi.impl.i>>(keyComparator);

	// registration requests awaiting a response, by request id
	private final TreeMap<RegistrationKey, HashMap<Integer, ConnectionService>>
		registrationRequests = new
		 TreeMap<RegistrationKey, HashMap<Integer, ConnectionService>>(keyComparator);
	private au.d listener;
	private final Lock requestLock = new ReentrantLock();
	private final Map<CorrelationID, PendingRequest> correlationRequests = new HashMap<CorrelationID, PendingRequest>();
	/**
	 * Open and register requests both draw from this counter, and the value serves as the job id
	 * that cancelJob matches.
	 */
	private final AtomicInteger openRequestCounter = new AtomicInteger(0);
	private final AtomicInteger requestIdCounter = new AtomicInteger(0);
	int instanceId;
	private at adminService;
	private D eventSink;
	private au.c registrationListener;
	private com.zentaro.blpapi.impl.n connectionListener;
	private List<at> allServices;
	Vector<ay> serviceList;

	private static class PendingRequest {
		private ay service;
		private Integer requestId;
		public PendingRequest(ay service, Integer requestId) {
			this.service = service;
			this.requestId = requestId;
		}
		public ay getService() {
			return service;
		}
		public Integer getRequestId() {
			return requestId;
		}
	}

	private int nextOpenRequestId() {
		return this.openRequestCounter.getAndIncrement();
	}

	private int getNextRequestId() {
		return this.requestIdCounter.getAndIncrement();
	}

	public ServiceManagerImpl(O serviceConfig,
							  aa registrar,
							  au.d listener,
							  D eventSink,
							  int instanceId) {
		this.logger = com.zentaro.blpapi.impl.infr.util.b.av("blpapi.Session.ServiceManager."
			+ instanceId);
		this.services = new ConcurrentHashMap<ay, at>();
		this.serviceIds = new HashMap<Integer, ay>();

		this.serviceConfig = serviceConfig;
		this.listener = listener;
		this.eventSink = eventSink;
		serviceList = new Vector<ay>();
		allServices = new ArrayList<at>();
		this.connectionListener = new ServiceCancelAdapter(this);
		// Four queues: services that hash to different queues are processed independently.
		this.jobManager = new ServiceJobManager(4, logger);

		an defDownloader = null;
		try {
			defDownloader = new an();
		} catch (IOException e) {
			getLogger().log(Level.SEVERE,
					"Failed to load schema download service schema", e);
			// Construction cannot continue without the schema download service, so both failures
			// become unchecked exceptions.
			throw new RuntimeException(e);
		} catch (NotFoundException e) {
			getLogger().log(Level.SEVERE,
					"Invalid schema for schema download service", e);
			throw new RuntimeException(e);
		}
		this.schemaDownloader = new H(defDownloader, registrar,
				instanceId);
		this.statusNotifier = new ServiceStatusNotifier();
		this.instanceId = instanceId;
		}

	public at y(String nameString) {
		return s(new ay(nameString));
	}

	public at s(ay name) {
		return services.get(name);
	}

	/**
	 * Given a service id, return the service object that corresponds to
	 * that. Returns null, if an opened/registered service does not support
	 * this ID.
	 */
	public at ao(int i) {
		synchronized (services) {
			Iterator<at> iterator = services.values().iterator();
			while (iterator.hasNext()) {
				at s = iterator.next();
				if (s.aH().intValue() == i) {
					return s;
				}
				// Operation ids always match, but df and dg ids match only when their part is
				// registered.
				for (int operation = 0; operation < s.numOperations(); ++operation) {
					if (s.am(operation).aH()
							.intValue() == i) {
						return s;
					}
				}
				int partsToRegister = s.dk().dB();
				if ((partsToRegister & 8) != 0) {
					if (s.df().intValue() == i) {
						return s;
					}
				}
				if ((partsToRegister & 0x10) != 0) {
					if (s.dg().intValue() == i) {
						return s;
					}
				}
			}
		}
		return null;
	}

	public com.zentaro.blpapi.impl.n bG() {
		return this.connectionListener;
	}

	private void handleOpenResult(final r result,
								  final am currentSettings,
								  ao metaServiceId,
								  String resolvedService,
								  au.b callback) {
		at openedService = null;
		if (!result.Z()) {

			openedService = new at(resolvedService, currentSettings);
			// The admin service is recorded before the call below, so it is attached to itself;
			// services opened before it receive whatever adminService holds then, possibly null.
			if (resolvedService.equalsIgnoreCase("//blp/admin")) {
				this.adminService = openedService;
			}

			openedService.i(this.adminService);

			getLogger().log(Level.FINE, "opened: %1$s", metaServiceId);

		}
		callback.a(result, openedService);
	}

	private void fetchService(final int requestId,
			final ay serviceName,
			final au.b callback) {
		getLogger().log(Level.FINEST, "In getObjectImpl");
		G.a responseCallback = new G.a() {
			public void a(r result,
					am currentSettings,
					ao metaServiceId, String resolvedService) {
				handleOpenResult(result, currentSettings, metaServiceId,
						resolvedService, callback);
			}
		};
		// The request id passed here is the one cancelOpenRequest later passes to S.
		this.schemaDownloader.a(serviceName.toString(), requestId,
				responseCallback);
	}

	/**
	 * Job runnable. opens the service
	 */
	private void openServiceImpl(final int requestId,
			final ay serviceName, final au.b callback) {
		getLogger().log(Level.FINEST, "In openserviceImpl");

		getLogger()
				.log(Level.FINE, "Requested to open service: %1$s", serviceName);
		at service = null;

		service = s(serviceName);

		if (null != service) {
			// A service already published cannot be opened again; a service only opened is fetched
			// anew.
			if (service.db()) {
				final String message = "Service " + serviceName
						+ " has already been opened for publishing";

				callback.a(
						new r(1, message, "ServiceManager"), service);
				return;
			}
		}
		fetchService(requestId, serviceName, callback);

	}

	private void queueOpenService(final int requestId,
								  final ay serviceName,
								  final au.b responseListener) {
		JobRunner runner = new JobRunner() {
			public void run(ServiceJob job, au.b listener) {
				openServiceImpl(requestId, serviceName, listener);
			}
		};
		JobCancelCallback cb = new JobCancelCallback() {
			public void onCancel() {
				cancelOpenRequest(requestId);
			}
		};
		this.jobManager.submit(requestId, serviceName, "openService", runner,
				cb, responseListener);
	}

	/**
	 * Opens the service and notifies its status. Asynchronous method.
	 */
	public void a(String serviceName,
			final CorrelationID correlationId,
			final au.b responseListener) {

		getLogger().log(Level.FINEST, "Called Open Service");
		final ay service = new ay(serviceName);
		final int requestId = nextOpenRequestId();

		this.requestLock.lock();
		try {
			// The pending request is recorded before the job is submitted, so a cancel issued
			// right after this call can find it. A repeated correlation id replaces the earlier
			// entry.
			this.correlationRequests.put(correlationId, new PendingRequest(
				service, requestId));
		} finally {
			this.requestLock.unlock();
		}
		this.queueOpenService(requestId, service, new au.b() {
			public void a(final r result,
					final at serviceImpl) {

				onOpenServiceComplete(service, result, serviceImpl,
						correlationId, responseListener);

			}
		});
	}

	private void onOpenServiceComplete(ay service,
									   r result,
									   at openedService,
									   CorrelationID correlationId,
									   au.b responseListener) {
			getLogger().log(Level.FINEST, "In openserviceCb");
			this.requestLock.lock();
			try {
				// Removing the entry first means a later cancel for this id finds nothing.
				correlationRequests.remove(correlationId);
			} finally {
				this.requestLock.unlock();
			}
			et e = null;
			if (result.Z()) {
				e = com.zentaro.blpapi.impl.d.b(getContext(),
						OPEN_FAILURE_NAME, result
								.ac(),
						result.aa(), result
						.ad(), result
						.ab(), result.ae(), correlationId,
						service.toString());

			} else {

				if (this.listener != null) {
					this.listener.j(openedService);
				}

				// put the service in the map.
				synchronized (services) {
					services.put(service, openedService);
				}
				e = com.zentaro.blpapi.impl.d
						.a(getContext(), OPENED_NAME,
								correlationId, service.toString());
			}
			if (e != null) {
				if (!service.equals("//blp/admin")) {
					this.eventSink.a(e);
				}
			}

			if (responseListener != null) {
				responseListener.a(result, openedService);
			}
		}

	private ah getContext() {
		return com.zentaro.blpapi.impl.d.o().cz();
	}

	private Logger getLogger() {
		return logger;
	}

	public void a(String serviceName,
			final bk userHandle, final CorrelationID correlationId,
			az options,
			final au.b responseListener) {

		getLogger().log(Level.FINEST, "In registerService");

		final ay serviceNameObj = new ay(
				serviceName);
		final int requestId = nextOpenRequestId();

		this.requestLock.lock();
		try {
			this.correlationRequests.put(correlationId, new PendingRequest(
				serviceNameObj, requestId));
		} finally {
			this.requestLock.unlock();
		}

		final az registrationOptions;
		if (null == options) {
			registrationOptions = new az();
		}
		else {
			registrationOptions = new az(options);
		}

		// A null or empty group id is replaced by this manager's groupId.
		if ((null == registrationOptions.dz())
				|| (registrationOptions.dz().length() == 0)) {
			registrationOptions.setGroupId(groupId);
		}

		JobRunner runner = new JobRunner() {
			public void run(ServiceJob job, au.b responseListener) {
				registerServiceImpl(job, serviceNameObj,
						userHandle, correlationId, registrationOptions, responseListener);
			}
		};

		au.b cb = new au.b() {
			public void a(r result, at openedSerice) {
				onRegisterComplete(result, openedSerice, serviceNameObj,
						correlationId, responseListener);
			}
		};
		// No cancel callback is given, so cancelling a running register job ends it at once with
		// an "interrupted" result, and the later result is dropped.
		this.jobManager.submit(requestId, serviceNameObj, "registerService", runner, null, cb);
	}

	boolean isValidRegistration(az regOptions, at open) {
		int parts = regOptions.dB();

		// bit 1 asks for every part the service offers
		if ((parts & 1) != 0) {

			if (open.aH() != null
					&& open.numEventDefinitions() > 0) {
				parts |= 2;
			}

			if (open.numOperations() > 0) {
				parts |= 4;
			}

			if (open.df() != null) {
				if (open.dc() == at.b.LocalPublisher) {
					parts |= 8;
				}
			}

			if (open.dg() != null) {
				if (open.dc() == at.b.LocalPublisher) {
					parts |= 0x10;
				}
			}

			regOptions.setPartsToRegister(parts
					& ~1);
		}
		else {
			// Parts named explicitly must each exist on the service, otherwise the registration is
			// rejected.
			if ((parts & 2) != 0) {
				if (!open.da()) {
					return false;
				}
			}
			if (open.numOperations() == 0) {
				if ((parts & 4) != 0) {
					return false;
				}
			}
			if ((parts & 8) != 0) {
				if (open.df() == null) {
					return false;
				}
			}
			if ((parts & 0x10) != 0) {
				if (open.dg() == null) {
					return false;
				}
			}
		}
		// An empty parts mask, including one left after expanding bit 1, is invalid.
		if (regOptions.dB() == 0)
			return false;
		return true;
	}

	void applyRegistrationParts(at open, az newParts) {

		az mergedSettings;

		// When bit 2 is newly requested, the new options become the base and the already
		// registered bits are ORed in; otherwise the current settings are kept and only the new
		// bits are added. For example, open 4 plus new 2 gives new options with parts 6.
		if ((newParts.dB() & 2) != 0) {
			mergedSettings  = new az(newParts);
			mergedSettings.setPartsToRegister(
				mergedSettings.dB()
					| open.dk().dB());
		} else {
			mergedSettings = open.dk();
			mergedSettings.setPartsToRegister(
				mergedSettings.dB()
					| newParts.dB());
		}

		mergedSettings.setPartsToRegister(mergedSettings.dB() &
				~1);

		open.a(mergedSettings);
	}

	static enum RegistrationCheck {
		DISJOINT,
		SUBSET,
		SUBSET_SUBSERVICE_CHANGE,
		INVALID
	}

	RegistrationCheck compareRegistration(az newRegistration,
								at open) {
		if (!isValidRegistration(newRegistration, open)) {
			return RegistrationCheck.INVALID;
		}

		az openRegistration = open.dk();
		// When both registrations include bit 2, they must agree on group id and on dA, otherwise
		// the request is INVALID.
		if ((newRegistration.dB() & 2)
				!= 0
			&& (openRegistration.dB() & 2)
				!= 0) {
			boolean sameGroup =
				openRegistration.dz().equals(newRegistration.dz());
			if (!sameGroup
				|| openRegistration.dA()
						!= newRegistration.dA()) {
				return RegistrationCheck.INVALID;
			}
		}

		// Parts fully inside the open registration give SUBSET, or SUBSET_SUBSERVICE_CHANGE when
		// dC differs; parts with no overlap give DISJOINT; a partial overlap is INVALID. For
		// example, with open 6: new 2 gives SUBSET, new 8 gives DISJOINT, new 10 gives INVALID.
		int intersection =
			newRegistration.dB() &
				openRegistration.dB();
		if (intersection == newRegistration.dB()) {
			if (openRegistration.dC()
					.equals(newRegistration.dC())) {
				return RegistrationCheck.SUBSET;
			}
			return RegistrationCheck.SUBSET_SUBSERVICE_CHANGE;
		}

		if (intersection == 0) {
			return RegistrationCheck.DISJOINT;
		}

		return RegistrationCheck.INVALID;
	}

	/**
	 * Registers the service, opening it first when it is not open yet.
	 */
	private void registerServiceImpl(final ServiceJob job,
									 final ay service,
									 final bk userHandle,
									 final CorrelationID correlationId,
									 final az options,
									 final au.b responseListener) {
		getLogger().log(Level.FINEST, "In registerServiceImpl");
		at open = s(service);
		boolean sameHandle = false;

		if (null != open) {
			if (open.db()) {
				// Handles are compared by reference, so only the very same handle object may
				// extend or repeat a registration.
				sameHandle = (open.dj() == userHandle);
				if (sameHandle) {
					final RegistrationCheck check =
						this.compareRegistration(options, open);
					if (check == RegistrationCheck.SUBSET) {
						// already registered with these parts: notify user.
						responseListener.a(
								r.dq,	open);
					}
					else if (check == RegistrationCheck.INVALID) {
						// INVALID falls through to the "already registered" error below.
						sameHandle = false;
					}
					else if (check == RegistrationCheck.SUBSET_SUBSERVICE_CHANGE) {
						synchronized (lockObject) {
							applySubServiceCodeUpdate(options.dE(), open);
						}
						responseListener.a(
								r.dq,	open);
					}
					else {
						// service is open
						// but there is registration union case
						onResolutionOpenToRegister(r.dq,
								open, job, service, userHandle, correlationId,
								options, responseListener);
						return;
					}
				}
				if (!sameHandle) {
					final String message =
						"A part of service " + service
							+ " has already been registered";
					responseListener.a(new r(1, message, "ServiceManager"), open);
				}
			}
			else {
				final String message =
					"Service " + service + " has already been opened";
				responseListener.a(
						new r(1, message,	"ServiceManager"), null);

			}
			return;
		}

		au.b cb = new au.b() {
			public void a(final r result,
					final at openedService) {
				onOpenForRegistration(result, openedService, job,
						service, userHandle, correlationId, options, responseListener);
			}
		};
		// The job id doubles as the schema request id, so cancelling the job can reach this fetch.
		this.fetchService(job.getJobId(), service, cb);
	}

	private void onOpenForRegistration(final r result,
									   final at open,
									   final ServiceJob job,
									   final ay service,
									   final bk userHandle,
									   final CorrelationID correlationId,
									   final az options,
									   final au.b responseListener) {

		assert (result.Z() || (open != null));

		getLogger().log(Level.FINEST, "In opentoResolutionCb");
		// A cancel may have arrived while the fetch was outstanding; in that case the job has
		// already produced its result.
		if (job.isTerminated())
			return;

		// Check if servicename is a resolution service, and if so, open the
		// service it binds to
		if (!result.Z()
				&& open.de()) {
			// A resolution service that binds to another name gets that service opened and stored
			// under the bound name before registration continues.
			if ((!service.equals(open.dd()))) {
				final ay descriptionName = new ay(
						open.dd());
				au.b cb = new au.b() {
					public void a(final r rslvr,
							final at serviceImpl) {
						onResolutionOpen(rslvr, open, serviceImpl, job,
								service, userHandle, correlationId, options,
								responseListener);
					}
				};
				this.openServiceImpl(job.getJobId(), descriptionName, cb);
				return;
			}
		}

		onResolutionOpenToRegister(result, open, job, service, userHandle,
				correlationId, options, responseListener);
	}


	// - ensures: services map contains a previously opened service for
	// descriptionName mapped to servicename
	private void onResolutionOpen(r result,
								  at serviceRes,
								  at serviceResolution,
								  ServiceJob job,
								  ay service,
								  bk userHandle,
								  CorrelationID correlationId,
								  az options,
								  au.b responseListener) {
		getLogger().log(Level.FINEST, "In resolutionServiceOpenCb");
		if (!result.Z()) {
			if (this.listener != null) {
				this.listener.j(serviceResolution);
			}

			ay descriptionName = new ay(
					serviceRes.dd());

			synchronized (services) {
				services.put(descriptionName, serviceResolution);
			}
		}
		onResolutionOpenToRegister(result, serviceRes, job, service,
				userHandle, correlationId, options, responseListener);
	}

	boolean reserveServiceIds(at open, int parts) {
		synchronized (serviceIds)
		{
			ArrayList<Integer> requestedServiceIds = new ArrayList<Integer>();
			if ((parts & 2) != 0) {
				// All requested ids are checked before any is recorded, so a conflict leaves
				// serviceIds unchanged.
				final int sid = open.aH();
				if (serviceIds.containsKey(sid)) {
					return false;
				}
				requestedServiceIds.add(sid);
			}

			if ((parts & 4) != 0) {
				for (int idx = 0; idx < open.numOperations(); ++idx) {
					final int sid = open.am(idx).aH();
					if (serviceIds.containsKey(sid)) {
						return false;
					}
					requestedServiceIds.add(sid);
				}
			}

			if ((parts & 8) != 0) {
				final int sid = open.df();
				if (serviceIds.containsKey(sid)) {
					return false;
				}
				requestedServiceIds.add(sid);
			}

			if ((parts & 0x10) != 0) {
				final int sid = open.dg();
				if (serviceIds.containsKey(sid)) {
					return false;
				}
				requestedServiceIds.add(sid);
			}

			for (Integer sid : requestedServiceIds) {
				// Each id maps to the service name, so releaseServiceIdsFor can later drop them
				// all by name.
				serviceIds.put(sid, open.X());
			}
			return true;
		}
	}

	void releaseServiceIds(at open, int parts) {
		synchronized (serviceIds) {
			if ((parts & 2) != 0) {
				serviceIds.remove(open.aH());
			}

			if ((parts & 4) != 0) {
				for (int idx = 0; idx < open.numOperations(); ++idx) {
					serviceIds.remove(open.am(idx).aH());
				}
			}

			if ((parts & 8) != 0) {
				serviceIds.remove(open.df());
			}

			if ((parts & 0x10) != 0) {
				serviceIds.remove(open.dg());
			}
		}
	}

	void releaseServiceIdsFor(ay definition) {
		synchronized (serviceIds) {
			for (Iterator<Map.Entry<Integer, ay>> iter =
					serviceIds.entrySet().iterator();
					iter.hasNext();) {
				Map.Entry<Integer, ay> entry = iter.next();
				if (entry.getValue().equals(definition)) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Finishes up by initiating actual service registration
	 */
	private void onResolutionOpenToRegister(r result,
											at open,
											ServiceJob job,
											ay service,
											bk userHandle,
											CorrelationID correlationId,
											az options,
											au.b responseListener) {
		getLogger().log(Level.FINEST, "In resolutionOpenToRegisterCb");
		if (job.isTerminated())
			return;

		if (!result.Z()) {
			// Verify the requested registration parts are on the opened
			// service
			if (!isValidRegistration(options, open)) {
				getLogger()
						.log(Level.INFO,
								"Service registration failed due to invalid service or registration parts");
				responseListener.a(new r(-1, "Invalid service",
						"ServiceManager", "BAD_ARGS", ""), open);
				return;
			}

			// Reserve Service IDs
			if (!reserveServiceIds(open, options.dB())) {
				// such service code already in use(register/open)
				getLogger()
						.log(Level.INFO,
								"Service registration failed because some service codes are already registered.");

				responseListener.a(new r(-1, "Invalid service",
						"ServiceManager", "BAD_ARGS", ""), open);
				return;
			}

			// Now register the service
			open.d(userHandle);

			if (open.dc() != at.b.RequestResponseContributor) {
				synchronized (lockObject) {
					// This is checked again under lockObject, so a cancel or deregistration cannot
					// slip in between the check and creating the pending registration.
					if (job.isTerminated()) {
						return;
					}
					startRegistration(open, userHandle, options,
							new au.b() {
								public void a(r result,
										at openedService) {
									responseListener.a(result,
											openedService);
								}
							});
					return;
				}
			}

			// Contributor services send no registration request; instead every operation id must
			// be authorized by the handle, and the failure message lists each id that is not.
			HashSet<Integer> unauthorizedIds = new HashSet<Integer>();

			for (int idx = 0; idx < open.numOperations(); ++idx) {
				final int sid = open.am(idx).aH();
				if (!userHandle.d(sid)) {
					unauthorizedIds.add(sid);
				}
			}

			if (!unauthorizedIds.isEmpty()) {
				StringBuilder errorMsg = new StringBuilder();
				errorMsg.append("Contribution Register Failure, Service Ids: ");
				boolean first = true;
				for (Iterator<Integer> i = unauthorizedIds.iterator(); i
						.hasNext();) {
					if (!first) {
						errorMsg.append(", ");
					}
					errorMsg.append(i.next());
					first = false;
				}
				errorMsg.append(" not Authorized");
				getLogger().log(Level.INFO, errorMsg.toString());
				responseListener.a(new r(-1, "Not Authorized",
						"ServiceManager", "NOT AUTHORIZED", null), open);
				return;
			}
		}
		responseListener.a(result, open);

	}

	/**
	 * All registrations will finish here.
	 */
	private void onRegisterComplete(r result,
									at open,
									ay service,
									CorrelationID correlationId,
									au.b responseListener) {
		getLogger().log(Level.FINEST, "In registerServiceCompeleteCb");
		et e = null;
		if (!result.Z()) {
			// An entry already in the map can only come from the union case, where extra parts
			// were added to a service this manager already published.
			at found = s(service);
			if (null != found) {
				//
				// service already open
				//
				assert(found == open);
				assert(open.db());
			} else {
				open.a(W.bC());
				if (this.listener != null) {
					this.listener.j(open);
				}

				// put the service in the map.
				synchronized (services) {
					services.put(service, open);
				}
			}
			e = com.zentaro.blpapi.impl.d.a(getContext(),
					REGISTERED_NAME, correlationId, service.toString());
			getLogger().log(Level.FINEST, "Creating Register Success event");
		}
		else {
			e = com.zentaro.blpapi.impl.d.b(
					getContext(), REGISTER_FAILURE_NAME, result.ac(),
					result.aa(), result.ad(), result
							.ab(), result.ae(),
					correlationId, service.toString());
			getLogger().log(Level.FINEST, "Creating Register Failure event");
		}
		if (e != null) {
			this.eventSink.a(e);
		}
		if (responseListener != null) {
			responseListener.a(result, open);
		}
	}

	void addConnectionForService(at service,
						int partsToRegister,
						com.zentaro.blpapi.impl.i connection) {
		ay serviceName = service.X();

		LinkedList<com.zentaro.blpapi.impl.i> serviceConnections =
			connectionsByService.get(serviceName);
		if (null == serviceConnections) {
			serviceConnections = new LinkedList<com.zentaro.blpapi.impl.i>();
			connectionsByService.put(serviceName, serviceConnections);
		}
		serviceConnections.add(connection);

		// update service subscribers
		int upstreamServiceId = 0;
		// When both bits are set, dg() replaces df(); 0 means neither bit was requested. For
		// example, parts 0x18 uses dg().
		if ((partsToRegister
			& 8) != 0) {
			upstreamServiceId = service.df();
		}
		if ((partsToRegister
				& 0x10) != 0) {
			upstreamServiceId = service.dg();
		}

		if (upstreamServiceId != 0) {
			ServiceSubscribers subscribers =
				subscribersByCode.get(upstreamServiceId);
			if (null == subscribers) {
				subscribers = new ServiceSubscribers();
				subscribers.service = serviceName;
				subscribersByCode.put(upstreamServiceId, subscribers);
			}
			subscribers.connections.add(connection);
		}
	}

	void removeConnectionForService(ay serviceName,
		com.zentaro.blpapi.impl.i connection) {

		LinkedList<com.zentaro.blpapi.impl.i> serviceConnections
			= connectionsByService.get(serviceName);

		if (serviceConnections != null) {
			serviceConnections.remove(connection);
			if (0 == serviceConnections.size()) {
				connectionsByService.remove(serviceName);
			}
		}

		// update service subscribers
		for (Iterator<Map.Entry<Integer, ServiceSubscribers>> i =
			subscribersByCode.entrySet().iterator();
			i.hasNext();) {
			Map.Entry<Integer, ServiceSubscribers> entry = i.next();
			ServiceSubscribers subscribers = entry.getValue();
			// Subscriber entries are dropped once their last connection goes, so b(int,
			// connection) then returns null.
			if (subscribers.service.equals(serviceName)) {
				subscribers.connections.remove(connection);
				if (subscribers.connections.isEmpty()) {
					i.remove();
				}
			}
		}
	}

	private void sendSubServiceCodeUpdate(az options,
									at open,
									com.zentaro.blpapi.impl.i connection) {
		assert (Thread.holdsLock(lockObject));
		// send sub service code to that connection
		az openOptions = open.dk();

		// Equal dC values mean there is nothing to send to this connection.
		if (openOptions.dC().equals(options.dC())) {
			return;
		}
		logger.log(Level.FINEST,
					"%1$s <- Sending sub service code update for service %2$s",
					new Object[] { connection, open.name() });
		aJ diff = options.b(openOptions);
		assert !(diff.ev().isEmpty() && diff.ew().isEmpty());

		this.comm
			.a(open.aH().intValue(), diff, connection);
	}

	private void onRegistrationPartialResponse(av.a status,
											   r result,
											   int partsToRegister,
											   Integer requestId,
											   az options,
											   at service,
											   int requestedRegistration,
											   com.zentaro.blpapi.impl.i connection) {

		synchronized (lockObject) {
			ay serviceName = service.X();
			RegistrationKey key = new RegistrationKey(serviceName,
				requestedRegistration);
			if (status == av.a.PARTIAL_SUCCESS) {
				// A partial success is recorded only while the request is still outstanding;
				// cancelled requests leave no trace.
				if (this.isRequestPending(key, requestId)) {
					this.addConnectionForService(
						service, partsToRegister, connection);
				}
				return;
			}

			// Completely handled
			if (!this.completeRequest(key, requestId)) {
				// cancelled
				getLogger().finer(
						"Ignore registration response for cancelled request "
						+ requestId);
				return;
			}

			if (status == av.a.SUCCESS) {
				// add connection to map registered connections for that service.
				LinkedList<com.zentaro.blpapi.impl.i> connections =
					registeredConnections.get(key);
				connections.add(connection);

				// report the current connections when bit 2 was requested
				if ((requestedRegistration
						& 2)
					!= 0) {
					et e =
						createConnectionsEvent(serviceName, connections);
					this.eventSink.a(e);
				}
				// The new connection also receives the current sub service codes if they differ
				// from those it was sent.
				sendSubServiceCodeUpdate(options, service, connection);
			}

			// Once the final answer arrives, the connection is dropped from the
			// partial-registration tracking.
			removeConnectionForService(serviceName, connection);
		}

		if (null != this.registrationListener) {
			this.registrationListener.a(result, service, connection);
		}
	}

	/**
	 * Applies the sub service code changes and sends them on every registered
	 * connection.
	 * @param snapShot
	 * @param open
	 */
	private void applySubServiceCodeUpdate(aJ snapShot,
										   at open) {
		assert (Thread.holdsLock(lockObject));
		az regOptions = open.dk();
		regOptions.a(snapShot);

		az openOptions = open.dk();
		aJ dif = openOptions.b(regOptions);
		// An empty difference sends nothing. The key uses the parts already registered, so only
		// connections of that exact registration receive the update.
		if (dif.ev().isEmpty() && dif.ew().isEmpty()) {
			return;
		}
		open.a(regOptions);
		RegistrationKey key = new RegistrationKey(open.X(),
				 openOptions.dB());

		LinkedList<com.zentaro.blpapi.impl.i> connections = this.registeredConnections.get(key);

		if (null == connections) {
			logger.log(Level.WARNING,
					   "User specified sub service code update cannot be applied for un-registered service %1$s",
				open.X().toString());
			return;
		}
		Iterator<com.zentaro.blpapi.impl.i> iter = connections.iterator();
		//send updatesubServiceCode
		while (iter.hasNext()) {
			this.comm
				.a(open.aH().intValue(), dif, iter.next());
		}

	}

		private void insertConnection(LinkedList<com.zentaro.blpapi.impl.i> registrations,
		com.zentaro.blpapi.impl.i connection, bk userHandle) {
		// Connections that the handle's A accepts go to the front, so resolveRegistration tries
		// them first.
		if (userHandle != null && userHandle.A(connection)) {
			registrations.addFirst(connection);
		}
		else {
			registrations.addLast(connection);
		}
	}

	private void insertConnections(LinkedList<com.zentaro.blpapi.impl.i> registrations,
		Set<com.zentaro.blpapi.impl.i> connections, bk userHandle) {
		Iterator<com.zentaro.blpapi.impl.i> iter = connections.iterator();
		while (iter.hasNext()) {
			insertConnection(registrations, iter.next(), userHandle);
		}
	}

	// -add the service to pending Registration, to resolve later
	private void startRegistration(at open,
								   bk userHandle,
								   az options,
								   au.b responeListener) {
		assert (Thread.holdsLock(lockObject));

		LinkedList<com.zentaro.blpapi.impl.i> copy = new LinkedList<com.zentaro.blpapi.impl.i>();

		// The pending list is built from the active connections and is consumed from the front as
		// requests are sent.
		insertConnections(copy, connections, userHandle);
		ay service = open.X();

		PendingRegistration pc = new PendingRegistration(open,
				copy, responeListener);

		this.pendingRegistrations.put(
			new RegistrationKey(service, options.dB()), pc);

		this.resolveRegistration(open, userHandle, options, responeListener);
	}

	private int sendRegisterSubscription(Integer requestId,
			ay service,
			at open,
			bk userHandle,
			az options,
			av.b resultListener,
			com.zentaro.blpapi.impl.i connection) {
		getLogger().log(Level.FINEST, "In sendRegisterSubscriptionService");

		int rc = this.comm
			.a(open, userHandle, options,
				resultListener, connection);
		// A failed send records nothing, which lets the caller try another connection; only a sent
		// request can later be completed or cancelled.
		if (rc != 0) {
			return rc;
		}
		// remember the pending request under (service, partsToRegister)
		// so that it can be cancelled later.
		RegistrationKey key = new RegistrationKey(
			service, options.dB());
		HashMap<Integer, ConnectionService> requestMap =
			registrationRequests.get(key);
		if (null == requestMap) {
			requestMap = new HashMap<Integer, ConnectionService>();
			registrationRequests.put(key, requestMap);
		}
		requestMap.put(
				requestId,
				new ConnectionService(connection, open));
		return 0;
	}

	private boolean isRequestPending(RegistrationKey key,
		Integer requestId) {
		HashMap<Integer, ConnectionService> id = this.registrationRequests.get(key);
		if (id == null) {
			return false;
		}
		return id.containsKey(requestId);
	}

	private boolean completeRequest(RegistrationKey key,
		Integer requestId) {
		HashMap<Integer, ConnectionService> id = this.registrationRequests.get(key);
		if (id == null) {
			return false;
		}
		if (id.remove(requestId) == null) {
			return false;
		}
		if (id.size() == 0) {
			this.registrationRequests.remove(key);
		}
		// When the last outstanding registration request finishes, pendingCallback runs once and
		// is then cleared.
		if (this.registrationRequests.isEmpty()
				&& this.pendingCallback != null) {
			if (getLogger().isLoggable(Level.FINEST)) {
				getLogger().finest(
						"No  more registration in progress, calling the call back");
			}
			this.pendingCallback.dY();
			this.pendingCallback = null;
		}
		return true;
	}

	private void ensureServiceManagerComm() {
		if (this.comm != null) {
			return;
		}

		O.d version =
			this.serviceConfig.bj();
		getLogger().log(Level.FINEST,
				"Loading ServiceManagerComm version = %1$s",
			version);

		// Only V2 and V3 create comm; for any other version comm stays null and only an error is
		// logged.
		if ((O.d.PROTOCOL_V3 == version)
				|| (O.d.PROTOCOL_V2 == version)) {
			this.comm = new aw(
					this.serviceConfig, this.instanceId);
		}
		else {
			getLogger().severe("protocol is nether V2 nor V3. Unknown protocol "
				+ version);
		}
	}

	public void stop() {
		this.jobManager.stop();
	}

	public void u(com.zentaro.blpapi.impl.i connection) {
		getLogger().log(Level.FINER,
				"ServiceManagerImpl::connectionActive(%1$s)",
				connection);
		synchronized (lockObject) {

			// comm is created lazily on the first active connection.
			this.ensureServiceManagerComm();
			// A duplicate notification for a connection already known is ignored.
			if (!this.connections.add(connection)) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger().log(Level.INFO,
							"%1$s --> connectionActive : Skipping duplicate nontification",
							connection);
				}
				return;
			}

			for (Map.Entry<RegistrationKey, PendingRegistration> entry:
				this.pendingRegistrations.entrySet()) {
				RegistrationKey key = entry.getKey();
				PendingRegistration pc = entry.getValue();
				// Keys that already succeeded somewhere are skipped here, because the loop below
				// sends them to the new connection.
				if (registeredConnections.containsKey(key)) {
					continue;
				}
				LinkedList<com.zentaro.blpapi.impl.i> copy = pc.getConnections();
				insertConnection(copy, connection, pc.getService().dj());

				// A size of one with no request in flight means earlier attempts used up every
				// candidate, so this new connection restarts resolution for that key.
				if (copy.size() == 1
						&& !this.registrationRequests.containsKey(key)) {
					final at service = pc.getService();
					final az registrationOptions =
						service.dk();

					registrationOptions.setPartsToRegister(key.flags);
					this.resolveRegistration(
						service, service.dj(),
						registrationOptions, pc.getCallback());
				}
			}

			// send the already registered services over the new connection
			for (Map.Entry<RegistrationKey, LinkedList<com.zentaro.blpapi.impl.i>>
				serviceRegistration:
					this.registeredConnections.entrySet()) {
				getLogger().log(Level.FINER,
						   "sendRegistrationRequest for already registered service %1$s",
						   serviceRegistration.getKey());

				RegistrationKey key = serviceRegistration.getKey();
				// Re-sends use the partial-response handler, so the user callback is not invoked
				// again for registrations it already heard about.
				sendRegistrationRequestToConnection(s(key.service),
						key.flags, connection);
			}
		}//end synchronized

	}

	public void a(com.zentaro.blpapi.impl.i connection) {
		getLogger().log(Level.FINER,
				"ServiceManagerImpl::connectionActive(%1$s)",
				connection);
		synchronized (lockObject) {
			// A down notice for an unknown connection is ignored.
			if (!this.connections.remove(connection)) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger().log(Level.INFO,
							"%1$s --> connectionDown : Skipping down from unknown connection",
							connection);
				}
				return;
			}
			// Remove the connection from every registration
			for (Map.Entry<RegistrationKey, LinkedList<com.zentaro.blpapi.impl.i>>
					services:
						this.registeredConnections.entrySet()) {
				getLogger().log(Level.FINER,
						"Removing Connection %1$s for service %2$s",
						new Object[]{connection, services.getKey()});
				// An emptied list stays in registeredConnections, so the next connection passed to
				// u is sent this registration again.
				LinkedList<com.zentaro.blpapi.impl.i> list = services.getValue();
				RegistrationKey key = services.getKey();
				// report the remaining connections when bit 2 was registered
				if (list.remove(connection) &&
						(key.flags & 2) != 0) {
					et e =
						this.createConnectionsEvent(
							key.service, list);
					this.eventSink.a(e);
				}
			}
		}
	}

	private et createConnectionsEvent(ay service,
												 List<com.zentaro.blpapi.impl.i> connections) {
		List<String> serverHostNames = new ArrayList<String>();
		for (Iterator<com.zentaro.blpapi.impl.i> c = connections.iterator(); c.hasNext();) {
			serverHostNames.add(this.serviceConfig
				.l(c.next()).toString());
		}
		return this.statusNotifier.a(getContext(), service, serverHostNames);
	}

	/**
	 * Send Registration for these service to connection
	 *
	 * @param openedService The service that is open
	 * @param partsToRegister Parts of the service to be registered
	 * @param connection Connection on which this service is sent
	 */

	private void sendRegistrationRequestToConnection(at openedService,
													 int partsToRegister,
													 com.zentaro.blpapi.impl.i connection) {
		assert (Thread.holdsLock(lockObject));

		final ay service = openedService.X();

		final Integer requestId = getNextRequestId();

		final az options = openedService.dk();
		// The options are set to the parts of the registration being repeated, and that same mask
		// keys the response.
		options.setPartsToRegister(partsToRegister);

		av.b cb = new av.b() {
			public void a(av.a s,
					r result, int parts) {
				onRegistrationPartialResponse(s, result,
						parts, requestId, options, openedService,
								 partsToRegister,
						connection);
			}
		};

		sendRegisterSubscription(requestId, service, openedService,
					 openedService.dj(), options, cb, connection);
	}

	//
	// requires: called within synchronized block
	//
	private void resolveRegistration(at openedService,
									 bk receiverHandle,
									 az options,
									 final au.b responseListener) {

		final ay service = openedService.X();

		PendingRegistration pendingRegistration = this.pendingRegistrations.get(
			new RegistrationKey(service,
				options.dB()));

		if (null == pendingRegistration) {
			return;
		}

		List<com.zentaro.blpapi.impl.i> connections = pendingRegistration.getConnections();
		// try the connections in turn until one request is sent
		int sendResult = 1;
		// Connections are taken from the front and dropped even when their send fails, so the list
		// shrinks to empty when no send succeeds. Only one request is sent here; the remaining
		// connections are sent to by completeRegistration after the first SUCCESS.
		while (sendResult != 0 && connections.size() > 0) {

			final Integer requestId = getNextRequestId();
			final com.zentaro.blpapi.impl.i connection = connections.remove(0);
			av.b cb = new av.b() {
				public void a(av.a s,
						r result,
						int partsToRegister) {
					onRegistrationResponse(s, result, partsToRegister,
							requestId, service, openedService, receiverHandle,
							options, connection, responseListener);
				}
			};
			sendResult = sendRegisterSubscription(requestId, service,
					openedService, receiverHandle, options, cb, connection);
		}

		if (sendResult != 0) {
			getLogger().warning(
					"Could not send Registration Request over any connection");
		}
	}

	//
	// Handle the registration response
	//
	private void onRegistrationResponse(av.a status,
										r result,
										int int2,
										Integer requestId,
										ay service,
										at open,
										bk userHandle,
										az options,
										com.zentaro.blpapi.impl.i connection,
										au.b callback) {
	   if (getLogger().isLoggable(Level.FINEST)) {
		  getLogger().finest("handleRegistrationResponse called");
		   }

		synchronized (lockObject) {
			RegistrationKey key = new RegistrationKey(
				service, options.dB());

			if (status == av.a.PARTIAL_SUCCESS) {
				if (this.isRequestPending(key, requestId)) {
					this.addConnectionForService(open, int2, connection);
				}
				return;
			}

			// Completely handled
			if (!this.completeRequest(key, requestId)) {
				//cancelled
				getLogger().finer(
						"Ignore registration response for cancelled request "
						+ requestId);
				return;
			}

			LinkedList<com.zentaro.blpapi.impl.i> connections = this.registeredConnections.get(key);

			boolean firstTime = false;

			// The user callback fires only for the first definitive answer on a key, when nothing
			// is yet registered and the send did not fail; FAILED_TO_SEND is never reported to the
			// user because another connection is tried instead.
			if (connections == null
				&& status != av.a.FAILED_TO_SEND) {
				if (status != av.a.SUCCESS) {
					getLogger()
							.log(Level.SEVERE,
									 "Service Register Failed for %1$s WithDetailedResult = %2$sOn Connection %3$s",
									 new Object[] {service, result, connection});
				}
				callback.a(result, open);
				firstTime = true;
			}

			this.removeConnectionForService(service,
								  connection);

			if (status != av.a.SUCCESS
				&& status != av.a.FAILED_TO_SEND) {
				getLogger()
						.log(Level.FINER,
								 "Erasing serviceName %1$s from pendingRegistration Map."
								 + "Registration failed with result code not"
								 + "FAILED_TO_SEND. result: %2$s",
								 new Object[] {service, result.toString()});

				pendingRegistrations.remove(key);
				// Service ids are released only on the first answer, so ids still backing earlier
				// successful connections of this key stay reserved.
				if (firstTime) {
					this.releaseServiceIds(open, options.dB());
				}
				if (null != registrationListener) {
					this.registrationListener.a(result, open, connection);
				}
				return;
			}

			if (status == av.a.SUCCESS) {
				// add connection to map registered connections for that service.
				connections = this.registeredConnections.get(key);
				if (null == connections) {
					connections = new LinkedList<com.zentaro.blpapi.impl.i>();
					this.registeredConnections.put(key, connections);
				}
				connections.add(connection);

				if (firstTime) {
					applyRegistrationParts(open, options);
				}

				// report the current connections when bit 2 was requested
				if ((options.dB()
					& 2) != 0) {
					et e =
						createConnectionsEvent(service, connections);
					this.eventSink.a(e);
				}

				completeRegistration(service, open, userHandle, options, callback);
			}
			else {
				//failed to send: try the next connection
				resolveRegistration(open, userHandle, options, callback);
			}
		}// end synchronized

		if (null != this.registrationListener) {
			this.registrationListener.a(result, open, connection);
		}
	}

	/**
	 * Sends the registration over the remaining pending connections.
	 */
	private void completeRegistration(ay service,
									  at open,
									  bk userHandle,
									  az options,
									  au.b callback) {

		RegistrationKey key =
			new RegistrationKey(service, options.dB());
		PendingRegistration pendingRegistration = this.pendingRegistrations.get(key);
		if (null == pendingRegistration) {
			return;
		}

		// Send subscription to each of the connection
		List<com.zentaro.blpapi.impl.i> connections = pendingRegistration.getConnections();
		// Send results are not retried here; the pending entry is removed afterwards, so later
		// connections are handled through registeredConnections in u.
		while (connections.size() > 0) {
			final com.zentaro.blpapi.impl.i connection = connections.remove(0);
			final Integer requestId = getNextRequestId();
			av.b resultListener =
					new av.b() {
				public void a(av.a status,
									 r result,
									 int int2) {
					onRegistrationResponse(status, result, int2, requestId,
							service, open, userHandle, options, connection,
							callback);
				}
			};
			sendRegisterSubscription(requestId, service, open, userHandle, options,
					resultListener, connection);
		}

		this.pendingRegistrations.remove(key);
	}

	private void cancelOpenRequest(final int requestId) {
		this.schemaDownloader.S(requestId);
	}

	public void f(List<CorrelationID> canceledUserRequests)
	{
		// Each correlation id is cancelled on its own; ids with no pending request are skipped.
		for (Iterator<CorrelationID> i = canceledUserRequests.iterator();
			 i.hasNext();) {
			cancel(i.next());
		}
	}

	public void cancel(CorrelationID correlationId)
	{
		PendingRequest pendingRequest = null;
		this.requestLock.lock();
		try {
			pendingRequest = this.correlationRequests.get(correlationId);
		} finally {
			this.requestLock.unlock();
		}

		if (null != pendingRequest) {
			this.jobManager.cancelJob(
					pendingRequest.getRequestId(),
					pendingRequest.getService());
		}
	}

	public void a(au.c listener) {
		this.registrationListener  = listener;
	}

	public boolean a(String serviceName,
		au.a listener) {
		logger.log(Level.FINE,"Deregistering service %1$s", new Object[]{serviceName});

		ay serviceNameObj = new ay(serviceName);
		et e = null;
		boolean serviceExisted = false;
		at open = null;
		synchronized (lockObject) {

			// cancel pending registration jobs of this service
			ArrayList<ServiceJob> jobArray = new ArrayList<ServiceJob>();
			this.jobManager.collectRegistrationJobs(jobArray, serviceNameObj);
			logger.log(Level.FINE, "Canceled job number " + jobArray.size());
			if (jobArray.size() > 0) {
				serviceExisted = true;
			}
			// This range covers every key of this service whose flags lie from 0 up to
			// Integer.MAX_VALUE - 1.
			this.pendingRegistrations.subMap(
					new RegistrationKey(serviceNameObj, 0),
					new RegistrationKey(serviceNameObj,
							Integer.MAX_VALUE)).clear();
			this.connectionsByService.remove(serviceNameObj);
			for (Iterator<Map.Entry<Integer, ServiceSubscribers>> i =
				subscribersByCode.entrySet().iterator();
				i.hasNext();) {
				Map.Entry<Integer, ServiceSubscribers> entry = i.next();
				ServiceSubscribers subscribers = entry.getValue();
				if (subscribers.service.equals(serviceNameObj)) {
					i.remove();
				}
			}
			this.releaseServiceIdsFor(serviceNameObj);

			// remove actual service entries from the registration
			open = this.services.get(serviceNameObj);
			// A service opened only for subscribing is refused; false is returned and the listener
			// is not called.
			if (open != null && !open.db()) {
				logger.severe("Deregister a non-publisher service "
					   + serviceNameObj);
				return false;
			}

			this.services.remove(serviceNameObj);

			// drop registration requests still in progress
			for (Iterator<Map.Entry<RegistrationKey, HashMap<Integer, ConnectionService>>> i =
				registrationRequests.subMap(
					new RegistrationKey(serviceNameObj, 0),
					new RegistrationKey(serviceNameObj, Integer.MAX_VALUE)).entrySet().iterator();
				i.hasNext();) {
				Map.Entry<RegistrationKey, HashMap<Integer, ConnectionService>> entry = i.next();
				// Removing the in-flight entries means completeRequest later returns false, so
				// responses that arrive afterwards are ignored.
				i.remove();

				serviceExisted = true;
				for (Iterator<ConnectionService> ri =
					entry.getValue().values().iterator();
					ri.hasNext();) {
					ConnectionService request = ri.next();
					open = request.service;
					comm.a(
						open,
						entry.getKey().flags,
						request.connection);
				}
			}

			// drop completed registrations
			for (Iterator<Map.Entry<RegistrationKey, LinkedList<com.zentaro.blpapi.impl.i>>> i =
				  registeredConnections.subMap(
					  new RegistrationKey(serviceNameObj, 0),
					  new RegistrationKey(serviceNameObj, Integer.MAX_VALUE)).entrySet().iterator();
				  i.hasNext();) {
				Map.Entry<RegistrationKey, LinkedList<com.zentaro.blpapi.impl.i>> entry = i.next();

				i.remove();

				serviceExisted = true;
				for (Iterator<com.zentaro.blpapi.impl.i> ci = entry.getValue().iterator(); ci.hasNext();) {
					comm.a(open, entry.getKey().flags, ci.next());
				}
			e = com.zentaro.blpapi.impl.d.a(getContext(),
					DEREGISTERED_NAME, new CorrelationID(), serviceName);
				}
		}// end synchronized
		// The listener and the event sink are called after lockObject is released.
		listener.b(open);
		if (e != null) {
			this.eventSink.a(e);
		}
		if (!serviceExisted) {
			logger.info("Deregister the service that is not registered nor in pending registraion");
		}
		return serviceExisted;
	}

	public boolean b(ay service, com.zentaro.blpapi.impl.i connection) {
		synchronized (lockObject) {

			LinkedList<com.zentaro.blpapi.impl.i> connections = this.connectionsByService.get(service);
			return connections != null && connections.contains(connection);
		}
	}

	public ay b(int upstreamServiceId, com.zentaro.blpapi.impl.i connection) {
		synchronized (lockObject) {
			ServiceSubscribers subscribers = this.subscribersByCode.get(upstreamServiceId);
			if (null == subscribers) {
				return null;
			}

			if (subscribers.connections.contains(connection)) {
				return subscribers.service;
			}
			return null;
		}
	}

	public void a(ay service, aJ diff) {

		logger.finest(String.format(
			"sendSubServiceCodeStatus for service %1$s",
			service));

		synchronized (lockObject) {
			// update subServiceCodeRange if service is registered
			at open = this.s(service);

			if (open == null) {
				logger.warning(
					String.format("Cannot change SubServiceCode on "
						+ "service %1$s which is not yet registered.",
						service));
				// Changing sub service codes requires a service this manager publishes; a missing
				// df only gives a warning.
				throw new IllegalStateException("SubServiceCode update on a not registered service " + service);
			}
			if (!open.db()) {
				logger.warning(String.format("Cannot change SubServiceCode on "
						+ "service %1$s which is not a publisher.",
						service));
				throw new IllegalStateException("SubServiceCode update on a non publisher service " + service);
			}

			if (open.df() == null) {
				logger.log(Level.WARNING,
					String.format("User specified sub service codes "
							+ "may not be applicable for service %1$s "
							+ "because the service may not support this feature. "
							+ "Reason: missing subscriberResolutionServiceId",
							open.name()));
			}
			this.applySubServiceCodeUpdate(diff, open);
		}
	}

	private boolean matchesServiceId(int codeSearched, at open) {
		// matching services[serviceIdentifier]
		if (open.aH().intValue() == codeSearched) {
			return true;
		}
		// matching the service's other ids
		if (open.dn().contains(codeSearched)) {
			return true;
		}

		if ((open.df() != null)
				&& (open.df().intValue() == codeSearched)) {
			return true;
		}

		if ((open.dg() != null)
				&& (open.dg().intValue() == codeSearched)) {
			return true;
		}
		return false;
	}
	/**
	* Returns the services that use the given service id.
	*/
	public List<at> ap(int publisherType)
	{
		ArrayList<at> serviceList = new ArrayList<at>();
		synchronized (services) {
			// For at.mM the allServices list itself is returned, not the filtered result.
			if (publisherType == at.mM.intValue()) {
				return this.allServices;
			}

			Iterator<at> iterator = services.values().iterator();
			while (iterator.hasNext()) {
				at s = iterator.next();
				if (this.matchesServiceId(publisherType, s)) {
					serviceList.add(s);
				}
			}
		}
		return serviceList;
	}

	/**
	 * Job callback for invoking next request, if any, pending on this service.
	 */
	public interface JobDoneCallback {
		void onJobDone();
	}

	/**
	 * Job callback to cancel a running job.
	 */
	public interface JobCancelCallback {
		void onCancel();
	}

	/**
	 * Job runnable.
	 */
	public interface JobRunner {
		void run(ServiceJob job, au.b cb);
	}
	static class ServiceStatusNotifier implements au.e {
		public et a(ah context,
				ay service, List<String> serverAddresses) {
			// The addresses come from serviceConfig.l for each connection, and the event carries a
			// new CorrelationID.
			String[] serverAddressArray = serverAddresses
					.toArray(new String[0]);
			return C
					.a(
							Event.EventType.SERVICE_STATUS,
							com.zentaro.blpapi.impl.d.a(
									context, service.toString(),
									serverAddressArray, new CorrelationID()));
		}
	}
}
