package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.MessageIterator;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Subscription;
import com.zentaro.blpapi.SubscriptionList;
import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.TopicStrings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// Tracks the subscriptions of a session and sends subscribe, resubscribe and unsubscribe requests.
public class SubscriptionManager2 implements Decoder {
	
	/**
	 * Groups subscriptions by handler and options string. The handler is compared by identity, so
	 * two distinct but equal handler objects give different keys. The options are compared by value,
	 * and null is allowed for both fields.
	 */
	private static class GroupKey {
		
		public GroupKey(UserHandleImpl account, String options) {
			super();
			this.handler = account;
			this.options = options;
		}
		
		public int hashCode() {
			return (this.handler == null? 0 : this.handler.hashCode()) + 
			 (this.options == null? 0 : this.options.hashCode());
		}
		
		public boolean equals(Object obj) {
			if(! (obj instanceof GroupKey))
				return false;
			return this.handler == ((GroupKey)obj).handler && (this.options == null? 
					null == ((GroupKey)obj).options 
			 : this.options.equals(((GroupKey)obj).options));
		}
		
		public UserHandleImpl handler;
		public String options;
	}
	
	private static final Name SUBSCRIPTION_TERMINATED_NAME = Name.getName("SubscriptionTerminated");
    private static final Name SUBSCRIPTION_FAILURE_NAME = Name.getName("SubscriptionFailure");
    private static final Name CATEGORY_MAPPING_NAME = Name.getName("categoryMapping");
    
    /**
     * Stands in for a null handler as a map key; it is turned back into null before sending.
     */
    private static final UserHandleImpl NULL_HANDLER = new UserHandleImpl(-1); 

	private final Logger logger;

	private final SessionParameters config;
	private final SessionContext adminFactory;
	private final SubscriptionRegistry subscriptionRegistry;
	private final EventHandler eventSink;
	private final EventHandler messageSink;
	private final ServiceManager serviceRegistry;
	private final AbstractRegistrar requestSender;
	private final PlatformProxy connectionManager;
	private final ServiceContextRegistry nodeSelector;
	private final SubscriptionEventHandler subscriptionEventHandler;
	private final HashMap<CorrelationID, Subscription2> subscriptionsById;
	private final ResubscribeListener cancelHandler;
	private final Object lock;

	public SubscriptionManager2(SessionParameters config,
			SessionContext adminFactory, EventHandler eventSink,
			EventHandler messageSink, ServiceManager serviceRegistry,
			AbstractRegistrar requestSender,
			PlatformProxy connectionManager,
			ServiceContextRegistry nodeSelector,
			int id) {
		this.logger = com.zentaro.blpapi.impl.infr.util.LogConfig.getLogger("blpapi.Session.SubscriptionManager." + id);
		this.config = config;
		this.adminFactory = adminFactory;
		this.eventSink = eventSink;
		this.messageSink = messageSink;
		this.serviceRegistry = serviceRegistry;
		this.requestSender = requestSender;
		this.connectionManager = connectionManager;
		this.nodeSelector = nodeSelector;
		this.subscriptionsById = new HashMap<CorrelationID, Subscription2>();
		this.subscriptionRegistry = new SubscriptionRegistry();
		this.subscriptionEventHandler = new SubscriptionEventHandler(this.subscriptionRegistry);
		this.lock = new Object();

		this.cancelHandler = new ResubscribeListener() {
			@Override
			public void onCancel(List<CorrelationID> pendingRemove,
					List<PacketHeader> headers) {
				SubscriptionManager2.this.cancelSubscriptions(pendingRemove, headers);
			}
		};
	}

