/*
 * Decides which connection each service should be bound to by probing candidate connections one at
 * a time when connections come and go or start publishing service codes. The event methods update
 * the connection maps and then start, move on or cancel a per-service ProbeState. startNextProbe
 * picks the next candidate, queues a probe subscription and a route-down timer. The subscribe
 * response, unsubscribe response and timer callbacks then move the probe through IDLE,
 * SUBSCRIBING, SUBSCRIBED and UNSUB_REQUEST until finishProbe retires it. Requests, timers,
 * service ids and status events are not sent here but appended to the lists of the
 * SubscriptionContext passed into each call.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

/**
 * Keeps all probe bookkeeping in the fields below, so every callback must run against the same
 * instance that started the probe.
 */
public class SubscriptionProbeStrategy extends SubscriptionProcessor {
	/**
	 * One per service under probe. connection is the candidate currently being tested, or null
	 * between attempts. selectNextConnection moves each candidate it takes from untried to tried,
	 * and onProbeTimer moves them all back for another round.
	 */
	public static class ProbeState {
		Connection3 connection;
		TreeSet<Connection3> triedConnections = new TreeSet<Connection3>();
		TreeSet<Connection3> untriedConnections = new TreeSet<Connection3>();

		/**
		 * Codes that caused or keep the probe alive; onPriorityChange cancels the probe once this
		 * set becomes empty.
		 */
		TreeSet<Integer> serviceCodes = new TreeSet<Integer>();

		ServiceImpl service = null;

		/**
		 * Filled from subscriptionManager.getIds when the probe is created; used to reject
		 * candidates and to raise SERVICE_UP in finishProbe.
		 */
		List<Integer> serviceCodeList;

		ProbeStatus status = ProbeStatus.IDLE;
		/**
		 * Set only when a probe subscription succeeds; the unsubscription requests encode it.
		 */
		Long subscriptionHandle;
		/**
		 * Written by the route-down timer's sink through setUserData.
		 */
		Object userData;

		enum ProbeStatus {
			IDLE, SUBSCRIBING, SUBSCRIBED, UNSUB_REQUEST
		}
	}

	ServiceContextRegistry connectionView;
	/**
	 * Probes not yet finished. Every response and timer callback checks membership so that late
	 * callbacks for a retired probe take the stale path.
	 */
	HashSet<ProbeState> outstandingProbes;
	/**
	 * Holds at most one probe per service; getOrCreateProbe and finishProbe keep it in step with
	 * outstandingProbes.
	 */
	HashMap<ServiceImpl, ProbeState> probesByService;
	/**
	 * Connections with a probe subscription still awaiting its response, per service.
	 * startNextProbe adds the connection and onSubscribeResponse removes it, and
	 * selectNextConnection skips connections listed here.
	 */
	HashMap<ServiceImpl, TreeSet<Connection3>> subscribedConnections;
	/**
	 * Connections reported by onSubscribeAt as carrying each code. Entries leave through
	 * onPriorityChange and onUnsubscribe, and an emptied set is removed with its key.
	 */
	TreeMap<Integer, TreeSet<Connection3>> serviceCodeConnections;

	Decoder subscriptionManager;

	/**
	 * Codes for which SERVICE_DOWN was emitted; finishProbe emits the matching SERVICE_UP and
	 * removes the code.
	 */
	TreeSet<Integer> serviceDownCodes;

	/**
	 * Codes whose failover waits until subscriptionManager.matches holds; onSubscribeCode resumes
	 * them.
	 */
	TreeSet<Integer> postponedServiceCodes;

	ServiceManager serviceRegistry;
	private Logger logger;

	public SubscriptionProbeStrategy(ServiceContextRegistry connectionView,
			Decoder subscriptionManager, ServiceManager serviceRegistry, int id) {
		this.connectionView = connectionView;
		this.outstandingProbes = new HashSet<ProbeState>();
		this.probesByService = new HashMap<ServiceImpl, ProbeState>();
		this.subscribedConnections = new HashMap<ServiceImpl, TreeSet<Connection3>>();
		this.serviceCodeConnections = new TreeMap<Integer, TreeSet<Connection3>>();
		this.subscriptionManager = subscriptionManager;
		this.serviceDownCodes = new TreeSet<Integer>();
		this.postponedServiceCodes = new TreeSet<Integer>();
		this.serviceRegistry = serviceRegistry;
		// The id suffix gives each instance its own logger name.
		this.logger = LogConfig.getLogger(
				"blpapi.Session.SubscriptionProbeStrategy." + id);
	}

