/*
 * Sends token-generation and token-clone requests through the registrar and turns each reply into
 * a result for the caller. Each request's correlation ID sits in pendingRequests from sending
 * until the first reply or a cancel, and only the code that removes it acts on it. A cancelled or
 * already answered request therefore produces nothing further. A generate reply becomes an admin
 * token-status event, delivered to the given queue or else to the event handler, while a clone
 * reply goes to the caller's TokenCallback. All access to pendingRequests happens under this
 * object's monitor.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TokenGenerator {

    public interface TokenCallback { 
    	void onSuccess(List<String> tokens); 
    	void onFailure(CorrelationID cid, int errorCode, String message, String source, String category, String subcategory);
    }

    private final HashSet<CorrelationID> pendingRequests;
    private final AbstractRegistrar requestor;
    private final EventHandler eventDispatcher;
    private final Logger logger;
    
    /**
     * Message names for token status events: failureName marks every error path, and successName
     * is used only when a token comes back.
     */
    private static final Name failureName = Name.getName("TokenGenerationFailure");
    private static final Name successName  = Name.getName("TokenGenerationSuccess");
    
    /**
     * The id is used only to name the logger.
     */
    public TokenGenerator(AbstractRegistrar requestor, EventHandler eventDispatcher, int id) {
    	this.logger = LogConfig.getLogger("blpapi.Session.TokenGenerator." + id);	
        this.requestor = requestor;
        this.eventDispatcher = eventDispatcher;
        this.pendingRequests = new HashSet<CorrelationID>();
    }

    /**
     * Returns cid as passed; the result arrives later through onGenerateTokenResponse.
     * AuthorizationUtil.authorize puts authOption and ipAddress into the request before anything
     * is registered.
     */
    public CorrelationID generateToken(CorrelationID cid, final EventQueue2 eventQueue, String authOption, 
    		InetAddress ipAddress,final CorrelationAddListener listener) throws IllegalStateException, InterruptedException 
	{
        logger.log(Level.FINE, "Requested to generate token for %1$s", cid);

        TokenRequest req = new TokenRequest();
        req.selectGenerateTokenRequest();
        IpAddressInfo generateRequest = req.getGenerateTokenRequest();
		AuthorizationUtil.authorize(generateRequest, authOption, ipAddress);
        final CorrelationID correlationId = cid;
        synchronized(this) {
            // The ID is added before register, under the same monitor the response handler takes,
            // so the handler cannot miss it even if a reply is handled right away.
            pendingRequests.add(cid);

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, " <-- token request %1$s for %2$s", new Object[] { MessageFormatter.format(generateRequest), cid });
            }
            
            // The anonymous handler captures the final queue, listener and ID so the reply is
            // routed back to this call's caller.
            requestor.register(new AbstractRegistrar.MessageHandler() {
				public void handle(PlatformProxy.ResponseStatus status, Message2 response, ByteBuffer messageData) {
					onGenerateTokenResponse(status, response, messageData, correlationId, eventQueue, listener);
				}}, null, req, cid,null,null,(short) 1214, 113, SessionUtil.sessionCacheA,SessionUtil.sessionCacheB,SessionUtil.featureUsageHeaders);

            return cid;
        }
    }

	/**
	 * Only IDs still pending are removed and forwarded, with the packet headers, to the failover
	 * state's onCancel; IDs already answered or unknown are skipped. The monitor is released
	 * before onCancel runs.
	 */
	public void cancel(
            List<CorrelationID> correlationIds,
            List<PacketHeader> packetHeaders) {
		
        ArrayList<CorrelationID> cidsForWire = new ArrayList<CorrelationID>();
        synchronized (this) {        	
            for (CorrelationID correlationId : correlationIds) {
                if (pendingRequests.remove(correlationId)) {
                    cidsForWire.add(correlationId);
                }
            }
        }

        ResubscribeListener cache = requestor.getFailoverState();
        cache.onCancel(cidsForWire, packetHeaders);
	}

	/**
	 * Requests numCopies copies of existingToken and returns cid; the outcome reaches callback
	 * through onCloneTokenResponse.
	 */
	public CorrelationID cloneToken(String existingToken, int numCopies, CorrelationID cid, final TokenCallback callback) {

        logger.log(Level.FINE,
                "Requested to clone token for %1$s",
                cid);

        TokenRequest req = new TokenRequest();
        req.selectCloneTokenRequest();
        NumCopiesInfo cloneRequest = req.getCloneTokenRequest();
        cloneRequest.setOriginal(existingToken);
        cloneRequest.setNumCopies(numCopies);
        final CorrelationID correlationId = cid;

        synchronized (this) {
            pendingRequests.add(cid);

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, " <-- clone token request for %1$s", cid);
            }

            requestor.register(new AbstractRegistrar.MessageHandler() {
				public void handle(PlatformProxy.ResponseStatus status, Message2 response, ByteBuffer messageData) {
					onCloneTokenResponse(status, response, messageData, correlationId, callback);
				}}, null, req, cid,null,null, (short) 1214, 113,SessionUtil.sessionCacheA,SessionUtil.sessionCacheB,SessionUtil.featureUsageHeaders);

            return cid;
        }
    }
	
    private void onGenerateTokenResponse(PlatformProxy.ResponseStatus status, Message2 response, ByteBuffer messageData,
    		CorrelationID requestId,EventQueue2 eventQueue,CorrelationAddListener listener) {
    	
        assert requestId != null;
        logger.log(Level.FINE, " --> token response for requestId: %1$s", requestId);
        InternalEvent event = null;
        synchronized (this) {

            // Removing the ID first means only the first reply is handled: a cancelled request, or
            // any reply after a PARTIAL_RESPONSE, is logged and dropped.
            if (!pendingRequests.remove(requestId)) {
                logger.log(Level.FINE,  " Cid: %1$s, not in the cidSet, maybe cancelled.", requestId);
                return;
            }
            
            TokenResponseSelection parsedResponse = new TokenResponseSelection();
            String failureMessage = null;
            // Transport statuses map to fixed messages, and PARTIAL_RESPONSE is decoded like
            // FINAL_RESPONSE. AUTH_FAILURE, TIMEOUT and other statuses set no failure message, so
            // the parsed-response branch below decides the event.
            switch (status) {
                case ERROR_COMM:
                    failureMessage = "Failed: Most likely due to Timeout at backend";
                    break;
                case IO_ERROR:
                    failureMessage = "Failed: Most likely due to connection down";
                    break;
                case PARTIAL_RESPONSE:
                case FINAL_RESPONSE:
                    ByteBufferReader buffer = new ByteBufferReader(messageData);
                    try {
                        ResponseDecoder.decode(buffer, parsedResponse);
                    } catch (IOException e) {
                        failureMessage = "Failed to decode generate token response";
                        logger.log(Level.WARNING, failureMessage, e);
                    }
                    break;                                            
                case AUTH_FAILURE:
                case TIMEOUT:
                	assert(false);
                	break;
                default:
                	break;
            }

            // Transport and decode failures all report code 1016 with category IO_ERROR and source
            // TokenGenerator.
            if(failureMessage != null){
                event = AdminEventsUtil.createTokenStatusEventWithError(
                        currentContext(),
                        failureName,
                        "TokenGenerator",                        
                        1016,
                        "IO_ERROR",
                        failureMessage,
                        null,
                        requestId);
            }
            else {
	            if (logger.isLoggable(Level.FINE)) {
	                logger.log(Level.FINE, " --> token response for %1$s", requestId);
	            }

	            TokenErrorResponse errorResp = parsedResponse.getGenerateTokenResponse();
	            // A returned token yields the success event. Anything else is a failure that uses
	            // the response's error info when present, and otherwise code 1016, category
	            // UNCLASSIFIED and the message Invalid GenerateTokenResponse.
	            if(errorResp != null && errorResp.isToken()){
	                String token = errorResp.getToken();                	
	                event = AdminEventsUtil.createTokenStatusEvent(currentContext(),successName,token,requestId);
	            }
	            else{
                    int errorCode = 1016;
                    String errorSource = "TokenGenerator";
                    String errorCategory = "UNCLASSIFIED";
                    String errorSubcategory = null;
                    String errorMessage = "Invalid GenerateTokenResponse";

                    if (errorResp != null && errorResp.isErrorInfo()) {
                        ErrorInfo3 errorInfo = errorResp.getErrorInfo();
                        errorCode = errorInfo.getCode();
                        errorSource = errorInfo.getSource();
                        errorCategory = errorInfo.getCategory();
                        errorSubcategory = errorInfo.getSubcategory();
                        errorMessage = errorInfo.getMessage();
                    }

                    event = AdminEventsUtil.createTokenStatusEventWithError(
                            currentContext(),
                            failureName,
                            errorSource,
                            errorCode,
                            errorCategory,
                            errorMessage,
                            errorSubcategory,
                            requestId);
	            }
            }
        }
        // The event is built while the monitor is held but delivered after it is released, and the
        // listener hears about the ID just before the event is posted.
        if(event != null) {
        	listener.onAdd(requestId);
            deliver(event, eventQueue);
        }
    }
    
    /**
     * Follows the same steps as onGenerateTokenResponse but reports through callback, sending only
     * the token list on success. The callback runs while this object's monitor is still held.
     */
    private void onCloneTokenResponse(PlatformProxy.ResponseStatus status, Message2 response, ByteBuffer messageData,
    		CorrelationID requestId, TokenCallback callback) {
        logger.log(Level.FINE, " --> clone token response for requestId: %1$s", requestId);

        synchronized (this) {

            // The same first-reply rule as generation applies: a missing ID means the request was
            // cancelled or already answered.
            if (!pendingRequests.remove(requestId)) {
                logger.log(Level.FINE,  " Cid: %1$s, not in the cidSet, maybe cancelled.", requestId);
                return;
            }

            TokenResponseSelection parsedResponse = new TokenResponseSelection();
            String failureMessage = null;

            switch (status) {
                case ERROR_COMM:
                    failureMessage = "Failed: Most likely due to Timeout at backend";
                    break;
                case IO_ERROR:
                    failureMessage = "Failed: Most likely due to connection down";
                    break;
                case PARTIAL_RESPONSE:
                case FINAL_RESPONSE:
                    ByteBufferReader buffer = new ByteBufferReader(messageData);
                    try {
                        ResponseDecoder.decode(buffer, parsedResponse);
                    } catch (IOException e) {
                    	failureMessage = "Failed to decode clone token response";
                        logger.log(Level.WARNING, failureMessage, e);
                    }
                    break;
                case AUTH_FAILURE:
                case TIMEOUT:
                	assert(false);
                	break;
                default:
                	break;
            }

            // Transport and decode failures go to onFailure with code 1016, category IO_ERROR and
            // source TokenGenerator.
            if(failureMessage != null) {
            	callback.onFailure(requestId, 1016, failureMessage, "TokenGenerator", "IO_ERROR", null);
            }
            else {
	            if (logger.isLoggable(Level.FINE)) {
	                logger.log(Level.FINE, " --> clone token response for %1$s", requestId);
	            }

	            TokenResponse cloneResp = parsedResponse.getCloneTokenResponse();
	            // Without a token list, the failure carries the response's error info if present,
	            // and otherwise the defaults below, including the message Invalid
	            // CloneTokenResponse.
	            if(cloneResp != null && cloneResp.isTokens()){
	            	callback.onSuccess(cloneResp.getTokens());
	            }
	            else{
                    int errorCode = 1016;
                    String errorSource = "TokenGenerator";
                    String errorCategory = "UNCLASSIFIED";
                    String errorSubcategory = null;
                    String errorMessage = "Invalid CloneTokenResponse";

                    if (cloneResp != null && cloneResp.isErrorInfo()) {
                        ErrorInfo3 errorInfo = cloneResp.getErrorInfo();
                        errorCode = errorInfo.getCode();
                        errorSource = errorInfo.getSource();
                        errorCategory = errorInfo.getCategory();
                        errorSubcategory = errorInfo.getSubcategory();
                        errorMessage = errorInfo.getMessage();
                    }

                    callback.onFailure(requestId, errorCode, errorMessage, errorSource, errorCategory, errorSubcategory);
	           }
            }
        }
    }

    /**
     * Events are built against the admin schema's session context, not one tied to the request.
     */
    private static SessionContext currentContext(){
        return AdminEventsUtil.getAdminSchema().getSession();
    }
    
    /**
     * A null queue sends the event to the dispatcher given to the constructor instead.
     */
    private void deliver(InternalEvent event, EventQueue2 queue) {
        if (queue != null) {
        	queue.post(event);
        } else {
        	eventDispatcher.onEvent(event);
        }
    }
}
