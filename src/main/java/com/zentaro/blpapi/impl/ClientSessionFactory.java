/*
 * Negotiates a client session on each new connection and turns the outcome into a session for the
 * caller. negotiate builds a client identity made of the configured prefix followed by
 * CRLF-terminated HOSTIPPORT and HOSTNAME lines. It then starts an ApiClientSessionNegotiator with
 * the time left before the shared connect deadline. Negotiators in progress are kept in a set that
 * is locked on each access. When a negotiator reports back, the inner listener removes it from the
 * set, builds a session through the ChannelFactory on success or closes the channel on failure,
 * and then notifies the caller. setConnectTimeout must run first, because it starts the deadline
 * clock.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.logging.Logger;

public class ClientSessionFactory implements SessionNegotiator {
  private Logger log;
  private ProtocolVersion version;
  private ChannelFactory channelFactory;
  /**
   * Negotiators that have started and not yet reported a result; both negotiate and the result
   * callback lock the set itself before touching it.
   */
  private HashSet<ApiClientSessionNegotiator> sessions;
  private AuthenticationContext sessionConfig;
  private String clientPrefix;
  private String sessionName;
  /**
   * Stamped by setConnectTimeout; together with connectTimeout it gives one absolute deadline
   * shared by every negotiation this factory starts.
   */
  private long startTimeMillis;
  private int connectTimeout; // timeout in milliseconds
  
  public ClientSessionFactory(ChannelFactory channelFactory,
      ProtocolVersion version,
      AuthenticationContext sessionConfig,
      String clientPrefix,
      String sessionName) {
   
    log = LogConfig.getLogger("blpapi.Session.ApiClientSessionFactory." + sessionName);

    this.version = version;
    this.channelFactory = channelFactory;
    this.sessions = new HashSet<ApiClientSessionNegotiator>();
    this.sessionConfig = sessionConfig;
    this.clientPrefix = clientPrefix;
    this.sessionName = sessionName;
  }


  // Starts a negotiation on the connection; returns -1 if the connect timeout
  // has already elapsed.
  public int negotiate(Connection connection, NegotiationListener listener) 
  {
    // Time remaining before the connect timeout expires
    long deadlineMillis = startTimeMillis + connectTimeout - System.currentTimeMillis();
    // Until setConnectTimeout is called, the start time and timeout are both 0, so the remaining
    // time is negative and this returns -1. For example, with start 1000, timeout 5000 and now
    // 4500, there are 1500 ms left.
    if (deadlineMillis < 0) {
      return -1;
    }
    
    InetSocketAddress localAddress = connection.getLocalAddress();

    StringBuilder clientIdentity = new StringBuilder(clientPrefix);
    clientIdentity.append("HOSTIPPORT: ")
      .append(localAddress.getAddress().getHostAddress())
      .append(":").append(localAddress.getPort())
      .append("\r\n");
    
    String hostName = null;
    // The machine's own host name is preferred; if it cannot be resolved, the socket's local
    // address name is used, and its numeric IP if that name is empty.
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (java.net.UnknownHostException e) {
      log.info("Unable to resolve local host name: " + e.getMessage());
      hostName = localAddress.getHostName();
      if (hostName.length() == 0) {
          hostName = localAddress.getAddress().getHostAddress();
      }
    }
    clientIdentity.append("HOSTNAME: ").append(hostName).append("\r\n");

    // The negotiator gets the remaining milliseconds rather than an absolute time, and a wrapping
    // listener so the factory can clean up before the caller hears the result.
    ApiClientSessionNegotiator session = 
      new ApiClientSessionNegotiator(connection, new ConnectionAttemptListener(listener), 
          version, 
          sessionConfig, 
          clientIdentity.toString(),
          deadlineMillis,
          sessionName);

    // The negotiator is added before start, so a result reported from within start still finds the
    // entry to remove instead of leaving a stale one.
    synchronized(sessions) {
      this.sessions.add(session);
    }
    return session.start();
  }
  
  
  /**
   * Adapter between a negotiator's result and the caller's NegotiationListener, with bookkeeping
   * and channel cleanup done first.
   */
  private class ConnectionAttemptListener implements ApiClientSessionNegotiator.NegotiationCallback 
  {
    private NegotiationListener listener;

    public ConnectionAttemptListener(NegotiationListener listener) 
    {
      this.listener = listener;
    }

    public void onNegotiationResult(ApiClientSessionNegotiator.NegotiationStatus negotiationStatus,
        ApiClientSessionNegotiator session,
        ConnectionParameters connectionParams)
    {
      synchronized(sessions) {
        sessions.remove(session);
      }

      // Only SUCCESS produces a session; any other status is reported as SESSION_NEGOTIATION_ERROR
      // with a null session, after the channel has been closed here.
      if (negotiationStatus == ApiClientSessionNegotiator.NegotiationStatus.SUCCESS) {
        AbstractSession newSession = channelFactory.createSession(session.getChannel(), 
            connectionParams);
        
        listener.onNegotiated(NegotiationResult.SUCCESS, newSession);
      } else {
        session.getChannel().close();
        listener.onNegotiated(NegotiationResult.SESSION_NEGOTIATION_ERROR, null);

      }
    }
  }

  /**
   * Each call restarts the deadline window from now, e.g. a 5000 ms timeout set at time 1000 lets
   * negotiations start up to time 6000.
   */
  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    this.startTimeMillis = System.currentTimeMillis();
  }
}
