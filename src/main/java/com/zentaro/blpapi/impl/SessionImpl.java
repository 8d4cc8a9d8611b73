/*
 * Builds and runs one client session: the constructor wires a platform channel, request sender,
 * service manager, subscription and authorization handlers around one shared correlation registry,
 * and then start or startAsync opens the connection. Once connected, the session opens the admin
 * service, and a successful open moves its status from in-progress to established, which wakes any
 * thread blocked in start. Admin messages from the channel come back through dispatchAdminMessage,
 * and connection events come back through handleConnectionStatus. Request, subscription, token and
 * service calls each register their correlation id first and unregister it on completion or
 * cancel. The status field and the in-flight event count are guarded by this object's monitor, and
 * status changes are signalled with notifyAll.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.InvalidRequestException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.RequestQueueOverflowException;
import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.SubscriptionList;
import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Status moves forward through compareAndSetStatus and nothing here sets it back to closed.
 * Callers register each correlation id in correlations before handing work to a component, so
 * duplicates are rejected before anything is sent.
 */
public class SessionImpl {
	/**
	 * Callback for push-style delivery; when one is supplied, nextEvent and tryNextEvent refuse to
	 * run.
	 */
	public static interface EventHandler {
		public void processEvent(Event event);
	}

	/**
	 * Injection point for the platform channel; the shorter constructors supply a
	 * PlatformProxyImpl-based default.
	 */
	public interface ChannelFactory {
		public PlatformProxy createChannel(PlatformProxy.PlatformOptions options,
		    List<Connection2.ConnectionOptions> connectionOptions,
		    EventManager eventQueue,
		    PlatformProxy.OutOfBandMsgCallback adminMessageCallback,
		    int sessionId);
	}

	/**
	 * Injection point for the service manager; the default builds a ServiceManagerImpl.
	 */
	public interface SubscriptionManagerFactory {
		ServiceManager createSubscriptionManager(
		    PlatformProxy channel,
		    AbstractRegistrar eventQueue,
		    ServiceManager.ServiceDeregisteredListener serviceOpenedCb,
		    com.zentaro.blpapi.impl.EventHandler adminMessageSink,
		    int sessionId);
	}

	/**
	 * Injection point for the connection manager; the default builds a PlatformController.
	 */
	public interface ConnectionManagerFactory {
		ChannelManager createConnectionManager(
		    PlatformProxy channel,
		    EventManager eventQueue,
		    int connectionTimeout,
		    long serviceCheckTimeoutMs,
		    boolean reconnectEnabled,
		    int numStartAttempts,
		    int sessionId
		    );
	}

	/**
	 * Null selects pull mode, where the application polls with nextEvent; non-null makes the
	 * session queue deliver through EventHandlerWrapper.
	 */
	final private EventHandler eventHandler;
	/**
	 * Maps each outstanding correlation id to user data, which is either a ResubscribeListener
	 * that cancel invokes or another object such as the service manager's dispatcher.
	 */
	protected CorrelationRegistry correlations;

  /**
   * Paths: CLOSED to INPROGRESS in startSession; INPROGRESS to ESTABLISHED after the admin open,
   * to STOPPED on a failed open, or to CANCELLED when stop runs first; CANCELLED to STOPPED;
   * ESTABLISHED to STOPPING in stop, or straight to STOPPED on termination; STOPPING to STOPPED on
   * termination.
   */
  static enum SessionStatus {
    SESSION_CLOSED,
    SESSION_INPROGRESS,
    SESSION_ESTABLISHED,
    SESSION_CANCELLED,
    SESSION_STOPPING,
    SESSION_STOPPED
  }

  /**
   * Type-safe constants with a private constructor, so only SYNC and ASYNC exist and stop can
   * compare them with ==.
   */
  public static class StopOption {
      private StopOption(String name, int value)
      {
          d_name = name;
          d_value = value;
      }
      public String toString() { return d_name; }
      public int intValue() { return d_value; }

      private String d_name; private int d_value;
      public static final StopOption SYNC = new StopOption("SYNC", 0);
      public static final StopOption ASYNC = new StopOption("ASYNC", 1);
  }

  /**
   * Wraps the user handler so stop(SYNC) can wait for callbacks in flight: it counts active calls,
   * marks the calling thread, and swallows any Exception the handler throws so delivery continues.
   */
  private final class EventHandlerWrapper implements EventHandler {
	@Override
    public void processEvent(Event event) {
		// The count is changed under the session monitor, the same lock stop waits on, so a
		// decrement cannot slip in between stop's check and its wait.
		synchronized (SessionImpl.this) {
			++eventsInProgress;
		}

		// Thread-local flag read by stop: a stop issued from inside this callback must not wait
		// for the count to reach zero, because the count includes this very call.
		handlingEvent.set(true);
		try {
		    SessionImpl.this.eventHandler.processEvent(event);
		}
		catch (Exception e) {
		    if (getLogger().isLoggable(Level.WARNING))
		        getLogger().log(Level.WARNING, "Exception in SessionImpl." +
				    "this.d_eventHandler.processEvent" + e.getMessage(), e);
		}
		finally {
			// The flag is cleared and the count dropped in finally, so a throwing handler still
			// releases a blocked stop; notifyAll fires only when the last concurrent call
			// finishes.
			handlingEvent.set(false);
			synchronized(SessionImpl.this) {
				if(--eventsInProgress == 0) {
					SessionImpl.this.notifyAll();
				}
			}
		}
	}
}

    /**
     * Builds consumer-side channel options from the session parameters; the main constructor uses
     * them to size the keep-alive values of every connection.
     */
    public static PlatformProxy.PlatformOptions createChannelOptions(SessionParameters sessionParameters) {
    	PlatformProxy.PlatformOptions channelOptions = new PlatformProxy.PlatformOptions();
    	channelOptions.setConnectionParams(AuthenticationContext.CONSUMER);
    	channelOptions.setClientMode(sessionParameters.getClientMode());
    	// The request-header text differs only by the extra keep-alive disabling line, which is
    	// added when keep-alive is off.
    	channelOptions.setRequestHeaders( sessionParameters.isKeepAliveEnabled()
    			? "FUNCTION: CONSUME\r\nAPIPLUS_SUPPORTED:1\r\n"
    			: "FUNCTION: CONSUME\r\nAPIPLUS_SUPPORTED: 1\r\nDisableKeepAlive: 1\r\n"
    	);
    	// Channel-level keep-alive sends nothing (interval 0) and expects traffic within the
    	// dead-peer timeout; a timeout of 0 passes 0 through.
    	int deadPeerTimeout = SessionUtil.deadPeerTimeout;
    	channelOptions.setKeepAliveSendInterval(0);
    	channelOptions.setKeepAliveRecvInterval(deadPeerTimeout);
    	channelOptions.setMaxPendingRequests(sessionParameters.getMaxPendingRequests());
    	channelOptions.setMaxOutstandingRequests(sessionParameters.getMaxOutstandingRequests());
    	return channelOptions;
    }


