/*
 * Chooses the keep-alive setup for each new session and builds a ListeningChannel to match.
 * createSession first lets a KEEPALIVE_SEND_INTERVAL header override the receive interval. It then
 * picks one of three outcomes: round-trip keep-alive when the peer sends ALIVE_REQUEST_SUPPORTED,
 * no keep-alive when it is disabled or no interval applies, or an interval-based mode. The
 * KeepAliveConfig given to the constructor is read on every call, so later edits to its public
 * fields affect sessions created afterwards.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeepAliveSessionFactory implements ChannelFactory {
    
    private static final Logger LOG = LogConfig.getLogger("blpapi.PluginCbSessionFactory");

    private final EventManager            transport;

    private final KeepAliveConfig         config;
    
    /**
     * Mutable settings read by createSession; a sendInterval or recvInterval below 1 counts as
     * unset when the interval-based mode is chosen.
     */
    public static class KeepAliveConfig {
        public boolean enabled = true;
        public int sendInterval;
        public int recvInterval;
        
        public int inactivityInterval;
        public int aliveResponseTimeout;
        public int inactivityRetries;
    }

    public KeepAliveSessionFactory(final EventManager transport, final KeepAliveConfig config) {
        this.transport = transport;
        this.config = config;
    }

    @Override
    public AbstractSession createSession(Connection connection, ConnectionParameters connectionParams) {
        int sendInterval = config.sendInterval;
        int recvInterval = config.recvInterval;
        // The header value is multiplied by three to give the receive interval, so "10" gives 30.
        // A value that cannot be parsed is logged and config.recvInterval is kept.
        Iterator<?> iterator = connectionParams.getHeaderValues("KEEPALIVE_SEND_INTERVAL");
        
        if (null != iterator && iterator.hasNext())
            try {
                int half_interval = Integer.parseInt(((String)iterator.next()));
                recvInterval = 3 * half_interval;
            }
            catch (NumberFormatException e) {
                LOG.log(Level.WARNING, "Could not parse the KEEPALIVE_SEND_INTERVAL, using the previous defined value.");
            }
        
        iterator = connectionParams.getHeaderValues("ALIVE_REQUEST_SUPPORTED");
        // Round-trip mode takes priority over the interval settings and needs only the header to
        // be present; its value is never read.
        if (config.enabled && null != iterator && iterator.hasNext()) {
            AbstractSession.KeepAliveConfig keepAliveConfig = new AbstractSession.KeepAliveConfig();
            keepAliveConfig.responseTimeoutMillis = config.aliveResponseTimeout;
            keepAliveConfig.inactivityIntervalMillis = config.inactivityInterval;
            keepAliveConfig.maxRetries = config.inactivityRetries;

            LOG.log(Level.FINE,
                    "Enable round trip keep-alive. aliveResponseTimeout = %1$d inactivityInterval = %2$d inactivityRetries = %3$d",
                    new Object[] { keepAliveConfig.responseTimeoutMillis, keepAliveConfig.inactivityIntervalMillis, keepAliveConfig.maxRetries });

            return new ListeningChannel(connection, transport, keepAliveConfig, connectionParams);
        }
        else if (!config.enabled || null == transport || sendInterval < 1 && recvInterval  < 1) {
            LOG.log(Level.FINE, "Creating session with keep-alive disabled.");
            return new ListeningChannel(connection, connectionParams);
        }
        else {
            // The previous branch guarantees that at least one interval is at least 1 here, so one
            // of the three modes below always replaces NONE. For example, send 0 and recv 30 gives
            // KEEPALIVE_RECV.
            AbstractSession.KeepAliveMode keepAliveMode = AbstractSession.KeepAliveMode.KEEPALIVE_NONE;
            
            LOG.log(Level.FINE, "Creating session with keepalive: Send: %1$d, Recv: %2$d", new Object[] { sendInterval, recvInterval });
            
            if (config.sendInterval > 0 && recvInterval  > 0)
                keepAliveMode = AbstractSession.KeepAliveMode.KEEPALIVE_SENDRECV;
            else if (config.sendInterval > 0)
                keepAliveMode = AbstractSession.KeepAliveMode.KEEPALIVE_SEND;
            else if (recvInterval > 0)
                keepAliveMode = AbstractSession.KeepAliveMode.KEEPALIVE_RECV;

            return new ListeningChannel(connection, transport, keepAliveMode, sendInterval, recvInterval, connectionParams);
        }
    }
}