	/**
	 * Response handler for unsubscriptions sent outside onSubscribeAt. It only resets status, and
	 * only when the reply comes from the probe's current connection (compared by identity). It
	 * leaves connection and the outstanding sets unchanged and starts no further attempt.
	 */
	void onUnsubscribeResponse(SubscriptionContext contextWrapper, Message2 msg,
			ByteBuffer data, AbstractRegistrar.RequestId requestId, Connection3 ctxButOfNoUse,
			ProbeState probe) {
		logger.fine("Unsubscription response received ");

		if (probe.connection == ctxButOfNoUse) {
			probe.status = ProbeState.ProbeStatus.IDLE;
		}
		return;
	}

	/**
	 * Response handler for the unsubscription onSubscribeAt sends when the probed connection
	 * starts carrying the code. Unlike onUnsubscribeResponse, it clears the connection and moves
	 * straight on to the next candidate.
	 */
	void onUnsubscribeResponseCheck(SubscriptionContext contextWrapper, Message2 msg,
			ByteBuffer data, AbstractRegistrar.RequestId requestId, Connection3 ctxButOfNoUse,
			ProbeState probe) {
                logger.fine("Unsubscription response received ");

		if (outstandingProbes.contains(probe)
				&& probe.connection == ctxButOfNoUse) {
			switch (probe.status) {
			case SUBSCRIBED:
			case IDLE:
			case SUBSCRIBING:
				assert false;
				break;
			case UNSUB_REQUEST:
				probe.status = ProbeState.ProbeStatus.IDLE;
				probe.connection = null;
				// A true result means the service was bound without probing, so the probe is
				// retired here.
				if (startNextProbe(contextWrapper, probe)) {
					finishProbe(contextWrapper, probe);
				}
				break;
			}
			return;
		}
		assert false;
	}

	/**
	 * Handles the reply to a probe subscription. Whatever the outcome, ctx stops counting as
	 * pending for the service, so selectNextConnection may pick it again later. A 1209 reply is
	 * decoded into one SubscriptionResult and applied to the probe if it is still current.
	 * Otherwise a successful handle is released. Any other response type counts as a failed
	 * attempt on ctx.
	 */
	void onSubscribeResponse(SubscriptionContext contextWrapper, Message2 msg,
			ByteBuffer data, AbstractRegistrar.RequestId requestId, Connection3 ctx,
			final ProbeState probe) {
		SubscribeResponse subResponse = new SubscribeResponse();
		TreeSet<Connection3> connections = subscribedConnections
				.get(probe.service);
		if (connections != null) {
			connections.remove(ctx);
			if (connections.isEmpty()) {
				subscribedConnections.remove(probe.service);
			}
		}
		// 1209 is the subscription response type
		if (msg.getResponseType() == 1209) {
			ByteBufferReader reader = new ByteBufferReader(data);
			try {
				ResponseDecoder.decode(reader, subResponse);
			} catch (IOException e) {
				logger.log(Level.SEVERE,
						"Failed to decode subscription response", e);
				// On a decode failure the probe stays in its current state; only the route-down
				// timer can move it on.
				return;
			}
			assert subResponse.getSubscriptionResults().size() == 1;
			SubscriptionResult subscriptionResult = subResponse
					.getSubscriptionResults().get(0);
			logger.fine("Ctx: " + ctx + " SubscriptionResult = "
					+ subscriptionResult);
			// Current means still outstanding and still testing this exact connection; anything
			// else is a late reply.
			if (outstandingProbes.contains(probe) && probe.connection == ctx) {
				switch (probe.status) {
				case SUBSCRIBING: {
					// Result code 0 leaves the probe SUBSCRIBED on ctx until the route-down timer
					// decides. A non-zero code binds the service to ctx at once and retires the
					// probe.
					if (subscriptionResult.getResultCode().getCode().toInt() == 0) {
						probe.status = ProbeState.ProbeStatus.SUBSCRIBED;
						probe.subscriptionHandle = subscriptionResult
								.getSubscriptionHandle();
					} else {
						probe.status = ProbeState.ProbeStatus.IDLE;
						logger.info("Failure from backend: Probe SuccessService: "
								+ probe.service.name());
						bindServiceToConnection(contextWrapper, probe.service,
								ctx);
						finishProbe(contextWrapper, probe);
					}
				}
					break;
				case SUBSCRIBED:
				case IDLE:
					assert false;
					break;
				// The probe was cancelled while the subscription was in flight; the queued
				// unsubscription handles the rest.
				case UNSUB_REQUEST:
					logger.info("Unsub request has been sent and nothing to be done");
					break;
				}
				return;
			} else {
				logger.info("Received Probe response for non outstanding probe Service: "
						+ probe.service.name() + " Ctx: " + ctx);
				if (subscriptionResult.getResultCode().getCode().toInt() == 0) {
					// The probe is no longer needed: unsubscribe the handle it got
					PendingMessage pendingMessage = new PendingMessage();
					pendingMessage.message = new Message2();
					pendingMessage.buffers = subscriptionManager.encodeBuffers(
							pendingMessage.message,
							subscriptionResult.getSubscriptionHandle());
					// When encodeBuffers yields null, nothing is queued and the handle is not
					// released here.
					if (pendingMessage.buffers != null) {
						pendingMessage.handler = new MessageHandler() {
							@Override
							public void handle(SubscriptionContext contextWrapper,
									Message2 msg, ByteBuffer data,
									AbstractRegistrar.RequestId requestId, Connection3 ctx) {
								onUnsubscribeResponse(contextWrapper, msg, data,
										requestId, ctx, probe);
							}
						};
						pendingMessage.subscriber = ctx;
						contextWrapper.entries.add(pendingMessage);
					}
				}
			}
		} else {
			// A response of another type from the probed connection ends that attempt, and the
			// next candidate is tried.
			if (probe.connection != null && probe.connection == ctx) {
				probe.connection = null;
				if (startNextProbe(contextWrapper, probe)) {
					finishProbe(contextWrapper, probe);
				}
				return;
			}
			return;
		}
	}

