/*
 * Declares how requests and messages go out over a Connection3. sendRequest, for a service and
 * user handle, reports back through a ResultListener with a ResultCode, a Result and a parts mask.
 * sendMessages sends a message type with a RangeDifference, and sendServiceEvent sends a service
 * status.
 */
package com.zentaro.blpapi.impl;

public interface MessageSender {
    /**
     * Outcome of a request, passed to ResultListener.onResult together with the parts mask.
     */
    enum ResultCode {
        SUCCESS, 
        FAILED_TO_SEND,
        REQUEST_FAILED,
        INVALID_RESPONSE_TYPE, 
        DECODING_FAILED, 
        PARTIAL_SUCCESS,
    }	
    
    interface ResultListener {
        void onResult(ResultCode code, Result result, int partsToRegister);		
    }
    
    public int sendRequest(ServiceImpl service, UserHandleImpl userHandle,
            ServiceRegistrationOptions options, ResultListener responseListener, Connection3 context);

    public void sendMessages(int messageType, RangeDifference advisory,
                             Connection3 context);

    public void sendServiceEvent(ServiceImpl service, int status, Connection3 context);
}
