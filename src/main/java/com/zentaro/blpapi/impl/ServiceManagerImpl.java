/*
 * Opens and registers services for a session and tracks which connections each registration
 * reached. Open and register calls become jobs in a ServiceJobManager, which runs the jobs that
 * share a queue (picked by service hash) one at a time. Each job fetches a definition through
 * schemaDownloader and, for a registration, checks the parts, reserves ids and sends requests
 * through comm. Maps guarded by lockObject hold the registrations still to try, the requests
 * awaiting answers, the connections that succeeded and the partial successes. Connection up and
 * down calls replay or prune registrations, completions post status events and call the caller's
 * listener, and correlationRequests lets cancel find a job.
 */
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

public class ServiceManagerImpl implements ServiceManager
{
	/**
	 * Turns a ResubscribeListener notification into cancellation of user requests on the owning
	 * manager; only the invalidate list is used, and the resubscribe headers are ignored.
	 */
	final static class ServiceCancelAdapter implements ResubscribeListener {
		private ServiceManager owner;
		public ServiceCancelAdapter(ServiceManager owner) {
			this.owner = owner;
		}
		@Override
		public void onCancel(List<CorrelationID> invalidate,
				List<PacketHeader> resubscribe) {
			owner.cancelSubscriptions(invalidate);
		}
	}
		
	/**
	 * A registration that has not yet reached every connection. The connection list is live state:
	 * resolveRegistration and completeRegistration take connections off its front, and
	 * onConnectionUp appends new ones to it.
	 */
	private static class PendingRegistration {
		private ServiceImpl service;
		private ResponseListener callback;
		private LinkedList<Connection3> connections;
		public PendingRegistration(ServiceImpl service,
				LinkedList<Connection3> connections, ResponseListener callback) {
			this.service = service;
			this.callback = callback;
			this.connections = connections;
		}
		public ServiceImpl getService() {
			return service;
		}
		public ResponseListener getCallback() {
			return callback;
		}
		public LinkedList<Connection3> getConnections() {
			return connections;
		}
	}

	/**
	 * ServiceJob In flight open/register service request to be executed
	 * asynchronously.
	 */
	final static class ServiceJob {
		/**
		 * Besides naming the job in messages, this name's hashCode chooses the queue the job runs
		 * in, so every job for one service runs in submission order.
		 */
		final CaseInsensitiveName service;
		final int jobId;
		final String description;
		final JobRunner runner;
		final ResponseListener callback;
		final JobDoneCallback doneCallback;
		/**
		 * Left non-final and may be null; registerService passes null, which changes how cancel
		 * finishes a running job.
		 */
		JobCancelCallback cancelCallback;
		/**
		 * Holds a JobState ordinal so that start, cancel and onComplete, possibly on different
		 * threads, move the job only by compareAndSet. The transitions are IDLE to RUNNING to
		 * COMPLETED, IDLE to CANCELLED to COMPLETED, and RUNNING to CANCELLED to COMPLETED.
		 */
		final AtomicInteger state;

		private enum JobState {
			IDLE, RUNNING, CANCELLED, COMPLETED
		}

		public ServiceJob(int jobId, CaseInsensitiveName service,
				String description, JobRunner runner,
				ResponseListener callback, JobCancelCallback cancelCallback,
				JobDoneCallback doneCallback) {
			this.service = service;
			this.jobId = jobId;
			this.description = description;
			this.runner = runner;
			this.callback = callback;
			this.cancelCallback = cancelCallback;
			this.doneCallback = doneCallback;
			// Every job begins IDLE, so the first of start or cancel to run decides whether the
			// runner is invoked at all.
			this.state = new AtomicInteger(JobState.IDLE.ordinal());
			assert this.runner != null;
			assert this.doneCallback != null;
		}

		/**
		 * Wins the IDLE to RUNNING race and hands the runner a wrapper listener, so the runner's
		 * result passes through onComplete's state check before it reaches the user callback and
		 * the queue advances.
		 */
		public void start() {
			if (this.state.compareAndSet(JobState.IDLE.ordinal(),
					JobState.RUNNING.ordinal())) {
				ResponseListener cb = new ResponseListener() {
					@Override
					public void onResponse(final Result result,
							final ServiceImpl service) {
						onComplete(result, service);
					}
				};
				this.runner.run(this, cb);
			} else {
				// Losing the compareAndSet means cancel got there first while the job waited in
				// its queue. The job is marked COMPLETED without running, and doneCallback still
				// runs so runNext removes it and the queue moves on.
				assert this.state.get() == JobState.CANCELLED.ordinal();
				this.state.set(JobState.COMPLETED.ordinal());
				this.doneCallback.onJobDone();
			}
		}

		/**
		 * Accepts the result only from RUNNING or CANCELLED. A job already COMPLETED, for example
		 * one that cancel finished with an interrupted result, drops the late runner response, so
		 * the callback is not called a second time from here.
		 */
		private void onComplete(Result result, ServiceImpl service) {
			if (this.state
					.compareAndSet(JobState.RUNNING.ordinal(),
							JobState.COMPLETED.ordinal())
					|| this.state.compareAndSet(JobState.CANCELLED.ordinal(),
							JobState.COMPLETED.ordinal())) {
				finish(result, service);
			}
		}

		/**
		 * The user callback runs before doneCallback, so the next job in this queue starts only
		 * after the listener has returned.
		 */
		private void finish(Result result, ServiceImpl service) {
			if (this.callback != null) {
				this.callback.onResponse(result, service);
			}
			this.doneCallback.onJobDone();
		}

		/**
		 * IDLE: the job becomes CANCELLED and the callback hears at once; doneCallback is left to
		 * start. RUNNING: the job becomes CANCELLED, and the cancelCallback is asked to stop the
		 * work if there is one; otherwise the job is finished here. A job already CANCELLED or
		 * COMPLETED is left unchanged.
		 */
		public void cancel() {
			if (this.state
					.compareAndSet(JobState.IDLE.ordinal(),
							JobState.CANCELLED.ordinal())) {
				if (this.callback != null) {
					final String message = String
							.format("Job %1$s for service %2$s abandoned",
									this.description, this.service);
					// The service argument is null because nothing was opened, and doneCallback is
					// not called here; the queue moves on only when this job later reaches start
					// or is removed from its queue.
					this.callback.onResponse(new Result(1, message,
							"ServiceManager", "CANCELED", null), null);

				}
			} else if (this.state.compareAndSet(JobState.RUNNING.ordinal(),
					JobState.CANCELLED.ordinal())) {
				// With a cancelCallback the job stays CANCELLED, and the runner's eventual
				// response still goes through onComplete, which then completes the job and
				// advances the queue.
				if (this.cancelCallback != null) {
					this.cancelCallback.onCancel();
				} else if (this.state.compareAndSet(JobState.CANCELLED.ordinal(),
						JobState.COMPLETED.ordinal())) {
					// Reached only when there is no cancelCallback and this thread wins the move
					// from CANCELLED to COMPLETED over a concurrent onComplete. The interrupted
					// result goes through finish, so the queue still advances.
					final String message = String
							.format("Active Job %1$s for service %2$s interrupted",
									this.description, this.service);

					this.finish(new Result(1, message, "ServiceManager",
							"CANCELED", null), null);
				}
			}
		}

		public final CaseInsensitiveName getService() {
			return this.service;
		}

		public final String getDescription() {
			return this.description;
		}

		public final int getJobId() {
			return this.jobId;
		}

		/**
		 * Registration callbacks poll this between asynchronous steps, so a cancelled job stops
		 * before it reserves ids or sends requests.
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
		/**
		 * The head of each list is the job that is running or about to start, and the rest wait
		 * behind it. Lists are changed only while the lock is held.
		 */
		List<List<ServiceJob>> queues;
		Logger logger;
		/**
		 * Read and written under lock; once it leaves RUNNING, submit rejects new jobs and runNext
		 * stops starting queued ones.
		 */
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

