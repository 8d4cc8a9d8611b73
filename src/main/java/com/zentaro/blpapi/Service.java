package com.zentaro.blpapi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * An opened or registered service: its operations, its event definitions, and the factories of
 * its requests and of the events a provider publishes or answers with.
 */
public abstract class Service {

    protected Service() {
    }

    public abstract String name();

    public abstract int numOperations();

    public abstract Operation getOperation(Name name);

    public abstract Operation getOperation(String name);

    public abstract Operation getOperation(int index);

    public abstract int numEventDefinitions();

    public abstract SchemaElementDefinition getEventDefinition(int index);

    public abstract SchemaElementDefinition getEventDefinition(String name);

    public abstract SchemaElementDefinition getEventDefinition(Name name);

    public abstract void print(OutputStream stream) throws IOException;

    public abstract void print(Writer writer) throws IOException;

    /**
     * @return the name of the service that authorizes the use of this service
     */
    public abstract String authorizationServiceName();

    public abstract Request createRequest(String operation);

    public abstract Request createAuthorizationRequest();

    public abstract Event createAdminEvent();

    public abstract Event createPublishEvent();

    public abstract Event createResponseEvent(CorrelationID correlationID);
}