	public ResubscribeListener getCancelHandler() {
		return this.cancelHandler;
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock.
	 */
	public Collection<Subscription2> getSubscriptions() {
		synchronized (lock) {
			return new ArrayList<Subscription2>(this.subscriptionsById.values());
		}
	}

	public Subscription2 getSubscription(CorrelationID cid) {
		synchronized (lock) {
			return this.subscriptionsById.get(cid);
		}
	}

	private boolean isFull(ResolveResponse2 request) {
		return request.getTopicStringList().size() >= 1000;
	}

	private boolean isFull(ResubscriptionRequest request) {
		return request.getTopicSubscriptions().size() >= 1000;
	}
	
	private boolean isFull(SubscriptionHandles request) {
		return request.getSubscriptionHandles().size() >= 100000;
	}

	/**
	 * Registration happens first, so a duplicate correlation id throws before anything is sent.
	 */
	public void subscribe(
			AbstractSet<ServiceImpl> openedServices,
			SubscriptionList sl,
			UserHandleImpl handler,
			String wpb, CorrelationRemoveListener removeListener)
			throws DuplicateCorrelationIDException, IllegalArgumentException {
		assert removeListener != null;
		List<Subscription2> subscriptions = registerSubscriptions(sl,
				handler, wpb, removeListener);
		final boolean resolve = true;
		subscribeOrOpenServices(openedServices, subscriptions, resolve, handler, wpb);
	}

	public void resubscribe(
			AbstractSet<ServiceImpl> openedServices, 
			SubscriptionList subscriptionList,
			Integer requestLabel,
			String requestOptions) throws NotFoundException {

		if (subscriptionList == null) {
			throw new IllegalArgumentException("Null subscriptionList for resubscribe");
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Received resubscription request for: %1$s", subscriptionList.size());
		}
		
		resubscribeList(openedServices, subscriptionList, requestLabel, requestOptions);
	}

	private void cancelSubscriptions(List<CorrelationID> removeList, List<PacketHeader> extraHeaders) {
		final SubscriptionHandles request = new SubscriptionHandles(); 
		
		Iterator<CorrelationID> pendingRemoval = removeList.iterator();
		
		ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>();
		Subscription2 pendingSubscription = null;
		Connection3 connection = null;
		synchronized (lock) {
			// The loop also runs while a subscription is held back. A subscription on a different
			// connection than the current batch is parked in pendingSubscription, the batch is
			// flushed to the old connection below, and the next pass takes up the parked
			// subscription with its own connection. The parked entry was already removed from subscriptionsById
			// when first read.
			while (pendingRemoval.hasNext() || pendingSubscription != null) {

				// NOTE: If there's already a pending subscription, unsubscribe it first.
				Subscription2 s = null;
				if (pendingSubscription == null) {
					CorrelationID cid = pendingRemoval.next();
					logger.log(Level.FINE, "Cancel subscription: %1$s", cid);
					s = this.subscriptionsById.remove(cid);
					if (connection == null && s != null) {
						connection = s.getContext();
					}
				} else {
					s = pendingSubscription;
					pendingSubscription = null;
					connection = s.getContext();
				}
				
				if (s == null) {
					// There was no subscription for this cid.
					continue;
				}
				
				if (connection != s.getContext()) {
					pendingSubscription = s;
				} else {
					s.getDispatcher().onRemove(s.getCorrelationId());
					// The returned value is the previous state; CANCELLED means another path
					// already cancelled it. A SUBSCRIBING subscription has no server handle yet,
					// so it sends no unsubscribe and reports SubscriptionFailure instead of
					// SubscriptionTerminated.
					Subscription2.State state = s.swapState(Subscription2.State.CANCELLED);
					if (state != Subscription2.State.CANCELLED) {
						final boolean subscribing = state == Subscription2.State.SUBSCRIBING;
						if (!subscribing && this.subscriptionRegistry.unregister(s.getKey())) {
							request.getSubscriptionHandles().add(s.getHandle());
						}
						
						MessageImpl errorMsg = AdminEventsUtil.createSubscriptionStatusEventWithError(
										this.adminFactory,
										subscribing ? SUBSCRIPTION_FAILURE_NAME : SUBSCRIPTION_TERMINATED_NAME,
										"SubscriptionManager",
										0, "CANCELED", "Subscription canceled",
										"", s.getCorrelationId(), s.getTopic());
	
						if (errorMsg != null) {
							messages.add(errorMsg);
						}
						if (s.getTopicRef() != null) {
							SubscriptionEventHandler.logCorrelation(s.getTopicRef().getEntitlementChecker(), s.getCorrelationId(),
									"Cancel subscription " + s.getTopicPrefix());
						}
					}
				}

				// Flush at 100000 handles, or before switching to another connection, so one
				// unsubscribe request never mixes connections.
				if ((isFull(request) || connection != s.getContext()) && request.getSubscriptionHandles().size() > 0) {
					sendUnsubscribe(request, extraHeaders, connection);
					request.getSubscriptionHandles().clear();
				}
			}
		
			// Send any remaining unsubscription handles
			if (request.getSubscriptionHandles().size() > 0) {
				sendUnsubscribe(request, extraHeaders, connection);
			}
			
			if (messages.size() > 0) {
	            final InternalEvent event = EventFactory.createMessageEvent(Event.EventType.SUBSCRIPTION_STATUS, messages);
				eventSink.onEvent(event);
			}
		}
	}

	private void sendUnsubscribe(SubscriptionHandles request,
			List<PacketHeader> extraHeaders, Connection3 connection) {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, " <-- UnsubscriptionRequest = %1$s", MessageFormatter.format(request));
		}
		this.requestSender.recordFailover(new AbstractRegistrar.MessageHandler() {

			@Override
			public void handle(PlatformProxy.ResponseStatus error, Message2 message,
					ByteBuffer payloadData) {
				SubscriptionManager2.this.onUnsubscribeResponse(error, message, payloadData);

			}
		},
		null, // no auth user for this request
		request, 
		null, 
		null, 
		null, 
		(short) 1210,
		0,
		extraHeaders,
		connection);
	}

	/**
	 * Cancels every subscription owned by handler. Unsubscribes are grouped per connection and
	 * sent in batches of up to 100000 handles.
	 */
	public void cancelForAccount(UserHandleImpl handler) {
		synchronized (this.lock) {

			Iterator<Map.Entry<CorrelationID, Subscription2>> entries =  this.subscriptionsById.entrySet().iterator();
			ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>();
			Map<Connection3, List<Subscription2>> pendingByContext = new HashMap<Connection3, List<Subscription2>>();
			while (entries.hasNext()) {
				Map.Entry<CorrelationID, Subscription2> entry = entries.next();
				final Subscription2 s = entry.getValue();
				if (s.getHandler() != handler) {
					continue;
				}
				entries.remove();

				s.getDispatcher().onRemove(s.getCorrelationId());
				Subscription2.State state = s.swapState(Subscription2.State.CANCELLED);
				if (state != Subscription2.State.CANCELLED) {
					final boolean subscribing = state == Subscription2.State.SUBSCRIBING; 
					if (!subscribing && this.subscriptionRegistry.unregister(s.getKey())) {
						List<Subscription2> pending = pendingByContext.get(s.getContext());
						if (pending == null) {
							pending = new ArrayList<Subscription2>();
							pendingByContext.put(s.getContext(), pending);
						}
						pending.add(s);
					}

					MessageImpl errorMsg = AdminEventsUtil.createSubscriptionStatusEventWithError(
									this.adminFactory,
									subscribing ? SUBSCRIPTION_FAILURE_NAME : SUBSCRIPTION_TERMINATED_NAME,
									"SubscriptionManager",
									0, "CANCELED", "Subscription canceled due to authorization failure",
									"", s.getCorrelationId(), s.getTopic());

					if (errorMsg != null) {
						messages.add(errorMsg);
					}
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Cancel subscription %1$s with correlation ID %2$s", new Object[] {s.getCorrelationId(), s.getTopicPrefix()});
					}
					if (s.getTopicRef() != null) {
						SubscriptionEventHandler.logCorrelation(s.getTopicRef().getEntitlementChecker(), entry.getKey(),
								"Cancel subscription " + s.getTopicPrefix());
					}
				}
			}

			for (Map.Entry<Connection3, List<Subscription2>> entry : pendingByContext.entrySet()) {
				final SubscriptionHandles request = new SubscriptionHandles();
				for (Subscription2 s : entry.getValue()) {
					request.getSubscriptionHandles().add(s.getHandle());
					if (isFull(request) && request.getSubscriptionHandles().size() > 0) {
						sendUnsubscribe(request, null, entry.getKey());
						request.getSubscriptionHandles().clear();
					}
				}
				if (request.getSubscriptionHandles().size() > 0) {
					sendUnsubscribe(request, null, entry.getKey());
				}
			}
			
			if (messages.size() > 0) {
	            final InternalEvent event = EventFactory.createMessageEvent(Event.EventType.SUBSCRIPTION_STATUS, messages);
				eventSink.onEvent(event);
			}
		}
	}

	/**
	 * Failover for one server id. Unsubscribes are grouped per connection and sent only where
	 * connectionManager.isConnected() allows. Correlation ids stay in subscriptionsById, and
	 * subscriptions are resubscribed grouped by handler and getOptions().
	 */
	public void failover(int offlineServerId) {
		Map<GroupKey, ArrayList<Subscription2>> subscribers = new HashMap<GroupKey, ArrayList<Subscription2>>();

		// A TreeMap with no comparator requires the connection keys to be mutually comparable.
		Map<Connection3, SubscriptionHandles> unsubscribeBy = new TreeMap<Connection3, SubscriptionHandles>();
		synchronized (this.lock) {
			for (Subscription2 subscription : this.subscriptionsById.values()) {
				final ServiceImpl service = subscription.getTopicRef();
				
				if (service == null || service.getServiceId().intValue() != offlineServerId) {
					continue;
				}

				logger.log(Level.FINE, "Failover %1$s",  subscription.getTopicPrefix());

				if (subscription.getContext() != null) {
				SubscriptionHandles req = unsubscribeBy.get(subscription.getContext());
				if (req == null) {
					req = new SubscriptionHandles();
					unsubscribeBy.put(subscription.getContext(), req);
				}
				req.getSubscriptionHandles().add(subscription.getHandle());
				}

				// NOTE: the correlation id is not removed from the subscription map.
				this.subscriptionRegistry.unregister(subscription.getKey());
				GroupKey key = new GroupKey(subscription.getHandler(), subscription.getOptions());
				ArrayList<Subscription2> subscriptions = subscribers.get(key);
				if (subscriptions == null) {
					subscriptions = new ArrayList<Subscription2>();
					subscribers.put(key, subscriptions);
				}
				subscriptions.add(subscription);
			}
		}

		for (Map.Entry<Connection3, SubscriptionHandles> requestEntry : unsubscribeBy.entrySet()) {

			if (!this.connectionManager.isConnected(requestEntry.getKey())) {
				continue;
			}
			sendUnsubscribe(requestEntry.getValue(), null, requestEntry.getKey());
		}
		logger.log(Level.INFO, "Failover %1$s subscriptions ", subscribers.size());
		for (ArrayList<Subscription2> pendingRequests : subscribers.values()) {

			ArrayList<Subscription2> resubscribeRequests = new ArrayList<Subscription2>();
			for (Subscription2 s : pendingRequests) {
				if (s.getTopicRef() != null) {
					resubscribeRequests.add(s);
				}
			}
			if (!resubscribeRequests.isEmpty()) {
				// Every subscription in a group shares the same handler and getOptions() value, so the
				// first one stands for the group.
				subscribeToOpenServices(resubscribeRequests, pendingRequests.get(0).getHandler(),
					pendingRequests.get(0).getOptions());
			}
		}
	}
	
	/**
	 * A decode failure is only logged, and whatever was decoded is still processed.
	 */
	public void onSubscriptionStatusReceived(Message2 frame,
			ByteBuffer payloadData, Connection3 connection) {
		SubscriptionStreamIdsResult result = new SubscriptionStreamIdsResult();
		ByteBufferReader in = new ByteBufferReader(payloadData);
		try {
			ResponseDecoder.decode(in, result);
		} catch (IOException e) {
			logger.log(Level.FINE, "Failed to decode subscription lost message", e);
		}
		logger.log(Level.FINER, " -. SubscriptionLost = %1$s", MessageFormatter.format(result));
		onSubscriptionLost(result, connection);
	}

	/**
	 * Stream ids and state infos are parallel lists, and entry i of one belongs with entry i of
	 * the other. Only a SUBSCRIBED to CANCELLED transition is reported, so a subscription
	 * cancelled concurrently produces no second message.
	 */
	void onSubscriptionLost(SubscriptionStreamIdsResult result, Connection3 connection) {
		ArrayList<Long> streamIds = result.getSubscriptionStreamIds();
		ArrayList<ResponseStatus> stateInfos = result.getResults();
		final int numHandles = streamIds.size();
		ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>(numHandles);
		synchronized (this.lock) {
			for (int i = 0; i < numHandles; i++) {
				final ResponseStatus stateInfo = stateInfos.get(i);
				final long streamId = streamIds.get(i);
				List<SubscriptionEntry> subscribers = this.subscriptionRegistry
						.takeSubscribers(new TickIndex.Key(streamId, connection));
				if (subscribers.isEmpty()) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "No correlators for: %1$s", streamIds.get(i));
					}
					continue;
				}
				for (SubscriptionEntry subscriber : subscribers) {
					final Subscription2 s = this.subscriptionsById.remove(subscriber
							.getCorrelationId());

					if (!s.compareAndSetState(Subscription2.State.SUBSCRIBED, Subscription2.State.CANCELLED)) {
						continue;
					}
					s.getDispatcher().onRemove(s.getCorrelationId());

					logger.log(Level.INFO, "Subscription terminated. Errorcode: %1$s - %2$s for: %3$s", new Object[] {stateInfo.getCode().toInt(), stateInfo.getDescription(), s.getTopic()});
					MessageImpl msg =
							AdminEventsUtil.createSubscriptionStatusEventWithError(
									this.adminFactory,
									SUBSCRIPTION_TERMINATED_NAME,
									stateInfo.getSource(),
									stateInfo.getCode().toInt(), stateInfo.getCategory(),
									stateInfo.getDescription(), stateInfo.getSubcategory(),
									s.getCorrelationId(),
									s.getTopic());

					if (msg != null) {
						messages.add(msg);
						SubscriptionEventHandler.logMessage(s.getTopicRef().getEntitlementChecker(),
								msg);
					} else {
						logger.warning("Failed to create subscription terminated admin msg");
					}
				}
			}
			if (!messages.isEmpty()) {
				this.eventSink.onEvent(EventFactory.createMessageEvent(
						Event.EventType.SUBSCRIPTION_STATUS, messages));
			}
		}
	}
	
	/**
	 * Each admin message defaults to ADMIN. Its categoryMapping attribute, when present, selects
	 * the event type, and lookup errors keep ADMIN.
	 */
	public void onAdminEvents(Message2 frame,
			ByteBuffer payloadData, Connection3 connection) {
		MessageIterator msgIter = EventFactory.createAdminEvent(
				this.subscriptionRegistry.snapshotTopics(),
				this.config.isAllowMultipleCorrelatorsPerMsg(),
				payloadData, connection)
				.messageIterator();
		while (msgIter.hasNext()) {
			final MessageImpl msg = (MessageImpl) msgIter.next();
			Event.EventType eventType = Event.EventType.ADMIN;
			try {
				String category = msg.getService()
						.findEventDefinition(msg.getElementRoot().name()).getProperty(CATEGORY_MAPPING_NAME);
				if (category != null) {
					eventType = AdminEventsUtil.EventTypeLookup
							.toEventType(category);
				}
			} catch (NotFoundException e) {
				logger.warning(e.toString());
			} catch (IllegalArgumentException e) {
				logger.warning(e.toString());
			}
			final InternalEvent event = EventFactory.createSingleMessageEvent(
					eventType,
					msg);
			this.eventSink.onEvent(event);
		}
	}

	public void onSubscriptionData(Message2 frame,
			ByteBuffer payloadData, Connection3 connection) {
		long recvTime = 0;
		// Receive time is taken only when configured; otherwise it is 0.
		if (this.config.isRecordSubscriptionDataReceiveTimes()) {
			recvTime = System.currentTimeMillis();
		}
		final InternalEvent event = EventFactory.createSubscriptionData(
						this.subscriptionRegistry.snapshotTopics(),
						this.config.isAllowMultipleCorrelatorsPerMsg(),
						payloadData, recvTime, connection);

		this.subscriptionEventHandler.dispatchEvent(event);
		this.messageSink.onEvent(event);
	}

	/**
	 * Services must already be open here. A missing one fails its whole group with code 1007, and
	 * those subscriptions are removed from subscriptionsById.
	 */
	private void subscribeToOpenServices(
			List<Subscription2> pending,
			UserHandleImpl user,
			String wbpAuthOptions) {
		logger.log(Level.FINE, "Received subscription request for: %1$s", pending.size()); 
		HashMap<String, List<Subscription2>> groups = new HashMap<String, List<Subscription2>>();
		groupByService(pending, groups);
		for (Map.Entry<String, List<Subscription2>> entry : groups.entrySet()) {
			final String serviceName = entry.getKey();
			final List<Subscription2> group = entry.getValue();
			final ServiceImpl service = this.serviceRegistry.findService(serviceName);
			if (service != null) {
				for (Subscription2 s : group) {
					s.resolve(service);
				}
				subscribeToService(service, group, user, wbpAuthOptions);
			} else {
				failSubscriptions(
						"SubscriptionManager", 1007, "",
						"Service " + serviceName + " is not open.", null,
						group, null);
			}
		}
	}

	/**
	 * With resolve set, subscriptions for open services are collected and sent at once. Services
	 * not open yet are opened asynchronously and their group is sent from the callback. Without
	 * resolve, the whole list goes to the path that requires services already open.
	 */
	private void subscribeOrOpenServices(
			AbstractSet<ServiceImpl> openedServices,
			List<Subscription2> subscriptions, boolean resolve,
			final UserHandleImpl user,
			final String wbpAuthOptions) {
		List<Subscription2> unresolved = subscriptions;
		List<Subscription2> offline = new LinkedList<Subscription2>();
		if (resolve) {
			// If a subscription is for a non-available service, auto-start the
			// service.
			unresolved = offline;
			HashMap<String, List<Subscription2>> groups = new HashMap<String, List<Subscription2>>();
			groupByService(subscriptions, groups);
			for (Map.Entry<String, List<Subscription2>> entry : groups.entrySet()) {
				final String serviceName = entry.getKey();
				final List<Subscription2> group = entry.getValue();
				final ServiceImpl service = this.serviceRegistry.findService(serviceName);
				if (service != null) {
					openedServices.add(service);
					addAllOrNone(offline, group);
				} else {
					assert group != null;
					assert !group.isEmpty();
					this.serviceRegistry.openService(
							serviceName,
							new CorrelationID(),
							new ServiceManager.ResponseListener() {
								@Override
								public void onResponse(Result result,
										ServiceImpl service) {
									// isError() true means the open failed.
									if (!result.isError()) {
										// Starting of services was OK. Now try
										// again.
										SubscriptionManager2.this.subscribeToOpenServices(group,
												user,
												wbpAuthOptions);
									} else {
										// Notify a failure.
										SubscriptionManager2.this.failSubscriptions(result.getSource(),
												result.getResultCode(),
												result.getCategory(),
												"Failed to auto-open corresponding service ("
														+ serviceName + ")",
												result.getDetail(),
												group,
												null);
									}
								}
							});
				}
			}
		}

		if (unresolved.size() > 0) {
			subscribeToOpenServices(unresolved, user, wbpAuthOptions);
		}
	}

	/**
	 * Appends all of toInsert or none. If an add is refused, the entries appended so far are
	 * removed by index from dstSize upward.
	 */
	private static boolean addAllOrNone(List<Subscription2> dstList,
			List<Subscription2> toInsert) {
		final int dstSize = dstList.size();
		for (int i = 0, end = toInsert.size(); i < end; i++) {
			if (!dstList.add(toInsert.get(i))) {
				while (i > 0) {
					i--;
					dstList.remove(dstSize + i);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Registers each subscription under its correlation id as it goes, so duplicates are caught
	 * both against existing entries and within this list. On any exception, the finally block
	 * removes the entries added by this call and notifies removeListener for each.
	 */
	private List<Subscription2> registerSubscriptions(
			SubscriptionList ss,
			UserHandleImpl handler,
			String wbpAuthOptions,
			CorrelationRemoveListener removeListener) throws DuplicateCorrelationIDException {
		int i = 0;
		final int numSubscriptions = ss.size();
		final List<Subscription2> pendingSubscriptions = new LinkedList<Subscription2>();

		synchronized (this.lock) {
			try {
				for (; i < numSubscriptions; i++) {
					CorrelationID cid = ss.get(i).correlationID();
					if (this.subscriptionsById.get(cid) != null) {
						logger.log(Level.WARNING, "Non unique correlation Id: %1$s", cid);
						throw new DuplicateCorrelationIDException(
								"Non unique correlation Id: " + cid);
					}
					final String origString = ss.get(i).subscriptionString(); 
					final Subscription2 subscription = new Subscription2(
							TopicStrings.relativePath(origString), 
							origString,
							TopicStrings.toFullTopic(
									origString,
									this.config.getDefaultSubscriptionService(),
									this.config.getDefaultTopicPrefix()),
							ss.get(i).isResolved(), cid, null, handler,
							wbpAuthOptions, removeListener);

					pendingSubscriptions.add(subscription);
					this.subscriptionsById.put(cid, subscription);
				}
			} finally {
				if (i < numSubscriptions) {
					// If there's an exception, undo in the map.
					i--;
					for (; i >= 0; i--) {
						this.subscriptionsById.remove(ss.get(i).correlationID());
						removeListener.onRemove((ss.get(i).correlationID()));
					}
				}
			}
		}
		return pendingSubscriptions;
	}

	private void subscribeToService(ServiceImpl service, 
			List<Subscription2> subscriptions,
			UserHandleImpl handler,
			String wbpAuthOptions) {
		if (subscriptions.size() <= 0) {
			return;
		}
		assert service != null;

		SubscriptionEventHandler.logSubscriptions(service.getEntitlementChecker(), subscriptions);
		ArrayList<PacketHeader> headers = FeatureUsageBuilder.parseFeatures(wbpAuthOptions);
		sendSubscribeRequests(service, subscriptions, handler, headers);
	}

	/**
	 * A topic response is asked for when getSubscriberResolutionServiceId() is set, when
	 * hasResolutionService() is true, or when getResolutionService() is null.
	 */
	boolean requiresTopicResponse(ServiceImpl service) {
		return service.getSubscriberResolutionServiceId() != null ||
			service.hasResolutionService() || service.getResolutionService() == null; 
	}

	/**
	 * Every request sent here shares pendingRequests, so each response handler sees entries left
	 * by the others.
	 */
	private void sendSubscribeRequests(
			ServiceImpl service, List<Subscription2> subscriptions,
			UserHandleImpl handler,
			ArrayList<PacketHeader> headers) {
		assert service != null;
		assert subscriptions.size() > 0; 

		final HashMap<FullTopic, ArrayList<Subscription2>> pendingRequests = new HashMap<FullTopic, ArrayList<Subscription2>>(
				subscriptions.size());
		final boolean topicSubscription = requiresTopicResponse(service);
		
		final Connection3 connection = this.nodeSelector.getContextForService(service);
		// With no connection nothing is sent and nothing is reported; the subscriptions stay
		// registered.
		if (connection == null) {
			logger.fine("No available connection to send subscription request.");
			return;
		}
		List<ResolveResponse2> requests = buildSubscribeRequests(topicSubscription, subscriptions, pendingRequests, connection);
		for (int i = 0; i < requests.size(); i++) {
			ResolveResponse2 request = requests.get(i);
			logger.log(Level.FINE, " <-- SubscriptionRequest [%1$d / %2$d] = %3$s", new Object[] {i, requests.size() - 1, MessageFormatter.format(request)});
			this.requestSender.recordFailover(new AbstractRegistrar.MessageHandler() {

				@Override
				public void handle(PlatformProxy.ResponseStatus error, Message2 message,
						ByteBuffer payloadData) {
					SubscriptionManager2.this.onSubscribeResponse(error, message, payloadData, connection,
							pendingRequests);

				}
			},
			handler,
			request, 
			null, 
			null, 
			null, 
			(short) 1208,
			0,
			headers,
			connection);
		}
	}

	private void groupByService(
			List<Subscription2> subscriptions,
			HashMap<String, List<Subscription2>> newServices) {
		for (Subscription2 s : subscriptions) {
			String serviceName = TopicStrings
					.serviceName(s.getMode());
			List<Subscription2> subscriptionList = groupFor(
					newServices, serviceName);
			subscriptionList.add(s);
		}
	}

	private static List<Subscription2> groupFor(
			HashMap<String, List<Subscription2>> groupsByService,
			String key) {
		List<Subscription2> group = groupsByService.get(key);
		if (group == null) {
			group = new LinkedList<Subscription2>();
			groupsByService.put(key, group);
		}
		return group;
	}

	private ResolveResponse2 newSubscribeRequest() {
		ResolveResponse2 request = new ResolveResponse2();
		request.setDownloadDataDictionary(false);
		return request;
	}

	/**
	 * Splits subscriptions into subscribe requests, starting a new one when the resolve flag
	 * changes or 1000 topics are reached. For example, 2500 unresolved topics give requests of
	 * 1000, 1000 and 500. Resolved requests never ask for a topic response.
	 */
	private List<ResolveResponse2> buildSubscribeRequests(
			boolean requiresTopicResponse,
			List<Subscription2> inputs,
			HashMap<FullTopic, ArrayList<Subscription2>> pendingRequests,
			Connection3 connection) {
		List<ResolveResponse2> requests = new ArrayList<ResolveResponse2>();
		ResolveResponse2 request = newSubscribeRequest();
		synchronized (lock) {
			if (inputs.isEmpty()) {
				return requests;
			}
			boolean currentResolves = inputs.get(0).isActive();
			for (int idx = 0; idx < inputs.size(); idx++) {
				boolean resolve;
				Subscription2 s = inputs.get(idx);

				// The skip happens before the connection is set or the topic is recorded, so a
				// cancelled subscription is never tracked.
				if (s.getState() == Subscription2.State.CANCELLED) {
					// NOTE: this handles the case where subscription was cancelled
					// while it was an async task and before being sent to the
					// recipient.
					continue;
				}

				FullTopic mode = s.getMode();
				s.setContext(connection);

				// One list per topic, because several subscriptions can use the same topic. The
				// response handler removes one entry per result.
				if (pendingRequests.containsKey(mode)) {
					pendingRequests.get(mode).add(s);
				} else {
					ArrayList<Subscription2> list = new ArrayList<Subscription2>();
					list.add(s);
					pendingRequests.put(mode, list);
				}

				resolve = s.isActive();
				if (currentResolves != resolve
						|| isFull(request)) {
					if (request.getTopicStringList().size() > 0) {
						if (currentResolves) {
							request.setResolveRequired(false);
						} else {
							request.setResolveRequired(requiresTopicResponse);
						}
						requests.add(request);
						request = newSubscribeRequest();
					}
				}
				currentResolves = resolve;
				request.getTopicStringList().add(mode.toString());
			}
			if (request.getTopicStringList().size() > 0) {
				if (currentResolves) {
					request.setResolveRequired(false);
				} else {
					request.setResolveRequired(requiresTopicResponse);
				}
				requests.add(request);
			}
			return requests;
		}
	}

	/**
	 * All correlation ids are checked before anything changes, so a NotFoundException leaves every
	 * subscription untouched. Requests are sent after the lock is released.
	 */
	private void resubscribeList(
			AbstractSet<ServiceImpl> openedServices, 
			SubscriptionList subscriptions,
			Integer requestLabel,
			String wbpAuthOptions) throws IllegalArgumentException, NotFoundException {
		final HashMap<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>> pending = new HashMap<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>>();
		final HashMap<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>> ready = new HashMap<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>>();
		ArrayList<PacketHeader> headers = null;
		synchronized (this.lock) {
			// Check if all correlation ids are OK
			checkCorrelationIds(subscriptions);

			collectResubscriptions(openedServices, subscriptions, pending,
					ready, requestLabel, wbpAuthOptions);
			headers = FeatureUsageBuilder.parseFeatures(wbpAuthOptions);
		}
		sendResubscriptions(ready, pending, headers);
	}

	/**
	 * Queues a single subscription's pending change again, using headers built from its own getOptions()
	 * value.
	 */
	private void resubscribePendingItem(Subscription2 s) {
		HashMap<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>> pending = new HashMap<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>>();
		HashMap<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>> ready = new HashMap<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>>();
		collectResubscription(s, pending, ready);
		sendResubscriptions(ready, pending, FeatureUsageBuilder.parseFeatures(s.getOptions()));
	}

	/**
	 * Subscriptions for unopened services are sent from the open callback. Ready ones are sent
	 * right away, outside any lock held by the caller.
	 */
	private void sendResubscriptions(
			HashMap<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>> ready, 
			HashMap<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>> pending, 
			final ArrayList<PacketHeader> headers) {
		for (final Map.Entry<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>> pendingEntry : pending.entrySet()) {
			final String serviceName = pendingEntry.getKey();
			this.serviceRegistry.openService(
					serviceName,
					new CorrelationID(),
							new ServiceManager.ResponseListener() {
								@Override
								public void onResponse(
										Result result,
										ServiceImpl service) {
									for (Map.Entry<UserHandleImpl, ArrayList<Subscription2>> entry : pendingEntry.getValue().entrySet()) {
										UserHandleImpl handler = entry.getKey() == NULL_HANDLER ? null : entry.getKey();
										ArrayList<Subscription2> list = entry.getValue();
										if (result.isError()) {
											SubscriptionManager2.this.sendResubscriptionFailure(result, String.format("Failed to auto-open corresponding service (%1$s)", serviceName), list);
										} else {
											for (Subscription2 s : list) {
												s.resolve(service);
											}
											SubscriptionManager2.this.sendResubscribeRequests(list,
													service, handler, headers);
										}
									}
								}
							});
		}

		for (Map.Entry<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>> entry : ready.entrySet()) {
			// Restores the null handler that NULL_HANDLER replaced.
			UserHandleImpl handler = entry.getKey() == NULL_HANDLER? null : entry.getKey();
			for (Map.Entry<ServiceImpl, ArrayList<Subscription2>> rServices : entry.getValue().entrySet()) {
				sendResubscribeRequests(
						rServices.getValue(),
						rServices.getKey(), handler, headers);
			}
		}
	}

	/**
	 * Reports the failure of an auto-open for resubscription. A subscription with a further
	 * pending change is queued again.
	 */
	private void sendResubscriptionFailure(Result result, String defaultDescription, List<Subscription2> subscriptions) {

		ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>(
				subscriptions.size());
		synchronized (this.lock) {
			for (Subscription2 s : subscriptions) { 

				if (s.getState() == Subscription2.State.CANCELLED) {
					continue;
				}
				PermissionRequestInfo item = s.pollItem();
				
				MessageImpl msg = AdminEventsUtil.createSubscriptionFailureEvent(
						this.adminFactory, 
						result.getSource(), 
						result.getResultCode(), 
						result.getCategory(), 
						defaultDescription, 
						result.getDetail(),
						null, 
						s.getCorrelationId(), 
						s.getTopic(), 
						item.getCode());
				
				if (msg != null) {
					messages.add(msg);
				}
				if (s.hasPendingItems()) {
					resubscribePendingItem(s);
				}
			}
		}
		if (!messages.isEmpty()) {
			InternalEvent event = EventFactory.createMessageEvent(Event.EventType.SUBSCRIPTION_STATUS,
							messages);
			this.eventSink.onEvent(event);
		}
	}

	private void collectResubscriptions(
			AbstractSet<ServiceImpl> openedServices,
			SubscriptionList subscriptions,
			HashMap<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>> pending,
			HashMap<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>> ready,
			Integer requestLabel,
			String wbpAuthOptions) throws NotFoundException {
		for (int i = 0, end = subscriptions.size(); i < end; i++) {
			Subscription s = subscriptions.get(i);
			final CorrelationID cid = s.correlationID();
			final FullTopic topic = TopicStrings.toFullTopic(
					s.subscriptionString(),
					this.config.getDefaultSubscriptionService(),
					this.config.getDefaultTopicPrefix());
			final String serviceName = TopicStrings.serviceName(topic);
			final ServiceImpl service = this.serviceRegistry
					.findService(serviceName);

			assert Thread.holdsLock(this.lock);

			Subscription2 subscription = this.subscriptionsById.get(cid);
			PermissionRequestInfo item = subscription.addItem(serviceName, service,
					s.subscriptionString(), topic,
					s.isResolved(), // resolve
					wbpAuthOptions, requestLabel);
			// Only SUBSCRIBED subscriptions whose current item is the one just built are sent now.
			// Others keep the new item for later.
			if (subscription.getState() != Subscription2.State.SUBSCRIBED ||
					item != subscription.peekItem()) {
				// NOTE: waiting for response or already pending resubscription
				continue;
			}
			final UserHandleImpl handler = subscription.getHandler() == null ? NULL_HANDLER
					: subscription.getHandler();
			if (service != null) {
				openedServices.add(service);
				addToGroups(ready, handler, service, subscription);
			} else {
				addToGroups(pending, serviceName, handler, subscription);
			}
		}
	}

	private void collectResubscription(
			Subscription2 subscription,
			HashMap<String, HashMap<UserHandleImpl, ArrayList<Subscription2>>> pending,
			HashMap<UserHandleImpl, HashMap<ServiceImpl, ArrayList<Subscription2>>> ready)
			throws NotFoundException {

		// Always called with lock held
		synchronized (this.lock) {
			final PermissionRequestInfo item = subscription.peekItem();
			final String serviceName = TopicStrings.serviceName(item.getTopic());
			final ServiceImpl service = this.serviceRegistry
					.findService(serviceName);
			if (subscription.getState() == Subscription2.State.SUBSCRIBED) {
				final UserHandleImpl handler = subscription.getHandler() == null ? NULL_HANDLER
						: subscription.getHandler();
				if (service != null) {
					item.setService(service);
					addToGroups(ready, handler, service, subscription);
				} else {
					addToGroups(pending, serviceName, handler, subscription);
				}
			}
		}
	}

	private static <K, V> void addToGroups(
			HashMap<K, HashMap<V, ArrayList<Subscription2>>> map, K key1, V key2,
			Subscription2 subscription) {
		HashMap<V, ArrayList<Subscription2>> services = map.get(key1);
		if (services == null) {
			services = new HashMap<V, ArrayList<Subscription2>>();
			map.put(key1, services);
		}
		ArrayList<Subscription2> subscriptions = services.get(key2);
		if (subscriptions == null) {
			subscriptions = new ArrayList<Subscription2>();
			services.put(key2, subscriptions);
		}
		subscriptions.add(subscription);
	}

	/**
	 * All batches go to the connection of the first subscription. A batch is sent at 1000 entries,
	 * at the last element, or when the next subscription's resolve flag differs. pendingRequests
	 * is not reset between batches, so every callback gets the same map.
	 */
	private void sendResubscribeRequests(
			ArrayList<Subscription2> subscriptions, ServiceImpl service,
			UserHandleImpl target,
			ArrayList<PacketHeader> headers) throws NotFoundException {
		if (subscriptions.size() <= 0) {
			return;
		}
		ResubscriptionRequest request = new ResubscriptionRequest();
		final HashMap<Long, Subscription2> pendingRequests = new HashMap<Long, Subscription2>(
				subscriptions.size());
		Connection3 connection = subscriptions.size() > 0 ? 
			subscriptions.get(0).getContext() : null;

		for (int idx = 0; idx < subscriptions.size(); idx++) {

			Subscription2 s = subscriptions.get(idx);
			boolean pendingSend = false;
			synchronized (this.lock) {
				PermissionRequestInfo item = s.peekItem();
				item.setService(service);
				// Subscription may have been cancelled.
				if (this.subscriptionRegistry.hasSubscriber(s.getKey())) {
					FullTopic topic = item.getTopic();
					
					pendingRequests.put(s.getHandle(), s);

					TopicSubscription topicSubscription = new TopicSubscription();
					topicSubscription.setSubscriptionHandle(s.getHandle());
					topicSubscription.setTopicString(topic.toString());
					request.getTopicSubscriptions().add(topicSubscription);
				}
				// The index check comes first, so get(idx + 1) is never read past the end.
				if (isFull(request)
						|| idx == subscriptions.size() - 1
						|| item.isPartial() != subscriptions.get(idx + 1).peekItem().isPartial()) {
					if (item.isPartial()) {
						request.setResolveRequired(false);
					} else {
						request.setResolveRequired(requiresTopicResponse(service));
					}
					if (!request.getTopicSubscriptions().isEmpty()) {
						pendingSend = true;
					}
				}
			}
			// Sending happens outside the lock.
			if (pendingSend) {
				logger.log(Level.FINE, " <-- ResubscriptionRequest = %1$s", MessageFormatter.format(request));
				final Connection3 ctx = connection;
				final HashMap<Long, Subscription2> handlers = pendingRequests;
				this.requestSender.recordFailover(
						new AbstractRegistrar.MessageHandler() {
							@Override
							public void handle(
									PlatformProxy.ResponseStatus error,
									Message2 message,
									ByteBuffer payloadData) {
								SubscriptionManager2.this.onResubscribeResponse(error, message, payloadData, ctx, handlers);
							}
						},
						target, request, null, null, null,
						(short) 1216, 0, headers,
						connection); 
				request = new ResubscriptionRequest();
			}
		}
	}
	
	private void checkCorrelationIds(SubscriptionList subscriptions)
			throws NotFoundException {
		final int numSubscriptions = subscriptions.size();
		assert Thread.holdsLock(this.lock);
		for (int i = 0; i < numSubscriptions; i++) {
			final Subscription2 s = this.subscriptionsById.get(subscriptions.get(i).correlationID());
			if (s == null) {
				throw new NotFoundException("CorrelationID: "
						+ subscriptions.get(i).correlationID() + " not found");
			}
		}
	}

	private void onSubscribeResponse(
			PlatformProxy.ResponseStatus error, 
			Message2 message,
			ByteBuffer payloadData, 
			Connection3 connection, 
			HashMap<FullTopic, ArrayList<Subscription2>> pendingRequests) {

		// AUTH_FAILURE, IO_ERROR and TIMEOUT are only logged. The subscriptions in pendingRequests
		// stay in their current state with no status message.
		switch (error) {
		default:
			break;
		case AUTH_FAILURE:
		case IO_ERROR:
		case TIMEOUT:
			logger.warning("Invalid subscription response");
			return;
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Received subscription response for requestId: %1$d, result %2$s", new Object[] {message.getRequestId(), error});
		}
		assert pendingRequests != null;

		// ERROR_COMM has no payload to decode, so a synthetic failure result is applied to every
		// subscription still pending from this request.
		if (error == PlatformProxy.ResponseStatus.ERROR_COMM) {
			SubscriptionResult result = new SubscriptionResult();
			result.getResultCode().setSource("SubscriptionManager");
			result.getResultCode().setCode(ResponseCode.TIMEOUT);
			result.getResultCode().setCategory("UNCLASSIFIED");
			result.getResultCode().setDescription("Subscription request failed (mostly due to timeout)");

			ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>();
			synchronized (this.lock) {
				for (Map.Entry<FullTopic, ArrayList<Subscription2>> entry : pendingRequests
						.entrySet()) {
					for (Subscription2 s : entry.getValue()) {
						onSubscriptionResult(result, connection, s, messages);
					}
				}

				if (!messages.isEmpty()) {
					this.eventSink.onEvent(EventFactory.createMessageEvent(
							Event.EventType.SUBSCRIPTION_STATUS, messages));
				}
			}
		} else {
			SubscribeResponse response = new SubscribeResponse();
			ByteBufferReader in = new ByteBufferReader(payloadData);
			try {
				ResponseDecoder.decode(in, response);
			} catch (IOException e) {
				logger.log(Level.WARNING, "Failed to decode subscription response", e);
			}
			logger.log(Level.FINE, " -. SubscriptionResponse = %1$s", MessageFormatter.format(response));
			SubscriptionHandles failedSubscriptions = new SubscriptionHandles();
			ArrayList<Long> subscriptionHandles = failedSubscriptions.getSubscriptionHandles();
			ArrayList<SubscriptionResult> subscriptionResults = response
					.getSubscriptionResults();
			ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>(
					subscriptionResults.size());
			synchronized (this.lock) {
				for (SubscriptionResult result : subscriptionResults) {
					Subscription2 s = null;
					FullTopic key = new FullTopic(result.getTopicString());
					ArrayList<Subscription2> subscriptions = pendingRequests
							.get(key);
					if (subscriptions != null) {
						int ssize = subscriptions.size();
						// Results are matched by topic string. If the subscriptions for it now use
						// another connection, the result is dropped. Otherwise one subscription is
						// taken from the end of the list, so duplicate topics are matched one
						// result at a time.
						if (ssize > 0 && subscriptions.get(0).getContext() != connection) {
							// There may have been a failover in the mean time
							continue;
						}
						s = ssize > 0 ? 
								subscriptions.remove(ssize - 1) : null;
						if (subscriptions.size() <= 0) {
							pendingRequests.remove(key);
						}
					}
					if (s == null) {
						logger.log(Level.FINE, "Subscription result for unknown topic: %1$s", result.getTopicString());
						subscriptionHandles.add(result.getSubscriptionHandle());
						continue;
					}
					if (onSubscriptionResult(result, connection, s, messages) != 0) {
						subscriptionHandles.add(result.getSubscriptionHandle());
					}
				}
				if (!messages.isEmpty()) {
					this.eventSink.onEvent(EventFactory.createMessageEvent(
							Event.EventType.SUBSCRIPTION_STATUS, messages));
				}
			}
			// Handles with no matching subscription, or whose handling returned nonzero, are
			// unsubscribed on the same connection.
			if (!subscriptionHandles.isEmpty()) {
				// If a response was lost (e.g. cause we got a new response from the
				// same request, or cause multiple topics get the same
				// SubscriptionHandle), this session now has SubscriptionHandles
				// that are not managed by this session.
				sendUnsubscribe(failedSubscriptions, SessionUtil.featureUsageHeaders, connection);
			}
		}
	}

	/**
	 * Removes the subscriptions from subscriptionsById under the lock. Listeners are notified and the event is
	 * published after the lock is released. Already cancelled subscriptions are skipped entirely.
	 */
	private void failSubscriptions(String source, int code, String category,
			String description, String reason,
			List<Subscription2> subscriptions, com.zentaro.blpapi.impl.infr.util.AsyncLogger optionalLogger) {
		ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>();
		final ArrayList<Subscription2> toNotify = new ArrayList<Subscription2>(
				subscriptions.size());

		synchronized (this.lock) {
			for (Subscription2 s : subscriptions) {
				if (s.getState() == Subscription2.State.CANCELLED) {
					continue;
				}
				MessageImpl msg = AdminEventsUtil.createSubscriptionFailureEvent(this.adminFactory,
								source,
								code,
								category,
								description,
								reason,
								null, s.getCorrelationId(),
								s.getTopicPrefix());
				if (msg != null) {
					messages.add(msg);
				}
				this.subscriptionsById.remove(s.getCorrelationId());
				toNotify.add(s);
			}
		}
		for (Subscription2 s : toNotify) {
			s.getDispatcher().onRemove(s.getCorrelationId());
		}
		
		if (!messages.isEmpty()) {
			InternalEvent event = EventFactory.createMessageEvent(Event.EventType.SUBSCRIPTION_STATUS,
							messages);
			SubscriptionEventHandler.logEvent(optionalLogger, event);
			this.eventSink.onEvent(event);
		}
	}

	private void onResubscribeResponse(
			PlatformProxy.ResponseStatus error, 
			Message2 message,
			ByteBuffer payloadData, 
			Connection3 connection, 
			HashMap<Long, Subscription2> pendingRequests) {

		// Only a final or partial response with both message and payload is processed; anything
		// else is logged and dropped.
		if ((error != PlatformProxy.ResponseStatus.FINAL_RESPONSE && error != PlatformProxy.ResponseStatus.PARTIAL_RESPONSE) ||
				message == null || payloadData == null) {
			logger.warning("Invalid resubscription response");
			return;
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Received resubscription response for requestId: %1$d, result %2$s", new Object[] {message.getRequestId(), error});
		}

		SubscribeResponse response = new SubscribeResponse();
		ByteBufferReader in = new ByteBufferReader(payloadData);
		try {
			ResponseDecoder.decode(in, response);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to decode subscription response", e);
		}
		logger.log(Level.FINE, " -. ResubscriptionResponse = %1$s", MessageFormatter.format(response));
		
		ArrayList<SubscriptionResult> respItems = response.getSubscriptionResults();
		ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>(
				respItems.size());
		synchronized (this.lock) {
			for (SubscriptionResult result : respItems) {
				Subscription2 s = pendingRequests.remove(result.getSubscriptionHandle());
				// Cancel may remove the subscription from global map and the result processing will do nothing
				if (s == null || s.getContext() != connection) {
					// There may have been a failover in the mean time
					continue;
				}
				assert s != null;
				onResubscriptionResult(result, connection, s, messages);
			}
			if (!messages.isEmpty()) {
				this.eventSink.onEvent(EventFactory.createMessageEvent(
						Event.EventType.SUBSCRIPTION_STATUS, messages));
			}
		}
	}

	// Responses to unsubscription requests are ignored.
	private void onUnsubscribeResponse(PlatformProxy.ResponseStatus result, Message2 initialMessage, ByteBuffer payloadData) {
	}

	/**
	 * Returns -1 when the subscription is already cancelled, -2 when stream registration fails
	 * (the handle is then not assigned), else 0. Any nonzero result makes the caller send an
	 * unsubscribe for the response's handle.
	 */
	private int onSubscriptionResult(
			SubscriptionResult result, Connection3 connection,
			Subscription2 s,
			ArrayList<MessageImpl> messages) {
		if (s.getState() == Subscription2.State.CANCELLED) {
			// Message handling could be executed on another thread than cancel, so check here
			// and fall out before the last message has been sent to the recipient.
			return -1;
		}
		assert Thread.holdsLock(this.lock);
		CorrelationID cid = s.getCorrelationId();

		MessageImpl msg = null;
		ResponseStatus status = result.getResultCode();
		ResponseCode rc = status.getCode();
		if (rc == ResponseCode.SUCCESS) {
			logger.log(Level.FINEST, "Subscribe succeeded for: %1$s", s.getTopic());
			ArrayList<TickIndex.Key> pendingSubscriptions;
			ArrayList<Long> streamIds = result.getAlternateSubscriptionStreamIds();
			// With no stream ids, the single id from getSubscriptionStreamId() is registered instead, so the list is
			// never empty.
			if (streamIds.isEmpty()) {
				// NOTE: this is the fallback for when no stream is provided.
				pendingSubscriptions = new ArrayList<TickIndex.Key>(1);
				pendingSubscriptions.add(new TickIndex.Key(result.getSubscriptionStreamId(), connection));
			} else {
				
				pendingSubscriptions = new ArrayList<TickIndex.Key>(streamIds.size());
				for(Long i : streamIds) {
					pendingSubscriptions.add(new TickIndex.Key(i.longValue(), connection));
				}
			}
			// The returned previous state decides the status message: a repeat success on an
			// already SUBSCRIBED subscription publishes nothing.
			Subscription2.State referencedState = s.swapState(Subscription2.State.SUBSCRIBED); 
			int rv = this.subscriptionRegistry.register(s.getKey(),
					pendingSubscriptions);
			if (rv != 0) {
				return -2;
			}
			s.setHandle(result.getSubscriptionHandle());

			if (referencedState != Subscription2.State.SUBSCRIBED) {
				msg = AdminEventsUtil.createSubscriptionStartedEvent(
					this.adminFactory, status, cid, s.getTopic());
			} 
			if (s.hasPendingItems()) {
				resubscribePendingItem(s);
			}
		} else {
			logger.log(Level.FINE, "Subscription failed - resultcode: %1$s", rc);
			Subscription2 removed = this.subscriptionsById.remove(cid);
			if (removed != null) {
				assert removed == s;
				// A subscription that was already SUBSCRIBED is reported as terminated, preferring
				// the getErrorCode() code over the plain result code. Any other state gets a subscription
				// failure message.
				if (removed.swapState(Subscription2.State.CANCELLED) == Subscription2.State.SUBSCRIBED) {
					msg = AdminEventsUtil.createSubscriptionStatusEventWithError(this.adminFactory,
							SUBSCRIPTION_TERMINATED_NAME, 
							status.getSource(), 
							status.getErrorCode() != null ? status.getErrorCode().intValue()
									: status.getCode().toInt(), 
							status.getCategory() != null ? status.getCategory() : "",
							status.getDescription(), 
							status.getSubcategory(), 
							s.getCorrelationId(),
							s.getTopic());
				} else {
					msg = AdminEventsUtil.createSubscriptionStatusEvent(this.adminFactory, status, cid, s.getTopic());
				}
				s.getDispatcher().onRemove(s.getCorrelationId());
			}
		}

		if (msg != null) {
			messages.add(msg);
			SubscriptionEventHandler.logMessage(s.getTopicRef().getEntitlementChecker(), msg);
		}
		return 0;
	}

	/**
	 * On success the new item, handle and stream ids replace the previous ones in one step. On
	 * failure the previous item stays in effect and only a status message is produced.
	 */
	private void onResubscriptionResult(
			SubscriptionResult result, Connection3 connection,
			Subscription2 s,
			ArrayList<MessageImpl> messages) {
		if (s.getState() == Subscription2.State.CANCELLED) {
			// Message handling could be executed on another thread than cancel, so check here
			// and fall out before the last message has been sent to the recipient.
			return;
		}
		assert Thread.holdsLock(this.lock);

		final PermissionRequestInfo item = s.pollItem(); 
		final CorrelationID cid = s.getCorrelationId();
		MessageImpl msg = null;
		ResponseStatus status = result.getResultCode();
		ResponseCode rc = status.getCode();
		if (rc == ResponseCode.SUCCESS) {
			logger.log(Level.FINEST, "Subscribe succeeded for: %1$s", s.getTopic());
			// success from resubscription
			SubscriptionEntry previous = s.getKey();
			s.setCurrentItem(item);
			s.setHandle(result.getSubscriptionHandle());
			ArrayList<TickIndex.Key> current;
			ArrayList<Long> streamIds = result.getAlternateSubscriptionStreamIds();

			if (!streamIds.isEmpty()) {
				current = new ArrayList<TickIndex.Key>(1);
				for(long i : streamIds) {
					current.add(new TickIndex.Key(i, connection));
				}
			} else {
				current = new ArrayList<TickIndex.Key>(1);
				current.add(new TickIndex.Key(result.getSubscriptionStreamId(), connection));
			}

			this.subscriptionRegistry.replace(previous, s.getKey(), current);
			msg = AdminEventsUtil.createSubscriptionStartedEvent(this.adminFactory, status, cid, s.getTopic(), item.getCode());
		} else {
			logger.log(Level.FINE, "Resubscription failed - resultcode: %1$s", rc);
			msg = AdminEventsUtil.createSubscriptionStatusEventWithResubscriptionId(this.adminFactory, status, cid, TopicStrings.relativePath(result.getTopicString()), item.getCode());
		}

		if (msg != null) {
			messages.add(msg);
			SubscriptionEventHandler.logMessage(s.getTopicRef().getEntitlementChecker(), msg);
		} else {
			logger.warning("Failed to create subscription status admin event");
		}

		if (s.hasPendingItems()) {
			resubscribePendingItem(s);
		}
	}

	/**
	 * Returns an empty list when isRegistered() is true. Otherwise it holds getServiceId(), then
	 * getSubscriberResolutionServiceId() when present.
	 */
	public List<Integer> getIds(ServiceImpl service) {
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		if (service.isRegistered()) {
			return ids;
		}
		ids.add(service.getServiceId());
		if (service.getSubscriberResolutionServiceId() != null) {
			ids.add(service.getSubscriberResolutionServiceId());
		}
		return ids;
	}

	/**
	 * Matches only subscriptions bound to this exact service object.
	 */
	public boolean matches(int originalId, ServiceImpl service) {
		synchronized (this.lock) {
			for (Subscription2 s : this.subscriptionsById.values()) {
				ServiceImpl ref = s.getTopicRef();
				if (ref == null) {
					continue;
				}
				if (ref == service) {
					if (service.getServiceId().intValue() == originalId ||
							(service.getSubscriberResolutionServiceId() != null && service.getSubscriberResolutionServiceId().intValue() == originalId)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Uses the first subscription found on this service; HashMap order makes which one arbitrary.
	 * Returns 1 when none exists, -1 when encoding fails, else 0 with payload filled.
	 */
	public int getOffset(Decoder.Payload payload, ServiceImpl service) {
		synchronized (this.lock) {
			Subscription2 s = null;
			for (Subscription2 candidate : this.subscriptionsById.values()) { 
				ServiceImpl ref = candidate.getTopicRef();
				if (ref == null) {
					continue;
				}
				if (ref == service) {
					s = candidate;
					break;
				}
			}
			if (s == null) {
				return 1;
			}
			ResolveResponse2 request = new ResolveResponse2();
			request.getTopicStringList().add(s.getMode().toString());
			if (s.isActive()) {
				request.setResolveRequired(false);
			} else {
				request.setResolveRequired(requiresTopicResponse(s
						.getTopicRef()));
			}
			DataWriter out = new DataWriter();
			try {
				MessageEncoder.encode(out, request);
			} catch (Exception e) {
				logger.severe("Internal error: failed to encode probe subscription");
				return -1;
			}
			final int headerSize = out.size();
			final ByteBuffer[] sliced = out.getBuffers();
			final Message2 message = new Message2(Message2.DEFAULT_VERSION, 
					Message2.DEFAULT_TYPE, 
					1208,
					service.getServiceId().intValue());
			
			message.setPayloadSize(headerSize);
			message.setEncoding(PayloadEncoding.BER);
			String wbpAuthOptions = s.getOptions();
			for (PacketHeader header : FeatureUsageBuilder.parseFeatures(wbpAuthOptions)) {
				message.addPacket(header);
			}
			payload.header = message;
			payload.buffers = sliced;
			payload.listener = s.getHandler();
			payload.count = s.getTopicRef().getServiceId();
			return 0;
		}
	}

	/**
	 * Turns the message into an unsubscribe request (type 1210, as used above) for a single
	 * handle. Returns null when encoding fails.
	 */
	public ByteBuffer[] encodeBuffers(Message2 message, long streamSubscriptionHandle) {
		message.setMessageType(1210);
		final SubscriptionHandles request = new SubscriptionHandles();
		request.getSubscriptionHandles().add(streamSubscriptionHandle);
		DataWriter out = new DataWriter();
		try {
			MessageEncoder.encode(out, request);
		} catch (Exception e) {
			logger.severe("Internal error: failed to encode unsubscription request");
			return null;
		}
		final int headerSize = out.size();
		final ByteBuffer[] sliced = out.getBuffers();

		message.setPayloadSize(headerSize);
		message.setEncoding(PayloadEncoding.BER);
		return sliced;
	}
}