		/**
		 * Runs from a job's doneCallback. It removes the queue head, which must be the job that
		 * just finished, and takes the new head. The new head is started outside the lock, because
		 * start calls straight into the runner and callbacks.
		 */
		private void runNext(final int queueId) {
			ServiceJob nextJob = null;
			List<ServiceJob> queue = this.queues.get(queueId);
			boolean isRunning = false;
			ServiceJob lastJob = null;
			this.lock.lock();
			try {
				// The state is read in the same locked section as the removal, so a concurrent
				// stop either sees the finished job gone or sees this call skip the next start.
				isRunning = (ManagerState.RUNNING == this.state);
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
			// While the manager is stopping, a next job is left unstarted; cancelPending has
			// already removed non-head jobs, so usually none remains.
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
		public void submit(int jobId, final CaseInsensitiveName service,
				String description, JobRunner runner,
				JobCancelCallback cancelCallback,
				final ResponseListener callback) {
			// floorMod keeps the index in range for negative hashes; for example, hash -5 with 4
			// queues gives queue 3, where % would give -1. Different services whose hashes fall in
			// the same queue also wait for each other.
			int queueId = Math.floorMod(service.hashCode(), this.queues.size());
			this.logger
					.log(Level.FINEST,
							"Adding Job %1$s for service %2$s to queue : %3$d",
							new Object[] { description, service, queueId });
			// Captures queueId so the finishing job advances exactly the queue it was added to.
			JobDoneCallback doneCallback = new JobDoneCallback() {
				public void onJobDone() {
					runNext(queueId);
				}
			};
			ServiceJob job = new ServiceJob(jobId, service, description,
					runner, callback, cancelCallback, doneCallback);
			List<ServiceJob> queue = this.queues.get(queueId);
			ServiceJob pendingJob = null;
			// Submission blocks on the same lock as stop, runNext and cancelJob, so the state
			// check and the add happen as one step.
			this.lock.lock(); // this method will block
			try {
				// Rejected jobs are neither queued nor started. The lock is released around the
				// callback and taken again before return, so the unlock in finally stays balanced.
				if (ManagerState.RUNNING != this.state) {
					if (callback != null) {
						// the callback is invoked without holding the lock
						this.lock.unlock();
						String message = null;
						try {
							message = "Job " + description + " for service "
									+ service + "cannot be submitted";
							this.logger.finer(message);
							callback.onResponse(new Result(1, message,
									"ServiceManager"), null);
						} finally {
							this.lock.lock();
						}
					}
					return;
				}
				// The job is added before any start decision; this is how runNext later finds it.
				queue.add(job);
				// Any other job already in the list means the head is running or about to start,
				// so this job waits; runNext starts it when its turn comes.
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
			// Only the job that became the head of an empty queue is started from submit; started
			// outside the lock like every other callback path.
			job.start();
		}

		/**
		 * The first caller moves RUNNING to STOPPING, cancels everything queued, then sets STOPPED
		 * and wakes waiters. A caller that arrives during STOPPING waits until STOPPED, and a call
		 * on a stopped manager returns at once.
		 */
		public void stop() {
			this.lock.lock(); // this method will block
			try {
				if (ManagerState.RUNNING == this.state) {
					this.state = ManagerState.STOPPING;
					this.cancelPending();
					this.state = ManagerState.STOPPED;
					this.stoppedCondition.signalAll();
				} else if (ManagerState.STOPPING == this.state) {
					// Loops because a condition wait can wake without a signal; the method returns
					// only after the stopping thread sets STOPPED.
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
			// runNext, later for a head that is still finishing or waiting on its runner.
			assert this.lock.isHeldByCurrentThread();
			// Both phases take the jobs out or cancel them while state is STOPPING, so runNext,
			// triggered by a head finishing mid-way, cannot start a queued job. The method must
			// end with the lock held again, because stop's finally unlocks it.
			List<ServiceJob> canceledJobs = new ArrayList<ServiceJob>();
			for (int queue = 0; queue < this.queues.size(); ++queue) {
				List<ServiceJob> q = this.queues.get(queue);
				// Removing index 1 repeatedly leaves only the head; for example, a queue [A, B, C]
				// yields B then C, and A stays.
				while (q.size() > 1) {
					ServiceJob removed = q.remove(1);
					assert (ServiceJob.JobState.IDLE.ordinal() == removed.state
							.get());
					canceledJobs.add(removed);
				}
			}
			for (int queue = 0; queue < this.queues.size(); ++queue) {
				List<ServiceJob> q = this.queues.get(queue);
				// Heads are cancelled one queue at a time with the lock dropped, because cancel
				// may call user callbacks and runNext, which takes this lock.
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
			}
			// The removed jobs are cancelled last and outside the lock. Each is still IDLE, so
			// each gets the abandoned result through its callback; they are no longer queued, so
			// nothing starts them afterwards.
			this.lock.unlock();
			try {
				for (ServiceJob canceled : canceledJobs) {
					canceled.cancel();
				}
			} finally {
				this.lock.lock();
			}
		}

		/**
		 * Searches only the queue chosen by the service's hash and matches on jobId. A match that
		 * is not at the head is taken out so it never starts, while the head stays for runNext to
		 * remove after it finishes.
		 */
		public void cancelJob(Integer requestId, CaseInsensitiveName service) {
			int queueId = Math.floorMod(service.hashCode(), this.queues.size());
			this.logger
					.log(Level.FINEST,
							"Canceling Job ID %1$d for service %2$s from queue : %3$d",
							new Object[] { requestId, service, queueId });
			List<ServiceJob> queue = this.queues.get(queueId);
			this.lock.lock(); // this method will block
			try {
				for (ServiceJob job : queue) {
					// requestId is unboxed for this comparison.
					if (job.getJobId() == requestId) {
						// The head stays in the queue because its doneCallback, run by start or
						// finish, removes the first element through runNext.
						if (job != queue.get(0)) { // the head job stays queued
							queue.remove(job);
						}
						this.lock.unlock(); // cancel without holding the lock
						try {
							job.cancel();
						} finally {
							this.lock.lock(); // relock
						}
						// Stops iterating right after the match: the queue may have changed while
						// the lock was released, and the for-each iterator must not be used again
						// after queue.remove.
						break;
					}
				}
			} finally {
				this.lock.unlock();
			}
		}

		/**
		 * Gathers, under the lock, every job in the service's queue that is a registerService job
		 * for this exact service, then cancels each entry of jobArray outside the lock, including
		 * any the caller put there. The cancelled jobs stay queued; as each reaches the head,
		 * start or finish completes it and advances the queue.
		 */
		public void collectRegistrationJobs(ArrayList<ServiceJob> jobArray,
				CaseInsensitiveName service) {

			int queueId = Math.floorMod(service.hashCode(), this.queues.size());
			this.logger
					.log(Level.FINEST,
							"Canceling Registration Job for service %1$s from queue : %2$d",
							new Object[] { service, queueId });
			List<ServiceJob> queue = this.queues.get(queueId);
			this.lock.lock(); try {
				for (ServiceJob job : queue) {
					// Matching relies on the description string registerService passes to submit,
					// so open jobs for the same service are left alone.
					if (job.getDescription().equals("registerService")
							&& job.getService().equals(service)) {
						jobArray.add(job);
					}
				}

			} finally { this.lock.unlock(); }
			for (ServiceJob job : jobArray) {
				job.cancel();
			}

		}
	}

	// connection and service of a pending registration request
	private static class ConnectionService {
		/**
		 * The connection a registration request went out on and the service it registers;
		 * registerListener uses both to send a service event when it drops the request.
		 */
		public Connection3 connection;
		public ServiceImpl service;

		public ConnectionService(Connection3 connection,
				ServiceImpl service) {
			this.connection = connection;
			this.service = service;
		}
	}

	/**
	 * Identifies a registration by service name and part bits. The TreeMaps below find keys
	 * through keyComparator, not through equals and hashCode.
	 */
	private static class RegistrationKey {
		public CaseInsensitiveName service;
		public int flags;

		public RegistrationKey(CaseInsensitiveName service, int flags) {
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
		    // Consistent with equals: equal service and flags give equal sums.
		    return this.service.hashCode() + this.flags;
		}
	}

	/**
	 * Orders keys by service string, then by flags, so all keys of one service sit together;
	 * registerListener depends on this when it takes subMap ranges from flags 0 to
	 * Integer.MAX_VALUE. For example, (svc, 2) < (svc, 6) < (svd, 0).
	 */
	private static class RegistrationKeyComparator implements Comparator {
		public int compareKeys(RegistrationKey a,
				RegistrationKey b) {
			int result = a.service.toString().compareTo(b.service.toString());
			if (0 != result) {
				return result;
			}
			// Ties on service are broken by the numeric difference of the flags; for example, 2
			// and 6 give -4, so parts 2 sort first.
			return a.flags - b.flags;
		}

		public int compare(Object arg0, Object arg1) {
			return compareKeys((RegistrationKey)arg0,
				(RegistrationKey)arg1);
		}
	}

	/**
	 * Message names for the status events this manager posts for open, register and deregister
	 * outcomes.
	 */
	private static final Name OPENED_NAME = Name.getName("ServiceOpened");
	private static final Name OPEN_FAILURE_NAME = Name
			.getName("ServiceOpenFailure");
	private static final Name REGISTERED_NAME = Name
			.getName("ServiceRegistered");
	private static final Name REGISTER_FAILURE_NAME = Name
			.getName("ServiceRegisterFailure");
	private static final Name DEREGISTERED_NAME = Name
			.getName("ServiceDeregistered");
	/**
	 * One random group id per manager, used for every registration whose options carry no group id
	 * or an empty one.
	 */
	private final String groupId = ServiceRegistrationOptions.UuidGenerator.randomId();
	private Logger logger;
	// read and written from several threads, so a concurrent map is used.
	private final ConcurrentHashMap<CaseInsensitiveName, ServiceImpl> services;
	/**
	 * Records which service reserved each id; it is guarded by synchronizing on the map itself in
	 * the reserve and release methods.
	 */
	private final HashMap<Integer, CaseInsensitiveName> serviceIds; // service
																	// code ->
																	// service
																	// definition
																	// name
	private final ServiceJobManager jobManager;
	/**
	 * Fetches service definitions for both opens and registrations; its cancel takes the same
	 * request id that fetch was given.
	 */
	private final ServiceDefinitionFetcher schemaDownloader;
	/**
	 * Created lazily by ensureServiceManagerComm on the first connection up, so registration sends
	 * depend on a connection having come up first.
	 */
	private MessageSender comm;
	private final PlatformProxy serviceConfig;
	private final SubscriptionFactory statusNotifier;
	/**
	 * Run once by completeRequest when no registration request is left in flight, then cleared.
	 */
	private RegistrationsIdleCallback pendingCallback = null;
	/**
	 * Guards connections, pendingRegistrations, registrationRequests, registeredConnections,
	 * connectionsByService and subscribersByCode. Registration responses, connection events,
	 * deregistration and sub service code updates all synchronize on it.
	 */
	private final Object lockObject = new Object();

	/**
	 * Shared by the three TreeMaps so that their subMap ranges by service agree.
	 */
	private static RegistrationKeyComparator keyComparator = new RegistrationKeyComparator();

	// connections that are currently active
	private final Set<Connection3> connections = new HashSet<Connection3>();

	// registrations still waiting to be sent, keyed by service and parts
	private final TreeMap<RegistrationKey, PendingRegistration>pendingRegistrations =
		new TreeMap<RegistrationKey, PendingRegistration>(keyComparator);

	//
	// connectionsByService
	//
	// connections that reported a partial registration for each service
	//
	private final HashMap<CaseInsensitiveName, LinkedList<Connection3>>
		connectionsByService =
		new HashMap<CaseInsensitiveName, LinkedList<Connection3>>();

	//
	// subscribersByCode
	//
	// resolution service id -> service and its connections
	//
	static class ServiceSubscribers {
		/**
		 * Filled in by addConnectionForService for a partial success and emptied by
		 * removeConnectionForService; the entry is dropped when its set becomes empty.
		 */
		public CaseInsensitiveName service;
		public HashSet<Connection3> connections =
			new HashSet<Connection3>();
	}

	/**
	 * Keyed by a resolution id: the publisher one when bit 0x10 was registered, otherwise the
	 * subscriber one for bit 8.
	 */
	private final HashMap<Integer, ServiceSubscribers >subscribersByCode =
		new HashMap<Integer, ServiceSubscribers >();

	//
	// connections on which each registration succeeded
	//
	private final TreeMap<RegistrationKey, LinkedList<Connection3>>
		registeredConnections = new
		TreeMap<RegistrationKey, LinkedList<Connection3>>(keyComparator);

	// registration requests awaiting a response, by request id
	private final TreeMap<RegistrationKey, HashMap<Integer, ConnectionService>>
		registrationRequests = new
		 TreeMap<RegistrationKey, HashMap<Integer, ConnectionService>>(keyComparator);
	/**
	 * Told when a service is opened; registerListener also passes the removed service to its
	 * onServiceRegistered.
	 */
	private ServiceDeregisteredListener listener;
	/**
	 * Guards only correlationRequests; it is never held while jobs are submitted or cancelled.
	 */
	private final Lock requestLock = new ReentrantLock();
	/**
	 * Added when an open or register call starts and removed when it completes, so cancel finds
	 * only requests still in progress.
	 */
	private final Map<CorrelationID, PendingRequest> correlationRequests = new HashMap<CorrelationID, PendingRequest>();
	/**
	 * Gives the job ids for opens and registrations; the same value goes to schemaDownloader as
	 * the fetch request id.
	 */
	private final AtomicInteger openRequestCounter = new AtomicInteger(0);
	/**
	 * A separate sequence for individual registration messages; its values can equal job ids
	 * without meaning the same request.
	 */
	private final AtomicInteger requestIdCounter = new AtomicInteger(0);
	int instanceId;
	/**
	 * Set when a service resolving to the admin name opens, and linked into every service opened
	 * afterwards.
	 */
	private ServiceImpl adminService;
	private EventHandler eventSink;
	private MessageListener registrationListener;
	private ResubscribeListener connectionListener;
	private List<ServiceImpl> allServices;
	Vector<CaseInsensitiveName> serviceList;

	private static class PendingRequest {
		private CaseInsensitiveName service;
		private Integer requestId;
		public PendingRequest(CaseInsensitiveName service, Integer requestId) {
			this.service = service;
			this.requestId = requestId;
		}
		public CaseInsensitiveName getService() {
			return service;
		}
		public Integer getRequestId() {
			return requestId;
		}
	}

	/**
	 * getAndIncrement returns the value before the increment, so the first id is 0.
	 */
	private int nextOpenRequestId() {
		return this.openRequestCounter.getAndIncrement();
	}

	private int getNextRequestId() {
		return this.requestIdCounter.getAndIncrement();
	}

	/**
	 * Builds the job manager and the schema downloader, and leaves comm unset until a connection
	 * comes up. If the definition download helper cannot be built, the failure is logged and
	 * rethrown as RuntimeException, so the manager is not constructed.
	 */
	public ServiceManagerImpl(PlatformProxy serviceConfig,
							  AbstractRegistrar registrar,
							  ServiceDeregisteredListener listener,
							  EventHandler eventSink,
							  int instanceId) {
		this.logger = com.zentaro.blpapi.impl.infr.util.LogConfig.getLogger("blpapi.Session.ServiceManager."
			+ instanceId);
		this.services = new ConcurrentHashMap<CaseInsensitiveName, ServiceImpl>();
		this.serviceIds = new HashMap<Integer, CaseInsensitiveName>();

		this.serviceConfig = serviceConfig;
		this.listener = listener;
		this.eventSink = eventSink;
		serviceList = new Vector<CaseInsensitiveName>();
		allServices = new ArrayList<ServiceImpl>();
		this.connectionListener = new ServiceCancelAdapter(this);
		// Four queues: jobs whose service hashes differ modulo 4 can run at the same time.
		this.jobManager = new ServiceJobManager(4, logger);

		ServiceDefinitionDownloadHelper defDownloader = null;
		try {
			defDownloader = new ServiceDefinitionDownloadHelper();
		} catch (IOException e) {
			getLogger().log(Level.SEVERE,
					"Failed to load schema download service schema", e);
			throw new RuntimeException(e);
		} catch (NotFoundException e) {
			getLogger().log(Level.SEVERE,
					"Invalid schema for schema download service", e);
			throw new RuntimeException(e);
		}
		this.schemaDownloader = new SchemaDownloader(defDownloader, registrar,
				instanceId);
		this.statusNotifier = new ServiceStatusNotifier();
		this.instanceId = instanceId;
		}

	/**
	 * Wraps the string so the lookup ignores case, the same way every map keyed by
	 * CaseInsensitiveName does.
	 */
	public ServiceImpl findService(String nameString) {
		return findService(new CaseInsensitiveName(nameString));
	}

	public ServiceImpl findService(CaseInsensitiveName name) {
		return services.get(name);
	}

	/**
	 * Given a service id, return the service object that corresponds to
	 * that. Returns null, if an opened/registered service does not support
	 * this ID.
	 */
	public ServiceImpl getServiceAt(int i) {
		// Synchronizes on the same map object as the other readers and writers, so the scan never
		// sees half of a put done in a synchronized block.
		synchronized (services) {
			Iterator<ServiceImpl> iterator = services.values().iterator();
			while (iterator.hasNext()) {
				ServiceImpl s = iterator.next();
				// The first service whose own id matches wins, then one whose operation id
				// matches; the order among services follows the map's iteration.
				if (s.getServiceId().intValue() == i) {
					return s;
				}
				// Operation ids always match, but resolution ids match only when their part is
				// registered.
				for (int operation = 0; operation < s.numOperations(); ++operation) {
					if (s.getOperationAt(operation).getOperationId()
							.intValue() == i) {
						return s;
					}
				}
				// For example, registered parts 12 (4 | 8) let the subscriber resolution id match,
				// but not the publisher one.
				int partsToRegister = s.getState().getPartsToRegister();
				if ((partsToRegister & 8) != 0) {
					if (s.getSubscriberResolutionServiceId().intValue() == i) {
						return s;
					}
				}
				if ((partsToRegister & 0x10) != 0) {
					if (s.getPublisherResolutionServiceId().intValue() == i) {
						return s;
					}
				}
			}
		}
		return null;
	}

	public ResubscribeListener getDispatcher() {
		return this.connectionListener;
	}

	/**
	 * On success builds the ServiceImpl under the resolved name; on error the listener gets a null
	 * service. The service is not stored in services here; the completion handlers do that.
	 */
	private void handleOpenResult(final Result result,
								  final ServiceSettingsMap currentSettings,
								  ServiceDefinitionId metaServiceId,
								  String resolvedService,
								  ResponseListener callback) {
		ServiceImpl openedService = null;
		if (!result.isError()) {

			openedService = new ServiceImpl(resolvedService, currentSettings);
			if (resolvedService.equalsIgnoreCase("//blp/admin")) {
				this.adminService = openedService;
			}

			// Every opened service is linked to the current adminService, which stays null until a
			// service resolving to //blp/admin has opened.
			openedService.setLinkedService(this.adminService);

			getLogger().log(Level.FINE, "opened: %1$s", metaServiceId);

		}
		callback.onResponse(result, openedService);
	}

	/**
	 * Adapts the fetcher's four-argument callback to a ResponseListener through handleOpenResult;
	 * requestId is the job id, so a cancel can reach this fetch.
	 */
	private void fetchService(final int requestId,
			final CaseInsensitiveName serviceName,
			final ResponseListener callback) {
		getLogger().log(Level.FINEST, "In getObjectImpl");
		ServiceDefinitionFetcher.Listener responseCallback = new ServiceDefinitionFetcher.Listener() {
			public void onFetchComplete(Result result,
					ServiceSettingsMap currentSettings,
					ServiceDefinitionId metaServiceId, String resolvedService) {
				handleOpenResult(result, currentSettings, metaServiceId,
						resolvedService, callback);
			}
		};
		// The request id passed here is the one cancelOpenRequest later passes to schemaDownloader.cancel.
		this.schemaDownloader.fetch(serviceName.toString(), requestId,
				responseCallback);
	}

	/**
	 * Job runnable. opens the service
	 */
	private void openServiceImpl(final int requestId,
			final CaseInsensitiveName serviceName, final ResponseListener callback) {
		getLogger().log(Level.FINEST, "In openserviceImpl");

		getLogger()
				.log(Level.FINE, "Requested to open service: %1$s", serviceName);
		ServiceImpl service = null;

		// A service already registered for publishing is refused with an error result that carries
		// the existing service. A service that is open but not registered falls through, and its
		// definition is fetched again.
		service = findService(serviceName);

		if (null != service) {
			if (service.isRegistered()) {
				final String message = "Service " + serviceName
						+ " has already been opened for publishing";

				callback.onResponse(
						new Result(1, message, "ServiceManager"), service);
				return;
			}
		}
		// Asynchronous: the job finishes only when handleOpenResult calls back.
		fetchService(requestId, serviceName, callback);

	}

	private void queueOpenService(final int requestId,
								  final CaseInsensitiveName serviceName,
								  final ResponseListener responseListener) {
		// The runner ignores the job argument and passes the job's wrapper listener through, so
		// the result returns via ServiceJob.onComplete.
		JobRunner runner = new JobRunner() {
			public void run(ServiceJob job, ResponseListener listener) {
				openServiceImpl(requestId, serviceName, listener);
			}
		};
		// A running open job is stopped by cancelling its schema fetch under the same requestId.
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
	public void openService(String serviceName,
			final CorrelationID correlationId,
			final ResponseListener responseListener) {

		getLogger().log(Level.FINEST, "Called Open Service");
		final CaseInsensitiveName service = new CaseInsensitiveName(serviceName);
		// The job id is taken before the correlation entry is stored, so cancel(correlationId) can
		// find the job even while it is still queued.
		final int requestId = nextOpenRequestId();

		this.requestLock.lock();
		try {
			// A correlation id that is reused replaces the earlier entry, and cancel then reaches
			// only the newer request.
			this.correlationRequests.put(correlationId, new PendingRequest(
				service, requestId));
		} finally {
			this.requestLock.unlock();
		}
		// Wraps the caller's listener, so the correlation cleanup and status event happen before
		// the caller hears the result.
		this.queueOpenService(requestId, service, new ResponseListener() {
			public void onResponse(final Result result,
					final ServiceImpl serviceImpl) {

				onOpenServiceComplete(service, result, serviceImpl,
						correlationId, responseListener);

			}
		});
	}

	/**
	 * Runs once per open job through the job's callback, whether the open succeeded, failed or was
	 * cancelled.
	 */
	private void onOpenServiceComplete(CaseInsensitiveName service,
									   Result result,
									   ServiceImpl openedService,
									   CorrelationID correlationId,
									   ResponseListener responseListener) {
			getLogger().log(Level.FINEST, "In openserviceCb");
			this.requestLock.lock();
			try {
				// Removed first, so a cancel arriving during the rest of this method finds nothing
				// to cancel.
				correlationRequests.remove(correlationId);
			} finally {
				this.requestLock.unlock();
			}
			InternalEvent e = null;
			if (result.isError()) {
				e = AdminEventsUtil.createServiceStatusEventWithError(getContext(),
						OPEN_FAILURE_NAME, result
								.getSource(),
						result.getResultCode(), result
						.getCategory(), result
						.getDescription(), result.getDetail(), correlationId,
						service.toString());

			} else {

				// The listener hears about the service before it is stored in services.
				if (this.listener != null) {
					this.listener.onServiceOpened(openedService);
				}

				// put the service in the map.
				synchronized (services) {
					// Only successful opens reach the services map; a failed open leaves any
					// earlier entry untouched.
					services.put(service, openedService);
				}
				e = AdminEventsUtil
						.createServiceStatusEvent(getContext(), OPENED_NAME,
								correlationId, service.toString());
			}
			if (e != null) {
				if (!service.equals("//blp/admin")) {
					this.eventSink.onEvent(e);
				}
			}

			// The caller is called after the status event, and with the same result the job
			// produced.
			if (responseListener != null) {
				responseListener.onResponse(result, openedService);
			}
		}

	private SessionContext getContext() {
		return AdminEventsUtil.getAdminSchema().getSession();
	}

	private Logger getLogger() {
		return logger;
	}

	/**
	 * Follows the pattern of openService, with its own job runner. It submits with no cancel
	 * callback, so cancelling a running registration finishes the job at once with an interrupted
	 * result, and the later steps stop on isTerminated.
	 */
	public void registerService(String serviceName,
			final UserHandleImpl userHandle, final CorrelationID correlationId,
			ServiceRegistrationOptions options,
			final ResponseListener responseListener) {

		getLogger().log(Level.FINEST, "In registerService");

		final CaseInsensitiveName serviceNameObj = new CaseInsensitiveName(
				serviceName);
		// Shares the job id sequence with opens, so ids stay unique across both kinds of job in
		// every queue.
		final int requestId = nextOpenRequestId();

		this.requestLock.lock();
		try {
			this.correlationRequests.put(correlationId, new PendingRequest(
				serviceNameObj, requestId));
		} finally {
			this.requestLock.unlock();
		}

		final ServiceRegistrationOptions registrationOptions;
		// The job works on a new options object rather than the caller's, because later steps set
		// the group id and change its part bits.
		if (null == options) {
			registrationOptions = new ServiceRegistrationOptions();
		}
		else {
			registrationOptions = new ServiceRegistrationOptions(options);
		}

		// Fills in this manager's groupId when the caller gave none or an empty one.
		if ((null == registrationOptions.getGroupId())
				|| (registrationOptions.getGroupId().length() == 0)) {
			registrationOptions.setGroupId(groupId);
		}

		JobRunner runner = new JobRunner() {
			public void run(ServiceJob job, ResponseListener responseListener) {
				registerServiceImpl(job, serviceNameObj,
						userHandle, correlationId, registrationOptions, responseListener);
			}
		};

		// Every outcome, including rejection at submit and cancellation, reaches
		// onRegisterComplete through this listener.
		ResponseListener cb = new ResponseListener() {
			public void onResponse(Result result, ServiceImpl openedSerice) {
				onRegisterComplete(result, openedSerice, serviceNameObj,
						correlationId, responseListener);
			}
		};
		this.jobManager.submit(requestId, serviceNameObj, "registerService", runner, null, cb);
	}

	/**
	 * With bit 1, the request expands into the parts the service offers, and bit 1 is cleared from
	 * regOptions. For example, a LocalPublisher with operations and a subscriber resolution id but
	 * no event definitions turns 1 into 12. Without bit 1, each requested bit must be backed by
	 * the service.
	 */
	boolean isValidRegistration(ServiceRegistrationOptions regOptions, ServiceImpl open) {
		int parts = regOptions.getPartsToRegister();

		// bit 1 asks for every part the service offers
		if ((parts & 1) != 0) {

			if (open.getServiceId() != null
					&& open.numEventDefinitions() > 0) {
				parts |= 2;
			}

			if (open.numOperations() > 0) {
				parts |= 4;
			}

			if (open.getSubscriberResolutionServiceId() != null) {
				// Resolution parts are added by the expansion only for a LocalPublisher; other
				// publisher types expand to service and operation parts alone.
				if (open.getPublisherType() == ServiceImpl.PublisherType.LocalPublisher) {
					parts |= 8;
				}
			}

			if (open.getPublisherResolutionServiceId() != null) {
				if (open.getPublisherType() == ServiceImpl.PublisherType.LocalPublisher) {
					parts |= 0x10;
				}
			}

			regOptions.setPartsToRegister(parts
					& ~1);
		}
		else {
			// Explicit requests are checked part by part, and any single unsupported part makes
			// the whole registration invalid.
			if ((parts & 2) != 0) {
				if (!open.hasServiceId()) {
					return false;
				}
			}
			if (open.numOperations() == 0) {
				if ((parts & 4) != 0) {
					return false;
				}
			}
			if ((parts & 8) != 0) {
				if (open.getSubscriberResolutionServiceId() == null) {
					return false;
				}
			}
			if ((parts & 0x10) != 0) {
				if (open.getPublisherResolutionServiceId() == null) {
					return false;
				}
			}
		}
		// Rejects an empty registration, whether it was asked for as 0 or expanded to nothing.
		if (regOptions.getPartsToRegister() == 0)
			return false;
		return true;
	}

	/**
	 * Called with the parts from the first successful response for a key. When the new parts
	 * include bit 2, a copy of the new options becomes the base and the old parts are added to it.
	 * Otherwise the existing state object keeps its settings and only gains the new bits.
	 */
	void applyRegistrationParts(ServiceImpl open, ServiceRegistrationOptions newParts) {

		ServiceRegistrationOptions mergedSettings;

		// For example, stored parts 4 and new parts 2 give a copy of the new options with parts 6;
		// new parts 8 instead give the old state with parts 12.
		if ((newParts.getPartsToRegister() & 2) != 0) {
			mergedSettings  = new ServiceRegistrationOptions(newParts);
			mergedSettings.setPartsToRegister(
				mergedSettings.getPartsToRegister()
					| open.getState().getPartsToRegister());
		} else {
			mergedSettings = open.getState();
			mergedSettings.setPartsToRegister(
				mergedSettings.getPartsToRegister()
					| newParts.getPartsToRegister());
		}

		// Bit 1 is only a request to expand, so it is never left in the stored parts.
		mergedSettings.setPartsToRegister(mergedSettings.getPartsToRegister() &
				~1);

		open.setState(mergedSettings);
	}

	/**
	 * Outcome of comparing a new registration with the same handle's existing one;
	 * registerServiceImpl picks its branch from it.
	 */
	static enum RegistrationCheck {
		DISJOINT,
		SUBSET,
		SUBSET_SUBSERVICE_CHANGE,
		INVALID
	}

	RegistrationCheck compareRegistration(ServiceRegistrationOptions newRegistration,
								ServiceImpl open) {
		// isValidRegistration runs first and may expand bit 1 in newRegistration, so the later
		// checks compare concrete part bits.
		if (!isValidRegistration(newRegistration, open)) {
			return RegistrationCheck.INVALID;
		}

		ServiceRegistrationOptions openRegistration = open.getState();
		// When both registrations include bit 2, they must agree on group id and on service priority, otherwise
		// the request is INVALID.
		if ((newRegistration.getPartsToRegister() & 2)
				!= 0
			&& (openRegistration.getPartsToRegister() & 2)
				!= 0) {
			boolean sameGroup =
				openRegistration.getGroupId().equals(newRegistration.getGroupId());
			if (!sameGroup
				|| openRegistration.getServicePriority()
						!= newRegistration.getServicePriority()) {
				return RegistrationCheck.INVALID;
			}
		}

		// Parts fully inside the open registration give SUBSET, or SUBSET_SUBSERVICE_CHANGE when
		// the sub service codes differ; parts with no overlap give DISJOINT; a partial overlap is INVALID. For
		// example, with open 6: new 2 gives SUBSET, new 8 gives DISJOINT, new 10 gives INVALID.
		int intersection =
			newRegistration.getPartsToRegister() &
				openRegistration.getPartsToRegister();
		// A request with no parts cannot get here, because isValidRegistration rejects it.
		if (intersection == newRegistration.getPartsToRegister()) {
			if (openRegistration.getSubServiceCodes()
					.equals(newRegistration.getSubServiceCodes())) {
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
									 final CaseInsensitiveName service,
									 final UserHandleImpl userHandle,
									 final CorrelationID correlationId,
									 final ServiceRegistrationOptions options,
									 final ResponseListener responseListener) {
		getLogger().log(Level.FINEST, "In registerServiceImpl");
		// A service already known is handled at once without fetching, and only an unknown name
		// goes on to fetch a definition.
		ServiceImpl open = findService(service);
		boolean sameHandle = false;

		if (null != open) {
			if (open.isRegistered()) {
				// The handle is compared by identity, so an equal but distinct handle counts as a
				// different registrant.
				sameHandle = (open.getRegistration() == userHandle);
				if (sameHandle) {
					final RegistrationCheck check =
						this.compareRegistration(options, open);
					// SUBSET reports success without sending anything, because those parts are
					// already registered.
					if (check == RegistrationCheck.SUBSET) {
						// already registered with these parts: notify user.
						responseListener.onResponse(
								Result.SUCCESS,	open);
					}
					else if (check == RegistrationCheck.INVALID) {
						// INVALID is turned into the same "already registered" error that a
						// different handle gets.
						sameHandle = false;
					}
					else if (check == RegistrationCheck.SUBSET_SUBSERVICE_CHANGE) {
						// The sub service code change is applied under lockObject, because it
						// reads registeredConnections and sends on those connections.
						synchronized (lockObject) {
							applySubServiceCodeUpdate(options.toSnapshot(), open);
						}
						responseListener.onResponse(
								Result.SUCCESS,	open);
					}
					else {
						// service is open
						// but there is registration union case
						onResolutionOpenToRegister(Result.SUCCESS,
								open, job, service, userHandle, correlationId,
								options, responseListener);
						// DISJOINT parts continue to the registration step with the already open
						// service and skip the fetch.
						return;
					}
				}
				if (!sameHandle) {
					final String message =
						"A part of service " + service
							+ " has already been registered";
					responseListener.onResponse(new Result(1, message, "ServiceManager"), open);
				}
			}
			else {
				// A service opened for subscribing by this session cannot also be registered.
				final String message =
					"Service " + service + " has already been opened";
				responseListener.onResponse(
						new Result(1, message,	"ServiceManager"), null);

			}
			return;
		}

		ResponseListener cb = new ResponseListener() {
			public void onResponse(final Result result,
					final ServiceImpl openedService) {
				onOpenForRegistration(result, openedService, job,
						service, userHandle, correlationId, options, responseListener);
			}
		};
		// Fetches under the job id, although this job was submitted without a cancel callback.
		this.fetchService(job.getJobId(), service, cb);
	}

	/**
	 * Continues the registration once the definition is fetched. When the definition names a
	 * resolution service other than the one requested, that service is opened first.
	 */
	private void onOpenForRegistration(final Result result,
									   final ServiceImpl open,
									   final ServiceJob job,
									   final CaseInsensitiveName service,
									   final UserHandleImpl userHandle,
									   final CorrelationID correlationId,
									   final ServiceRegistrationOptions options,
									   final ResponseListener responseListener) {

		assert (result.isError() || (open != null));

		getLogger().log(Level.FINEST, "In opentoResolutionCb");
		// Cancellation during the fetch ends the work silently; the job's cancel already reported
		// the interrupted result.
		if (job.isTerminated())
			return;

		// Check if servicename is a resolution service, and if so, open the
		// service it binds to
		if (!result.isError()
				&& open.hasResolutionService()) {
			// Open may only be read when the result is not an error; the isError check before it
			// guards this.
			if ((!service.equals(open.getResolutionService()))) {
				final CaseInsensitiveName descriptionName = new CaseInsensitiveName(
						open.getResolutionService());
				ResponseListener cb = new ResponseListener() {
					public void onResponse(final Result rslvr,
							final ServiceImpl serviceImpl) {
						onResolutionOpen(rslvr, open, serviceImpl, job,
								service, userHandle, correlationId, options,
								responseListener);
					}
				};
				// The resolution service is opened directly, not as a queued job, and it reuses
				// this job's id for the fetch.
				this.openServiceImpl(job.getJobId(), descriptionName, cb);
				return;
			}
		}

		onResolutionOpenToRegister(result, open, job, service, userHandle,
				correlationId, options, responseListener);
	}


	// - ensures: services map contains a previously opened service for
	// descriptionName mapped to servicename
	private void onResolutionOpen(Result result,
								  ServiceImpl serviceRes,
								  ServiceImpl serviceResolution,
								  ServiceJob job,
								  CaseInsensitiveName service,
								  UserHandleImpl userHandle,
								  CorrelationID correlationId,
								  ServiceRegistrationOptions options,
								  ResponseListener responseListener) {
		getLogger().log(Level.FINEST, "In resolutionServiceOpenCb");
		// Stores the resolution service and tells the listener only on success. The result of
		// opening the resolution service replaces the original one, so a failure there makes the
		// registration fail.
		if (!result.isError()) {
			if (this.listener != null) {
				this.listener.onServiceOpened(serviceResolution);
			}

			CaseInsensitiveName descriptionName = new CaseInsensitiveName(
					serviceRes.getResolutionService());

			synchronized (services) {
				// The service is stored under the resolution service's name, not under the name
				// the user asked to register.
				services.put(descriptionName, serviceResolution);
			}
		}
		onResolutionOpenToRegister(result, serviceRes, job, service,
				userHandle, correlationId, options, responseListener);
	}

	/**
	 * All or nothing: every id the requested parts need is checked before any is written. For
	 * example, with parts 6, service id 100 and operation ids 101 and 102, an existing reservation
	 * of 102 returns false and leaves 100 and 101 free.
	 */
	boolean reserveServiceIds(ServiceImpl open, int parts) {
		synchronized (serviceIds)
		{
			ArrayList<Integer> requestedServiceIds = new ArrayList<Integer>();
			if ((parts & 2) != 0) {
				final int sid = open.getServiceId();
				// An id already held by any service, this one included, blocks the whole
				// reservation.
				if (serviceIds.containsKey(sid)) {
					return false;
				}
				requestedServiceIds.add(sid);
			}

			if ((parts & 4) != 0) {
				for (int idx = 0; idx < open.numOperations(); ++idx) {
					final int sid = open.getOperationAt(idx).getOperationId();
					if (serviceIds.containsKey(sid)) {
						return false;
					}
					requestedServiceIds.add(sid);
				}
			}

			if ((parts & 8) != 0) {
				final int sid = open.getSubscriberResolutionServiceId();
				if (serviceIds.containsKey(sid)) {
					return false;
				}
				requestedServiceIds.add(sid);
			}

			if ((parts & 0x10) != 0) {
				final int sid = open.getPublisherResolutionServiceId();
				if (serviceIds.containsKey(sid)) {
					return false;
				}
				requestedServiceIds.add(sid);
			}

			// Reached only when every needed id was free; all are then mapped to this service's
			// name together.
			for (Integer sid : requestedServiceIds) {
				serviceIds.put(sid, open.getServiceName());
			}
			return true;
		}
	}

	/**
	 * Removes the ids for the given parts without checking which service reserved them.
	 */
	void releaseServiceIds(ServiceImpl open, int parts) {
		synchronized (serviceIds) {
			if ((parts & 2) != 0) {
				serviceIds.remove(open.getServiceId());
			}

			if ((parts & 4) != 0) {
				for (int idx = 0; idx < open.numOperations(); ++idx) {
					serviceIds.remove(open.getOperationAt(idx).getOperationId());
				}
			}

			if ((parts & 8) != 0) {
				serviceIds.remove(open.getSubscriberResolutionServiceId());
			}

			if ((parts & 0x10) != 0) {
				serviceIds.remove(open.getPublisherResolutionServiceId());
			}
		}
	}

	/**
	 * Removes every id reserved under this service name, whatever parts they came from.
	 */
	void releaseServiceIdsFor(CaseInsensitiveName definition) {
		synchronized (serviceIds) {
			for (Iterator<Map.Entry<Integer, CaseInsensitiveName>> iter =
					serviceIds.entrySet().iterator();
					iter.hasNext();) {
				Map.Entry<Integer, CaseInsensitiveName> entry = iter.next();
				if (entry.getValue().equals(definition)) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Finishes up by initiating actual service registration
	 */
	private void onResolutionOpenToRegister(Result result,
											ServiceImpl open,
											ServiceJob job,
											CaseInsensitiveName service,
											UserHandleImpl userHandle,
											CorrelationID correlationId,
											ServiceRegistrationOptions options,
											ResponseListener responseListener) {
		getLogger().log(Level.FINEST, "In resolutionOpenToRegisterCb");
		// Checks cancellation again, since the resolution open may have taken a while.
		if (job.isTerminated())
			return;

		// On error the result goes straight to the listener, without validating parts or reserving
		// ids.
		if (!result.isError()) {
			// Verify the requested registration parts are on the opened
			// service
			if (!isValidRegistration(options, open)) {
				getLogger()
						.log(Level.INFO,
								"Service registration failed due to invalid service or registration parts");
				responseListener.onResponse(new Result(-1, "Invalid service",
						"ServiceManager", "BAD_ARGS", ""), open);
				return;
			}

			// Reserve Service IDs
			if (!reserveServiceIds(open, options.getPartsToRegister())) {
				// such service code already in use(register/open)
				getLogger()
						.log(Level.INFO,
								"Service registration failed because some service codes are already registered.");

				responseListener.onResponse(new Result(-1, "Invalid service",
						"ServiceManager", "BAD_ARGS", ""), open);
				return;
			}

			// Now register the service
			open.setRegistration(userHandle);

			// Publisher types other than RequestResponseContributor register through the
			// connections, and their result arrives later via onRegistrationResponse.
			if (open.getPublisherType() != ServiceImpl.PublisherType.RequestResponseContributor) {
				synchronized (lockObject) {
					// Checked again under lockObject, so a cancel that lands just before this
					// point stops the job before any pending registration is stored or any request
					// is sent.
					if (job.isTerminated()) {
						return;
					}
					startRegistration(open, userHandle, options,
							new ResponseListener() {
								public void onResponse(Result result,
										ServiceImpl openedService) {
									responseListener.onResponse(result,
											openedService);
								}
							});
					return;
				}
			}

			// A RequestResponseContributor sends no registration request; the handle must instead
			// be entitled to every operation id.
			HashSet<Integer> unauthorizedIds = new HashSet<Integer>();

			for (int idx = 0; idx < open.numOperations(); ++idx) {
				final int sid = open.getOperationAt(idx).getOperationId();
				if (!userHandle.hasEntitlement(sid)) {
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
				// The ids reserved above are given back when authorization fails, so a later
				// registration attempt can reserve them.
				this.releaseServiceIds(open, options.getPartsToRegister());
				responseListener.onResponse(new Result(-1, "Not Authorized",
						"ServiceManager", "NOT AUTHORIZED", null), open);
				return;
			}
		}
		// Success for a RequestResponseContributor whose handle holds every entitlement, or the
		// original error result.
		responseListener.onResponse(result, open);

	}

	/**
	 * All registrations will finish here.
	 */
	private void onRegisterComplete(Result result,
									ServiceImpl open,
									CaseInsensitiveName service,
									CorrelationID correlationId,
									ResponseListener responseListener) {
		// Runs once per register job through the job's callback, for success, failure, rejection
		// and cancellation alike.
		getLogger().log(Level.FINEST, "In registerServiceCompeleteCb");
		this.requestLock.lock();
		try {
			correlationRequests.remove(correlationId);
		} finally {
			this.requestLock.unlock();
		}
		InternalEvent e = null;
		if (!result.isError()) {
			ServiceImpl found = findService(service);
			if (null != found) {
				//
				// service already open
				//
				assert(found == open);
				// A service found in the map must be this same registered object, because
				// registration reuses the open instance.
				assert(open.isRegistered());
			} else {
				// A newly registered service gets the append event factory and is announced and
				// stored before the registered event is posted.
				open.setEventFactory(AppendEventFactory.getFactory());
				if (this.listener != null) {
					this.listener.onServiceOpened(open);
				}

				// put the service in the map.
				synchronized (services) {
					services.put(service, open);
				}
			}
			e = AdminEventsUtil.createServiceStatusEvent(getContext(),
					REGISTERED_NAME, correlationId, service.toString());
			getLogger().log(Level.FINEST, "Creating Register Success event");
		}
		else {
			e = AdminEventsUtil.createServiceStatusEventWithError(
					getContext(), REGISTER_FAILURE_NAME, result.getSource(),
					result.getResultCode(), result.getCategory(), result
							.getDescription(), result.getDetail(),
					correlationId, service.toString());
			getLogger().log(Level.FINEST, "Creating Register Failure event");
		}
		if (e != null) {
			this.eventSink.onEvent(e);
		}
		if (responseListener != null) {
			responseListener.onResponse(result, open);
		}
	}

	/**
	 * Called for PARTIAL_SUCCESS answers while the request is still pending. It records the
	 * connection for hasSubscription and, keyed by a resolution id, for findServiceName.
	 */
	void addConnectionForService(ServiceImpl service,
						int partsToRegister,
						Connection3 connection) {
		CaseInsensitiveName serviceName = service.getServiceName();

		LinkedList<Connection3> serviceConnections =
			connectionsByService.get(serviceName);
		if (null == serviceConnections) {
			serviceConnections = new LinkedList<Connection3>();
			connectionsByService.put(serviceName, serviceConnections);
		}
		// A LinkedList allows the same connection twice when several partial answers arrive;
		// removeConnectionForService drops one occurrence at a time.
		serviceConnections.add(connection);

		// update service subscribers
		int upstreamServiceId = 0;
		// When both bits are set, the publisher resolution id replaces the subscriber one; 0 means neither bit was requested. For
		// example, parts 0x18 uses the publisher resolution id.
		if ((partsToRegister
			& 8) != 0) {
			upstreamServiceId = service.getSubscriberResolutionServiceId();
		}
		if ((partsToRegister
				& 0x10) != 0) {
			upstreamServiceId = service.getPublisherResolutionServiceId();
		}

		// A resolution id of 0 is treated the same as no resolution part.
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

	/**
	 * Undoes addConnectionForService once a request for this service finishes on a connection,
	 * whatever the outcome.
	 */
	void removeConnectionForService(CaseInsensitiveName serviceName,
		Connection3 connection) {

		LinkedList<Connection3> serviceConnections
			= connectionsByService.get(serviceName);

		if (serviceConnections != null) {
			serviceConnections.remove(connection);
			// Empty lists are dropped, so hasSubscription and the map's size reflect only live
			// partial successes.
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
			// Subscriber entries are dropped once their last connection goes, so findServiceName(int,
			// connection) then returns null.
			if (subscribers.service.equals(serviceName)) {
				subscribers.connections.remove(connection);
				if (subscribers.connections.isEmpty()) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Pushes the sub service codes to a connection that has just registered successfully; the
	 * caller holds lockObject.
	 */
	private void sendSubServiceCodeUpdate(ServiceRegistrationOptions options,
									ServiceImpl open,
									Connection3 connection) {
		assert (Thread.holdsLock(lockObject));
		// send sub service code to that connection
		ServiceRegistrationOptions openOptions = open.getState();

		// Equal sub service codes mean there is nothing to send to this connection.
		if (openOptions.getSubServiceCodes().equals(options.getSubServiceCodes())) {
			return;
		}
		logger.log(Level.FINEST,
					"%1$s <- Sending sub service code update for service %2$s",
					new Object[] { connection, open.name() });
		// The assertion relies on the equality check above: differing codes must produce at least
		// one added or removed range.
		RangeDifference diff = options.mergeSubServiceCodes(openOptions);
		assert !(diff.getAdded().isEmpty() && diff.getRemoved().isEmpty());

		this.comm
			.sendMessages(open.getServiceId().intValue(), diff, connection);
	}

	/**
	 * Handles answers to registrations replayed on a new connection by
	 * sendRegistrationRequestToConnection. PARTIAL_SUCCESS only records the connection, while any
	 * other status completes the request; an answer whose request was already removed, as
	 * deregistration does, is ignored.
	 */
	private void onRegistrationPartialResponse(MessageSender.ResultCode status,
											   Result result,
											   int partsToRegister,
											   Integer requestId,
											   ServiceRegistrationOptions options,
											   ServiceImpl service,
											   int requestedRegistration,
											   Connection3 connection) {

		synchronized (lockObject) {
			CaseInsensitiveName serviceName = service.getServiceName();
			// Keyed by the parts that were sent, not by the parts echoed in the answer, so the key
			// matches the one sendRegisterSubscription stored.
			RegistrationKey key = new RegistrationKey(serviceName,
				requestedRegistration);
			if (status == MessageSender.ResultCode.PARTIAL_SUCCESS) {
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

			// Only SUCCESS joins the registered list; other final statuses just clear the
			// partial-success bookkeeping below.
			if (status == MessageSender.ResultCode.SUCCESS) {
				// add connection to map registered connections for that service.
				LinkedList<Connection3> connections =
					registeredConnections.get(key);
				// The list exists because the replay was started from this registeredConnections
				// entry, and deregistration removes it only together with the request that
				// completeRequest checked.
				connections.add(connection);

				// report the current connections when bit 2 was requested
				if ((requestedRegistration
						& 2)
					!= 0) {
					InternalEvent e =
						createConnectionsEvent(serviceName, connections);
					this.eventSink.onEvent(e);
				}
				// The new connection is brought up to date with the service's current sub service
				// codes.
				sendSubServiceCodeUpdate(options, service, connection);
			}

			// Runs for both success and failure, so a finished request leaves no partial-success
			// entry for this connection.
			removeConnectionForService(serviceName, connection);
		}

		// The message listener is called after lockObject has been released.
		if (null != this.registrationListener) {
			this.registrationListener.onMessage(result, service, connection);
		}
	}

	/**
	 * Applies the sub service code changes and sends them on every registered
	 * connection.
	 * @param snapShot
	 * @param open
	 */
	private void applySubServiceCodeUpdate(RangeDifference snapShot,
										   ServiceImpl open) {
		// The caller holds lockObject. The service's options take the snapshot, and the resulting
		// difference goes to every connection registered for the service's current parts. An empty
		// difference sends nothing.
		assert (Thread.holdsLock(lockObject));
		ServiceRegistrationOptions regOptions = open.getState();
		regOptions.applySnapshot(snapShot);

		ServiceRegistrationOptions openOptions = open.getState();
		RangeDifference dif = openOptions.mergeSubServiceCodes(regOptions);
		if (dif.getAdded().isEmpty() && dif.getRemoved().isEmpty()) {
			return;
		}
		open.setState(regOptions);
		RegistrationKey key = new RegistrationKey(open.getServiceName(),
				 openOptions.getPartsToRegister());

		// Looked up with the service's current parts, so connections registered under another part
		// combination of the same service get no update.
		LinkedList<Connection3> connections = this.registeredConnections.get(key);

		// A service with no successful connection for these parts keeps the new codes in its state
		// but sends nothing; the codes reach connections as they register later.
		if (null == connections) {
			logger.log(Level.WARNING,
					   "User specified sub service code update cannot be applied for un-registered service %1$s",
				open.getServiceName().toString());
			return;
		}
		Iterator<Connection3> iter = connections.iterator();
		//send updatesubServiceCode
		while (iter.hasNext()) {
			this.comm
				.sendMessages(open.getServiceId().intValue(), dif, iter.next());
		}

	}

		private void insertConnection(LinkedList<Connection3> registrations,
		Connection3 connection, UserHandleImpl userHandle) {
		// Connections that the handle's hasOption accepts go to the front, so resolveRegistration tries
		// them first.
		if (userHandle != null && userHandle.hasOption(connection)) {
			registrations.addFirst(connection);
		}
		else {
			registrations.addLast(connection);
		}
	}

	/**
	 * Apart from the preferred connections moved to the front, the order follows the iteration of
	 * the connection set.
	 */
	private void insertConnections(LinkedList<Connection3> registrations,
		Set<Connection3> connections, UserHandleImpl userHandle) {
		Iterator<Connection3> iter = connections.iterator();
		while (iter.hasNext()) {
			insertConnection(registrations, iter.next(), userHandle);
		}
	}

	// -add the service to pending Registration, to resolve later
	private void startRegistration(ServiceImpl open,
								   UserHandleImpl userHandle,
								   ServiceRegistrationOptions options,
								   ResponseListener responeListener) {
		// Replaces any earlier pending entry with the same service and parts. With no active
		// connection, the entry just waits until onConnectionUp sends it.
		assert (Thread.holdsLock(lockObject));

		LinkedList<Connection3> copy = new LinkedList<Connection3>();

		// The pending entry gets its own list, so removing tried connections never changes the
		// connections set.
		insertConnections(copy, connections, userHandle);
		CaseInsensitiveName service = open.getServiceName();

		PendingRegistration pc = new PendingRegistration(open,
				copy, responeListener);

		this.pendingRegistrations.put(
			new RegistrationKey(service, options.getPartsToRegister()), pc);

		// Sends to only one connection now; the rest go out after the first success.
		this.resolveRegistration(open, userHandle, options, responeListener);
	}

	/**
	 * Returns the send code from comm unchanged. Only a return of 0 is recorded in
	 * registrationRequests, under the service and parts, so a failed send leaves nothing that
	 * would later count as pending.
	 */
	private int sendRegisterSubscription(Integer requestId,
			CaseInsensitiveName service,
			ServiceImpl open,
			UserHandleImpl userHandle,
			ServiceRegistrationOptions options,
			MessageSender.ResultListener resultListener,
			Connection3 connection) {
		getLogger().log(Level.FINEST, "In sendRegisterSubscriptionService");

		int rc = this.comm
			.sendRequest(open, userHandle, options,
				resultListener, connection);
		if (rc != 0) {
			return rc;
		}
		// remember the pending request under (service, partsToRegister)
		// so that it can be cancelled later.
		RegistrationKey key = new RegistrationKey(
			service, options.getPartsToRegister());
		// One key can hold several request ids at once, for example one per connection after
		// completeRegistration fans out.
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

	/**
	 * Tells a live request from one already completed or dropped, so late partial answers are
	 * ignored.
	 */
	private boolean isRequestPending(RegistrationKey key,
		Integer requestId) {
		HashMap<Integer, ConnectionService> id = this.registrationRequests.get(key);
		if (id == null) {
			return false;
		}
		return id.containsKey(requestId);
	}

	/**
	 * Removes the request and returns false when it was already gone; callers treat that as a
	 * cancelled request and ignore the response.
	 */
	private boolean completeRequest(RegistrationKey key,
		Integer requestId) {
		HashMap<Integer, ConnectionService> id = this.registrationRequests.get(key);
		if (id == null) {
			return false;
		}
		if (id.remove(requestId) == null) {
			return false;
		}
		// The key is dropped once its last request finishes, so containsKey in onConnectionUp
		// means a request is still in flight.
		if (id.size() == 0) {
			this.registrationRequests.remove(key);
		}
		// pendingCallback runs while the caller holds lockObject, and only when requests for all
		// keys have finished.
		if (this.registrationRequests.isEmpty()
				&& this.pendingCallback != null) {
			if (getLogger().isLoggable(Level.FINEST)) {
				getLogger().finest(
						"No  more registration in progress, calling the call back");
			}
			this.pendingCallback.onRegistrationsIdle();
			this.pendingCallback = null;
		}
		return true;
	}

	/**
	 * Creates comm once, on the first connection up. Protocol V2 and V3 both use
	 * ServiceManagerCommV3; any other version is logged, and comm stays null.
	 */
	private void ensureServiceManagerComm() {
		if (this.comm != null) {
			return;
		}

		PlatformProxy.ProtocolVersion version =
			this.serviceConfig.getProtocolVersion();
		getLogger().log(Level.FINEST,
				"Loading ServiceManagerComm version = %1$s",
			version);

		if ((PlatformProxy.ProtocolVersion.PROTOCOL_V3 == version)
				|| (PlatformProxy.ProtocolVersion.PROTOCOL_V2 == version)) {
			this.comm = new ServiceManagerCommV3(
					this.serviceConfig, this.instanceId);
		}
		else {
			getLogger().severe("protocol is nether V2 nor V3. Unknown protocol "
				+ version);
		}
	}

	/**
	 * Stops only the job manager; registrations and connection state are left as they are.
	 */
	public void stop() {
		this.jobManager.stop();
	}

	/**
	 * Sets up comm first, then adds the connection. A connection that is already known is ignored,
	 * so a duplicate notification never sends anything twice.
	 */
	public void onConnectionUp(Connection3 connection) {
		getLogger().log(Level.FINER,
				"ServiceManagerImpl::connectionActive(%1$s)",
				connection);
		synchronized (lockObject) {

			this.ensureServiceManagerComm();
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
				// A registration that already succeeded on some connection reaches the new one
				// through the replay loop below, not through its pending entry.
				if (registeredConnections.containsKey(key)) {
					continue;
				}
				LinkedList<Connection3> copy = pc.getConnections();
				insertConnection(copy, connection, pc.getService().getRegistration());

				// A list of size 1 after the insert was empty before, meaning every earlier
				// connection was tried; with no request in flight, the registration is retried on
				// this connection. For example, [] becomes [C], and C is sent at once.
				if (copy.size() == 1
						&& !this.registrationRequests.containsKey(key)) {
					final ServiceImpl service = pc.getService();
					final ServiceRegistrationOptions registrationOptions =
						service.getState();

					// The service state's parts are set from the key, because resolveRegistration
					// looks up the pending entry by the parts in the options.
					registrationOptions.setPartsToRegister(key.flags);
					this.resolveRegistration(
						service, service.getRegistration(),
						registrationOptions, pc.getCallback());
				}
			}

			// send the already registered services over the new connection
			for (Map.Entry<RegistrationKey, LinkedList<Connection3>>
				serviceRegistration:
					this.registeredConnections.entrySet()) {
				getLogger().log(Level.FINER,
						   "sendRegistrationRequest for already registered service %1$s",
						   serviceRegistration.getKey());

				RegistrationKey key = serviceRegistration.getKey();
				// Each successful registration is sent again on the new connection with its own
				// parts; the answers go to onRegistrationPartialResponse.
				sendRegistrationRequestToConnection(findService(key.service),
						key.flags, connection);
			}
		}//end synchronized

	}

	/**
	 * Unknown connections are ignored. Lists of pending connections and partial successes are not
	 * changed here.
	 */
	public void onConnectionDown(Connection3 connection) {
		getLogger().log(Level.FINER,
				"ServiceManagerImpl::connectionActive(%1$s)",
				connection);
		synchronized (lockObject) {
			// Removal from the set first means a repeated down notification is logged and has no
			// further effect.
			if (!this.connections.remove(connection)) {
				if (getLogger().isLoggable(Level.INFO)) {
					getLogger().log(Level.INFO,
							"%1$s --> connectionDown : Skipping down from unknown connection",
							connection);
				}
				return;
			}
			// Remove the connection from every registration
			for (Map.Entry<RegistrationKey, LinkedList<Connection3>>
					services:
						this.registeredConnections.entrySet()) {
				getLogger().log(Level.FINER,
						"Removing Connection %1$s for service %2$s",
						new Object[]{connection, services.getKey()});
				// An emptied list stays in registeredConnections, so the next connection passed to
				// onConnectionUp is sent this registration again.
				LinkedList<Connection3> list = services.getValue();
				RegistrationKey key = services.getKey();
				// report the remaining connections when bit 2 was registered
				if (list.remove(connection) &&
						(key.flags & 2) != 0) {
					InternalEvent e =
						this.createConnectionsEvent(
							key.service, list);
					this.eventSink.onEvent(e);
				}
			}
		}
	}

	/**
	 * Turns each connection into its server address through serviceConfig and wraps the list in a
	 * service availability event.
	 */
	private InternalEvent createConnectionsEvent(CaseInsensitiveName service,
												 List<Connection3> connections) {
		List<String> serverHostNames = new ArrayList<String>();
		for (Iterator<Connection3> c = connections.iterator(); c.hasNext();) {
			serverHostNames.add(this.serviceConfig
				.getServerAddress(c.next()).toString());
		}
		return this.statusNotifier.createSubscription(getContext(), service, serverHostNames);
	}

	/**
	 * Send Registration for these service to connection
	 *
	 * @param openedService The service that is open
	 * @param partsToRegister Parts of the service to be registered
	 * @param connection Connection on which this service is sent
	 */

	private void sendRegistrationRequestToConnection(ServiceImpl openedService,
													 int partsToRegister,
													 Connection3 connection) {
		// The caller holds lockObject. Each call sends one request with a fresh request id; the
		// parts given here overwrite the parts in the service's stored options before sending.
		assert (Thread.holdsLock(lockObject));

		final CaseInsensitiveName service = openedService.getServiceName();

		final Integer requestId = getNextRequestId();

		final ServiceRegistrationOptions options = openedService.getState();
		options.setPartsToRegister(partsToRegister);

		// Carries the sent parts as requestedRegistration, so the response handler can rebuild the
		// same key.
		MessageSender.ResultListener cb = new MessageSender.ResultListener() {
			public void onResult(MessageSender.ResultCode s,
					Result result, int parts) {
				onRegistrationPartialResponse(s, result,
						parts, requestId, options, openedService,
								 partsToRegister,
						connection);
			}
		};

		sendRegisterSubscription(requestId, service, openedService,
					 openedService.getRegistration(), options, cb, connection);
	}

	//
	// requires: called within synchronized block
	//
	private void resolveRegistration(ServiceImpl openedService,
									 UserHandleImpl receiverHandle,
									 ServiceRegistrationOptions options,
									 final ResponseListener responseListener) {

		// Sends one request at a time for a pending registration, trying its connections in order
		// until one send returns 0. The remaining connections are handled by completeRegistration
		// after a success, or by another call here after FAILED_TO_SEND.
		final CaseInsensitiveName service = openedService.getServiceName();

		PendingRegistration pendingRegistration = this.pendingRegistrations.get(
			new RegistrationKey(service,
				options.getPartsToRegister()));

		// With no pending entry for these parts nothing is sent, for example after deregistration
		// cleared it.
		if (null == pendingRegistration) {
			return;
		}

		List<Connection3> connections = pendingRegistration.getConnections();
		// try the connections in turn until one request is sent
		int sendResult = 1;
		// Each connection tried is removed from the list for good; for example, [A, B] with A
		// failing and B sending leaves [] and one request on B.
		while (sendResult != 0 && connections.size() > 0) {

			final Integer requestId = getNextRequestId();
			final Connection3 connection = connections.remove(0);
			MessageSender.ResultListener cb = new MessageSender.ResultListener() {
				public void onResult(MessageSender.ResultCode s,
						Result result,
						int partsToRegister) {
					onRegistrationResponse(s, result, partsToRegister,
							requestId, service, openedService, receiverHandle,
							options, connection, responseListener);
				}
			};
			sendResult = sendRegisterSubscription(requestId, service,
					openedService, receiverHandle, options, cb, connection);
		}

		// Also logged when the list was empty at the start, because sendResult keeps its starting
		// value of 1.
		if (sendResult != 0) {
			getLogger().warning(
					"Could not send Registration Request over any connection");
		}
	}

	//
	// Handle the registration response
	//
	private void onRegistrationResponse(MessageSender.ResultCode status,
										Result result,
										int partsToRegister,
										Integer requestId,
										CaseInsensitiveName service,
										ServiceImpl open,
										UserHandleImpl userHandle,
										ServiceRegistrationOptions options,
										Connection3 connection,
										ResponseListener callback) {
	   // Handles answers to first-round registration requests. The user callback is called only
	   // for the first decisive answer for the key; later answers only update state.
	   if (getLogger().isLoggable(Level.FINEST)) {
		  getLogger().finest("handleRegistrationResponse called");
		   }

		synchronized (lockObject) {
			// The key uses the options' current parts, the same parts sendRegisterSubscription
			// stored.
			RegistrationKey key = new RegistrationKey(
				service, options.getPartsToRegister());

			// A partial success leaves the request pending; only the final answer completes it.
			if (status == MessageSender.ResultCode.PARTIAL_SUCCESS) {
				if (this.isRequestPending(key, requestId)) {
					this.addConnectionForService(open, partsToRegister, connection);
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

			// A non-null list means this key already had a successful connection, so this answer
			// is not the first.
			LinkedList<Connection3> connections = this.registeredConnections.get(key);

			boolean firstTime = false;

			// The first decisive answer, success or failure but not FAILED_TO_SEND, goes to the
			// user callback while lockObject is held; that callback completes the job and may
			// start the next one in its queue.
			if (connections == null
				&& status != MessageSender.ResultCode.FAILED_TO_SEND) {
				if (status != MessageSender.ResultCode.SUCCESS) {
					getLogger()
							.log(Level.SEVERE,
									 "Service Register Failed for %1$s WithDetailedResult = %2$sOn Connection %3$s",
									 new Object[] {service, result, connection});
				}
				callback.onResponse(result, open);
				firstTime = true;
			}

			// Clears any partial-success entry for this connection, whatever the final status.
			this.removeConnectionForService(service,
								  connection);

			// A definite failure ends the whole registration for this key. The pending entry is
			// dropped, so its remaining connections are not tried. The reserved ids are released
			// only when this failure was the first decisive answer.
			if (status != MessageSender.ResultCode.SUCCESS
				&& status != MessageSender.ResultCode.FAILED_TO_SEND) {
				getLogger()
						.log(Level.FINER,
								 "Erasing serviceName %1$s from pendingRegistration Map."
								 + "Registration failed with result code not"
								 + "FAILED_TO_SEND. result: %2$s",
								 new Object[] {service, result.toString()});

				pendingRegistrations.remove(key);
				if (firstTime) {
					this.releaseServiceIds(open, options.getPartsToRegister());
				}
				if (null != registrationListener) {
					this.registrationListener.onMessage(result, open, connection);
				}
				return;
			}

			// Only a successful connection is added to the registered list; the list is created on
			// the first success.
			if (status == MessageSender.ResultCode.SUCCESS) {
				// add connection to map registered connections for that service.
				connections = this.registeredConnections.get(key);
				if (null == connections) {
					connections = new LinkedList<Connection3>();
					this.registeredConnections.put(key, connections);
				}
				connections.add(connection);

				if (firstTime) {
					// Parts are merged into the service state only on the first success, so later
					// successes do not apply them again.
					applyRegistrationParts(open, options);
				}

				// report the current connections when bit 2 was requested
				if ((options.getPartsToRegister()
					& 2) != 0) {
					InternalEvent e =
						createConnectionsEvent(service, connections);
					this.eventSink.onEvent(e);
				}

				// Fans the registration out to the remaining pending connections, then drops the
				// pending entry.
				completeRegistration(service, open, userHandle, options, callback);
			}
			else {
				//failed to send: try the next connection
				resolveRegistration(open, userHandle, options, callback);
			}
		}// end synchronized

		if (null != this.registrationListener) {
			this.registrationListener.onMessage(result, open, connection);
		}
	}

	/**
	 * Sends the registration over the remaining pending connections.
	 */
	private void completeRegistration(CaseInsensitiveName service,
									  ServiceImpl open,
									  UserHandleImpl userHandle,
									  ServiceRegistrationOptions options,
									  ResponseListener callback) {

		// Removes nothing until every remaining connection has been sent to, so a response during
		// the loop still finds the entry through resolveRegistration.
		RegistrationKey key =
			new RegistrationKey(service, options.getPartsToRegister());
		PendingRegistration pendingRegistration = this.pendingRegistrations.get(key);
		if (null == pendingRegistration) {
			return;
		}

		// Send subscription to each of the connection
		List<Connection3> connections = pendingRegistration.getConnections();
		// Send results are not retried here; the pending entry is removed afterwards, so later
		// connections are handled through registeredConnections in onConnectionUp.
		while (connections.size() > 0) {
			// Each connection gets its own request id, and its answer returns through
			// onRegistrationResponse. Because the key is already in registeredConnections, those
			// answers do not call the user callback again.
			final Connection3 connection = connections.remove(0);
			final Integer requestId = getNextRequestId();
			MessageSender.ResultListener resultListener =
					new MessageSender.ResultListener() {
				public void onResult(MessageSender.ResultCode status,
									 Result result,
									 int partsToRegister) {
					onRegistrationResponse(status, result, partsToRegister, requestId,
							service, open, userHandle, options, connection,
							callback);
				}
			};
			sendRegisterSubscription(requestId, service, open, userHandle, options,
					resultListener, connection);
		}

		// Later connections learn of this registration through the replay in onConnectionUp, since
		// the key is in registeredConnections.
		this.pendingRegistrations.remove(key);
	}

	/**
	 * Stops a fetch by the job id it was started with, for a running open job that is cancelled.
	 */
	private void cancelOpenRequest(final int requestId) {
		this.schemaDownloader.cancel(requestId);
	}

	/**
	 * Cancels each listed correlation id in turn; ids with no request in progress are skipped.
	 */
	public void cancelSubscriptions(List<CorrelationID> canceledUserRequests)
	{
		for (Iterator<CorrelationID> i = canceledUserRequests.iterator();
			 i.hasNext();) {
			cancel(i.next());
		}
	}

	/**
	 * Looks up the request under requestLock and cancels it outside that lock. The entry is left
	 * in place; the completion handler removes it.
	 */
	public void cancel(CorrelationID correlationId)
	{
		PendingRequest pendingRequest = null;
		this.requestLock.lock();
		try {
			pendingRequest = this.correlationRequests.get(correlationId);
		} finally {
			this.requestLock.unlock();
		}

		// The job manager finds the job by its id in the queue for the stored service.
		if (null != pendingRequest) {
			this.jobManager.cancelJob(
					pendingRequest.getRequestId(),
					pendingRequest.getService());
		}
	}

	/**
	 * Holds a single listener; a later call replaces the earlier one.
	 */
	public void addMessageListener(MessageListener listener) {
		this.registrationListener  = listener;
	}

	/**
	 * Removes a service's registrations: it cancels its register jobs, clears the maps under
	 * lockObject, and sends a service event on each connection of each in-flight or completed
	 * registration. It returns true if a job, request or registration was found, and returns false
	 * early for a service that is open but not registered.
	 */
	public boolean registerListener(String serviceName,
		ServiceRegisteredListener listener) {
		logger.log(Level.FINE,"Deregistering service %1$s", new Object[]{serviceName});

		CaseInsensitiveName serviceNameObj = new CaseInsensitiveName(serviceName);
		InternalEvent e = null;
		boolean serviceExisted = false;
		ServiceImpl open = null;
		synchronized (lockObject) {

			// cancel pending registration jobs of this service
			ArrayList<ServiceJob> jobArray = new ArrayList<ServiceJob>();
			// Runs with lockObject held, so a register job cancelled here finishes before the maps
			// below are cleared.
			this.jobManager.collectRegistrationJobs(jobArray, serviceNameObj);
			logger.log(Level.FINE, "Canceled job number " + jobArray.size());
			if (jobArray.size() > 0) {
				serviceExisted = true;
			}
			// The range runs from flags 0 to Integer.MAX_VALUE, excluding the upper bound; because
			// the comparator orders by name first, clear() removes this service's keys from the
			// backing map.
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
			// Releases every id this name reserved, including those of registrations still in
			// flight.
			this.releaseServiceIdsFor(serviceNameObj);

			// remove actual service entries from the registration
			open = this.services.get(serviceNameObj);
			// A service that is open but not registered stops deregistration here. The bookkeeping
			// cleared above stays cleared, and the service stays in services.
			if (open != null && !open.isRegistered()) {
				logger.severe("Deregister a non-publisher service "
					   + serviceNameObj);
				return false;
			}

			// Only a registered service, or a name with no entry, reaches this removal.
			this.services.remove(serviceNameObj);

			// drop registration requests still in progress
			for (Iterator<Map.Entry<RegistrationKey, HashMap<Integer, ConnectionService>>> i =
				registrationRequests.subMap(
					new RegistrationKey(serviceNameObj, 0),
					new RegistrationKey(serviceNameObj, Integer.MAX_VALUE)).entrySet().iterator();
				i.hasNext();) {
				Map.Entry<RegistrationKey, HashMap<Integer, ConnectionService>> entry = i.next();
				// Each in-flight registration is taken out of the map first, so its answers later
				// fail completeRequest and are ignored.
				i.remove();

				serviceExisted = true;
				for (Iterator<ConnectionService> ri =
					entry.getValue().values().iterator();
					ri.hasNext();) {
					ConnectionService request = ri.next();
					// Takes the service from the request, so the later events and the listener get
					// a service even when services held no entry.
					open = request.service;
					comm.sendServiceEvent(
						open,
						entry.getKey().flags,
						request.connection);
				}
			}

			// drop completed registrations
			for (Iterator<Map.Entry<RegistrationKey, LinkedList<Connection3>>> i =
				  registeredConnections.subMap(
					  new RegistrationKey(serviceNameObj, 0),
					  new RegistrationKey(serviceNameObj, Integer.MAX_VALUE)).entrySet().iterator();
				  i.hasNext();) {
				Map.Entry<RegistrationKey, LinkedList<Connection3>> entry = i.next();

				// Removed from the map before the service events go out, so a replay in
				// onConnectionUp can no longer send this registration.
				i.remove();

				serviceExisted = true;
				for (Iterator<Connection3> ci = entry.getValue().iterator(); ci.hasNext();) {
					comm.sendServiceEvent(open, entry.getKey().flags, ci.next());
				}
			// Built for each completed registration removed, so the deregistered event is posted
			// once, and only if at least one registration had succeeded.
			e = AdminEventsUtil.createServiceStatusEvent(getContext(),
					DEREGISTERED_NAME, new CorrelationID(), serviceName);
				}
		}// end synchronized
		// Called after lockObject is released, with the service, which may be null when nothing
		// was open.
		listener.onServiceRegistered(open);
		if (e != null) {
			this.eventSink.onEvent(e);
		}
		// A false return only logs; nothing else distinguishes an unknown service.
		if (!serviceExisted) {
			logger.info("Deregister the service that is not registered nor in pending registraion");
		}
		return serviceExisted;
	}

	/**
	 * True only while the connection has reported a partial registration for this service that has
	 * not yet finished.
	 */
	public boolean hasSubscription(CaseInsensitiveName service, Connection3 connection) {
		synchronized (lockObject) {

			LinkedList<Connection3> connections = this.connectionsByService.get(service);
			return connections != null && connections.contains(connection);
		}
	}

	/**
	 * Returns the service only when the upstream id has a subscriber entry that includes this
	 * connection.
	 */
	public CaseInsensitiveName findServiceName(int upstreamServiceId, Connection3 connection) {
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

	/**
	 * Applies a caller's sub service code change. It throws IllegalStateException when the service
	 * is unknown or not registered, and only warns when the subscriber resolution id is missing.
	 */
	public void dispatchMessages(CaseInsensitiveName service, RangeDifference diff) {

		logger.finest(String.format(
			"sendSubServiceCodeStatus for service %1$s",
			service));

		synchronized (lockObject) {
			// update subServiceCodeRange if service is registered
			ServiceImpl open = this.findService(service);

			if (open == null) {
				logger.warning(
					String.format("Cannot change SubServiceCode on "
						+ "service %1$s which is not yet registered.",
						service));
				// Changing sub service codes requires a service this manager publishes; a missing
				// subscriber resolution id only gives a warning.
				throw new IllegalStateException("SubServiceCode update on a not registered service " + service);
			}
			if (!open.isRegistered()) {
				logger.warning(String.format("Cannot change SubServiceCode on "
						+ "service %1$s which is not a publisher.",
						service));
				throw new IllegalStateException("SubServiceCode update on a non publisher service " + service);
			}

			if (open.getSubscriberResolutionServiceId() == null) {
				logger.log(Level.WARNING,
					String.format("User specified sub service codes "
							+ "may not be applicable for service %1$s "
							+ "because the service may not support this feature. "
							+ "Reason: missing subscriberResolutionServiceId",
							open.name()));
			}
			// Sends the change on the service's registered connections while lockObject is still
			// held.
			this.applySubServiceCodeUpdate(diff, open);
		}
	}

	/**
	 * Matches the service's own id, any id in getAllServiceIds, or a resolution id when one is
	 * set; the resolution ids are null-checked, but the service id is not.
	 */
	private boolean matchesServiceId(int codeSearched, ServiceImpl open) {
		// matching services[serviceIdentifier]
		if (open.getServiceId().intValue() == codeSearched) {
			return true;
		}
		// matching the service's other ids
		if (open.getAllServiceIds().contains(codeSearched)) {
			return true;
		}

		if ((open.getSubscriberResolutionServiceId() != null)
				&& (open.getSubscriberResolutionServiceId().intValue() == codeSearched)) {
			return true;
		}

		if ((open.getPublisherResolutionServiceId() != null)
				&& (open.getPublisherResolutionServiceId().intValue() == codeSearched)) {
			return true;
		}
		return false;
	}
	/**
	* Returns the services that use the given service id.
	*/
	public List<ServiceImpl> getServicesByPublisherType(int publisherType)
	{
		// The argument is compared with service ids through matchesServiceId; services are
		// collected in the map's iteration order.
		ArrayList<ServiceImpl> serviceList = new ArrayList<ServiceImpl>();
		synchronized (services) {
			// For ServiceImpl.NO_SERVICE_ID every known service is returned, not the filtered result.
			if (publisherType == ServiceImpl.NO_SERVICE_ID.intValue()) {
				return new ArrayList<ServiceImpl>(services.values());
			}

			Iterator<ServiceImpl> iterator = services.values().iterator();
			while (iterator.hasNext()) {
				ServiceImpl s = iterator.next();
				// A service is added once even if several of its ids match.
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
		/**
		 * Implemented in submit to call runNext for the job's queue; a job calls it from finish,
		 * or from start when the job was cancelled before it ran.
		 */
		void onJobDone();
	}

	/**
	 * Job callback to cancel a running job.
	 */
	public interface JobCancelCallback {
		/**
		 * Called by ServiceJob.cancel only for a running job; open jobs use it to cancel the
		 * schema fetch.
		 */
		void onCancel();
	}

	/**
	 * Job runnable.
	 */
	public interface JobRunner {
		/**
		 * Called by start with a listener that feeds onComplete; the job finishes only when that
		 * listener is called or cancel completes it.
		 */
		void run(ServiceJob job, ResponseListener cb);
	}
	/**
	 * Builds a single-message SERVICE_STATUS event listing the service's server addresses, under a
	 * new CorrelationID.
	 */
	static class ServiceStatusNotifier implements SubscriptionFactory {
		public InternalEvent createSubscription(SessionContext context,
				CaseInsensitiveName service, List<String> serverAddresses) {
			String[] serverAddressArray = serverAddresses
					.toArray(new String[0]);
			return EventFactory
					.createSingleMessageEvent(
							Event.EventType.SERVICE_STATUS,
							AdminEventsUtil.createServiceAvailabilityEvent(
									context, service.toString(),
									serverAddressArray, new CorrelationID()));
		}
	}
}
