/*
 * Opens non-blocking socket connections and reports each attempt's outcome to a ConnectCallback.
 * connect2 opens a channel, registers a PendingConnection with the EventManager, records it in
 * pendingConnections under a new handle id and starts the connect. An immediate connect is
 * completed at once; otherwise it waits for readiness event 8 under a timeout timer. Whichever of
 * PendingConnection.complete, the timer or setEventManager first removes the map entry decides the
 * outcome, and the later ones return early. The map and counter are guarded by the connector's own
 * monitor.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallbackSocketConnector implements Connector {

	/**
	 * Pre-incremented under the monitor in connect2, so the first handle id is 1.
	 */
	private long handleCounter = 0;
	/**
	 * An entry here means no outcome has been reported for that attempt yet; removing it under the
	 * monitor is what claims the right to report.
	 */
	private HashMap<Long, PendingConnection> pendingConnections = new HashMap<Long, PendingConnection>();
	private ChannelFactory channelFactory;
	private ConnectionFactory connectionFactory;
	private Logger logger;

	public interface Channel {

		boolean connect(SocketAddress endPoint) throws IOException;

		void close() throws IOException;

		boolean finishConnect() throws IOException;

		SocketChannel getChannel();

		boolean isConnectionPending();
	}

	private static class NonBlockingChannel implements Channel {
		
		SocketChannel socketChannel;

		public NonBlockingChannel(SocketChannel channel) throws IOException {
			socketChannel = channel;
			// In non-blocking mode SocketChannel.connect may return false and leave the connection
			// pending, which is the case connect2 waits for through event 8.
			socketChannel.configureBlocking(false);
		}

		public boolean connect(SocketAddress endPoint) throws IOException {
			return socketChannel.connect(endPoint);
		}

		public void close() throws IOException {
			socketChannel.close();
		}

		public boolean finishConnect() throws IOException {
			return socketChannel.finishConnect();
		}

		public SocketChannel getChannel() {
			return socketChannel;
		}

		public boolean isConnectionPending() {
			return socketChannel.isConnectionPending();
		}
	}

	public interface ChannelFactory {
		Channel openChannel() throws IOException;
		
	}
	
	static class DefaultChannelFactory implements ChannelFactory {

		public Channel openChannel() throws IOException {
			return new NonBlockingChannel(SocketChannel.open());
		}
	}

	public interface ConnectionFactory {
		Connection createConnection(SocketChannel socketChannel, EventManager eventHandler, int options) throws IOException;
	}
	
	static class DefaultConnectionFactory implements ConnectionFactory {

		public Connection createConnection(SocketChannel socketChannel, EventManager eventHandler, int options) throws IOException {
			return new SocketChannelConnection(socketChannel, eventHandler, options);
		}
	}

	/**
	 * A null factory selects the default, which opens a non-blocking SocketChannel or wraps it in
	 * a SocketChannelConnection; serverName is used only in the logger name.
	 */
	public CallbackSocketConnector(ChannelFactory channelFactory, 
			ConnectionFactory connectionFactory, String serverName) {
		if (channelFactory != null) {
			this.channelFactory = channelFactory;
		} else {
			this.channelFactory = new DefaultChannelFactory();
		}
		if (connectionFactory != null) {
			this.connectionFactory = connectionFactory;
		} else {
			this.connectionFactory = new DefaultConnectionFactory();
		}
		this.logger = LogConfig.getLogger("blpapi.infr.CbSocketChannelConnector." + serverName);
	}

	/**
	 * Per-attempt state given to the EventManager as the ReadyHandler; connect2 sets selectionKey
	 * and handleId after construction, and timerHandle only when a timeout is scheduled.
	 */
	private final class PendingConnection implements ReadyHandler {

		private Channel channel;
		private EventManager eventHandler;
		private Object selectionKey;
		private int options;
		private Long handleId;
		private ConnectCallback listener;
		private Object timerHandle;

		public PendingConnection(Channel channel, EventManager eventHandler, 
				int options, ConnectCallback listener) {
			
			this.channel = channel;
			this.eventHandler = eventHandler;
			this.selectionKey = null;
			this.options = options;
			this.listener = listener;
		}

		private void setSelectionKey(Object selectionKey) {
			this.selectionKey = selectionKey;
		}

		private void setHandleId(Long handleId) {
			this.handleId = handleId;
		}

		/**
		 * Only bit 8 triggers completion: eventType 9 calls complete(false), eventType 1 does
		 * nothing.
		 */
		public void onReady(int eventType) {
			// 8: the channel is ready to finish connecting
			if (0 != (eventType & 8)) {
				complete(false);
			}
		}

		/**
		 * success is true only on connect2's immediate-connect path; false means a readiness
		 * event, so finishConnect is still needed. Map and Connection work happen under the
		 * connector's monitor, while closing the channel and calling the listener happen after it
		 * is released.
		 */
		public void complete(boolean success) {

			ConnectStatus status = ConnectStatus.FAILURE;
			Connection connection = null;
			synchronized (CallbackSocketConnector.this) {
				if (timerHandle != null) {
					eventHandler.cancel(timerHandle);
					timerHandle = null;
				}
				// A readiness event while no connect is pending returns without removing the entry
				// or unregistering the key.
				if (!success && !channel.isConnectionPending()) {
					logger.log(Level.FINER,"Connection not pending ignoring Spurious event!");
					return;
				}
				// Null means the timer or setEventManager already took this attempt, so nothing
				// further is reported.
				Object oldPendingConnection = pendingConnections.remove(handleId);
				if (oldPendingConnection == null) {
					return;
				}
				// Only the event path unregisters the selection key; with success true the key
				// stays registered.
				if (!success) {
					eventHandler.unregister(selectionKey);
				}
				try {
					// With success true finishConnect is skipped. finishConnect returning false,
					// or an IOException, leaves status FAILURE and connection null.
					if (success || channel.finishConnect()) {
						connection = connectionFactory.createConnection(
								channel.getChannel(), eventHandler, options);
						status = ConnectStatus.SUCCESS;
					}
				} catch (IOException e) {
					logger.log(Level.WARNING,
							"Failed to finish connect",
							e);
				}
			}
			if (status == ConnectStatus.FAILURE) {
				try {
					channel.close();
				} catch (IOException e) {
					logger.log(Level.WARNING,
							"Failed to close socket channel on connect "
							+ "failure", e);
				}
			}
			listener.onConnectResult(status, connection);
		}

		public void closeChannel() throws IOException {
				channel.close();
		}
	}

	/**
	 * Abandons every pending attempt without calling its listener: each key is unregistered
	 * through the argument and its channel closed, then the map is cleared. An IOException on one
	 * entry is logged and the loop goes on to the next.
	 */
	public void setEventManager(EventManager eventHandler) {
	
		synchronized (this) {
			Iterator<PendingConnection> itr = pendingConnections.values().iterator();
			while (itr.hasNext()) {
				PendingConnection pendingConnection = itr.next();
				try {
					eventHandler.unregister(pendingConnection.selectionKey);
					pendingConnection.closeChannel();
				} catch (IOException e) {
					logger.log(Level.WARNING,"Failed to close socket channel. %1$s", e);

				}
			}
			// The timer is not cancelled. When it fires it finds no entry and returns early.
			pendingConnections.clear();
		}
	}

	/**
	 * Always returns true; outcomes arrive through the listener. Only an IOException or
	 * RuntimeException from connect itself is rethrown, after the entry is removed, the key
	 * unregistered and the channel closed. Interest in event 8 is added only after the map entry
	 * and handle id exist, so complete finds them. Example: timeoutMillis 5000 schedules the timer
	 * 5000 ms after the current wall-clock time.
	 */
	public boolean connect2(SocketAddress endpoint, EventManager eventHandler, 
			int options, ConnectCallback listener, long timeoutMillis)
					throws IOException {

		Channel channel = channelFactory.openChannel();
		assert channel != null;

		PendingConnection pendingConnection = new PendingConnection(channel,
				eventHandler, options, listener);
		Object eventHandle = eventHandler.register(channel.getChannel(),
				pendingConnection);
		pendingConnection.setSelectionKey(eventHandle);
		Long handleId;
		synchronized (this) {
			handleId = ++handleCounter;
			pendingConnections.put(handleId, pendingConnection);
		}
		pendingConnection.setHandleId(handleId);
		boolean connected;
		try {
			connected = channel.connect(endpoint);
		} catch (IOException | RuntimeException e) {
			synchronized (this) {
				pendingConnections.remove(handleId);
			}
			try {
				eventHandler.unregister(eventHandle);
				channel.close();
			} catch (IOException ce) {
				logger.log(Level.WARNING, "Failed to close socket channel on connect failure", ce);
			}
			throw e;
		}
		if (connected) {
			pendingConnection.complete(true);
		} else {
			// 8: wait until the channel is ready to finish connecting
			eventHandler.addInterest(eventHandle, 8);
			// Sharing the monitor with complete means a complete that already finished the connect
			// leaves nothing pending and gets no timer, while one running later sees timerHandle
			// and cancels it.
			synchronized (this) {
				if (channel.isConnectionPending()) {
					pendingConnection.timerHandle = eventHandler.schedule(System.currentTimeMillis()
							+ timeoutMillis, new Callable<Void>() {
						public Void call() throws Exception {
							synchronized (CallbackSocketConnector.this) {
								// No entry means complete() or setEventManager already ran.
								// Removing the entry makes a later readiness event find nothing in
								// complete() and return.
								PendingConnection pending = pendingConnections.remove(handleId);
								if (pending == null) {
									return null;
								}
							}
							// Cleanup and the TIMEOUT callback, with a null connection, run after
							// the monitor is released.
							logger.warning("Connection Timeout to " + endpoint);
							try {
								eventHandler.unregister(eventHandle);
								channel.close();
							} catch (IOException e) {
								logger.log(Level.WARNING, "Failed to close socket channel on " +
										"connect timeout.%1$s",e);
							}
							listener.onConnectResult(ConnectStatus.TIMEOUT, null);
							return null;
						}
					});
				}
			}
		}
		return true;
	}

}
