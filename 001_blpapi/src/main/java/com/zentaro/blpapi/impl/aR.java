package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.MessageIterator;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Subscription;
import com.zentaro.blpapi.SubscriptionList;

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
public class aR implements aS {
	
	/**
	 * Groups subscriptions by handler and service name. The handler is compared by identity, so
	 * two distinct but equal handler objects give different keys. The name is compared by value,
	 * and null is allowed for both fields.
	 */
	private static class a {
		
		public a(bk account, String serviceName) {
			super();
			this.bI = account;
			this.rS = serviceName;
		}
		
		public int hashCode() {
			return (this.bI == null? 0 : this.bI.hashCode()) + 
			 (this.rS == null? 0 : this.rS.hashCode());
		}
		
		public boolean equals(Object obj) {
			if(! (obj instanceof a))
				return false;
			return this.bI == ((a)obj).bI && (this.rS == null? 
					null == ((a)obj).rS 
			 : this.rS.equals(((a)obj).rS));
		}
		
		public bk bI;
		public String rS;
	}
	
	private static final Name rH = Name.getName("SubscriptionTerminated");
    private static final Name rI = Name.getName("SubscriptionFailure");
    private static final Name rJ = Name.getName("categoryMapping");
    
    /**
     * Stands in for a null handler as a map key; it is turned back into null before sending.
     */
    private static final bk rK = new bk(-1); 

	private final Logger bB;

	private final aC px;
	private final ah hX;
	private final aU kp;
	private final D bw;
	private final D rE;
	private final au de;
	private final aa em;
	private final O bt;
	private final al if_;
	private final aj rF;
	private final HashMap<CorrelationID, aQ> rG;
	private final n iu;
	private final Object iw;

	public aR(aC config,
			ah adminFactory, D eventSink,
			D messageSink, au serviceRegistry,
			aa requestSender,
			O connectionManager,
			al nodeSelector,
			int id) {
		this.bB = com.zentaro.blpapi.impl.infr.util.b.av("blpapi.Session.SubscriptionManager." + id);
		this.px = config;
		this.hX = adminFactory;
		this.bw = eventSink;
		this.rE = messageSink;
		this.de = serviceRegistry;
		this.em = requestSender;
		this.bt = connectionManager;
		this.if_ = nodeSelector;
		this.rG = new HashMap<CorrelationID, aQ>();
		this.kp = new aU();
		this.rF = new aj(this.kp);
		this.iw = new Object();

		this.iu = new n() {
			@Override
			public void a(List<CorrelationID> pendingRemove,
					List<dH> headers) {
				aR.this.b(pendingRemove, headers);
			}
		};
	}

