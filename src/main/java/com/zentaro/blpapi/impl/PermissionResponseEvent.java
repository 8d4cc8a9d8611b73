package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.util.Collections;

/**
 * The response event a provider fills and sends for one request. It holds no message until
 * selectMessageType is called.
 */
public class PermissionResponseEvent extends TypedEvent {
    private static final Name PERMISSION_RESPONSE_NAME = Name.getName("PermissionResponse");
    private static final Name PERMISSION_REQUEST_OPERATION_NAME = Name.getName("PermissionRequestOperation");

    private final CorrelationID correlationId;
    private final ServiceImpl service;
    private MessageImpl response;
    private OperationImpl requestOperation;

    public PermissionResponseEvent(CorrelationID correlationId, ServiceImpl service) {
        super(Event.EventType.RESPONSE);
        this.correlationId = correlationId;
        this.service = service;
    }

    /**
     * Builds the response message of the given type. "PermissionResponse" is the answer to a
     * permission request and comes from the admin schema. Any other name is the response of the
     * first operation of the service whose response type has that name, or whose response choice
     * has an alternative of that name, which is then selected. An unknown name throws
     * NotFoundException.
     */
    public void selectMessageType(Name type) {
        ElementImpl root = null;
        OperationImpl operation = null;
        if (PERMISSION_RESPONSE_NAME.equals(type)) {
            TypeDefinition definition = AdminEventsUtil.getAdminSchema().getSession()
                    .getTypeDefinition(PERMISSION_REQUEST_OPERATION_NAME);
            root = ElementFactory.create(definition.getElementDefinition(type), false);
        } else {
            for (int i = 0; i < service.numOperations() && root == null; ++i) {
                OperationImpl candidate = service.getOperationAt(i);
                ElementDefinition responseElement = candidate.getResponseElement();
                if (responseElement == null) {
                    continue;
                }
                if (responseElement.name().equals(type)) {
                    root = ElementFactory.create(responseElement, false);
                    operation = candidate;
                } else if (candidate.hasResponseDefinitions()
                        && responseElement.getTypeDefinition().hasElementDefinition(type)) {
                    root = ElementFactory.create(responseElement, false);
                    root.setChoice(type);
                    operation = candidate;
                }
            }
            if (root == null) {
                throw new NotFoundException("Unknown response type: " + type);
            }
        }
        requestOperation = operation;
        response = new MessageImpl(root, correlationId, null, service, System.currentTimeMillis());
    }

    public MessageImpl getResponse() {
        return response;
    }

    public OperationImpl getRequestOperation() {
        return requestOperation;
    }

    @Override
    public boolean isValid() {
        return response != null;
    }

    @Override
    protected Cursor createCursor() {
        return new MessageIterator2(response != null ? Collections.singletonList(response) : null);
    }
}