	/**
	 * Creates probes with no candidates for every service of this publisher type and records the
	 * code on each. No request is sent now. onSubscribe later sees connection == null and starts
	 * probing.
	 */
	@Override
	public void onCapacity(int serviceCode) {
		for (ServiceImpl service : serviceRegistry.getServicesByPublisherType(serviceCode)) {
			ProbeState probe = getOrCreateProbe(new TreeSet<Connection3>(), service);
			probe.serviceCodes.add(serviceCode);
		}
	}

	/**
	 * An existing probe is returned unchanged and the connections argument is ignored. A new probe
	 * is registered in both outstandingProbes and probesByService before it is returned.
	 */
	ProbeState getOrCreateProbe(TreeSet<Connection3> connections,
			ServiceImpl service) {
		if (probesByService.containsKey(service)) {
			return probesByService.get(service);
		}
		ProbeState probe = new ProbeState();
		probe.untriedConnections.addAll(connections);
		probesByService.put(service, probe);
		outstandingProbes.add(probe);
		probe.serviceCodeList = subscriptionManager.getIds(service);
		probe.service = service;
		return probe;
	}

	/**
	 * Takes candidates in TreeSet order, lowest first. Each one examined moves to tried even when
	 * rejected, so a rejected connection is not retried until onProbeTimer. For example, with
	 * untried {A, B} and A pending in subscribedConnections, A goes to tried and B is then checked
	 * against the service's codes.
	 */
	Connection3 selectNextConnection(ProbeState probe) {
		if (probe.untriedConnections.isEmpty()) {
			return null;
		}
		while (!probe.untriedConnections.isEmpty()) {
			Connection3 tryCtx = probe.untriedConnections.first();
			probe.triedConnections.add(tryCtx);
			probe.untriedConnections.remove(tryCtx);
			TreeSet<Connection3> conns = subscribedConnections.get(probe.service);
			if (conns != null && conns.contains(tryCtx)) {
				continue;
			}
			// Skip connections that already publish one of the service's codes
			boolean conflict_free = true;
			for (int srvCode : probe.serviceCodeList) {
				TreeSet<Connection3> pubCtxs = serviceCodeConnections
						.get(srvCode);
				if (pubCtxs != null && pubCtxs.contains(tryCtx)) {
					conflict_free = false;
					break;
				}
			}
			if (conflict_free) {
				// Only an accepted candidate is recorded as the probe's connection; a null return
				// leaves connection unchanged.
				probe.connection = tryCtx;
				return tryCtx;
			}

		}
		return null;
	}