	public n bG() {
		return this.iu;
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock.
	 */
	public Collection<aQ> dX() {
		synchronized (iw) {
			return new ArrayList<aQ>(this.rG.values());
		}
	}

	public aQ o(CorrelationID cid) {
		synchronized (iw) {
			return this.rG.get(cid);
		}
	}

	private boolean a(dd request) {
		return request.gG().size() >= 1000;
	}

	private boolean a(cG request) {
		return request.gO().size() >= 1000;
	}
	
	private boolean a(dj request) {
		return request.hP().size() >= 100000;
	}

	/**
	 * Registration happens first, so a duplicate correlation id throws before anything is sent.
	 */
	public void a(
			AbstractSet<at> openedServices,
			SubscriptionList sl,
			bk handler,
			String wpb, eE removeListener)
			throws DuplicateCorrelationIDException, IllegalArgumentException {
		assert removeListener != null;
		List<aQ> subscriptions = a(sl,
				handler, wpb, removeListener);
		final boolean resolve = true;
		a(openedServices, subscriptions, resolve, handler, wpb);
	}

	public void a(
			AbstractSet<at> openedServices, 
			SubscriptionList subscriptionList,
			Integer requestLabel,
			String requestOptions) throws NotFoundException {

		if (subscriptionList == null) {
			throw new IllegalArgumentException("Null subscriptionList for resubscribe");
		}

		if (bB.isLoggable(Level.FINE)) {
			bB.log(Level.FINE, "Received resubscription request for: %1$s", subscriptionList.size());
		}
		
		b(openedServices, subscriptionList, requestLabel, requestOptions);
	}

	private void b(List<CorrelationID> removeList, List<dH> extraHeaders) {
		final dj request = new dj(); 
		
		Iterator<CorrelationID> pendingRemoval = removeList.iterator();
		
		ArrayList<F> messages = new ArrayList<F>();
		aQ pendingSubscription = null;
		i connection = null;
		synchronized (iw) {
			// The loop also runs while a subscription is held back. A subscription on a different
			// connection than the current batch is parked in pendingSubscription, the batch is
			// flushed to the old connection below, and the next pass takes up the parked
			// subscription with its own connection. The parked entry was already removed from rG
			// when first read.
			while (pendingRemoval.hasNext() || pendingSubscription != null) {

				// NOTE: If there's already a pending subscription, unsubscribe it first.
				aQ s = null;
				if (pendingSubscription == null) {
					CorrelationID cid = pendingRemoval.next();
					bB.log(Level.FINE, "Cancel subscription: %1$s", cid);
					s = this.rG.remove(cid);
					if (connection == null && s != null) {
						connection = s.eD();
					}
				} else {
					s = pendingSubscription;
					pendingSubscription = null;
					connection = s.eD();
				}
				
				if (s == null) {
					// There was no subscription for this cid.
					continue;
				}
				
				if (connection != s.eD()) {
					pendingSubscription = s;
				} else {
					s.eK().n(s.bX());
					// The returned value is the previous state; CANCELLED means another path
					// already cancelled it. A SUBSCRIBING subscription has no server handle yet,
					// so it sends no unsubscribe and reports SubscriptionFailure instead of
					// SubscriptionTerminated.
					aQ.a state = s.a(aQ.a.CANCELLED);
					if (state != aQ.a.CANCELLED) {
						final boolean subscribing = state == aQ.a.SUBSCRIBING;
						if (!subscribing && this.kp.a(s.bR())) {
							request.hP().add(s.getHandle());
						}
						
						F errorMsg = d.a(
										this.hX,
										subscribing ? rI : rH,
										"SubscriptionManager",
										0, "CANCELED", "Subscription canceled",
										"", s.bX(), s.bW());
	
						if (errorMsg != null) {
							messages.add(errorMsg);
						}
						if (s.eI() != null) {
							aj.a(s.eI().cY(), s.bX(),
									"Cancel subscription " + s.bS());
						}
					}
				}

				// Flush at 100000 handles, or before switching to another connection, so one
				// unsubscribe request never mixes connections.
				if ((a(request) || connection != s.eD()) && request.hP().size() > 0) {
					a(request, extraHeaders, connection);
					request.hP().clear();
				}
			}
		
			// Send any remaining unsubscription handles
			if (request.hP().size() > 0) {
				a(request, extraHeaders, connection);
			}
			
			if (messages.size() > 0) {
	            final et event = C.a(Event.EventType.SUBSCRIPTION_STATUS, messages);
				bw.a(event);
			}
		}
	}

	private void a(dj request,
			List<dH> extraHeaders, i connection) {
		
		if (bB.isLoggable(Level.FINE)) {
			bB.log(Level.FINE, " <-- UnsubscriptionRequest = %1$s", bN.b(request));
		}
		this.em.a(new aa.b() {

			@Override
			public void a(O.e error, cl message,
					ByteBuffer payloadData) {
				aR.this.b(error, message, payloadData);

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
	public void e(bk handler) {
		synchronized (this.iw) {

			Iterator<Map.Entry<CorrelationID, aQ>> entries =  this.rG.entrySet().iterator();
			ArrayList<F> messages = new ArrayList<F>();
			Map<i, List<aQ>> pendingByContext = new HashMap<i, List<aQ>>();
			while (entries.hasNext()) {
				Map.Entry<CorrelationID, aQ> entry = entries.next();
				final aQ s = entry.getValue();
				if (s.eJ() != handler) {
					continue;
				}
				entries.remove();

				s.eK().n(s.bX());
				aQ.a state = s.a(aQ.a.CANCELLED);
				if (state != aQ.a.CANCELLED) {
					final boolean subscribing = state == aQ.a.SUBSCRIBING; 
					if (!subscribing && this.kp.a(s.bR())) {
						List<aQ> pending = pendingByContext.get(s.eD());
						if (pending == null) {
							pending = new ArrayList<aQ>();
							pendingByContext.put(s.eD(), pending);
						}
						pending.add(s);
					}

					F errorMsg = d.a(
									this.hX,
									subscribing ? rI : rH,
									"SubscriptionManager",
									0, "CANCELED", "Subscription canceled due to authorization failure",
									"", s.bX(), s.bW());

					if (errorMsg != null) {
						messages.add(errorMsg);
					}
					if (bB.isLoggable(Level.FINE)) {
						bB.log(Level.FINE, "Cancel subscription %1$s with correlation ID %2$s", new Object[] {s.bX(), s.bS()});
					}
					if (s.eI() != null) {
						aj.a(s.eI().cY(), entry.getKey(),
								"Cancel subscription " + s.bS());
					}
				}
			}

			for (Map.Entry<i, List<aQ>> entry : pendingByContext.entrySet()) {
				final dj request = new dj();
				for (aQ s : entry.getValue()) {
					request.hP().add(s.getHandle());
					if (a(request) && request.hP().size() > 0) {
						a(request, null, entry.getKey());
						request.hP().clear();
					}
				}
				if (request.hP().size() > 0) {
					a(request, null, entry.getKey());
				}
			}
			
			if (messages.size() > 0) {
	            final et event = C.a(Event.EventType.SUBSCRIPTION_STATUS, messages);
				bw.a(event);
			}
		}
	}

	/**
	 * Failover for one server id. Unsubscribes are grouped per connection and sent only where
	 * bt.o() allows. Correlation ids stay in rG, and subscriptions are resubscribed grouped by
	 * handler and bU().
	 */
	public void ae(int offlineServerId) {
		Map<a, ArrayList<aQ>> subscribers = new HashMap<a, ArrayList<aQ>>();

		// A TreeMap with no comparator requires the connection keys to be mutually comparable.
		Map<i, dj> unsubscribeBy = new TreeMap<i, dj>();
		synchronized (this.iw) {
			for (aQ subscription : this.rG.values()) {
				final at service = subscription.eI();
				
				if (service == null || service.aH().intValue() != offlineServerId) {
					continue;
				}

				bB.log(Level.FINE, "Failover %1$s",  subscription.bS());

				dj req = unsubscribeBy.get(subscription.eD());
				if (req == null) {
					req = new dj();
					unsubscribeBy.put(subscription.eD(), req);
				}
				req.hP().add(subscription.getHandle());

				// NOTE: the correlation id is not removed from the subscription map.
				this.kp.a(subscription.bR());
				a key = new a(subscription.eJ(), subscription.bU());
				ArrayList<aQ> subscriptions = subscribers.get(key);
				if (subscriptions == null) {
					subscriptions = new ArrayList<aQ>();
					subscribers.put(key, subscriptions);
				}
				subscriptions.add(subscription);
			}
		}

		for (Map.Entry<i, dj> requestEntry : unsubscribeBy.entrySet()) {

			if (!this.bt.o(requestEntry.getKey())) {
				continue;
			}
			a(requestEntry.getValue(), null, requestEntry.getKey());
		}
		bB.log(Level.INFO, "Failover %1$s subscriptions ", subscribers.size());
		for (ArrayList<aQ> pendingRequests : subscribers.values()) {

			ArrayList<aQ> resubscribeRequests = new ArrayList<aQ>();
			for (aQ s : pendingRequests) {
				if (s.eI() != null) {
					resubscribeRequests.add(s);
				}
			}
			if (!resubscribeRequests.isEmpty()) {
				// Every subscription in a group shares the same handler and bU() value, so the
				// first one stands for the group.
				a(resubscribeRequests, pendingRequests.get(0).eJ(),
					pendingRequests.get(0).bU());
			}
		}
	}
	
	/**
	 * A decode failure is only logged, and whatever was decoded is still processed.
	 */
	public void k(cl frame,
			ByteBuffer payloadData, i connection) {
		dc result = new dc();
		bT in = new bT(payloadData);
		try {
			bx.a(in, result);
		} catch (IOException e) {
			bB.log(Level.FINE, "Failed to decode subscription lost message", e);
		}
		bB.log(Level.FINER, " -. SubscriptionLost = %1$s", bN.b(result));
		a(result, connection);
	}

	/**
	 * Stream ids and state infos are parallel lists, and entry i of one belongs with entry i of
	 * the other. Only a SUBSCRIBED to CANCELLED transition is reported, so a subscription
	 * cancelled concurrently produces no second message.
	 */
	void a(dc result, i connection) {
		ArrayList<Long> streamIds = result.hL();
		ArrayList<cK> stateInfos = result.hM();
		final int numHandles = streamIds.size();
		ArrayList<F> messages = new ArrayList<F>(numHandles);
		synchronized (this.iw) {
			for (int i = 0; i < numHandles; i++) {
				final cK stateInfo = stateInfos.get(i);
				final long streamId = streamIds.get(i);
				List<aL> subscribers = this.kp
						.c(new aM.a(streamId, connection));
				if (subscribers.isEmpty()) {
					if (bB.isLoggable(Level.FINE)) {
						bB.log(Level.FINE, "No correlators for: %1$s", streamIds.get(i));
					}
					continue;
				}
				for (aL subscriber : subscribers) {
					final aQ s = this.rG.remove(subscriber
							.bX());

					if (!s.a(aQ.a.SUBSCRIBED, aQ.a.CANCELLED)) {
						continue;
					}
					s.eK().n(s.bX());

					bB.log(Level.INFO, "Subscription terminated. Errorcode: %1$s - %2$s for: %3$s", new Object[] {stateInfo.gS().toInt(), stateInfo.ab(), s.bW()});
					F msg =
							d.a(
									this.hX,
									rH,
									stateInfo.gT(),
									stateInfo.gS().toInt(), stateInfo.ad(),
									stateInfo.ab(), stateInfo.ae(),
									s.bX(),
									s.bW());

					if (msg != null) {
						messages.add(msg);
						aj.a(s.eI().cY(),
								msg);
					} else {
						bB.warning("Failed to create subscription terminated admin msg");
					}
				}
			}
			if (!messages.isEmpty()) {
				this.bw.a(C.a(
						Event.EventType.SUBSCRIPTION_STATUS, messages));
			}
		}
	}
	
	/**
	 * Each admin message defaults to ADMIN. Its categoryMapping attribute, when present, selects
	 * the event type, and lookup errors keep ADMIN.
	 */
	public void l(cl frame,
			ByteBuffer payloadData, i connection) {
		MessageIterator msgIter = C.a(
				this.kp.eR(),
				this.px.ef(),
				payloadData, connection)
				.messageIterator();
		while (msgIter.hasNext()) {
			final F msg = (F) msgIter.next();
			Event.EventType eventType = Event.EventType.ADMIN;
			try {
				String category = msg.ay()
						.q(msg.aA().name()).k(rJ);
				if (category != null) {
					eventType = d.a
							.d(category);
				}
			} catch (NotFoundException e) {
				bB.warning(e.toString());
			} catch (IllegalArgumentException e) {
				bB.warning(e.toString());
			}
			final et event = C.a(
					eventType,
					msg);
			this.bw.a(event);
		}
	}

	public void m(cl frame,
			ByteBuffer payloadData, i connection) {
		long recvTime = 0;
		// Receive time is taken only when configured; otherwise it is 0.
		if (this.px.eq()) {
			recvTime = System.currentTimeMillis();
		}
		final et event = C.a(
						this.kp.eR(),
						this.px.ef(),
						payloadData, recvTime, connection);

		this.rF.d(event);
		this.rE.a(event);
	}

	/**
	 * Services must already be open here. A missing one fails its whole group with code 1007, and
	 * those subscriptions are removed from rG.
	 */
	private void a(
			List<aQ> pending,
			bk user,
			String requestLabel) {
		bB.log(Level.FINE, "Received subscription request for: %1$s", pending.size()); 
		HashMap<String, List<aQ>> groups = new HashMap<String, List<aQ>>();
		a(pending, groups);
		for (Map.Entry<String, List<aQ>> entry : groups.entrySet()) {
			final String serviceName = entry.getKey();
			final List<aQ> group = entry.getValue();
			final at service = this.de.y(serviceName);
			if (service != null) {
				for (aQ s : group) {
					s.f(service);
				}
				a(service, group, user, requestLabel);
			} else {
				a(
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
	private void a(
			AbstractSet<at> openedServices,
			List<aQ> subscriptions, boolean resolve,
			final bk user,
			final String requestLabel) {
		List<aQ> unresolved = subscriptions;
		List<aQ> offline = new LinkedList<aQ>();
		if (resolve) {
			// If a subscription is for a non-available service, auto-start the
			// service.
			unresolved = offline;
			HashMap<String, List<aQ>> groups = new HashMap<String, List<aQ>>();
			a(subscriptions, groups);
			for (Map.Entry<String, List<aQ>> entry : groups.entrySet()) {
				final String serviceName = entry.getKey();
				final List<aQ> group = entry.getValue();
				final at service = this.de.y(serviceName);
				if (service != null) {
					openedServices.add(service);
					c(offline, group);
				} else {
					assert group != null;
					assert !group.isEmpty();
					this.de.a(
							serviceName,
							new CorrelationID(),
							new au.b() {
								@Override
								public void a(r result,
										at service) {
									// Z() true means the open failed.
									if (!result.Z()) {
										// Starting of services was OK. Now try
										// again.
										aR.this.a(group,
												user,
												requestLabel);
									} else {
										// Notify a failure.
										aR.this.a(result.ac(),
												result.aa(),
												result.ad(),
												"Failed to auto-open corresponding service ("
														+ serviceName + ")",
												result.ae(),
												group,
												null);
									}
								}
							});
				}
			}
		}

		if (unresolved.size() > 0) {
			a(unresolved, user, requestLabel);
		}
	}

	/**
	 * Appends all of toInsert or none. If an add is refused, the entries appended so far are
	 * removed by index from dstSize upward.
	 */
	private static boolean c(List<aQ> dstList,
			List<aQ> toInsert) {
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
	private List<aQ> a(
			SubscriptionList ss,
			bk handler,
			String wbpAuthOptions,
			eE removeListener) throws DuplicateCorrelationIDException {
		int i = 0;
		final int numSubscriptions = ss.size();
		final List<aQ> pendingSubscriptions = new LinkedList<aQ>();

		synchronized (this.iw) {
			try {
				for (; i < numSubscriptions; i++) {
					CorrelationID cid = ss.get(i).correlationID();
					if (this.rG.get(cid) != null) {
						bB.log(Level.WARNING, "Non unique correlation Id: %1$s", cid);
						throw new DuplicateCorrelationIDException(
								"Non unique correlation Id: " + cid);
					}
					final String origString = ss.get(i).subscriptionString(); 
					final aQ subscription = new aQ(
							bh.e.E(origString), 
							origString,
							bh.e.a(
									origString,
									this.px.ej(),
									this.px.ek()),
							ss.get(i).isResolved(), cid, null, handler,
							wbpAuthOptions, removeListener);

					pendingSubscriptions.add(subscription);
					this.rG.put(cid, subscription);
				}
			} finally {
				if (i < numSubscriptions) {
					// If there's an exception, undo in the map.
					i--;
					for (; i >= 0; i--) {
						this.rG.remove(ss.get(i).correlationID());
						removeListener.n((ss.get(i).correlationID()));
					}
				}
			}
		}
		return pendingSubscriptions;
	}

	private void a(at service, 
			List<aQ> subscriptions,
			bk handler,
			String wbpAuthOptions) {
		if (subscriptions.size() <= 0) {
			return;
		}
		assert service != null;

		aj.a(service.cY(), subscriptions);
		ArrayList<dH> headers = J.n(wbpAuthOptions);
		a(service, subscriptions, handler, headers);
	}

	/**
	 * A topic response is asked for when df() is set, when de() is true, or when dd() is null.
	 */
	boolean m(at service) {
		return service.df() != null ||
			service.de() || service.dd() == null; 
	}

	/**
	 * Every request sent here shares pendingRequests, so each response handler sees entries left
	 * by the others.
	 */
	private void a(
			at service, List<aQ> subscriptions,
			bk handler,
			ArrayList<dH> headers) {
		assert service != null;
		assert subscriptions.size() > 0; 

		final HashMap<bh.b, ArrayList<aQ>> pendingRequests = new HashMap<bh.b, ArrayList<aQ>>(
				subscriptions.size());
		final boolean topicSubscription = m(service);
		
		final i connection = this.if_.h(service);
		// With no connection nothing is sent and nothing is reported; the subscriptions stay
		// registered.
		if (connection == null) {
			bB.fine("No available connection to send subscription request.");
			return;
		}
		List<dd> requests = a(topicSubscription, subscriptions, pendingRequests, connection);
		for (int i = 0; i < requests.size(); i++) {
			dd request = requests.get(i);
			bB.log(Level.FINE, " <-- SubscriptionRequest [%1$d / %2$d] = %3$s", new Object[] {i, requests.size() - 1, bN.b(request)});
			this.em.a(new aa.b() {

				@Override
				public void a(O.e error, cl message,
						ByteBuffer payloadData) {
					aR.this.a(error, message, payloadData, connection,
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

	private void a(
			List<aQ> subscriptions,
			HashMap<String, List<aQ>> newServices) {
		for (aQ s : subscriptions) {
			String serviceName = bh.e
					.b(s.eL());
			List<aQ> subscriptionList = a(
					newServices, serviceName);
			subscriptionList.add(s);
		}
	}

	private static List<aQ> a(
			HashMap<String, List<aQ>> groupsByService,
			String key) {
		List<aQ> group = groupsByService.get(key);
		if (group == null) {
			group = new LinkedList<aQ>();
			groupsByService.put(key, group);
		}
		return group;
	}

	private dd eP() {
		dd request = new dd();
		request.n(false);
		return request;
	}

	/**
	 * Splits subscriptions into subscribe requests, starting a new one when the resolve flag
	 * changes or 1000 topics are reached. For example, 2500 unresolved topics give requests of
	 * 1000, 1000 and 500. Resolved requests never ask for a topic response.
	 */
	private List<dd> a(
			boolean requiresTopicResponse,
			List<aQ> inputs,
			HashMap<bh.b, ArrayList<aQ>> pendingRequests,
			i connection) {
		List<dd> requests = new ArrayList<dd>();
		dd request = eP();
		synchronized (iw) {
			if (inputs.isEmpty()) {
				return requests;
			}
			boolean currentResolves = inputs.get(0).bZ();
			for (int idx = 0; idx < inputs.size(); idx++) {
				boolean resolve;
				aQ s = inputs.get(idx);

				// The skip happens before the connection is set or the topic is recorded, so a
				// cancelled subscription is never tracked.
				if (s.eH() == aQ.a.CANCELLED) {
					// NOTE: this handles the case where subscription was cancelled
					// while it was an async task and before being sent to the
					// recipient.
					continue;
				}

				bh.b mode = s.eL();
				s.x(connection);

				// One list per topic, because several subscriptions can use the same topic. The
				// response handler removes one entry per result.
				if (pendingRequests.containsKey(mode)) {
					pendingRequests.get(mode).add(s);
				} else {
					ArrayList<aQ> list = new ArrayList<aQ>();
					list.add(s);
					pendingRequests.put(mode, list);
				}

				resolve = s.bZ();
				if (currentResolves != resolve
						|| a(request)) {
					if (request.gG().size() > 0) {
						if (currentResolves) {
							request.m(false);
						} else {
							request.m(requiresTopicResponse);
						}
						requests.add(request);
						request = eP();
					}
				}
				currentResolves = resolve;
				request.gG().add(mode.toString());
			}
			if (request.gG().size() > 0) {
				if (currentResolves) {
					request.m(false);
				} else {
					request.m(requiresTopicResponse);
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
	private void b(
			AbstractSet<at> openedServices, 
			SubscriptionList subscriptions,
			Integer requestLabel,
			String wbpAuthOptions) throws IllegalArgumentException, NotFoundException {
		final HashMap<String, HashMap<bk, ArrayList<aQ>>> pending = new HashMap<String, HashMap<bk, ArrayList<aQ>>>();
		final HashMap<bk, HashMap<at, ArrayList<aQ>>> ready = new HashMap<bk, HashMap<at, ArrayList<aQ>>>();
		ArrayList<dH> headers = null;
		synchronized (this.iw) {
			// Check if all correlation ids are OK
			a(subscriptions);

			a(openedServices, subscriptions, pending,
					ready, requestLabel, wbpAuthOptions);
			headers = J.n(wbpAuthOptions);
		}
		a(ready, pending, headers);
	}

	/**
	 * Queues a single subscription's pending change again, using headers built from its own bU()
	 * value.
	 */
	private void a(aQ s) {
		HashMap<String, HashMap<bk, ArrayList<aQ>>> pending = new HashMap<String, HashMap<bk, ArrayList<aQ>>>();
		HashMap<bk, HashMap<at, ArrayList<aQ>>> ready = new HashMap<bk, HashMap<at, ArrayList<aQ>>>();
		a(s, pending, ready);
		a(ready, pending, J.n(s.bU()));
	}

	/**
	 * Subscriptions for unopened services are sent from the open callback. Ready ones are sent
	 * right away, outside any lock held by the caller.
	 */
	private void a(
			HashMap<bk, HashMap<at, ArrayList<aQ>>> ready, 
			HashMap<String, HashMap<bk, ArrayList<aQ>>> pending, 
			final ArrayList<dH> headers) {
		for (final Map.Entry<String, HashMap<bk, ArrayList<aQ>>> pendingEntry : pending.entrySet()) {
			final String serviceName = pendingEntry.getKey();
			this.de.a(
					serviceName,
					new CorrelationID(),
							new au.b() {
								@Override
								public void a(
										r result,
										at service) {
									for (Map.Entry<bk, ArrayList<aQ>> entry : pendingEntry.getValue().entrySet()) {
										bk t = entry.getKey();
										ArrayList<aQ> list = entry.getValue();
										if (result.Z()) {
											aR.this.a(result, String.format("Failed to auto-open corresponding service (%1$s)", serviceName), list);
										} else {
											for (aQ s : list) {
												s.f(service);
											}
											aR.this.a(list,
													service, t, headers);
										}
									}
								}
							});
		}

		for (Map.Entry<bk, HashMap<at, ArrayList<aQ>>> entry : ready.entrySet()) {
			// Restores the null handler that rK replaced.
			bk t = entry.getKey() == rK? null : entry.getKey();
			for (Map.Entry<at, ArrayList<aQ>> rServices : entry.getValue().entrySet()) {
				a(
						rServices.getValue(),
						rServices.getKey(), t, headers);
			}
		}
	}

	/**
	 * Reports the failure of an auto-open for resubscription. A subscription with a further
	 * pending change is queued again.
	 */
	private void a(r result, String defaultDescription, List<aQ> subscriptions) {

		ArrayList<F> messages = new ArrayList<F>(
				subscriptions.size());
		synchronized (this.iw) {
			for (aQ s : subscriptions) { 

				if (s.eH() == aQ.a.CANCELLED) {
					continue;
				}
				ae item = s.eN();
				
				F msg = d.a(
						this.hX, 
						result.ac(), 
						result.aa(), 
						result.ad(), 
						defaultDescription, 
						result.ae(),
						null, 
						s.bX(), 
						s.bW(), 
						item.bV());
				
				if (msg != null) {
					messages.add(msg);
				}
				if (s.eO()) {
					a(s);
				}
			}
		}
		if (!messages.isEmpty()) {
			et event = C.a(Event.EventType.SUBSCRIPTION_STATUS,
							messages);
			this.bw.a(event);
		}
	}

	private void a(
			AbstractSet<at> openedServices,
			SubscriptionList subscriptions,
			HashMap<String, HashMap<bk, ArrayList<aQ>>> pending,
			HashMap<bk, HashMap<at, ArrayList<aQ>>> ready,
			Integer requestLabel,
			String wbpAuthOptions) throws NotFoundException {
		for (int i = 0, end = subscriptions.size(); i < end; i++) {
			Subscription s = subscriptions.get(i);
			final CorrelationID cid = s.correlationID();
			final bh.b topic = bh.e.a(
					s.subscriptionString(),
					this.px.ej(),
					this.px.ek());
			final String serviceName = bh.e.b(topic);
			final at service = this.de
					.y(serviceName);

			assert Thread.holdsLock(this.iw);

			aQ subscription = this.rG.get(cid);
			ae item = subscription.a(serviceName, service,
					s.subscriptionString(), topic,
					s.isResolved(), // resolve
					wbpAuthOptions, requestLabel);
			// Only SUBSCRIBED subscriptions whose current item is the one just built are sent now.
			// Others keep the new item for later.
			if (subscription.eH() != aQ.a.SUBSCRIBED ||
					item != subscription.eM()) {
				// NOTE: waiting for response or already pending resubscription
				continue;
			}
			final bk t = subscription.eJ() == null ? rK
					: subscription.eJ();
			if (service != null) {
				openedServices.add(service);
				a(ready, t, service, subscription);
			} else {
				a(pending, serviceName, t, subscription);
			}
		}
	}

	private void a(
			aQ subscription,
			HashMap<String, HashMap<bk, ArrayList<aQ>>> pending,
			HashMap<bk, HashMap<at, ArrayList<aQ>>> ready)
			throws NotFoundException {

		// Always called with lock held
		synchronized (this.iw) {
			final ae item = subscription.eM();
			final String serviceName = bh.e.b(item.bT());
			final at service = this.de
					.y(serviceName);
			if (subscription.eH() == aQ.a.SUBSCRIBED) {
				final bk t = subscription.eJ() == null ? rK
						: subscription.eJ();
				if (service != null) {
					item.f(service);
					a(ready, t, service, subscription);
				} else {
					a(pending, serviceName, t, subscription);
				}
			}
		}
	}

	private static <K, V> void a(
			HashMap<K, HashMap<V, ArrayList<aQ>>> map, K key1, V key2,
			aQ subscription) {
		HashMap<V, ArrayList<aQ>> services = map.get(key1);
		if (services == null) {
			services = new HashMap<V, ArrayList<aQ>>();
			map.put(key1, services);
		}
		ArrayList<aQ> subscriptions = services.get(key2);
		if (subscriptions == null) {
			subscriptions = new ArrayList<aQ>();
			services.put(key2, subscriptions);
		}
		subscriptions.add(subscription);
	}

	/**
	 * All batches go to the connection of the first subscription. A batch is sent at 1000 entries,
	 * at the last element, or when the next subscription's resolve flag differs. pendingRequests
	 * is not reset between batches, so every callback gets the same map.
	 */
	private void a(
			ArrayList<aQ> subscriptions, at service,
			bk target,
			ArrayList<dH> headers) throws NotFoundException {
		if (subscriptions.size() <= 0) {
			return;
		}
		cG request = new cG();
		final HashMap<Long, aQ> pendingRequests = new HashMap<Long, aQ>(
				subscriptions.size());
		i connection = subscriptions.size() > 0 ? 
			subscriptions.get(0).eD() : null;

		for (int idx = 0; idx < subscriptions.size(); idx++) {

			aQ s = subscriptions.get(idx);
			boolean pendingSend = false;
			synchronized (this.iw) {
				ae item = s.eM();
				item.f(service);
				// Subscription may have been cancelled.
				if (this.kp.d(s.bR())) {
					bh.b topic = item.bT();
					
					pendingRequests.put(s.getHandle(), s);

					cF topicSubscription = new cF();
					topicSubscription.y(s.getHandle());
					topicSubscription.ad(topic.toString());
					request.gO().add(topicSubscription);
				}
				// The index check comes first, so get(idx + 1) is never read past the end.
				if (a(request)
						|| idx == subscriptions.size() - 1
						|| item.bZ() != subscriptions.get(idx + 1).eM().bZ()) {
					if (item.bZ()) {
						request.m(false);
					} else {
						request.m(m(service));
					}
					if (!request.gO().isEmpty()) {
						pendingSend = true;
					}
				}
			}
			// Sending happens outside the lock.
			if (pendingSend) {
				bB.log(Level.FINE, " <-- ResubscriptionRequest = %1$s", bN.b(request));
				final i ctx = connection;
				final HashMap<Long, aQ> handlers = pendingRequests;
				this.em.a(
						new aa.b() {
							@Override
							public void a(
									O.e error,
									cl message,
									ByteBuffer payloadData) {
								aR.this.b(error, message, payloadData, ctx, handlers);
							}
						},
						target, request, null, null, null,
						(short) 1216, 0, headers,
						connection); 
				request = new cG();
			}
		}
	}
	
	private void a(SubscriptionList subscriptions)
			throws NotFoundException {
		final int numSubscriptions = subscriptions.size();
		assert Thread.holdsLock(this.iw);
		for (int i = 0; i < numSubscriptions; i++) {
			final aQ s = this.rG.get(subscriptions.get(i).correlationID());
			if (s == null) {
				throw new NotFoundException("CorrelationID: "
						+ subscriptions.get(i).correlationID() + " not found");
			}
		}
	}

	private void a(
			O.e error, 
			cl message,
			ByteBuffer payloadData, 
			i connection, 
			HashMap<bh.b, ArrayList<aQ>> pendingRequests) {

		// AUTH_FAILURE, IO_ERROR and TIMEOUT are only logged. The subscriptions in pendingRequests
		// stay in their current state with no status message.
		switch (error) {
		default:
			break;
		case AUTH_FAILURE:
		case IO_ERROR:
		case TIMEOUT:
			bB.warning("Invalid subscription response");
			return;
		}
		if (bB.isLoggable(Level.FINEST)) {
			bB.log(Level.FINEST, "Received subscription response for requestId: %1$d, result %2$s", new Object[] {message.gr(), error});
		}
		assert pendingRequests != null;

		// ERROR_COMM has no payload to decode, so a synthetic failure result is applied to every
		// subscription still pending from this request.
		if (error == O.e.ERROR_COMM) {
			df result = new df();
			result.gF().ai("SubscriptionManager");
			result.gF().a(cJ.xU);
			result.gF().aj("UNCLASSIFIED");
			result.gF().ah("Subscription request failed (mostly due to timeout)");

			ArrayList<F> messages = new ArrayList<F>();
			synchronized (this.iw) {
				for (Map.Entry<bh.b, ArrayList<aQ>> entry : pendingRequests
						.entrySet()) {
					for (aQ s : entry.getValue()) {
						a(result, connection, s, messages);
					}
				}

				if (!messages.isEmpty()) {
					this.bw.a(C.a(
							Event.EventType.SUBSCRIPTION_STATUS, messages));
				}
			}
		} else {
			de response = new de();
			bT in = new bT(payloadData);
			try {
				bx.a(in, response);
			} catch (IOException e) {
				bB.log(Level.WARNING, "Failed to decode subscription response", e);
			}
			bB.log(Level.FINE, " -. SubscriptionResponse = %1$s", bN.b(response));
			dj failedSubscriptions = new dj();
			ArrayList<Long> subscriptionHandles = failedSubscriptions.hP();
			ArrayList<df> subscriptionResults = response
					.hO();
			ArrayList<F> messages = new ArrayList<F>(
					subscriptionResults.size());
			synchronized (this.iw) {
				for (df result : subscriptionResults) {
					aQ s = null;
					bh.b key = new bh.b(result.gI());
					ArrayList<aQ> subscriptions = pendingRequests
							.get(key);
					if (subscriptions != null) {
						int ssize = subscriptions.size();
						// Results are matched by topic string. If the subscriptions for it now use
						// another connection, the result is dropped. Otherwise one subscription is
						// taken from the end of the list, so duplicate topics are matched one
						// result at a time.
						if (ssize > 0 && subscriptions.get(0).eD() != connection) {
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
						bB.log(Level.FINE, "Subscription result for unknown topic: %1$s", result.gI());
						subscriptionHandles.add(result.gN());
						continue;
					}
					if (a(result, connection, s, messages) != 0) {
						subscriptionHandles.add(result.gN());
					}
				}
				if (!messages.isEmpty()) {
					this.bw.a(C.a(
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
				a(failedSubscriptions, aD.qs, connection);
			}
		}
	}

	/**
	 * Removes the subscriptions from rG under the lock. Listeners are notified and the event is
	 * published after the lock is released. Already cancelled subscriptions are skipped entirely.
	 */
	private void a(String source, int code, String category,
			String description, String reason,
			List<aQ> subscriptions, com.zentaro.blpapi.impl.infr.util.o optionalLogger) {
		ArrayList<F> messages = new ArrayList<F>();
		final ArrayList<aQ> toNotify = new ArrayList<aQ>(
				subscriptions.size());

		synchronized (this.iw) {
			for (aQ s : subscriptions) {
				if (s.eH() == aQ.a.CANCELLED) {
					continue;
				}
				F msg = d.a(this.hX,
								source,
								code,
								category,
								description,
								reason,
								null, s.bX(),
								s.bS());
				if (msg != null) {
					messages.add(msg);
				}
				this.rG.remove(s.bX());
				toNotify.add(s);
			}
		}
		for (aQ s : toNotify) {
			s.eK().n(s.bX());
		}
		
		if (!messages.isEmpty()) {
			et event = C.a(Event.EventType.SUBSCRIPTION_STATUS,
							messages);
			aj.a(optionalLogger, event);
			this.bw.a(event);
		}
	}

	private void b(
			O.e error, 
			cl message,
			ByteBuffer payloadData, 
			i connection, 
			HashMap<Long, aQ> pendingRequests) {

		// Only a final or partial response with both message and payload is processed; anything
		// else is logged and dropped.
		if ((error != O.e.FINAL_RESPONSE && error != O.e.PARTIAL_RESPONSE) ||
				message == null || payloadData == null) {
			bB.warning("Invalid resubscription response");
			return;
		}

		if (bB.isLoggable(Level.FINEST)) {
			bB.log(Level.FINEST, "Received resubscription response for requestId: %1$d, result %2$s", new Object[] {message.gr(), error});
		}

		cH response = new cH();
		bT in = new bT(payloadData);
		try {
			bx.a(in, response);
		} catch (IOException e) {
			bB.log(Level.WARNING, "Failed to decode subscription response", e);
		}
		bB.log(Level.FINE, " -. ResubscriptionResponse = %1$s", bN.b(response));
		
		ArrayList<cI> respItems = response.gP();
		ArrayList<F> messages = new ArrayList<F>(
				respItems.size());
		synchronized (this.iw) {
			for (cI result : respItems) {
				aQ s = pendingRequests.remove(result.gN());
				// Cancel may remove the subscription from global map and the result processing will do nothing
				if (s.eD() != connection) {
					// There may have been a failover in the mean time
					continue;
				}
				assert s != null;
				a(result, connection, s, messages);
			}
			if (!messages.isEmpty()) {
				this.bw.a(C.a(
						Event.EventType.SUBSCRIPTION_STATUS, messages));
			}
		}
	}

	// Responses to unsubscription requests are ignored.
	private void b(O.e result, cl initialMessage, ByteBuffer payloadData) {
	}

	/**
	 * Returns -1 when the subscription is already cancelled, -2 when stream registration fails
	 * (the handle is then not assigned), else 0. Any nonzero result makes the caller send an
	 * unsubscribe for the response's handle.
	 */
	private int a(
			df result, i connection,
			aQ s,
			ArrayList<F> messages) {
		if (s.eH() == aQ.a.CANCELLED) {
			// Message handling could be executed on another thread than cancel, so check here
			// and fall out before the last message has been sent to the recipient.
			return -1;
		}
		assert Thread.holdsLock(this.iw);
		CorrelationID cid = s.bX();

		F msg = null;
		cK status = result.gF();
		cJ rc = status.gS();
		if (rc == cJ.xG) {
			bB.log(Level.FINEST, "Subscribe succeeded for: %1$s", s.bW());
			ArrayList<aM.a> pendingSubscriptions;
			ArrayList<Long> streamIds = result.gR();
			// With no stream ids, the single id from gQ() is registered instead, so the list is
			// never empty.
			if (streamIds.isEmpty()) {
				// NOTE: this is the fallback for when no stream is provided.
				pendingSubscriptions = new ArrayList<aM.a>(1);
				pendingSubscriptions.add(new aM.a(result.gQ(), connection));
			} else {
				
				pendingSubscriptions = new ArrayList<aM.a>(streamIds.size());
				for(Long i : streamIds) {
					pendingSubscriptions.add(new aM.a(i.longValue(), connection));
				}
			}
			// The returned previous state decides the status message: a repeat success on an
			// already SUBSCRIBED subscription publishes nothing.
			aQ.a referencedState = s.a(aQ.a.SUBSCRIBED); 
			int rv = this.kp.a(s.bR(),
					pendingSubscriptions);
			if (rv != 0) {
				return -2;
			}
			s.i(result.gN());

			if (referencedState != aQ.a.SUBSCRIBED) {
				msg = d.b(
					this.hX, status, cid, s.bW());
			} 
			if (s.eO()) {
				a(s);
			}
		} else {
			bB.log(Level.FINE, "Subscription failed - resultcode: %1$s", rc);
			aQ removed = this.rG.remove(cid);
			if (removed != null) {
				assert removed == s;
				// A subscription that was already SUBSCRIBED is reported as terminated, preferring
				// the gU() code over the plain result code. Any other state gets a subscription
				// failure message.
				if (removed.a(aQ.a.CANCELLED) == aQ.a.SUBSCRIBED) {
					msg = d.a(this.hX,
							rH, 
							status.gT(), 
							status.gU() != null ? status.gU().intValue()
									: status.gS().toInt(), 
							status.ad() != null ? status.ad() : "",
							status.ab(), 
							status.ae(), 
							s.bX(),
							s.bW());
				} else {
					msg = d.a(this.hX, status, cid, s.bW());
				}
				s.eK().n(s.bX());
			}
		}

		if (msg != null) {
			messages.add(msg);
			aj.a(s.eI().cY(), msg);
		}
		return 0;
	}

	/**
	 * On success the new item, handle and stream ids replace the previous ones in one step. On
	 * failure the previous item stays in effect and only a status message is produced.
	 */
	private void a(
			cI result, i connection,
			aQ s,
			ArrayList<F> messages) {
		if (s.eH() == aQ.a.CANCELLED) {
			// Message handling could be executed on another thread than cancel, so check here
			// and fall out before the last message has been sent to the recipient.
			return;
		}
		assert Thread.holdsLock(this.iw);

		final ae item = s.eN(); 
		final CorrelationID cid = s.bX();
		F msg = null;
		cK status = result.gF();
		cJ rc = status.gS();
		if (rc == cJ.xG) {
			bB.log(Level.FINEST, "Subscribe succeeded for: %1$s", s.bW());
			// success from resubscription
			aL previous = s.bR();
			s.a(item);
			s.i(result.gN());
			ArrayList<aM.a> current;
			ArrayList<Long> streamIds = result.gR();

			if (!streamIds.isEmpty()) {
				current = new ArrayList<aM.a>(1);
				for(long i : streamIds) {
					current.add(new aM.a(i, connection));
				}
			} else {
				current = new ArrayList<aM.a>(1);
				current.add(new aM.a(result.gQ(), connection));
			}

			this.kp.a(previous, s.bR(), current);
			msg = d.b(this.hX, status, cid, s.bW(), item.bV());
		} else {
			bB.log(Level.FINE, "Resubscription failed - resultcode: %1$s", rc);
			msg = d.a(this.hX, status, cid, bh.e.E(result.gI()), item.bV());
		}

		if (msg != null) {
			messages.add(msg);
			aj.a(s.eI().cY(), msg);
		} else {
			bB.warning("Failed to create subscription status admin event");
		}

		if (s.eO()) {
			a(s);
		}
	}

	/**
	 * Returns an empty list when db() is true. Otherwise it holds aH(), then df() when present.
	 */
	public List<Integer> n(at service) {
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		if (service.db()) {
			return ids;
		}
		ids.add(service.aH());
		if (service.df() != null) {
			ids.add(service.df());
		}
		return ids;
	}

	/**
	 * Matches only subscriptions bound to this exact service object.
	 */
	public boolean b(int originalId, at service) {
		synchronized (this.iw) {
			for (aQ s : this.rG.values()) {
				at ref = s.eI();
				if (ref == null) {
					continue;
				}
				if (ref == service) {
					if (service.aH().intValue() == originalId ||
							service.df().intValue() == originalId) {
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
	public int a(aS.a payload, at service) {
		synchronized (this.iw) {
			aQ s = null;
			for (aQ candidate : this.rG.values()) { 
				at ref = candidate.eI();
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
			dd request = new dd();
			request.gG().add(s.eL().toString());
			if (s.bZ()) {
				request.m(false);
			} else {
				request.m(m(s
						.eI()));
			}
			bU out = new bU();
			try {
				bC.a(out, request);
			} catch (Exception e) {
				bB.severe("Internal error: failed to encode probe subscription");
				return -1;
			}
			final int headerSize = out.size();
			final ByteBuffer[] sliced = out.fK();
			final cl message = new cl(cl.wE, 
					cl.wF, 
					1208,
					service.aH().intValue());
			
			message.w(headerSize);
			message.a(ch.BER);
			String wbpAuthOptions = s.bU();
			for (dH header : J.n(wbpAuthOptions)) {
				message.a(header);
			}
			payload.bF = message;
			payload.bG = sliced;
			payload.hi = s.eJ();
			payload.rT = s.eI().aH();
			return 0;
		}
	}

	/**
	 * Turns the message into an unsubscribe request (type 1210, as used above) for a single
	 * handle. Returns null when encoding fails.
	 */
	public ByteBuffer[] a(cl message, long streamSubscriptionHandle) {
		message.setMessageType(1210);
		final dj request = new dj();
		request.hP().add(streamSubscriptionHandle);
		bU out = new bU();
		try {
			bC.a(out, request);
		} catch (Exception e) {
			bB.severe("Internal error: failed to encode unsubscription request");
			return null;
		}
		final int headerSize = out.size();
		final ByteBuffer[] sliced = out.fK();

		message.w(headerSize);
		message.a(ch.BER);
		return sliced;
	}
}
