/*
 * Sends service registration and deregistration messages over a PlatformProxy transport and turns
 * each reply into ResultListener calls. sendRequest(ServiceImpl, ...) reads the part bits from the
 * options and starts with the first part present, in the order subscription, resolve by type,
 * publisher resolve, request. When a part finishes, its result handler does one of three things.
 * It reports the failure and deregisters the codes of earlier parts through sendServiceEvent. It
 * reports PARTIAL_SUCCESS and starts the next part through registerServiceFlags. Or it reports the
 * final result. Every outgoing body is BER-encoded by one of the two private send helpers, one
 * with a reply callback and one without.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.Unsigned;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceManagerCommV3 implements MessageSender {

    /**
     * Every outgoing message goes through this transport. The field has package visibility and is
     * set only by the constructor.
     */
    PlatformProxy transport;
    private Logger logger;
    
    public ServiceManagerCommV3(PlatformProxy transport, int channelId) {
        // The channel id only makes the logger name distinct, so each channel's messages can be
        // filtered apart.
        this.logger = LogConfig.getLogger("blpapi.Session.ServiceManagerCommV3." + channelId);
        this.transport = transport;
    }

    /**
     * Encodes the body, wraps it with the session caches and feature-usage headers, and sends it
     * with a response callback. Returns -1 if encoding fails, in which case nothing is sent and
     * the callback never runs. Returns 0 once the message is handed to the transport, which does
     * not mean the request succeeded.
     */
    private int sendRequestWithCallback (UserHandleImpl userHandle,
                                                 Request2 tunnelMessage,
                                                 short messageType,
                                                 int serviceId,
                                                 PlatformProxy.ResponseCallback method,
                                                 Connection3 connection) {

        // The shared SessionUtil fields are read once into locals, so each null check and the
        // later use see the same value even if the static fields change meanwhile.
        EntryListPacket sessionCacheA = SessionUtil.sessionCacheA;
        EntryListPacket sessionCacheB = SessionUtil.sessionCacheB;
        ArrayList featureUsageHeaders = SessionUtil.featureUsageHeaders;
        
        // The guard skips formatting the whole message when FINE logging is off.
        if (getLogger().isLoggable(Level.FINE)) {
            getLogger().fine(connection.toString() 
                            + " <-- " + tunnelMessage.getClass().getName() 
                            + " = " + MessageFormatter.format(tunnelMessage));
        }

        DataWriter dataWriter = new DataWriter(); 
        try {
            MessageEncoder.encode(dataWriter, tunnelMessage);
        }
        catch (Exception e) {
            String errorMessage = String.format(
                    "Error encoding request %1$s [msgType: %2$d serviceCode: %3$d]",
                    tunnelMessage,
                    messageType,
                    Unsigned.intToUnsignedLong(serviceId));
            logger.log(Level.SEVERE, errorMessage, e);
            return -1;
        }

        // The size is taken from the same writer whose buffers are sent, so the payload size in
        // the header matches the bytes handed to the transport.
        int numBytes = dataWriter.size();
        ByteBuffer[] outBuffer = dataWriter.getBuffers();
      

        // Version and type are the Message2 defaults, so only the message type and service id vary
        // per call. The resolve and request-service registrations pass 0 as the service id.
        Message2 m = new Message2(Message2.DEFAULT_VERSION, Message2.DEFAULT_TYPE, messageType, serviceId);

        m.setPayloadSize(numBytes);
        m.setEncoding(PayloadEncoding.BER);

        // Each cache list is added only when present, and the matching has-flag is set together
        // with it.
        if (sessionCacheA != null) {
            m.addEntryList(sessionCacheA);
            m.setHasSessionCacheA(true);
        }

        if (sessionCacheB != null) {
            m.addEntryList(sessionCacheB);
            m.setHasSessionCacheB(true);
        }

        if (featureUsageHeaders != null) {
            Iterator it = featureUsageHeaders.iterator();
            while (it.hasNext()) {
                PacketHeader obj = (PacketHeader)it.next();
                // Null entries in the feature-usage list are skipped rather than sent as empty
                // headers.
                if (obj == null) continue;
                m.addHeader(obj);
            }
        }

        // A fresh correlation id is created for every request, and the callback, user handle and
        // connection are handed to the transport along with it.
        transport.sendRequestForceBuffered(transport.createCorrelationId(), m, outBuffer, userHandle,
                method, Connection2.RegisterMode.REGISTER_REQUEST, 
                connection);

        return 0;
    }

    /**
     * Fire-and-forget variant. It attaches only the feature-usage headers, not the session
     * caches, registers no callback, and reports an encoding failure by throwing instead of
     * returning -1.
     */
    private int sendRequest (Request2 opTunneledRequest, short messageType,
                                     int serviceCode,
                                     Connection3 connection) 
        throws IOException {
        // Sends a request that expects no response callback

        ArrayList featureUsageHeaders = SessionUtil.featureUsageHeaders;

        // Fire-and-forget sends used for deregistration (1264) and sub-service status updates
        // (1273), which need no reply handling.
        if (getLogger().isLoggable(Level.FINE)) {
            getLogger().fine(connection.toString() 
                            + " <-- " + opTunneledRequest.getClass().getName() 
                            + " = " + MessageFormatter.format(opTunneledRequest));
        }

        DataWriter dataWriter = new DataWriter(); 
        try {
           MessageEncoder.encode(dataWriter, opTunneledRequest);
        }
        catch (Exception e) {
            String errorMessage = String.format(
                    "Error encoding request %1$s [msgType: %2$d serviceCode: %3$d]",
                    opTunneledRequest,
                    messageType,
                    Unsigned.intToUnsignedLong(serviceCode));
            logger.log(Level.SEVERE, errorMessage, e);

            // The callers deregisterServiceCodes and sendMessages catch this IOException and only
            // log it, so an encoding failure there sends nothing and reports nothing further.
            throw new IOException(errorMessage + " (" + e.toString() + ")");
        }
        int numBytes = dataWriter.size();
        ByteBuffer[] outBuffer = dataWriter.getBuffers();

        Message2 m = new Message2(Message2.DEFAULT_VERSION, Message2.DEFAULT_TYPE, messageType, serviceCode);
        m.setPayloadSize(numBytes);
        m.setEncoding(PayloadEncoding.BER);

        if (featureUsageHeaders != null) {
            Iterator it = featureUsageHeaders.iterator();
            while (it.hasNext()) {
                PacketHeader obj = (PacketHeader)it.next();
                if (obj == null) {
                    continue;
                }
                m.addHeader(obj);
            }
        }
        // sendMessage takes no correlation id or callback, so any reply to these messages is not
        // handled by this class.
        transport.sendMessage (m, outBuffer, connection);

        return 0;
    }

    /**
     * Builds a ServiceInfo from the service's name and id and the options' priority and group, and
     * sends it as type 1274 under the service's own id. The reply goes to
     * handleRegistrationResponse, which makes exactly one listener call with part flag 2. The
     * return value is that of sendRequestWithCallback: 0 when handed over, -1 when encoding
     * failed.
     */
    public int registerSubscriptionService (final ServiceImpl service,
                                                   final UserHandleImpl userHandle,
                                                   final ServiceRegistrationOptions options,
                                                   final ResultListener listener,
                                                   final Connection3 connection) {
        getLogger().log(Level.FINEST, "In registerSubscriptionService");

        final ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setServiceName(service.name());
        serviceInfo.setServiceCode(service.getServiceId());
        serviceInfo.setPriority(options.getServicePriority());
        serviceInfo.setGroup(options.getGroupId());
        // Sub-service codes are sent only when at least one range was added. Each SequencedEntry
        // is converted with toProto in the set's iteration order.
        if (options.hasSubServiceCodes()) {
            RangeLists subSericeCodes = new RangeLists();
            ArrayList ranges = new ArrayList();
            subSericeCodes.setGoodRanges(ranges);
            for (SequencedEntry r : options.getSubServiceCodes()) {
                ranges.add(r.toProto());
            }
            serviceInfo.setSubServiceCodes(subSericeCodes);
        }
        if (this.getLogger().isLoggable(Level.FINER)) {
            this.getLogger().finer(connection + " <-- RegisterServiceRequest = " + MessageFormatter.format(serviceInfo));
        }

        // The callback reads the group and priority from options when the reply arrives, not when
        // the request is sent, so later changes to the same options object are what it passes on.
        PlatformProxy.ResponseCallback method = new PlatformProxy.ResponseCallback() {
            public boolean onResponse (PlatformProxy.ResponseStatus status,
                           Message2 msg,
                           ByteBuffer payload,
                           AbstractRegistrar.RequestId reqId) {
                handleRegistrationResponse( status, msg, payload,
                                            options.getGroupId(),
                                            options.getServicePriority(),
                                            service,
                                            userHandle,
                                            listener);
                return true;
            }
        };

        int ret = sendRequestWithCallback (userHandle,
                                   serviceInfo,
                                   (short) 1274,
                                   service.getServiceId(),
                                   method,
                                   connection);

        return ret;
    }

    /**
     * Registers a single service code by sending a ServiceCodeElement as type 1276 with header
     * service id 0. The reply goes to handleResolveResponse, whose listener calls always carry
     * part flag 0.
     */
    public int registerResolveService(int serviceCode,
                                   final UserHandleImpl userHandle,
                                   final ResultListener listener,
                                   final Connection3 connection) {
        getLogger().log(Level.FINEST, "In registerResolveService");

        ServiceCodeElement serviceCodeElemnt = new ServiceCodeElement();
        serviceCodeElemnt.setServiceCode(serviceCode);

        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().finer(connection + " <-- RegisterResolveServiceRequest = " 
                    + MessageFormatter.format(serviceCodeElemnt));
        }

        int result = sendRequestWithCallback(userHandle, serviceCodeElemnt,
            (short) 1276, 0,
            new PlatformProxy.ResponseCallback() {

                @Override
                public boolean onResponse(PlatformProxy.ResponseStatus status, Message2 msg, ByteBuffer payload,
                        AbstractRegistrar.RequestId reqId) {
                
                    handleResolveResponse(status, msg, payload, listener);
                    return true;
                }
            }, connection);
        
        return result;
    }
    
    private Logger getLogger() {
        return logger;
    }
    
    /**
     * Turns the subscription registration reply into one listener call with part flag 2. A
     * non-final status gives FAILED_TO_SEND, and a message type other than 1275 gives
     * INVALID_RESPONSE_TYPE. An IOException while decoding gives DECODING_FAILED, a decoded
     * nonzero code gives REQUEST_FAILED carrying the server status, and code 0 gives SUCCESS. A
     * null listener only suppresses the call.
     */
    protected void handleRegistrationResponse (
                   PlatformProxy.ResponseStatus status,
                   com.zentaro.blpapi.impl.Message2 msg,
                   ByteBuffer payload,
                   String groupId, int servicePriority,
                   ServiceImpl service, UserHandleImpl userHandle, ResultListener listener) {
        getLogger().log(Level.FINEST, "In handleRegistrationResponseCb");
        // With assertions off, a partial status falls into the non-final branch and is reported as
        // FAILED_TO_SEND.
        assert status != PlatformProxy.ResponseStatus.PARTIAL_RESPONSE;
        if (status != PlatformProxy.ResponseStatus.FINAL_RESPONSE) {
            getLogger().fine("RegisterPreSubscriptionServiceRequest failed (" + status + ")");
            if (listener != null) {
                 
                Result r = new Result(ResultCode.FAILED_TO_SEND.ordinal(), 
                        "Failed to send RegisterServiceRequest", "ServiceManagerCommV3");
                listener.onResult(ResultCode.FAILED_TO_SEND, r, 2);
            }
            return;
        }

        // Only 1275 is accepted as the reply to 1274; any other type is reported without decoding
        // the payload.
        if (msg.getMessageType() != 1275) {
            getLogger().warning("Invalid response type for RegisterSubscriptionServiceRequest");
            if (listener != null) {
                 
                Result r = new Result(ResultCode.INVALID_RESPONSE_TYPE.ordinal(), 
                        "Invalid response type for RegisterSubscriptionServiceRequest", "ServiceManagerCommV3");
                listener.onResult(ResultCode.INVALID_RESPONSE_TYPE, r, 2);
            }
            return;
        }

        // The defaults are success values, so they stand unless decoding throws or the server
        // returns a nonzero code.
        ResultCodeResponse registerServiceResponse = null;
        Result result = Result.SUCCESS;
        ResultCode resultCode = ResultCode.SUCCESS;

        try {

            ByteBufferReader bbReader = new ByteBufferReader(payload);
            registerServiceResponse = new ResultCodeResponse();
            ResponseDecoder.decode(bbReader, registerServiceResponse);
            getLogger().finer("RegisterSubscriptionServiceResponse = " + MessageFormatter.format(registerServiceResponse));
        }
        catch (IOException ex){
            getLogger().warning("RegisterSubscriptionServiceResponse decoding failed, " + ex);
            registerServiceResponse = null;
            result = new Result(ResultCode.DECODING_FAILED.ordinal(), "RegisterSubscriptionServiceResponse decoding failed", "ServiceManagerCommV3");
            resultCode = ResultCode.DECODING_FAILED;
        }

        if (registerServiceResponse != null) {
            ResponseStatus rs = registerServiceResponse.getResultCode();

            ResponseCode errorCode = rs.getCode();

            if (errorCode.toInt() == 0) {
                getLogger().info("Service " + service.name() + " Registration successful!");
            }
            else {
                logger.log(Level.FINE, "Service " + service.name() + " registration failed with error: " + rs);
                result = new Result(rs);
                resultCode = ResultCode.REQUEST_FAILED;
            }
        }

        if (listener != null) {
            listener.onResult(resultCode, result, 2);
        }
    }

    /**
     * Same shape as handleRegistrationResponse, but it expects reply type 1277 and reports with
     * part flag 0. The decoded ResultCodeField is first turned into a Result, and Result.isError
     * decides whether it is REQUEST_FAILED.
     */
    private void handleResolveResponse(PlatformProxy.ResponseStatus status, Message2 msg, ByteBuffer payload, ResultListener listener) {
        assert status != PlatformProxy.ResponseStatus.PARTIAL_RESPONSE;
        if (status != PlatformProxy.ResponseStatus.FINAL_RESPONSE) {
            getLogger().fine("RegisterPreSubscriptionServiceRequest failed (" + status + ")");
            if (listener != null) {
                 
                Result r = new Result(ResultCode.FAILED_TO_SEND.ordinal(), 
                        "Failed to send RegisterServiceRequest", "ServiceManagerCommV3");
                listener.onResult(ResultCode.FAILED_TO_SEND, r, 0);
            }
            return;
        }

        if (msg.getMessageType() != 1277) {
            getLogger().warning("Invalid response type " + msg.getMessageType() + " for RegisterResolveServiceRequest");
            if (listener != null) {
                Result r = new Result(ResultCode.INVALID_RESPONSE_TYPE.ordinal(), 
                        "Invalid response type for RegisterResolveServiceRequest", "ServiceManagerCommV3");
                listener.onResult(ResultCode.INVALID_RESPONSE_TYPE, r, 0);
            }
            return;
        }

        ResultCodeField resolveResponse = null;
        ResultCode resultCode = ResultCode.SUCCESS;
        Result r = Result.SUCCESS;
        try {
            ByteBufferReader bbReader = new ByteBufferReader(payload);
            resolveResponse = new ResultCodeField();
            ResponseDecoder.decode(bbReader, resolveResponse);

            if (getLogger().isLoggable(Level.FINER)) {
                getLogger().finer("RegisterResolveServiceResponse = " + 
                        MessageFormatter.format(resolveResponse));
            }

            // r is replaced even on success, so the listener receives the decoded Result rather
            // than Result.SUCCESS.
            r = new Result(resolveResponse.getResultCode());
            if (r.isError()) { // some service error 
                getLogger().fine("RegisterResolveServiceRequest returned error from server, " +
                    r);
                resultCode = ResultCode.REQUEST_FAILED;
            }
        }
        catch (IOException e) {
            getLogger().warning("Failed decoding response for RegisterResolveServiceRequest " +
                    "(RegisterResolveServiceResponse), " + e);
            r = new Result(ResultCode.DECODING_FAILED.ordinal(), "RegisterResolveServiceResponse decoding failed", "ServiceManagerCommV3");
            resultCode = ResultCode.DECODING_FAILED;
        }
        
        if (listener != null) {
            listener.onResult(resultCode, r, 0);
        }
    }

    /**
     * Sends every code in serviceCodes as one ServiceList of type 1278 with header service id 0.
     * The list order matters: handleRequestServicesResponse pairs the i-th result code in the
     * reply with serviceCodes.get(i).
     */
    public int registerRequestServices(final List<Integer> serviceCodes,
                                               final ServiceImpl service,
                                               final UserHandleImpl userHandle,
                                               final ResultListener listener,
                                               final Connection3 connection) {

        ServiceList registerRequestServiceRequest = 
            new ServiceList();
        
        for(int i = 0; i < serviceCodes.size(); i++) {
            ServiceEntry entry = new ServiceEntry ();
            entry.setServiceCode (serviceCodes.get(i));
            registerRequestServiceRequest.getItems().add(entry);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(connection.toString() + " <-- RegisterRequestServiceRequest = " 
                    + MessageFormatter.format(registerRequestServiceRequest));
        }

        return sendRequestWithCallback(userHandle, registerRequestServiceRequest,
                             (short) 1278,
                             0,
                             new PlatformProxy.ResponseCallback () {

                                 @Override
                                 public boolean onResponse(PlatformProxy.ResponseStatus status,
                                        Message2 msg,
                                        ByteBuffer payload,
                                        AbstractRegistrar.RequestId reqId) {

                                    handleRequestServicesResponse (status,
                                        msg, payload, connection, service, serviceCodes, userHandle, listener);
                                    return true;
                                 }
                        }, connection);

    }

    /**
     * Handles the reply to 1278 and reports with part flag 4. If every returned code is 0, it
     * records userHandle as the service's registration and reports SUCCESS. Otherwise it
     * deregisters the codes that did register, so the request part does not stay half-registered,
     * and reports REQUEST_FAILED with the first failing status.
     */
    private void handleRequestServicesResponse(PlatformProxy.ResponseStatus status,
            Message2 msg, ByteBuffer payload, Connection3 connection, ServiceImpl service, List<Integer> serviceCodes,
            UserHandleImpl userHandle,ResultListener listener) {
     
        assert status != PlatformProxy.ResponseStatus.PARTIAL_RESPONSE;
        
        if (status != PlatformProxy.ResponseStatus.FINAL_RESPONSE) {
            logger.severe("Failed to send RegisterRequestService (status = " + status 
                    + ")");
            if (listener != null) {
                 
                Result r = new Result(ResultCode.FAILED_TO_SEND.ordinal(), 
                        "Failed to send RegisterRequestService", "ServiceManagerCommV3");
                 
                listener.onResult(ResultCode.FAILED_TO_SEND, r, 4);
                return;
            }
        }

        // Reply type 1279 is the only one accepted for request type 1278.
        if (msg.getMessageType() != 1279) {
            logger.severe("Invalid response type for RegisterRequestServiceRequest");
            if (listener != null) {
                 
                Result r = new Result(ResultCode.INVALID_RESPONSE_TYPE.ordinal(),
                        "Invalid response type for RegisterRequestServiceRequest", "ServiceManagerCommV3");
                 
                listener.onResult(ResultCode.INVALID_RESPONSE_TYPE, r, 4);
                return;
            }
        }

        ResultCodeList registerServiceResponse = null;

        try {
            ByteBufferReader bbReader = new ByteBufferReader(payload);
            registerServiceResponse = new ResultCodeList();
            ResponseDecoder.decode(bbReader, registerServiceResponse);
            getLogger().finer("RegisterRequestServiceResponse = " 
                    + MessageFormatter.format(registerServiceResponse));
        }
        catch (IOException ex){
            logger.severe("RegisterSubscriptionServiceResponse decoding failed, " + ex);

            if (listener != null) {
                listener.onResult(ResultCode.DECODING_FAILED, 
                        new Result(ResultCode.DECODING_FAILED.ordinal(), 
                                "RegisterSubscriptionServiceResponse decoding failed", 
                                "ServiceManagerCommV3", "IO_ERROR", ""),
                        4);
            }
            return;
        }

        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(connection.toString() 
                + " --> RegisterRequestServiceResponse = " 
                + MessageFormatter.format(registerServiceResponse));
        }

        // Check if we successfully registered. We register
        // for all service codes specified.
        //
        ArrayList responses = registerServiceResponse.getResultCodes();
        boolean success = true;
        ArrayList good = new ArrayList();
        Result failureResult = null;
        // Example: codes [10, 11, 12] with reply codes [0, 5, 0] give good = [10, 12] and a
        // failureResult built from the status for 11. A later failure does not replace it, because
        // success is already false.
        for (int i = 0; i < responses.size(); i++) {
            ResultCodeWrapper rr = (ResultCodeWrapper) responses.get(i);
            ResponseStatus rs = rr.getResultCode();
            ResponseCode errorCode = rs.getCode();

            if (errorCode.toInt() == 0) {
                good.add(serviceCodes.get(i));
            }
            else {
                logger.severe("Request service registration for serviceCode=" 
                        + (Unsigned.intToUnsignedLong(
                            serviceCodes.get(i).intValue()))
                        + " failed with error: " + rs.getErrorCode());

                if (success) {
                    success = false;
                    failureResult = new Result(ResultCode.REQUEST_FAILED.ordinal(), 
                            rs.getDescription(), rs.getSource(), 
                            rs.getCategory(), rs.getSubcategory());
                }

            }
        }

        // Only a full success records the registration on the service; a partial one leaves it
        // unset.
        if (success) {
            logger.info("Request service registration successful!");
            service.setRegistration(userHandle);
            if (listener != null) {
                listener.onResult(ResultCode.SUCCESS, Result.SUCCESS, 4);
            }
        }
        else {
            // deregister the service codes that did succeed
            deregisterServiceCodes(good, connection);
            
            if (listener != null) {
                listener.onResult(ResultCode.REQUEST_FAILED, failureResult, 4);
            }
        }
            
    }

    /**
     * Entry point for a full registration. It picks the first part present in the options' bits
     * and starts it with the full bit set as startedFlags, so later handlers know which parts to
     * chain and which to deregister on failure. It returns -1 when none of bits 2, 8, 0x10 or 4 is
     * set (for example the default value 1), and otherwise the first send's return code.
     */
    @Override
    public int sendRequest(ServiceImpl service, UserHandleImpl userHandle,
            final ServiceRegistrationOptions options, final ResultListener listener, 
            final Connection3 connection) {
        final ServiceImpl serviceCopy = service;
        final UserHandleImpl userHandleCopy = userHandle;
        final Connection3 connectionCopy = connection;
        final ResultListener listenerCopy = listener;
        final ServiceRegistrationOptions optionsCopy = options; 

        int flags = options.getPartsToRegister(); 
 
        // part flags: 2 subscription, 8 resolve by type, 0x10 publisher resolve, 4 request
        if ((flags & 2) != 0) { 
            // Only the subscription branch wraps the listener here; its wrapper routes into
            // handleFlagsResult, which decides whether other parts follow.
            return registerSubscriptionService( 
                    service, userHandle, options, 
                    new ResultListener () { 
                        @Override 
                        public void onResult(ResultCode result, Result r, int startedFlags) { 
                            handleFlagsResult(result, r, serviceCopy, userHandleCopy, 
                                    optionsCopy.getPartsToRegister(), 
                                    listenerCopy, connectionCopy);
                        } 
                    }, connection); 
        } 
        else if ((flags & 8) != 0) { 
            // These branches run only when bit 2 is absent. Each helper wraps the caller's
            // listener itself and passes the full bits as startedFlags.
            return registerServiceByType(service, userHandle, options.getPartsToRegister(), listener, connection); 
        } 
        else if ((flags & 0x10) != 0) { 
            return registerPublisherResolve(service, userHandle, options.getPartsToRegister(), listener, connection); 
        } 
        else if ((flags & 4) != 0) { 
            return registerRequestService(service, userHandle, options.getPartsToRegister(), listener, connection); 
        }
        else { // unexpected 
            return -1; 
        }
    } 

    /**
     * Starts the next part after one succeeded. remainingFlags chooses which part (resolve by
     * type, then publisher resolve, then request), while startedFlags is passed on unchanged so
     * the chosen handler still sees every requested part. If the send itself fails, that part's
     * result handler is called directly with FAILED_TO_SEND, so earlier parts are deregistered
     * just as when the server refuses. Nothing happens when none of 8, 0x10 or 4 is set.
     */
    void registerServiceFlags(ServiceImpl service, UserHandleImpl userHandle, 
            int startedFlags, int remainingFlags, ResultListener listener, Connection3 connection) {
        if ((remainingFlags & 8) != 0) {
            int ret = registerServiceByType(service, userHandle, startedFlags, 
                    listener, connection);
            if (ret != 0) {
                Result r = new Result(ResultCode.FAILED_TO_SEND.ordinal(), 
                        "Failed to send RegisterSubscriberResolveService", "ServiceManagerCommV3");
                handleResolveFlagsResult(ResultCode.FAILED_TO_SEND, r , 
                        service, userHandle, startedFlags, listener, connection);
            }
        } else if ((remainingFlags & 0x10) != 0) {
            int ret = registerPublisherResolve(service, userHandle, startedFlags, 
                    listener, connection);
            if (ret != 0) {
                Result r = new Result(ResultCode.FAILED_TO_SEND.ordinal(), 
                        "Failed to send RegisterPublisherResolveService", "ServiceManagerCommV3");
                handleRequestFlagsResult(ResultCode.FAILED_TO_SEND, r , 
                        service, userHandle, startedFlags, listener, connection);
            }
        } else if ((remainingFlags & 4) != 0) {
            int ret = registerRequestService(service, userHandle, startedFlags, 
                    listener, connection);
            if (ret != 0) {
                Result r = new Result(ResultCode.FAILED_TO_SEND.ordinal(), 
                        "Failed to send RegisterRequestService", "ServiceManagerCommV3");
                handleRequestResult(ResultCode.FAILED_TO_SEND, r,  
                        service, userHandle, Integer.valueOf(startedFlags), listener, connection);
            }
        }
    }

    /**
     * Handles the subscription part's result. On error nothing else has been registered yet, so it
     * only reports with part flag 2. On success it clears bit 2: startedFlags 0x6 leaves 4, so
     * PARTIAL_SUCCESS is reported and the request part starts, while startedFlags 2 leaves 0 and
     * the result is reported as final.
     */
    private void handleFlagsResult(ResultCode result, Result r, ServiceImpl service, 
            UserHandleImpl userHandle, int startedFlags, 
            ResultListener listener, Connection3 connection) {
        if (r.isError()) {
            listener.onResult(result, r, 2);
        }
        else {
            int remainingFlags = startedFlags & ~2; 
            if (remainingFlags != 0) {
                listener.onResult(ResultCode.PARTIAL_SUCCESS, Result.SUCCESS, 2);
                registerServiceFlags(service, userHandle, startedFlags, remainingFlags, listener, connection);
            } else {
                listener.onResult(result, r, 2);
            }
        }
    }

    /**
     * The resolve-by-type part registers the service's subscriber resolution service id.
     */
    private int registerServiceByType(final ServiceImpl service,
            final UserHandleImpl userHandle,
            final int startedFlags,
            final ResultListener listener,
            final Connection3 connection) {
        // The wrapper ignores the part flag from handleResolveResponse, which is always 0, and
        // passes its own startedFlags on instead.
        return registerResolveService( 
                service.getSubscriberResolutionServiceId(), 
                userHandle, 
                new ResultListener () { 

                    @Override 
                    public void onResult(ResultCode result, Result r, int flags) { 
                        handleResolveFlagsResult(result, r, service, 
                                userHandle, startedFlags, listener, connection); 
                    } 
                }, connection); 
    }

    /**
     * Handles the resolve-by-type part. On error, the subscription service id is the only earlier
     * code that can be registered, so only bit 2 of startedFlags is passed to sendServiceEvent,
     * and the failure is reported with part flag 8.
     */
    private void handleResolveFlagsResult(ResultCode result, Result r, 
            ServiceImpl service, UserHandleImpl userHandle, 
            int startedFlags, ResultListener listener, Connection3 connection) {
        if (r.isError()) {
            sendServiceEvent(service, (startedFlags & 2), 
                    connection);
            listener.onResult(result, r, 8);
        }
        else {
            // The mask ~0xa clears both the subscription bit 2 and this part's bit 8; for example,
            // startedFlags 0xe leaves 4.
            int remainingFlags = startedFlags & ~0xa;

            if ((remainingFlags & 0x10) != 0) {
                // When the publisher resolution id equals the subscriber resolution id, that code has just been
                // registered, so the publisher part is dropped. For example, 0x14 becomes 4.
                if (service.getPublisherResolutionServiceId().equals(
                            service.getSubscriberResolutionServiceId()) ) {
                    remainingFlags &= ~0x10;
                }
            }

            // PARTIAL_SUCCESS is reported before the next send, so the listener learns of this
            // part's success even if the next part fails.
            if (remainingFlags != 0) {
                listener.onResult(ResultCode.PARTIAL_SUCCESS, Result.SUCCESS,
                            8);

                registerServiceFlags(service, userHandle, startedFlags, 
                        remainingFlags, listener, connection);
            } else {
                listener.onResult(result, r, startedFlags);
            }
        }
    }

    /**
     * Registers the publisher resolution service id through registerResolveService. The wrapper
     * sends the result to handleRequestFlagsResult with the original startedFlags and ignores the
     * reported part flag 0.
     */
    private int registerPublisherResolve(final ServiceImpl service,
            final UserHandleImpl userHandle,
            final int startedFlags,
            final ResultListener listener,
            final Connection3 connection) {
        return registerResolveService( 
                service.getPublisherResolutionServiceId(),  
                userHandle, 
                new ResultListener () { 

                    @Override 
                    public void onResult(ResultCode result, Result r, int flags) { 
                        handleRequestFlagsResult(result, r, service, userHandle, 
                            startedFlags, listener, connection); 
                    } 
                }, connection);
    }

    /**
     * Handles the publisher resolve part. On error it deregisters the codes of parts 2 and 8 if
     * they were started, and reports with part flag 16. On success the mask 0x1a clears bits 2, 8
     * and 0x10, so only the request part can still follow: startedFlags 0x16 leaves 4.
     */
    private void handleRequestFlagsResult(ResultCode result, Result r, ServiceImpl service, 
            UserHandleImpl userHandle, int startedFlags,
            ResultListener listener, Connection3 connection) {
        if (r.isError()) {
            sendServiceEvent(service, (startedFlags & 0xa), 
                    connection);
            listener.onResult(result, r, 16);
        }
        else { 
            int remainingFlags = startedFlags & ~0x1a;
            if (remainingFlags != 0) {
                listener.onResult(ResultCode.PARTIAL_SUCCESS, Result.SUCCESS,
                        16);

                registerServiceFlags(service, userHandle, startedFlags, 
                        remainingFlags, listener, connection);
            } else {
                listener.onResult(result, r, startedFlags);
            }
        }
    }

    private int registerRequestService(final ServiceImpl service,
            final UserHandleImpl userHandle,
            final int startedFlags,
            final ResultListener listener,
            final Connection3 connection) {

        // now register the request service. A request 
        // service's service codes are the service ids
        // of the operations in a service.
        //
        HashSet seen = new HashSet();
        // Duplicate operation ids are dropped with the seen set while first-seen order is kept,
        // since replies are matched to codes by position; operations with ids 7, 9, 7 give [7, 9].
        ArrayList serviceCodes = new ArrayList (); 
        for (int i = 0; i < service.numOperations(); i++) {
            Integer serviceCode = service.getOperationAt(i).getOperationId();
            if (!seen.contains(serviceCode)) {
                serviceCodes.add(serviceCode);
                seen.add(serviceCode);
            }
        }

        // With assertions off, a service with no operations still sends an empty ServiceList.
        assert serviceCodes.size() > 0;

        int ret = registerRequestServices (serviceCodes, service, userHandle, 
            new ResultListener () {
                @Override
                public void onResult(ResultCode result, Result r, int flags) {
                    handleRequestResult(result, r, service, userHandle, Integer.valueOf(startedFlags), listener, connection);
                }
             }, connection);

        if (ret != 0 ) {
            seen.clear();
        }

        return ret;
    }

    /**
     * Last part of the chain, so it always reports the final result, with startedFlags as the part
     * argument. On error it deregisters parts 2, 8 and 0x10 when started. Bit 4 is left out of the
     * mask because handleRequestServicesResponse has already deregistered the request codes that
     * succeeded.
     */
    private void handleRequestResult(ResultCode result, Result r, ServiceImpl service, 
            UserHandleImpl userHandle, Integer startedFlags, ResultListener listener, 
            Connection3 connection) {
        
        if (r.isError()) {
            sendServiceEvent(service, (startedFlags.intValue() & 0x1a), 
                  connection);
        }
        listener.onResult(result, r, startedFlags.intValue());
    }

    /**
     * Deregisters the codes of every part whose bit is set in flags: the service id for 2, each
     * operation id for 4, and the subscriber and publisher resolution ids for 8 and 0x10 when they
     * are not null. The HashSet drops repeats, so equal resolution ids are sent once. A null
     * service, or flags 0, sends nothing.
     */
    public void sendServiceEvent(ServiceImpl service, int flags, Connection3 connection) {
         
        
        if (service == null) {
            return;
        }

        HashSet<Integer> serviceCodes = new HashSet<Integer>();

        if ((flags & 2) != 0) {
            serviceCodes.add(service.getServiceId());
        }

        if ((flags & 4) != 0) {
            for (int i = 0; i < service.numOperations(); i++) {
                serviceCodes.add(service.getOperationAt(i).getOperationId());
            }
        }

        if ((flags & 8) != 0) {
            if (service.getSubscriberResolutionServiceId() != null)
                serviceCodes.add(service.getSubscriberResolutionServiceId());
        }

        if ((flags & 0x10) != 0) {
            if (service.getPublisherResolutionServiceId() != null)
                serviceCodes.add(service.getPublisherResolutionServiceId());
        }

        deregisterServiceCodes(serviceCodes, connection);
    }

    /**
     * Sends all codes as one ServiceList of type 1264 without a callback. An empty collection
     * sends nothing, and an encoding failure is only logged, so callers get no signal either way.
     */
    private void deregisterServiceCodes(Collection serviceCodes,
            Connection3 connection) {

        if (serviceCodes.isEmpty())
            return;

        ServiceList serviceList = new ServiceList();
        Iterator it = serviceCodes.iterator();
        while (it.hasNext()) {
            Integer serviceCode = (Integer) it.next();
            ServiceEntry entry = new ServiceEntry();
            entry.setServiceCode(serviceCode);
            serviceList.getItems().add(entry);
        }

        try {
            sendRequest(serviceList, (short) 1264, 
                    0, connection);
        }
        catch (IOException ex) {
            logger.log(Level.WARNING, "Failed to send deregister service: ", ex);
        }
    }

    /**
     * Sends one status update for serviceCode as type 1273. Ranges in toSend's added set become
     * good ranges and its removed ranges become bad ranges, a null side is skipped, and an
     * encoding failure is only logged.
     */
    public void sendMessages(int serviceCode, RangeDifference toSend, Connection3 connection) {
        ServiceListContainer container = new ServiceListContainer();
        ServiceRanges subServiceCodeStatusUpdate = new ServiceRanges();
        subServiceCodeStatusUpdate.setServiceCode(serviceCode);

        if (toSend.getAdded() != null) {
            for (SequencedEntry e : toSend.getAdded()) {
                subServiceCodeStatusUpdate.getGoodRanges().add(e.toProto());
            }
        }

        if (toSend.getRemoved() != null) {
            for (SeqRange l : toSend.getRemoved()) {
                subServiceCodeStatusUpdate.getBadRanges().add(l.toSequenceRange());
            }
        }

        // The container always holds exactly this one entry.
        container.getList().add(subServiceCodeStatusUpdate);
        logger.log(Level.FINE, 
                "%1$s <-- SubServiceCodeStatus = %2$s", 
                new Object[] {connection.toString(), 
                        MessageFormatter.format(container)});

        try {
            sendRequest(container, (short) 1273, 0, connection);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to send sub-service code status update: " , e);
        } 
    }
}