    /**
     * Convenience form that only supplies the default channel factory.
     */
    public SessionImpl(SessionParameters sessionParameters,
            EventHandler eventHandler,
            EventDispatcherImpl eventDispatcher)
    {
    	this(sessionParameters, eventHandler, eventDispatcher, new ChannelFactory() {
			@Override
			public PlatformProxy createChannel(PlatformProxy.PlatformOptions options,
					List<Connection2.ConnectionOptions> connectionOptions,
					EventManager eventQueue,
					PlatformProxy.OutOfBandMsgCallback adminMessageCallback, int sessionId) {
				return new PlatformProxyImpl(options, connectionOptions, eventQueue, adminMessageCallback, sessionId);
			}
		});
    }

    /**
     * Supplies default channel options, service manager and connection manager, and hands the
     * dispatcher on as the task executor.
     */
    public SessionImpl(SessionParameters sessionParameters,
            EventHandler eventHandler,
            EventDispatcherImpl eventDispatcher,
            ChannelFactory channelFactory) {
    	this(sessionParameters, eventHandler, eventDispatcher,
    			createChannelOptions(sessionParameters),
    			channelFactory,
    			new SubscriptionManagerFactory() {
					@Override
					public ServiceManager createSubscriptionManager(
							PlatformProxy channel,
							AbstractRegistrar eventQueue, ServiceManager.ServiceDeregisteredListener serviceOpenedCb, com.zentaro.blpapi.impl.EventHandler adminMessageSink,
							int sessionId) {
						return new ServiceManagerImpl(channel, eventQueue, serviceOpenedCb, adminMessageSink, sessionId);
					}
    	},
		new ConnectionManagerFactory() {
			@Override
		    public ChannelManager createConnectionManager(
		    		PlatformProxy channel,
		            EventManager eventQueue,
		            int connectionTimeout,
		            long serviceCheckTimeoutMs,
		            boolean reconnectEnabled,
		            int numStartAttempts,
		            int sessionId)
		    {
		    	// The first argument is fixed to false for sessions built by this default factory.
		    	return new PlatformController(false, channel, eventQueue, connectionTimeout, serviceCheckTimeoutMs, reconnectEnabled, numStartAttempts, sessionId);
		    }
		});
    }



    /**
     * Passes a null timer manager, so the main constructor creates its own.
     */
    public SessionImpl(SessionParameters sessionParameters,
            EventHandler eventHandler,
            TaskExecutor executor,
            PlatformProxy.PlatformOptions peeringOptions,
            ChannelFactory channelFactory,
            SubscriptionManagerFactory serviceManagerFactory,
            ConnectionManagerFactory connectionManagerFactory) {
        this(sessionParameters, eventHandler, executor, null, peeringOptions,
        channelFactory, serviceManagerFactory, connectionManagerFactory);
    }

    /**
     * Builds every component in dependency order; later components take earlier ones as arguments,
     * so reordering these steps would pass nulls to the constructors.
     */
    public SessionImpl(SessionParameters sessionParameters,
                       EventHandler eventHandler,
                       TaskExecutor executor,
                       TimerEventManager eventDispatcher,
                       PlatformProxy.PlatformOptions peeringOptions,
                       ChannelFactory channelFactory,
                       SubscriptionManagerFactory serviceManagerFactory,
                       ConnectionManagerFactory connectionManagerFactory)
    {
    	this.sessionOptions = sessionParameters;
        this.eventHandler = eventHandler;
        correlations = new CorrelationRegistry();
        // Ids come from a process-wide counter, so the first session gets 1, the next 2, and so
        // on; the id appears in the logger name and is passed to every component.
        sessionId = sessionCounter.incrementAndGet();
        try {
		    // A TimerEventManager created here can fail with IOException, which is rethrown
		    // unchecked because the constructor declares no checked exceptions.
		    if (null == eventDispatcher) {
		        eventDispatcher = new TimerEventManager();
		    }
		} catch (IOException e) {
		    throw new IllegalStateException("Unable to create default EventDispatcher", e);
		}

		this.eventDispatcher = eventDispatcher;

        this.handlingEvent = new ThreadLocal<Boolean>();
        this.eventsInProgress = 0;
        status = SessionStatus.SESSION_CLOSED;
        // Provider-mode options choose a separate logger namespace, giving for example
        // "blpapi.ProviderSession.3" instead of "blpapi.Session.3".
        if (peeringOptions.getConnectionParams() == AuthenticationContext.PROVIDER) {
        	logger = LogConfig.getLogger("blpapi.ProviderSession." + sessionId);
        }
        else {
        	logger = LogConfig.getLogger("blpapi.Session." + sessionId);
        }

        logger.info(UserAgent.getUserAgent());

        logger.info(this.sessionOptions.toString());
        List<Connection2.ConnectionOptions> connectionOptions = new ArrayList<Connection2.ConnectionOptions>();
        SessionOptions.ServerAddress[] serverAddresses = this.sessionOptions.getServerAddresses();
        int nHosts = serverAddresses.length;
        // In DAPI client mode only the first server address is used, even when several are
        // configured.
        if (this.sessionOptions.getClientMode() == SessionOptions.ClientMode.DAPI && nHosts > 1) {
    		logger.log(Level.WARNING, "Multiple hosts are not supported for DAPI mode. Using host %1$s", serverAddresses[0]);
    		nHosts = 1;
    	}

        boolean isKeepAliveEnabled = this.sessionOptions.isKeepAliveEnabled();
        int keepAliveRequestInterval = this.sessionOptions.getKeepAliveRequestInterval();
        int keepAliveResponseTimeout = this.sessionOptions.getKeepAliveResponseTimeout();

        // a non-zero dead peer timeout caps the keep-alive settings
        int deadPeerTimeout = SessionUtil.deadPeerTimeout;
        // Example: a timeout of 5 scales to 5000, so a request interval of 20000 is lowered to
        // 5000 and a response timeout of 3000 is lowered to 5000 / 4 = 1250; smaller configured
        // values are kept.
        if (deadPeerTimeout != 0) {
            if (deadPeerTimeout * 1000 < keepAliveRequestInterval) {
                keepAliveRequestInterval = deadPeerTimeout * 1000;
            }
            if (deadPeerTimeout * 1000 / 4 < keepAliveResponseTimeout) {
                keepAliveResponseTimeout = deadPeerTimeout * 1000 / 4;
            }
        }
        // One ConnectionOptions per host; they differ only in the server address.
        for (int i = 0; i < nHosts; ++i) {
        	Connection2.ConnectionOptions opts = new Connection2.ConnectionOptions();
        	opts.setKeepAliveEnabled(isKeepAliveEnabled);
        	opts.setServerAddress(serverAddresses[i]);
        	opts.setKeepAliveRequestInterval(keepAliveRequestInterval);
        	opts.setKeepAliveResponseTimeout(keepAliveResponseTimeout);
        	opts.setInactivityRetries(1);
        	opts.setKeepAliveSendInterval(peeringOptions.getKeepAliveSendInterval());
        	opts.setKeepAliveRecvInterval(peeringOptions.getKeepAliveRecvInterval());
            opts.setMaxQueuedBytes(this.sessionOptions.getMaxEventQueueSizeBytes());
        	connectionOptions.add(opts);
        }

		// Out-of-band messages from the channel are routed to dispatchAdminMessage, whose boolean
		// tells the channel whether the message was consumed.
		this.channel = channelFactory.createChannel(peeringOptions, connectionOptions,
				this.eventDispatcher,
		    		new PlatformProxy.OutOfBandMsgCallback() {
		    			@Override
		    			public boolean onOutOfBandMessage(Message2 message, ByteBuffer payload, Connection3 connection) {
		    				return dispatchAdminMessage(message, payload, connection);
		    			}
		    		},
		    		sessionId);

    	// The admin schema must be loaded before the first getContext call below, because
    	// getContext reads the session context from that schema.
    	if (!AdminEventsUtil.ensureAdminSchema()) {
    		getLogger().log(Level.SEVERE, "Failed to load admin schema");
    		throw new RuntimeException("Failed to load admin schema");
    	}

    	// Create session event queue; events go through the wrapper only
    	// when an event handler was given
    	sessionQueue = new SessionEventManager(
    			this.eventHandler != null ? new EventHandlerWrapper() : null,
    			executor,
    			this.sessionOptions,
    			getContext(),
    			sessionId
			);

        // Admin-level session events, such as connection up and down and session started, are
        // pushed through this sink.
        this.adminMessageSink = this.sessionQueue.getAdminSink();

        // Registry shared by the request provider, subscription manager and service connection
        // controller built below.
        pendingRequests = new ServiceContextRegistry();

        // Create request sender
        eventQueue = new RequestProviderImpl(channel, this.eventDispatcher, pendingRequests, sessionId);

        // Generic requests go through requestSender; authorization requests go through
        // connectionHandler instead.
        requestSender = new RequestManager(eventQueue, getContext(), this.adminMessageSink, sessionId);

        // Create subscription manager
        serviceManager = serviceManagerFactory.createSubscriptionManager(channel,
                                                  eventQueue,
                                                  new ServiceManager.ServiceDeregisteredListener() {
													@Override
													public void onServiceOpened(ServiceImpl service) {
														SessionImpl.this.onServiceOpened(service);
													}
												},
                                                  adminMessageSink, sessionId);

        // Create subscription handling system
        subscriptions = new SubscriptionManager2(
                              this.sessionOptions,
                              getContext(),
                              this.sessionQueue.getNormalSink(),
                              this.sessionQueue.getSlowSink(),
                              serviceManager,
                              eventQueue,
                              channel,
                              pendingRequests, sessionId);

        // Receives the service opened callback through onServiceOpened and handles the context
        // codes reported by service status messages.
        subscriptionManager = new ServiceConnectionController(
    		pendingRequests,
    		this.eventDispatcher,
    		eventQueue,
    		subscriptions,
    		channel,
    		serviceManager,
    		adminMessageSink, getContext(), sessionId);
		// Token generation runs on top of the request provider built above.
		authorizationManager = new TokenGenerator(this.eventQueue, adminMessageSink, sessionId);

        // Create delegated admin request sender
        connectionHandler = new AuthorizationManager(channel,
                                               subscriptionInfo,
                                               eventQueue,
                                               authorizationManager,
                                               adminMessageSink,
		                                       this.sessionOptions.isCompat33x(), sessionId);

        // Listener stored with authorization request ids; on cancel it forwards each id to the
        // authorization manager.
        cancelCallback = new ResubscribeListener() {
			@Override
			public void onCancel(
			        List<CorrelationID> correlationIdList,
			        List<PacketHeader> featureLists) {
				for (CorrelationID cid : correlationIdList) {
					connectionHandler.cancelRequest(cid);
				}
			}
        };

        // create the connection manager
		connectionNegotiator = connectionManagerFactory.createConnectionManager(
				channel,
				this.eventDispatcher,
				this.sessionOptions.getConnectTimeout(),
				this.sessionOptions.getReconnectionInterval(),
				this.sessionOptions.isAutoRestartOnDisconnection(),
				this.sessionOptions.numStartAttempts(),
				sessionId);
		// Registers the fixed codes listed in retryableErrorCodes with the controller.
		subscriptionManager.addServiceCodes(Arrays.asList(retryableErrorCodes));

	}