	/**
	 * Fired by the timer from scheduleTimer. If the probe is still outstanding and SUBSCRIBED, the
	 * subscription held for the whole wait, so the service is bound to that connection and the
	 * probe retired. The switch then runs on the same status: a SUBSCRIBED probe gets its handle
	 * unsubscribed, and a SUBSCRIBING probe, which never got a reply, moves on to the next
	 * candidate.
	 */
	private void onRouteDownTimer(SubscriptionContext contextWrapper,
			final ProbeState probe) {
		if (outstandingProbes.contains(probe)) {
			logger.info("Route down detection timer callback for an outstanding probe");
			if (probe.status == ProbeState.ProbeStatus.SUBSCRIBED) {
				logger.info("Route down detection timer callback for a subscribed probe Service: "
						+ probe.service.name());
				bindServiceToConnection(contextWrapper, probe.service,
						probe.connection);
				finishProbe(contextWrapper, probe);
			}
		}

		switch (probe.status) {
		case IDLE:
			break;
		case SUBSCRIBED: {
			assert (probe.subscriptionHandle != null);
			assert (probe.connection != null);
			logger.info("Sending unsubscription request: Service: "
					+ probe.service.name() + "Ctx: " + probe.connection);
			PendingMessage pendingMessage = new PendingMessage();
			pendingMessage.message = new Message2();
			pendingMessage.buffers = subscriptionManager.encodeBuffers(
					pendingMessage.message, probe.subscriptionHandle);
			// If no buffers are encoded, the status stays SUBSCRIBED and no request is queued.
			if (pendingMessage.buffers != null) {
				probe.status = ProbeState.ProbeStatus.UNSUB_REQUEST;
				pendingMessage.handler = new MessageHandler() {
					@Override
					public void handle(SubscriptionContext contextWrapper,
							Message2 msg, ByteBuffer data, AbstractRegistrar.RequestId requestId,
							Connection3 ctx) {
						onUnsubscribeResponse(contextWrapper, msg, data,
								requestId, ctx, probe);
					}
				};
				pendingMessage.subscriber = probe.connection;
				contextWrapper.entries.add(pendingMessage);
			}
		}
			break;			
		case UNSUB_REQUEST:
			break;
		case SUBSCRIBING:
			logger.info("No subscription handle yet for probe, cancelling: Service: "
					+ probe.service.name());
			probe.connection = null;
			probe.status = ProbeState.ProbeStatus.IDLE;
			if (startNextProbe(contextWrapper, probe)) {
				finishProbe(contextWrapper, probe);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Queues the route-down timer. Its code 2 sets it apart from the probe timer that
	 * startNextProbe queues with code 1. The sink stores whatever object it receives into the
	 * probe's userData.
	 */
	private void scheduleTimer(SubscriptionContext contextWrapper,
			final ProbeState probe) {
		ServiceState schedule = new ServiceState();
		schedule.code = 2;
		schedule.contextCallback = new ContextCallback() {
			@Override
			public void invoke(SubscriptionContext contextWrapper) {
				onRouteDownTimer(contextWrapper, probe);
			}
		};
		
		schedule.sink = new MessageSink() {
			@Override
			public void accept(Object o) {
				setUserData(probe, o);
			}
		};
		contextWrapper.states.add(schedule);
	}

	/**
	 * Always returns 0.
	 */
	private int setUserData(ProbeState probe, Object o) {
		probe.userData = o;
		return 0;
	}

	// Returns 0 when a probe subscription was queued, -3 when there was no request to probe with
	private int startProbeSubscription(SubscriptionContext contextWrapper,
			final ProbeState probe, final Connection3 ctx) {
		Decoder.Payload payload = new Decoder.Payload();
		int rc = subscriptionManager.getOffset(payload, probe.service);
		// With no outstanding request to probe with, the service is bound straight to ctx. The -3
		// makes startNextProbe report that the probe can finish.
		if (rc != 0) {
			logger.info("No outstanding request. Service: Service: "
					+ probe.service.name() + ". Updating ConnectionView with Ctx: "
					+ ctx);
			bindServiceToConnection(contextWrapper, probe.service, ctx);
			return -3;
		}
		PendingMessage pendingMessage = new PendingMessage();
		// The list holds the same object, so filling its fields after adding it still reaches the
		// queued entry.
		contextWrapper.entries.add(pendingMessage);
		pendingMessage.subscriber = ctx;
		pendingMessage.message = payload.header;
		pendingMessage.buffers = payload.buffers;
		pendingMessage.resultSink = payload.listener;
		// Routes the reply back to onSubscribeResponse with this probe, which checks that the
		// probe is still current.
		pendingMessage.handler = new MessageHandler() {
			@Override
			public void handle(SubscriptionContext contextWrapper, Message2 msg,
					ByteBuffer data, AbstractRegistrar.RequestId requestId, Connection3 ctx) {
				onSubscribeResponse(contextWrapper, msg, data, requestId, ctx,
						probe);
			}
		};
		return 0;
	}

	/**
	 * Retires the probe without changing its status or releasing its handle. For each of the
	 * service's codes that was reported down, it emits SERVICE_UP with the connection that
	 * connectionView now holds for the service, so any binding must happen before this call. For
	 * example, with serviceCodeList [7, 9] and only 9 down, one SERVICE_UP for 9 is emitted.
	 */
	private void finishProbe(SubscriptionContext contextWrapper,
			final ProbeState probe) {

		outstandingProbes.remove(probe);
		probesByService.remove(probe.service);
		for (int code : probe.serviceCodeList) {
			if (serviceDownCodes.contains(code)) {
				Connection3 ctx = connectionView
						.getContextForService(probe.service);
				contextWrapper.statusEvents.add(new StatusEvent(
						SubscriptionContext.ServiceStatus.SERVICE_UP, code, ctx));
				serviceDownCodes.remove(code);
			}
		}
	}

	/**
	 * A new connection ctx has come up. If it is the only active connection there is nothing to
	 * compare, so each outstanding service is bound to it. Otherwise ctx becomes a candidate, and
	 * probes with no attempt in progress start one.
	 */
	@Override
	public void onSubscribe(SubscriptionContext contextWrapper,
			TreeSet<Connection3> activeConnections, Connection3 ctx) {
		ArrayList<ProbeState> probesToFinish = new ArrayList<SubscriptionProbeStrategy.ProbeState>();
		for (ProbeState probe : outstandingProbes) {
			logger.info("Adding connection for an existing probe. Ctx: " + ctx
					+ " Service: " + probe.service.name());
			if (activeConnections.size() == 1) {
				bindServiceToConnection(contextWrapper, probe.service, ctx);
				probesToFinish.add(probe);
			} else {
				probe.untriedConnections.add(ctx);
				if (probe.connection == null) {
					if (startNextProbe(contextWrapper, probe)) {
						probesToFinish.add(probe);
					}
				}
			}
		}
		// Retiring happens after the loop because finishProbe removes from outstandingProbes, and
		// removing during the for-each would make the HashSet iterator throw.
		for (ProbeState probe : probesToFinish) {
			finishProbe(contextWrapper, probe);
		}
	}

	private void bindServiceToConnection(SubscriptionContext contextWrapper,
			ServiceImpl service, Connection3 ctx) {
		// Records the service id for the caller and points connectionView at ctx for this service.
		contextWrapper.codes.add(service.getServiceId());
		connectionView.setContextForService(ctx, service);
	}

	/**
	 * Probe timer callback, queued when every candidate has been tried. It does nothing for
	 * retired probes or while an attempt is in progress. Otherwise it recycles all tried
	 * connections as candidates and starts again.
	 */
	void onProbeTimer(SubscriptionContext contextWrapper, ProbeState probe) {
		if (!outstandingProbes.contains(probe)) {
			return;
		}
		if (probe.connection != null) {
			logger.info("timerCb: probe request already in progress Service: "
					+ probe.service.name());
			return;
		}
		probe.untriedConnections.addAll(probe.triedConnections);
		probe.triedConnections.clear();
		if (startNextProbe(contextWrapper, probe)) {
			finishProbe(contextWrapper, probe);
		}
	}

	/**
	 * Connection ctxButOfNoUse has gone and connections holds the remaining ones. The method
	 * purges the lost connection from both maps and from every probe, and restarts probes that
	 * were testing it. It then moves each service bound to the lost connection to the first
	 * remaining connection, or creates a waiting probe when none remain.
	 */
	@Override
	public void onUnsubscribe(SubscriptionContext contextWrapper, TreeSet<Connection3> connections, Connection3 ctxButOfNoUse) {
		ArrayList<ProbeState> failedProbes = new ArrayList<SubscriptionProbeStrategy.ProbeState>();
		for (Iterator<Map.Entry<ServiceImpl, TreeSet<Connection3>>> iterator = subscribedConnections
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<ServiceImpl, TreeSet<Connection3>> entry = iterator.next();
			entry.getValue().remove(ctxButOfNoUse);
			if (entry.getValue().isEmpty()) {
				// Removing through the iterator avoids a ConcurrentModificationException and keeps
				// emptied sets out of the map.
				iterator.remove();
			}
		}

		for (Iterator<Map.Entry<Integer, TreeSet<Connection3>>> iterator = serviceCodeConnections
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, TreeSet<Connection3>> entry = iterator.next();
			entry.getValue().remove(ctxButOfNoUse);
			if (entry.getValue().isEmpty()) {
				iterator.remove();
			}
		}

		for (ProbeState probe : outstandingProbes) {
			logger.info("Removing connection for an existing probe. Service: "
					+ probe.service.name() + " Ctx: " + ctxButOfNoUse);
			probe.untriedConnections.remove(ctxButOfNoUse);
			probe.triedConnections.remove(ctxButOfNoUse);
			if (probe.connection != null && probe.connection == ctxButOfNoUse) {
				probe.connection = null;
				probe.status = ProbeState.ProbeStatus.IDLE;
				if (startNextProbe(contextWrapper, probe)) {
					failedProbes.add(probe);
				}
			}
		}
		// Retiring happens outside the loop over outstandingProbes for the same iterator reason as
		// in onSubscribe.
		for (ProbeState probe : failedProbes) {
			finishProbe(contextWrapper, probe);
		}
		for (ServiceImpl service : connectionView.getServicesForContext(ctxButOfNoUse)) {
			if (!connections.isEmpty()) {
				logger.info("More connection present, may use one of the existing connections for failover");
				// The replacement is the lowest-ordered remaining connection.
				Connection3 ctx = connections.first();
				bindServiceToConnection(contextWrapper, service, ctx);
				List<Integer> codes = subscriptionManager.getIds(service);
				TreeSet<Connection3> subs = subscribedConnections.get(service);
				boolean willFailover = false;
				// Dropping ctx from the pending set lets selectNextConnection choose it again.
				if (subs != null && subs.contains(ctx)) {
					subs.remove(ctx);
				}
				// If the replacement already carries one of the service's codes, SERVICE_DOWN is
				// emitted for each such code and a failover probe is needed. Otherwise any
				// existing probe is retired, since the new binding stands.
				for (int code : codes) {
					Set<Connection3> pubContexts = serviceCodeConnections
							.get(code);
					if (pubContexts != null && pubContexts.contains(ctx)) {
						willFailover = true;
						contextWrapper.statusEvents.add(new StatusEvent(
								SubscriptionContext.ServiceStatus.SERVICE_DOWN, code, ctx));
						serviceDownCodes.add(code);
					}
				}
				ProbeState probe = probesByService.get(service);
				if (willFailover) {
					if (probe == null) {
						logger.info("Adding a new Probe service: "
								+ service.name());
						// sendDownEvent is false because the loop above has already emitted the
						// SERVICE_DOWN events. The lost connection is passed so that it is left
						// out of the candidates.
						startFailoverProbe(contextWrapper, connections,
								ctxButOfNoUse, service, service.getServiceId(), false);
					}
				} else {
					if (probe != null) {
						finishProbe(contextWrapper, probe);
					}
				}
			} else {
				// With no connections left, the new probe has no candidates, so startNextProbe
				// logs and returns false. All of the service's codes are then recorded on the
				// probe, and onSubscribe resumes it when a connection comes up.
				if (!probesByService.containsKey(service)) {
					ProbeState newProbe = getOrCreateProbe(connections, service);
					if (startNextProbe(contextWrapper, newProbe)) {
						finishProbe(contextWrapper, newProbe);
					}
					else {
						for(int code:newProbe.serviceCodeList){
							newProbe.serviceCodes.add(code);
						}
					}
				}
			}

		}

	}

	/**
	 * oldContext no longer carries serviceCode. For services bound to oldContext, the code leaves
	 * the postponed set and is dropped from that service's probe. A probe keeps running while
	 * other codes remain and is cancelled once none do. For example, serviceCodes {5, 8} losing 5
	 * keeps probing on {8}, and losing 8 next cancels it.
	 */
	@Override
	public void onPriorityChange(SubscriptionContext contextWrapper, Connection3 oldContext, int serviceCode) {
		TreeSet<Connection3> connections = serviceCodeConnections
				.get(serviceCode);
		if (connections != null) {
			connections.remove(oldContext);
			if (connections.isEmpty()) {
				serviceCodeConnections.remove(serviceCode);
			}
		}

		for (ServiceImpl service : serviceRegistry.getServicesByPublisherType(serviceCode)) {
			Connection3 ctx = connectionView.getContextForService(service);
			if (ctx == oldContext) {
				postponedServiceCodes.remove(serviceCode);
			}
			ArrayList<ProbeState> failedProbes = new ArrayList<SubscriptionProbeStrategy.ProbeState>();

			ProbeState probe = probesByService.get(service);
			if (probe != null) {
				logger.info("addServiceCodeOnConnection for an existing probe. Ctx: "
						+ oldContext
						+ " ServiceCode: "
						+ Unsigned.intToUnsignedLong(serviceCode));
				if (oldContext == ctx) {
					probe.serviceCodes.remove(serviceCode);
					// Skipping with continue loses nothing, because failedProbes is created per
					// service and is still empty here.
					if (!probe.serviceCodes.isEmpty())
						continue;
					failedProbes.add(probe);
					logger.info("Cancelling probe. Ctx: " + oldContext + " ServiceCode: "
							+ Unsigned.intToUnsignedLong(serviceCode));
					switch (probe.status) {
					case IDLE:
						break;
					case SUBSCRIBED: {
						assert (probe.subscriptionHandle != null);
						assert (probe.connection != null);
						logger.info("Sending unsubscription request: Service: "
								+ probe.service.name() + " Ctx: " + probe.connection);
						PendingMessage pendingMessage = new PendingMessage();
						pendingMessage.message = new Message2();
						pendingMessage.buffers = subscriptionManager.encodeBuffers(
								pendingMessage.message, probe.subscriptionHandle);
						if (pendingMessage.buffers != null) {
							// The reply goes to onUnsubscribeResponse, which only resets the
							// status, because the probe is retired below anyway.
							probe.status = ProbeState.ProbeStatus.UNSUB_REQUEST;
							pendingMessage.handler = new MessageHandler() {
								@Override
								public void handle(SubscriptionContext contextWrapper,
										Message2 msg, ByteBuffer data, AbstractRegistrar.RequestId requestId, Connection3 ctx) {
									onUnsubscribeResponse(contextWrapper, msg, data,
											requestId, ctx, probe);
								}
							};
							pendingMessage.subscriber = probe.connection;
							contextWrapper.entries.add(pendingMessage);
						}
					}
						break;
					case SUBSCRIBING:
						logger.info("no sub handle yet, Cancelling");
						probe.status = ProbeState.ProbeStatus.IDLE;
						break;
					default:
						break;
					}
					// Clearing connection makes late responses for this probe take the stale
					// paths.
					probe.connection = null;
				}
			}
			for (ProbeState failedProbe : failedProbes) {
				finishProbe(contextWrapper, failedProbe);
			}
		}

	}

	// Returns true when the service can be bound to a connection without probing
	private boolean startNextProbe(SubscriptionContext contextWrapper, final ProbeState probe) {
		// No candidates at all: nothing is scheduled, and the probe waits for onSubscribe to add
		// one.
		if (probe.untriedConnections.isEmpty() && probe.triedConnections.isEmpty()) {
			logger.info(" No active connections, will retry when a connection comes up."
					+ "Service: " + probe.service.name());
			return false;
		} else {
			Connection3 targetCtx = selectNextConnection(probe);
			// All candidates are exhausted, so the probe timer (code 1) is queued; onProbeTimer
			// then starts a fresh round.
			if (targetCtx == null) {
				logger.info(" Not Tried connections list empty. Scheduling a timer."
						+ "Service: " + probe.service.name());
				ServiceState schedule = new ServiceState();
				schedule.code = 1;
				schedule.contextCallback = new ContextCallback() {
					@Override
					public void invoke(SubscriptionContext contextWrapper) {
						onProbeTimer(contextWrapper, probe);
					}
				};
				contextWrapper.states.add(schedule);
				return false;
			} else {
				int rc = startProbeSubscription(contextWrapper, probe, targetCtx);
				// The attempt is in flight. ctx is marked pending for the service, and the
				// route-down timer will later judge the subscription.
				if (rc == 0) {
					probe.status = ProbeState.ProbeStatus.SUBSCRIBING;
					TreeSet<Connection3> conns = subscribedConnections.get(probe.service);
					if (conns == null) {
						conns = new TreeSet<Connection3>();
						subscribedConnections.put(probe.service, conns);
					}
					conns.add(targetCtx);
					scheduleTimer(contextWrapper, probe);
					return false;
				} else {
					logger.info("No probe requests found. Marking the current connection good."
							+ "Service: "
							+ probe.service.name()
							+ " Ctx: "
							+ targetCtx);
					// startProbeSubscription has already bound the service to targetCtx, so the
					// caller only needs to retire the probe.
					return true;
				}
			}
		}
	}

	/**
	 * ctx now carries serviceCode. For a service with a probe testing a different connection (or
	 * none), the code is only noted on the probe when the service is bound to ctx. A probe testing
	 * ctx itself is cancelled. A service without a probe that is bound to ctx starts failover, or
	 * is postponed until a matching subscription exists.
	 */
	@Override
	public void onSubscribeAt(SubscriptionContext contextWrapper, TreeSet<Connection3> activeConnections, Connection3 ctx, int serviceCode) {
		TreeSet<Connection3> connections = serviceCodeConnections.get(serviceCode);
		if (connections == null) {
			connections = new TreeSet<Connection3>();
			serviceCodeConnections.put(serviceCode, connections);
		}
		connections.add(ctx);
		for (ServiceImpl service : serviceRegistry.getServicesByPublisherType(serviceCode)) {
			ProbeState probe = probesByService.get(service);
			ArrayList<ProbeState> failedProbes = new ArrayList<SubscriptionProbeStrategy.ProbeState>();
			if (probe != null) {
				logger.info("removeServiceCodeOnConnection for an existing probe. Ctx: "
						+ ctx
						+ " ServiceCode: "
						+ Unsigned.intToUnsignedLong(serviceCode));
				if (probe.connection == null || probe.connection != ctx) {
					Connection3 serviceContext = connectionView
							.getContextForService(service);
					if (ctx == serviceContext) {
						probe.serviceCodes.add(serviceCode);
					}
					continue;
				} else {
					logger.info("Canceling probe. Ctx: " + ctx + " ServiceCode: "
							+ Unsigned.intToUnsignedLong(serviceCode));

					switch (probe.status) {
					case IDLE:
						assert false;
						continue;
					// The probe moves on only when onUnsubscribeResponseCheck receives the reply,
					// hence the continue.
					case SUBSCRIBED: {
						logger.info("Sending unsubscription request: serviceCode: "
								+ Unsigned.intToUnsignedLong(serviceCode)
								+ " Ctx: " + probe.connection);
						PendingMessage pendingMessage = new PendingMessage();
						pendingMessage.message = new Message2();
						pendingMessage.buffers = subscriptionManager
								.encodeBuffers(pendingMessage.message,
										probe.subscriptionHandle);
						if (pendingMessage.buffers != null) {
							probe.status = ProbeState.ProbeStatus.UNSUB_REQUEST;
							pendingMessage.subscriber = probe.connection;
							pendingMessage.handler = new MessageHandler() {
								@Override
								public void handle(
										SubscriptionContext contextWrapper,
										Message2 msg, ByteBuffer data,
										AbstractRegistrar.RequestId requestId, Connection3 ctx) {
									onUnsubscribeResponseCheck(contextWrapper, msg, data,
											requestId, ctx, probe);
								}
							};
							contextWrapper.entries.add(pendingMessage);
							continue;
						} else {
							assert (false);
						}
					}
						break;
					case UNSUB_REQUEST:
						assert (false);
						continue;
					case SUBSCRIBING:
						logger.info("no sub handle yet, Cancelling");
						probe.status = ProbeState.ProbeStatus.IDLE;
						break;
					default:
						break;
					}
					// Reached from SUBSCRIBING, or from SUBSCRIBED when no unsubscription could be
					// encoded.
					probe.connection = null;
					if (startNextProbe(contextWrapper, probe)) {
						failedProbes.add(probe);
					}
				}
			} else {
				Connection3 serviceContext = connectionView
						.getContextForService(service);
				if (ctx == serviceContext) {
					if (!subscriptionManager.matches(serviceCode, service)) {
						logger.fine("No subscription for the serviceCode: "
								+ Unsigned.intToUnsignedLong(serviceCode)
								+ " . Delaying till a new sub request");
						postponedServiceCodes.add(serviceCode);
						continue;
					} else {
						startFailoverProbe(contextWrapper, activeConnections, serviceContext, service,
								serviceCode, true);
					}
				}
			}
			for (ProbeState failProbe : failedProbes) {
				finishProbe(contextWrapper, failProbe);
			}
		}

	}

	/**
	 * Reuses or creates the service's probe over activeConnections, removes ctx (the connection
	 * being left) from its untried candidates and starts an attempt. When the attempt cannot bind
	 * at once and sendDownEvent is set, it emits SERVICE_DOWN and records the code, so finishProbe
	 * later emits the SERVICE_UP.
	 */
	private void startFailoverProbe(SubscriptionContext contextWrapper,
			TreeSet<Connection3> activeConnections, Connection3 ctx,
			ServiceImpl service, int serviceCode, boolean sendDownEvent) {
		ProbeState newProbe = getOrCreateProbe(activeConnections, service);
		newProbe.serviceCodes.add(serviceCode);
		newProbe.untriedConnections.remove(ctx);
		if (startNextProbe(contextWrapper, newProbe)) {
			finishProbe(contextWrapper, newProbe);
		}
		else if (sendDownEvent){
			contextWrapper.statusEvents.add(new StatusEvent(SubscriptionContext.ServiceStatus.SERVICE_DOWN,
					serviceCode, ctx));
			serviceDownCodes.add(serviceCode);
		}
	}

	/**
	 * Resumes failovers postponed by onSubscribeAt, now that a subscription for code may exist.
	 * Services already probing are skipped. The code leaves the postponed set after the loop even
	 * for services that still do not match.
	 */
	@Override
	public void onSubscribeCode(SubscriptionContext contextWrapper, TreeSet<Connection3> activeConnections, int code) {
		if (!postponedServiceCodes.contains(code)) {
			return;
		}
		for (ServiceImpl service : serviceRegistry.getServicesByPublisherType(code)) {
			if (probesByService.containsKey(service))
				continue;

			if (subscriptionManager.matches(code, service)) {
				logger.info("Continue failover for a failover postponed service ServiceCode: "
						+ Unsigned.intToUnsignedLong(code));
				Connection3 ctx = connectionView.getContextForService(service);
				assert (ctx != null);
				startFailoverProbe(contextWrapper, activeConnections, ctx,
						service, code, true);
			}
		}
		postponedServiceCodes.remove(code);

	}

}
