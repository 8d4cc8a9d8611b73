package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Operation;
import com.zentaro.blpapi.Schema;

import java.io.IOException;
import java.util.HashSet;

/**
 * A request/response operation of a service, as the definition parser reads it: its request and
 * response types, the service id its requests are sent to, and the flags of the schema.
 */
public class OperationImpl implements Operation {
    private final Name name;
    private final Integer serviceId;
    private final TypeDefinition requestType;
    private final ElementDefinition requestElement;
    private ElementDefinition responseElement;
    private Schema.Status status;
    private String description;
    private String requestSelection;
    private String[] responseSelection;
    private boolean authorizationRequest;
    private String pivotElementName;
    private int maxPivotElementsPerRequest;
    private int timeout;

    public OperationImpl(Name name, Integer serviceId, TypeDefinition requestType) {
        this.name = name;
        this.serviceId = serviceId;
        this.requestType = requestType;
        this.requestElement = new ElementDefinition(requestType);
    }

    @Override
    public Name name() {
        return name;
    }

    /**
     * The service code that requests of this operation are sent to.
     */
    public Integer getOperationId() {
        return serviceId;
    }

    public ElementDefinition getRequestElement() {
        return requestElement;
    }

    /**
     * The element of the request type named by the request selection, or null when the schema
     * names none.
     */
    public ElementDefinition getRequestOverride() {
        if (requestSelection == null) {
            return null;
        }
        return requestType.getElementDefinition(Name.getName(requestSelection));
    }

    /**
     * Null when the operation has no response type.
     */
    public ElementDefinition getResponseElement() {
        return responseElement;
    }

    /**
     * True when the response is a choice whose alternatives the schema lists; a response message
     * is then the chosen alternative.
     */
    public boolean hasResponseDefinitions() {
        return responseSelection != null && responseSelection.length > 0;
    }

    /**
     * Returns the authorizationRequest flag of the schema: such operations must be sent with
     * sendAuthorizationRequest.
     */
    public boolean isDeprecated() {
        return authorizationRequest;
    }

    /**
     * The name of the array element a request is split on, or null.
     */
    public String getAlias() {
        return pivotElementName;
    }

    /**
     * The number of pivot elements per request slice; 0 or less means no split.
     */
    public int getVersion() {
        return maxPivotElementsPerRequest;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setStatus(Schema.Status status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setResponseType(TypeDefinition responseType) {
        this.responseElement = new ElementDefinition(responseType);
    }

    public void setRequestSelection(String requestSelection) {
        this.requestSelection = requestSelection;
    }

    public void setResponseSelection(String[] responseSelection) {
        this.responseSelection = responseSelection;
    }

    public void setAuthorizationRequest(boolean authorizationRequest) {
        this.authorizationRequest = authorizationRequest;
    }

    public void setPivotElementName(String pivotElementName) {
        this.pivotElementName = pivotElementName;
    }

    public void setMaxPivotElementsPerRequest(int maxPivotElementsPerRequest) {
        this.maxPivotElementsPerRequest = maxPivotElementsPerRequest;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Prints the operation name, then its request and response definitions one level deeper.
     */
    void writeTo(IndentingWriter w) throws IOException {
        HashSet<ElementDefinition> printed = new HashSet<ElementDefinition>();
        w.indent();
        w.write("Operation " + name + " {");
        w.newLine();
        w.increaseIndent();
        requestElement.writeTo(w, printed);
        if (responseElement != null) {
            responseElement.writeTo(w, printed);
        }
        w.decreaseIndent();
        w.indent();
        w.write("}");
        w.newLine();
    }
}