	/**
	 * Called by the service manager for each opened service, which then becomes active in the
	 * controller.
	 */
	private void onServiceOpened(ServiceImpl service) {
		subscriptionManager.activateService(service);
	}

    /**
     * Blocking start: returns false at once if the session cannot begin starting; otherwise sleeps
     * on the monitor until the admin open or a termination moves the status out of INPROGRESS.
     */
    public boolean start() throws InterruptedException {
        if (!startSession()) {
        	return false;
        }

        synchronized(this) {

            // Loops instead of waiting once, because notifyAll also fires for unrelated events and
            // wakeups can be spurious.
            while (status == SessionStatus.SESSION_INPROGRESS)
            {
                wait();
            }
            this.logger.log(Level.FINER, "Start returning with SessionStatus %1s", this.status);

            // CANCELLED, STOPPED and any other non-established result all report false.
            if (status != SessionStatus.SESSION_ESTABLISHED) {
                return false;
            }
            return true;
        }
    }

    /**
     * Non-blocking start; completion is reported later as a session status event, and a refused
     * start throws instead of returning false.
     */
    public void startAsync() {
        if (!startSession()) {
        	throw new IllegalStateException("Failed to start Session.");
        }
    }

    /**
     * Returns true only when the session left CLOSED in this call and the connection manager
     * accepted the open request (result 0).
     */
    public boolean startSession() {
        synchronized(this) {
            // Only the first call proceeds, because nothing in this class resets the status to
            // CLOSED.
            if (status != SessionStatus.SESSION_CLOSED) {
                this.logger.log(Level.FINER, "Session is starting or started %1$s",
                                status);
                return false;
            }
	        // Status becomes INPROGRESS before the dispatcher and queue start, so a concurrent
	        // start sees a session that is already starting.
	        status = SessionStatus.SESSION_INPROGRESS;
	        eventDispatcher.enable();
	        if (!sessionQueue.start()) {
	            return false;
	        }



            // With auto-restart and more than one start attempt, a temporary handler watches
            // service status during startup; once the session is established,
            // onAdminSchemaDownloaded replaces it.
            if (sessionOptions.isAutoRestartOnDisconnection()
                && sessionOptions.numStartAttempts() > 1)
            {
                this.messageHandler = new MessageHandler() {

					@Override
					public void onMessage(Message2 message, ByteBuffer payload, Connection3 connection) {
				        handleServiceStatus(message, payload, connection, new ServiceStatusHandler() {
				            @Override
				            public void onServiceStatus(int serviceCode, int type, Connection3 connection) {
				                boolean success = type == 0;
				                logger.log(Level.FINE, "Caught errorcomm for %1$s", Unsigned.intToUnsignedLong(serviceCode));
				                // A failed status (any type other than 0) for service code 90
				                // cancels the pending admin open, which then completes through the
				                // service manager's response callback.
				                if (!success && serviceCode == 90) {
				                	cancelAdminDownload();
				                }
				            }
				        });
				    }
                };
            }
	        // The first callback receives each platform status and runs the admin open; the second
	        // routes connection events into handleConnectionStatus.
	        return (0 ==
	            connectionNegotiator.open(
	            		new ChannelManager.MessageHandler() {
							@Override
							public int handle(PlatformProxy.PlatformStatus status, Connection3 connection) {
								return downloadAdminSchema(status);
							}
						},
	            		new ChannelManager.ConnectionListener() {
							@Override
							public void onConnectionEvent(Connection3 connection, ChannelManager.ConnectionEventType eventType) {
								handleConnectionStatus(connection, eventType);
							}
				}));
        }
    }

    /**
     * Marks the session as cancelled or stopping, shuts the components down, and then optionally
     * waits for callbacks in flight before stopping the queue.
     */
    public void stop(StopOption option) throws InterruptedException
    {
	    logger.log(Level.FINE, "Stop called with StopOption = %1$s",
                               option.toString());

	    // Tries start-cancel first; if the session was not starting, it tries
	    // established-to-stopping; from any other status neither change applies and shutdown still
	    // runs.
	    if (!compareAndSetStatus(SessionStatus.SESSION_INPROGRESS,
	                             SessionStatus.SESSION_CANCELLED)) {
	        compareAndSetStatus(SessionStatus.SESSION_ESTABLISHED,
	                            SessionStatus.SESSION_STOPPING);
	    }

        // Shutdown comes before the wait so no new work reaches the components while the wait
        // lasts.
        shutdownServices();

        onStop(option);

		// Null means this thread never ran a wrapped callback, which the check treats like false.
		Boolean aBoolean = handlingEvent.get();

		// A SYNC stop called from inside the event handler skips the wait; waiting there would
		// block on its own callback, whose count cannot reach zero.
		if(option == StopOption.SYNC	// Blocking Stop
			&& (aBoolean == null || !aBoolean) ) // If the callback is not initiated Stop
		{
		    synchronized (this) {
				// EventHandlerWrapper calls notifyAll when the count drops to zero.
				while (eventsInProgress > 0) {
					wait();
				}
			}
		}

		// The queue is stopped only after callbacks drain (SYNC) or right away (ASYNC).
		sessionQueue.stop(option);

        eventDispatcher.disable();
    }

    /**
     * Hook for subclasses; it runs after shutdownServices and before any waiting.
     */
    protected void onStop(StopOption option) {}


    /*
     * Atomically set status to newStatus only if it's current status is
     * expectedStatus
     */
    boolean compareAndSetStatus(SessionStatus expectedStatus,
            SessionStatus newStatus)
    {
        synchronized (this) {
            if (status == expectedStatus) {
                status = newStatus;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Reads under the monitor so callers see the latest status written by callback threads.
     */
    SessionStatus getStatus() {
        synchronized(this) {
            return status;
        }
    }
    /* Block until the next event for this session is available and return the
     * event. Throw if an EventHandler has been assigned to this Session.
     */
    public Event nextEvent() throws InterruptedException,IllegalStateException
    {
        // Passes 0 as the timeout to the session queue.
        return nextEvent(0);
    }

	/* Wait up to timeout milliseconds for the next event for this session
     * and return it. Throw if an EventHandler has been assigned to this
     * Session.
     */
    public Event nextEvent(long timeout)
    throws InterruptedException, IllegalStateException
    {
        // In push mode the queue feeds the handler, so polling is refused.
        if (null != eventHandler) {
            throw new IllegalStateException(
                                    "nextEvent cannot be used in conjunction" +
                                    " with a event handler");
        }

        return sessionQueue.nextEvent(timeout);
    }

    /* Return the next event if it is immediately available. Throw if an
     * EventHandler has been assigned to this Session.
     */
	public Event tryNextEvent() {
        if (null != eventHandler) {
            throw new IllegalStateException(
                                    "tryNextEvent cannot be used in" +
                                    " conjunction with a event handler");
        }

		// Returns whatever the session queue gives when nothing is ready; no waiting happens here.
		return sessionQueue.tryNextEvent();
	}

    /*
     * Start opening a service asynchronously. The correlation id is released
     * once the open completes.
     * Throw IllegalStateException if the session is not started and
     * DuplicateCorrelationIDException if the correlation id is not unique.
     */
    public void openServiceAsync(final String serviceName,
                                 final CorrelationID correlationId)
    throws DuplicateCorrelationIDException
    {
        // Only an established session accepts service opens.
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }

        // The service manager's dispatcher is stored as the user data, so cancel removes such an
        // id without invoking any listener.
        if (0 != correlations.add(correlationId,
                                         serviceManager.getDispatcher()))
        {
            throw new DuplicateCorrelationIDException("Non unique correlation"
                                                    + " Id: "
                                                    + correlationId);
        }


        serviceManager.openService(
                                           serviceName,
                                           correlationId,
                                           new ServiceManager.ResponseListener() {
						                		@Override
						                		public void onResponse(Result result, ServiceImpl service) {
						                			// The id is freed on any result, success or error,
						                			// so it can be reused once the response arrives.
						                			SessionImpl.this.correlations.remove(correlationId);
						                		}
						                	}
                                       );
    }

    /**
     * Registers the caller's id with a cancel listener, links it to the optional event queue, and
     * starts token generation over the default connection's local address; returns the same id it
     * was given.
     */
    public CorrelationID generateToken(final CorrelationID correlationId, final EventQueue2 eventQueue)
            throws IllegalStateException, InterruptedException {
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        getLogger().log(Level.FINE, "Requested to generate token for : %1$s", correlationId);

        // generate and store a token
        ResubscribeListener resubscriptionCallback = new ResubscribeListener() {
			@Override
			public void onCancel(
			        List<CorrelationID> correlationIdList,
			        List<PacketHeader> featureLists) {
				if (null != eventQueue) {
					eventQueue.cancelRequest(correlationId);
				}
				authorizationManager.cancel(correlationIdList, featureLists);
			}
		};


        // Registration happens before the token request is sent, so a duplicate id throws before
        // anything goes out.
        if (0 != this.correlations.add(correlationId, resubscriptionCallback)) {
            throw new DuplicateCorrelationIDException(correlationId.toString());
        }
        // Cancelling through the event queue routes back into this session's cancel, which runs
        // the listener above.
        if (null != eventQueue) {
            eventQueue.registerCancellable(correlationId, new Cancellable() {
                public void cancel(CorrelationID correlationID) {
                    SessionImpl.this.cancel(correlationID, null);
                }
            });
        }

        // The local address of the default connection is sent along with the authentication
        // options.
        this.authorizationManager.generateToken(correlationId, eventQueue
                ,this.sessionOptions.authenticationOptions()
                ,this.channel.getLocalAddress2(Connection3.getDefault()).getAddress()
                , new CorrelationAddListener() {
                    // When the token request completes, the id is freed and the event queue's
                    // pending entry is dropped.
                    public void onAdd(CorrelationID id) {
                        SessionImpl.this.correlations.remove(correlationId);
                        if (null != eventQueue) {
                            eventQueue.cancelRequest(correlationId);
                        }
                    }
                }
        );
        return correlationId;
    }

    /**
     * Blocking form of openServiceAsync: the caller sleeps on a zero-permit semaphore until the
     * response callback releases it.
     */
    public ServiceImpl openService(final String serviceName,
            final CorrelationID correlationId)
                    throws InterruptedException, DuplicateCorrelationIDException {
		if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
		    throw new IllegalStateException("Session Not Started");
		}

		if(0 != correlations.add(correlationId,
		                                     serviceManager.getDispatcher()))
		{
		    throw new DuplicateCorrelationIDException(
		            "Non unique correlation Id: " + correlationId);
		}


		// The AtomicBoolean carries the result from the callback thread to the caller; the
		// semaphore release makes the write visible before acquire returns.
		final AtomicBoolean success = new AtomicBoolean(false);
		final Semaphore callCompleted = new Semaphore(0);

		serviceManager.openService(serviceName, correlationId, new ServiceManager.ResponseListener() {
			@Override
			public void onResponse(Result result, ServiceImpl service) {
				success.set(!result.isError());
				correlations.remove(correlationId);
				callCompleted.release();
			}
		});

		// Interruption here throws InterruptedException before any response arrives.
		callCompleted.acquire();

		// On success the service is looked up by name afterwards, not taken from the callback; on
		// an error result it returns null.
		return success.get() ? getService(serviceName) : null;
    }

    /**
     * Get a service that has been opened previously.
     * @param serviceName the name of the service.
     * @return the service associated with the name.
     */
	public ServiceImpl getService(String serviceName) {
		// Delegates to the service manager.
		return serviceManager.findService(serviceName);
	}

    /**
     * Subscribe this session to the subscriptions in the specified
     * subscriptionList.
     * @param subscriptionList the list of subscriptions.
     * @param handle the user handle to associate with the subscription
     * @param requestLabel the label to associate with the subscription
     * @throws DuplicateCorrelationIDException if a correlation id exists
     */
    public void subscribe(
            SubscriptionList subscriptionList,
            UserHandleImpl handle,
            String requestLabel)
                    throws DuplicateCorrelationIDException, IllegalArgumentException {
        // Subscriptions need an established session and at least one entry.
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
	        throw new IllegalStateException("Session Not Started");
        }
        if ((null == subscriptionList) || subscriptionList.size() <= 0)
        {
            throw new IllegalArgumentException("No subscriptions specified");
        }
        // All ids are registered first, all or nothing, so a duplicate anywhere leaves no id from
        // this list registered.
        registerSubscriptions(subscriptionList, handle, requestLabel);
        // Filled by subscriptions.subscribe with the services the subscriptions need; they are
        // resolved afterwards.
        HashSet<ServiceImpl> serviceNames = new HashSet<ServiceImpl>();
        this.subscriptions.subscribe(
                serviceNames,
                subscriptionList,
                handle,
                requestLabel,
                new CorrelationRemoveListener() {
                    @Override
                    public void onRemove(CorrelationID correlationId) {
                        correlations.remove(correlationId);
                    }
                });
        // Resolution runs after the subscription manager has recorded the subscriptions, so
        // services opened here find them.
        this.subscriptionManager.resolveServices(serviceNames);
    }

    /**
     * Registers every id in the list under one registry lock, so no other registration
     * interleaves; on the first duplicate it removes the ids it already added and throws.
     */
    private void registerSubscriptions(
            SubscriptionList subscriptionList,
            UserHandleImpl handle,
            String requestLabel)
                    throws DuplicateCorrelationIDException
    {
        // register the subscription cids

        int i = 0, count = subscriptionList.size();
        // Held across the whole loop and released in finally, so the check and the put for each id
        // happen under one lock.
        correlations.lock();
        try {
            for ( ; i < count; ++i) {
                CorrelationID correlation
                        = subscriptionList.get(i).correlationID();
                // An id repeated inside the same list is also a duplicate: its first occurrence is
                // already registered when the second is checked.
                Object cid = correlations.find(correlation);
                if ( null != cid)
                {
                    this.logger.log(Level.WARNING, "Non unique correlation Id: %1$s",
                            correlation);
                    throw new DuplicateCorrelationIDException(
                            "Non unique correlation Id: " + correlation);
                }
                else
                {
                    // All subscription ids share the same cancel handler object.
                    correlations.put(correlation, this.subscriptions.getCancelHandler());
                }
            }
        }
        finally {
            // if not all were registered, remove the ones already added
            if (i < count )
            {
                // Example with count 3 and a duplicate at index 2: i is 2, becomes 1, and indexes
                // 1 and 0 are discarded; if all three succeed, i equals count and nothing is
                // removed.
                --i; // adjust i as incremented by the for loop at this point
                for (; i >= 0; --i)
                {
                    correlations.discard(subscriptionList.get(i).correlationID());
                }
            }
            correlations.unlock();
        }
    }

    /**
     * Builds a new user handle from the session's handle registry.
     */
    public UserHandleImpl getSubscriptionInfo()
    {
        return subscriptionInfo.createUserHandle();
    }

    /**
     * Resubscribes existing entries; no correlation ids are registered here, so ids unknown to the
     * subscription manager are handled there.
     */
    public void updateSubscriptions(SubscriptionList subscriptionList, Integer handle,
                              String requestLabel) throws NotFoundException
    {
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }

        // Filled by resubscribe with services that still need resolving.
        HashSet<ServiceImpl> serviceNames = new HashSet<ServiceImpl>();
        this.subscriptions.resubscribe(
                                                serviceNames,
                                                subscriptionList,
                                                handle,
                                                requestLabel);
        this.subscriptionManager.resolveServices(serviceNames);
    }

    /**
     * Returns the numeric value of the subscription's current state; an unknown id throws
     * NotFoundException instead of returning a sentinel.
     */
    public int subscriptionStatus(CorrelationID correlationId) throws NotFoundException
    {
        Subscription2 subscription = this.subscriptions.getSubscription(correlationId);
        if (subscription != null)
        {
            return subscription.getState().value;
        }
        throw new NotFoundException();
    }

    /**
     * Returns the topic text; an unknown id throws.
     */
    public String subscriptionString(CorrelationID correlationId) throws NotFoundException
    {
        Subscription2 subscription = this.subscriptions.getSubscription(correlationId);
        if (subscription != null)
        {
            return subscription.getTopic();
        }
        throw new NotFoundException();
    }

    /*
     * Send the request for this session.
     */
    public void sendRequest(RequestWrapper request,
            UserHandleImpl userHandle,
            final EventQueue2 eventQueue,
            final CorrelationID correlationId,
            String label)
                    throws IllegalStateException, IllegalArgumentException, InvalidRequestException, RequestQueueOverflowException, DuplicateCorrelationIDException
    {
        // Requests need an established session.
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }

        // Operations marked deprecated are the authorization ones and must use
        // sendAuthorizationRequest; this check and the one there are exact opposites.
        OperationImpl op = request.getOperationImpl();
        if (op.isDeprecated()) {
            throw new InvalidRequestException("Invalid request Use " +
                    "sendAuthorizationRequest for: " + op.name());
        }

        // Each request gets its own listener, so a cancel call groups at most this one id per
        // listener.
        ResubscribeListener resubscriptionCallback = new ResubscribeListener() {
			@Override
			public void onCancel(
			        List<CorrelationID> correlationIdList,
			        List<PacketHeader> featureLists) {
				if (null != eventQueue) {
					eventQueue.cancelRequest(correlationId);
				}
				SessionImpl.this.eventQueue.getFailoverState().onCancel(correlationIdList, featureLists);
			}
		};

        // The id is registered before the request is handed off, so a duplicate throws before
        // anything is sent.
        if (0 != this.correlations.add(correlationId, resubscriptionCallback)) {
            throw new DuplicateCorrelationIDException(correlationId.toString());
        }
        // Lets the caller's event queue cancel the request through this session's cancel.
        if (null != eventQueue) {
            eventQueue.registerCancellable(correlationId, new Cancellable() {
                public void cancel(CorrelationID correlationID) {
                    SessionImpl.this.cancel(correlationID, null);
                }
            });
        }

        // The completion callback drops the event queue's pending entry and frees the id.
        requestSender.sendRequest(request, userHandle, eventQueue, correlationId, label, new CorrelationAddListener() {
			@Override
			public void onAdd(CorrelationID correlationId) {
				if (null != eventQueue) {
					eventQueue.cancelRequest(correlationId);
				}
				SessionImpl.this.correlations.remove(correlationId);
			}
		});

    }

    /**
     * Send an authorization request. The request must be an authorization
     * request, otherwise an InvalidRequestException is thrown.
     */
    public void sendAuthorizationRequest(RequestWrapper request,
            UserHandleImpl userHandle,
            final EventQueue2 eventQueue,
            final CorrelationID correlationId,
            String label)
            throws IllegalStateException,
            InvalidRequestException,
            RequestQueueOverflowException,
            IOException,
            DuplicateCorrelationIDException,
            IllegalArgumentException
    {
        // Authorization requests also need an established session.
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }

        // Only deprecated operations are accepted here.
        OperationImpl op = request.getOperationImpl();
        if (!op.isDeprecated()) {
            throw new InvalidRequestException("Invalid authorization request."
                    + " Use sendRequest for: " + op.name());
        }

        // On cancel it forwards to cancelCallback, which cancels each id in the authorization
        // manager.
        ResubscribeListener resubscriptionCallback = new ResubscribeListener() {
			@Override
			public void onCancel(
			        List<CorrelationID> correlationIdList,
			        List<PacketHeader> featureLists) {
				if (null != eventQueue) {
					eventQueue.cancelRequest(correlationId);
				}
				cancelCallback.onCancel(correlationIdList, featureLists);
			}
		};

        // A duplicate id throws before the event queue is linked or anything is sent.
        if (0 != this.correlations.add(correlationId, resubscriptionCallback)) {
            throw new DuplicateCorrelationIDException(correlationId.toString());
        }
        if (null != eventQueue) {
            eventQueue.registerCancellable(correlationId, new Cancellable() {
                public void cancel(CorrelationID correlationID) {
                    SessionImpl.this.cancel(correlationID, null);
                }
            });
        }

        // The callback gets the response; what it does depends on the handle's authorization
        // state.
        connectionHandler.sendAuthorizationRequest(request, userHandle, correlationId, eventQueue,
        		new CorrelationAddListener() {
        			public void onAdd(CorrelationID correlationId) {
        				if (null != eventQueue) {
        					eventQueue.cancelRequest(correlationId);
        				}
        				// The id is freed only when the handle ends up unauthorized; that path
        				// also cancels the account's subscriptions and dispatches the handle. An
        				// authorized handle keeps its id registered.
        				if (!userHandle.isAuthorized()) {
        					subscriptions.cancelForAccount(userHandle);
        					SessionImpl.this.eventQueue.dispatch(userHandle);
        					SessionImpl.this.correlations.remove(correlationId);
        				}
        			}
        		});
    }

    /*
     * Cancel the request associated with correlationId.
     */
    public void cancel(CorrelationID correlationId, String label)
    {
        // Wraps the single id in a list; the status check is repeated in the list form.
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        List<CorrelationID> correlationIdList = new ArrayList<CorrelationID>();
        correlationIdList.add(correlationId);
        cancel(correlationIdList, label);
    }

    /**
     * Removes each id from the registry and invokes each distinct ResubscribeListener once with
     * the ids it owned plus the features parsed from the label.
     */
    public void cancel(List<CorrelationID> correlationIdList,String label) {
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        // The label is parsed once and shared by every listener call.
        List<PacketHeader> featureLists
                = FeatureUsageBuilder.parseFeatures(label);

        Map<ResubscribeListener, ArrayList<CorrelationID>> map
                = new HashMap<ResubscribeListener,
                              ArrayList<CorrelationID>>();
        for (CorrelationID correlationId : correlationIdList) {
            getLogger().log(Level.FINE, "Cancel request: %1$s", correlationId);

            // Unknown ids give null and are skipped; removal happens even when the stored data is
            // not a listener, as for ids from service opens.
            CorrelationRegistry.Entry cid
                = this.correlations.remove(correlationId);
            if (null != cid) {
                // group the ids by the listener stored as user data
                Object obj = cid.userData();
                // Example: ids A and B stored with one listener L, and C with M, give two calls: L
                // gets [A, B] and M gets [C].
                if (obj instanceof ResubscribeListener) {
                    ResubscribeListener resubscribeCallback
                            = (ResubscribeListener) obj;
                    ArrayList<CorrelationID> list = map.get(resubscribeCallback);
                    if (null == list) {
                        list = new ArrayList<CorrelationID>();
                        map.put(resubscribeCallback, list);
                    }
                    list.add(correlationId);
                }
            }
        }
        // Callbacks run after the whole list is processed, outside the registry calls.
        for (Map.Entry<ResubscribeListener, ArrayList<CorrelationID>> entry
                : map.entrySet()) {
            ResubscribeListener resubscribeCallback = entry.getKey();
            resubscribeCallback.onCancel(entry.getValue(), featureLists);
        }
    }

    // Retreive Admin Schema
    private int downloadAdminSchema(PlatformProxy.PlatformStatus rc) {
    	// if error status
	    if (rc != PlatformProxy.PlatformStatus.SUCCESS
	        && compareAndSetStatus(SessionStatus.SESSION_INPROGRESS,
	                               SessionStatus.SESSION_STOPPED)
	        || compareAndSetStatus(SessionStatus.SESSION_CANCELLED,
	                               SessionStatus.SESSION_STOPPED))
	    {
	        // Reached when a non-success status arrives while starting (the && binds tighter than
	        // ||), or for any status once stop has cancelled the start; with a success status the
	        // first status change is never tried.
	        logger.finer("Session status changed to stopped");
	        InternalEvent event = AdminEventsUtil.createSessionStatusEventWithError(getContext(), SESSION_STARTUP_FAILURE_NAME, "Session", 1001, "UNCLASSIFIED", rc.toString(), null);
	        synchronized (this) {
				sessionQueue.publishLastEvent(event);
				notifyAll();
			}
	    }
	    else if (getStatus() == SessionStatus.SESSION_INPROGRESS) {
	        // The admin open uses one fixed correlation id, so a second attempt while one is
	        // pending is turned into an error result.
	        if (0 != correlations.add(adminSchemaCorrelationId,
	                                         serviceManager.getDispatcher()))
	        {
	            logger.log(Level.WARNING, "Trying to download admin schema twice: %1$s", adminSchemaCorrelationId);
	            // Sent as the result through the same completion path a real response would take,
	            // which frees nothing here because add failed.
	            Result internalErrorResult = new Result(
	                        131077, "Trying to download admin schema twice",
	                        "Session");
	            onAdminSchemaDownloaded(internalErrorResult, null);
	            return -1;
	        }
	        // Name of the admin service opened during startup.
	        String serviceName = "//blp/admin";

	        // The callback's result code and completion are passed across threads through these
	        // two objects.
	        final AtomicInteger resultCode = new AtomicInteger();
	        final Semaphore done = new Semaphore(0);
	        boolean interrupted = false;

	        // The semaphore is released before onAdminSchemaDownloaded runs, so this thread can
	        // return while the callback is still moving the status.
	        serviceManager.openService(serviceName, adminSchemaCorrelationId, new ServiceManager.ResponseListener() {
				@Override
				public void onResponse(Result result, ServiceImpl service){
					resultCode.set(result.getResultCode());
					done.release();
					onAdminSchemaDownloaded(result, service);
				}
			});
	        // The callback thread always releases, so interruptions are swallowed and the acquire
	        // is retried, which makes the call always wait for the response.
	        while(true) {
	        	try {
		        	done.acquire();
		        	break;
	        	}
	        	catch(InterruptedException e) {
	        		interrupted = true;
	        	}
	        }

	        // The interrupt status is restored so callers up the stack still see it.
	        if(interrupted) {
	        	Thread.currentThread().interrupt();
	        }

	        // This code is returned to the connection manager as the handler result.
	        return resultCode.get();
	    }
	    // Nothing to do in other statuses, such as already established or stopped.
	    return 0;
    }

    /**
     * Handles the admin open result: frees the fixed admin id, and on success sets the session
     * context and moves the status to established or, after a cancelled start, to stopped.
     */
    public void onAdminSchemaDownloaded(Result result, final ServiceImpl service)
    {
        // Freed first, even on error, so a later attempt can register the id again.
        correlations.remove(adminSchemaCorrelationId);

        // On error only a warning is logged and the status is left unchanged.
        if (result.isError()) {
            getLogger().log(Level.WARNING, "Failed to download admin schema. "
                            + "Error: %1$s", result);
            return;
        }

		// Status type 0 updates the connection's context code; any other type adds it.
		ServiceStatusHandler statusHandler = new ServiceStatusHandler() {
			@Override
			public void onServiceStatus(int serviceCode, int type, Connection3 connection) {
				boolean success = type == 0;
				if (success) {
					subscriptionManager.updateContextCode(connection, serviceCode);
				}
				else {
					subscriptionManager.addContextCode(connection, serviceCode);
				}
			}
		};

		// Refreshes the queue's context once the schema-backed context is available.
		sessionQueue.setSessionContext(getContext());

		// The swap only happens if stop did not cancel in the meantime; the status change settles
		// the race with stop.
		if (compareAndSetStatus(SessionStatus.SESSION_INPROGRESS, SessionStatus.SESSION_ESTABLISHED)) {
            InternalEvent event = AdminEventsUtil.createSessionStatusEvent(getContext(), SESSION_STARTED_NAME);
        	synchronized (this) {
        		// The handler is replaced under the monitor so dispatchAdminMessage, which reads
        		// it under the same lock, never sees a half-published value.
        		messageHandler = new MessageHandler() {
					@Override
					public void onMessage(Message2 message, ByteBuffer payload, Connection3 connection) {
						handleServiceStatus(message, payload, connection, statusHandler);
					}
				};
				adminMessageSink.onEvent(event);
				notifyAll();
			}
        }
        else if (compareAndSetStatus(SessionStatus.SESSION_CANCELLED, SessionStatus.SESSION_STOPPED)) {
            // A start cancelled by stop ends with a startup-failure event published as the queue's
            // last event, and waiters are woken.
            InternalEvent event = AdminEventsUtil.createSessionStatusEvent(getContext(), SESSION_STARTUP_FAILURE_NAME);
	    	synchronized(this) {
				sessionQueue.publishLastEvent(event);
				notifyAll();
			}
        }
    }

    /**
     * Routes channel admin messages by type; the return value tells the channel whether it
     * consumed the message.
     */
    private boolean dispatchAdminMessage(Message2 message, ByteBuffer payload, Connection3 connection)
    {
        boolean handled=true;
        switch (message.getMessageType()){
            // Type 956 is passed to the current message handler but still reported as unhandled
            // (false).
            case 956:
            {
                // passed on to the current message handler, if any
                MessageHandler handler;
                // The handler is read under the monitor and called outside it, so its work does
                // not hold the session lock.
                synchronized (this) {
                    handler = this.messageHandler;
                }
                if (handler != null) {
                    handler.onMessage(message, payload, connection);
                }
                // Set even when a handler ran.
                handled = false;
            }
            break;
            case 984:
                getLogger().log(Level.FINE, "received ALIVE");
            break;
            case 1212:
                subscriptions.onSubscriptionStatusReceived(message, payload, connection);
            break;
            case 1213:
                subscriptions.onSubscriptionData(message, payload, connection);
            break;
            case 1235:
                connectionHandler.onAuthorizationUpdate(message, payload, connection);
            break;
            case 1253:
                subscriptions.onAdminEvents(message, payload, connection);
            break;
            default:
            {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Decodes service status entries from a message of class 9 that carries an option packet of
     * type 2049 whose sequence number is -2189, and feeds each entry to the handler; it returns
     * false in every case.
     */
    private boolean handleServiceStatus(Message2 message, ByteBuffer payload, Connection3 connection, ServiceStatusHandler handler)
    {
        // Any other message class is ignored at once.
        if (message.getMessageClass() != 9) return false;

        // Every option is checked; one bad option does not stop the loop over the rest.
        Iterator<RawPacket> it = message.getOptions();
        while(it.hasNext()){
            try{
                RawPacket p=(RawPacket)(it.next());
                int type = p.type();
                // Only this packet type can carry the status list; all others are skipped.
                if (type == 2049) {
                    try {
	                    SequencePacket packet = new SequencePacket(p);
	                    // The entries are read from the message payload, not from the option
	                    // packet itself.
	                    if (packet.getSequenceNumber() == -2189) {
	                        ByteBufferReader reader = new ByteBufferReader(payload);
	                        OptionCodec.Reader opt = new OptionCodec.Reader(reader);
	                        while (opt.next()) {
				                handler.onServiceStatus(opt.getServiceCode(),
				                                               opt.getStatusType(), connection);
			                }
				        }
				    }
				    catch (IOException td) {
				        getLogger().log(Level.FINE, "Service Status Message Could not be decoded");
                    }
                }
            }
            catch(ClassCastException e){
                // An option that is not a RawPacket is logged and skipped.
                getLogger().warning("Bad options in message");
            }
        }

        return false;
    }

    protected final Logger getLogger() {
        return logger;
    }

    /**
     * Valid only after ensureAdminSchema has succeeded, which the constructor checks before its
     * first use.
     */
    final SessionContext getContext()
	{
		return AdminEventsUtil.getAdminSchema().getSession();
	}

    /**
     * Runs once connectionHandler flushes for this connection: the controller gets its context
     * first, then the service manager learns the connection is up.
     */
    private void onConnectionReady(Connection3 connection)
    {
    	subscriptionManager.addContext(connection);
        serviceManager.onConnectionUp(connection);
    }

    /**
     * Publishes the connection-up event, then lets the authorization manager bring the connection
     * up and call flush when the connection is ready.
     */
    protected void onConnectionUp(final Connection3 connection) {

		InternalEvent event = AdminEventsUtil.createSessionStatusEventWithAddress(getContext(), SESSION_CONNECTION_UP_NAME,
		                                                   channel.getRemoteAddress(connection));
		adminMessageSink.onEvent(event);
		// onConnectionReady is deferred to this flush instead of being called directly here.
		connectionHandler.onConnectionUp(connection, new FlushTarget() {
			public void flush() {
				SessionImpl.this.onConnectionReady(connection);
			}
		});
    }

    /**
     * Publishes the event, then tears down state in the authorization manager, the service manager
     * and the controller.
     */
    protected void onConnectionDown(Connection3 connection) {

        InternalEvent event = AdminEventsUtil.createSessionStatusEventWithAddress(getContext(), SESSION_CONNECTION_DOWN_NAME,
                channel.getRemoteAddress(connection));
        adminMessageSink.onEvent(event);
        connectionHandler.connectionDown(connection);
        serviceManager.onConnectionDown(connection);
        // A connection lost during startup cancels the pending admin open, so its callback can
        // complete the start attempt.
        if (SessionStatus.SESSION_INPROGRESS == getStatus()) {
            cancelAdminDownload();
        }
		// The context is removed last, after the components above have seen the connection drop.
		subscriptionManager.removeContext(connection);
    }

    private void onConnectionPrimaryChanged(Connection3 connection)
    {

    }

    /**
     * Shared by stop and by the task scheduled in handleTermination; stopLock makes the two runs
     * happen one after the other.
     */
    private void shutdownServices()
    {
        // Order: connection manager first, so no new traffic arrives, then the service manager,
        // then the request provider.
        synchronized (stopLock) {
            connectionNegotiator.stop3();
            this.serviceManager.stop();
            this.eventQueue.stop();
        }
    }

    /**
     * Moves an established or stopping session to stopped and publishes a terminated event as the
     * queue's last event; other statuses produce no event.
     */
    private void handleTermination()
    {
        boolean wasEstablished    = compareAndSetStatus(SessionStatus.SESSION_ESTABLISHED, SessionStatus.SESSION_STOPPED);
        boolean wasStopping       = compareAndSetStatus(SessionStatus.SESSION_STOPPING, SessionStatus.SESSION_STOPPED);
        // At most one of the two changes can succeed, because the first leaves the status at
        // STOPPED.
        if (wasEstablished || wasStopping) {
            // Only an established session needs a shutdown here; a stopping one has already been
            // shut down by stop. The task is scheduled on the dispatcher for the current time.
            if (wasEstablished) {
                this.eventDispatcher.schedule(
                        System.currentTimeMillis() + 0,
                        new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        shutdownServices();
                        return null;
                    }
                });
            }
            // Waiters in start are woken too, though once established they are no longer waiting.
            InternalEvent event = AdminEventsUtil.createSessionStatusEvent(getContext(), SESSION_TERMINATED_NAME);
	    	synchronized (this) {
				sessionQueue.publishLastEvent(event);
				notifyAll();
			}
        }
    }

    /**
     * Maps connection manager events to the matching handlers; the primary-changed handler does
     * nothing.
     */
    private void handleConnectionStatus(Connection3 connection, ChannelManager.ConnectionEventType eventType) {
        switch (eventType) {
        case CONNECTION_UP:
            onConnectionUp(connection);
            break;
        case CONNECTION_DOWN:
            onConnectionDown(connection);
            break;
        case CONNECTION_PRIMARY_CHANGED:
            onConnectionPrimaryChanged(connection);
            break;
        case CONNECTION_TERMINATED:
            handleTermination();
            break;
        default:
            assert(false): "unhandled ConnectionStatus change";
        }
    }

    /**
     * The admin open's response callback still fires afterwards and moves the status.
     */
    private void cancelAdminDownload() {
		serviceManager.cancel(adminSchemaCorrelationId);
	}

	/**
	 * Delegates to the subscription manager.
	 */
	public Collection<Subscription2> getSubscriptions() {
		return subscriptions.getSubscriptions();
	}

	/**
	 * Created at field initialization, which runs before the constructor body, so the
	 * authorization manager built there gets a non-null registry.
	 */
	private final UserHandleRegistry subscriptionInfo = new UserHandleRegistry();
	/**
	 * One fixed id per session for the admin open; downloadAdminSchema relies on it to spot a
	 * second open.
	 */
	private CorrelationID adminSchemaCorrelationId = new CorrelationID();
	private final SessionEventManager sessionQueue;
	private final TimerEventManager eventDispatcher;
	private final AuthorizationManager connectionHandler;
	private final ServiceConnectionController subscriptionManager;
	private final ServiceContextRegistry pendingRequests;
	private final ResubscribeListener cancelCallback;
	/**
	 * Guarded by this object's monitor; counts wrapped handler calls in flight.
	 */
	private int eventsInProgress;
	/**
	 * Per-thread flag set by EventHandlerWrapper; it is null on threads that never ran a callback.
	 */
	private ThreadLocal<Boolean> handlingEvent;
	final protected SessionParameters sessionOptions;
	final protected PlatformProxy channel;
	/**
	 * Guarded by this object's monitor; read through getStatus and changed through
	 * compareAndSetStatus, except for the initial assignments.
	 */
	private SessionStatus status;
	final protected AbstractRegistrar eventQueue;
	final protected RequestManager requestSender;
	final protected ServiceManager serviceManager;
	protected com.zentaro.blpapi.impl.EventHandler adminMessageSink;
	private final SubscriptionManager2 subscriptions;
	private final TokenGenerator authorizationManager;
	/**
	 * Guarded by this object's monitor; it is null until startSession or onAdminSchemaDownloaded
	 * installs one.
	 */
	private MessageHandler messageHandler;
	final protected ChannelManager connectionNegotiator;
	private static final Name SESSION_STARTED_NAME = Name.getName("SessionStarted");
	private static final Name SESSION_STARTUP_FAILURE_NAME=Name.getName("SessionStartupFailure");
	private static final Name SESSION_TERMINATED_NAME = Name.getName("SessionTerminated");
	private static final Name SESSION_CONNECTION_UP_NAME = Name.getName("SessionConnectionUp");
	private static final Name SESSION_CONNECTION_DOWN_NAME = Name.getName("SessionConnectionDown");
	private Logger logger;
	/**
	 * Shared by all sessions in the process to give out session ids.
	 */
	private static AtomicInteger sessionCounter = new AtomicInteger();
	protected int sessionId;
	/**
	 * Separate from the monitor, so shutdown does not block status reads or the event count.
	 */
	private final Object stopLock = new Object();

	/**
	 * Receives one decoded entry from handleServiceStatus: a service code and a type where 0 means
	 * success.
	 */
	private interface ServiceStatusHandler {
		void onServiceStatus(int serviceCode, int type, Connection3 channel);
	}

	/**
	 * Handler for type-956 admin messages; it is swapped when the session becomes established.
	 */
	private interface MessageHandler {
		void onMessage(Message2 message, ByteBuffer payload, Connection3 connection);
	}

	// service codes registered with the service connection controller
	private static final Integer[] retryableErrorCodes={
		90,
		0,
		113
	};
}
