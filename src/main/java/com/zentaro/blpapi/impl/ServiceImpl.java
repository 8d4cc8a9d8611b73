/*
 * Represents one service whose operations and event definitions are read from a ServiceSettingsMap
 * in the constructor and fixed after that. The constructor splits the AuthorizationRequest
 * operation from the others, and indexes event definitions by position, by every event id and by
 * name. Name lookups throw NotFoundException, while getEventDefinitionById returns null.
 * Registration data is attached later through package-level setters; once setEventFactory has
 * given a non-null factory, the service counts as registered and can create publish and admin
 * events. print and toString render operations and events through an IndentingWriter.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Operation;
import com.zentaro.blpapi.Request;
import com.zentaro.blpapi.SchemaElementDefinition;
import com.zentaro.blpapi.Service;
import com.zentaro.blpapi.impl.infr.util.AsyncLogger;
import com.zentaro.blpapi.impl.infr.util.LogConfig2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ServiceImpl extends Service {

    /**
     * Supplied through setEventFactory. createPublishEvent passes this service to it, while
     * createAdminEvent passes the linked service.
     */
    public interface EventFactory {
        // Creates the events of a registered service

        Event createPublishEvent(ServiceImpl service);
        Event createAdminEvent(ServiceImpl service);
    }

    public static enum PublisherType {
        LocalPublisher, 
        RequestResponseContributor, 
        PubSubContributor
    }

    // INSTANCE VARIABLES

    private EventFactory eventFactory = null;
    private String resolutionService;
    private final Integer subscriberResolutionServiceId;
    private final Integer publisherResolutionServiceId;

    /**
     * The key that findKey returns. The constructor uses it for every settings lookup, and name()
     * and getServiceName() return it.
     */
    private final CaseInsensitiveName serviceName;
    private final String authorizationServiceName;
    /**
     * Operations other than AuthorizationRequest, in settings order. It is null rather than empty
     * when there are none, so every access goes through numOperations or a null check.
     */
    private final ArrayList<OperationImpl> operations;
    /**
     * Kept apart from operations and operationsByName, so findOperation never returns it; only
     * createAuthorizationRequest uses it.
     */
    private final OperationImpl authorizationOperation;
    private final HashMap<Name, OperationImpl> operationsByName;
    /**
     * Positional view of the event definitions, used by getEventDefinition(int) and writeTo. It is
     * null when the settings list no events.
     */
    private final ElementDefinition[] eventDefinitions;
    /**
     * Maps each event id to its definition, so one definition can appear under several ids.
     */
    private final HashMap<Integer, ElementDefinition> eventDefinitionsById;
    /**
     * Never null: it is empty when there are no events, so name lookups throw NotFoundException
     * instead of failing on null.
     */
    private final HashMap<Name, ElementDefinition> eventDefinitionsByName;
    private final String version;
    /**
     * An AsyncLogger, built only when the settings supply an enabled LogConfig2; otherwise null,
     * which hasEntitlementChecker reports.
     */
    private final AsyncLogger entitlementChecker;
    /**
     * The default id from the settings. getServiceId substitutes the first operation's id when
     * this equals NO_SERVICE_ID.
     */
    private final Integer serviceId;

    private final int recapEventId;
    private final PublisherType publisherType;

    /**
     * Set after construction through setLinkedService; createAdminEvent hands this service to the
     * factory.
     */
    private ServiceImpl linkedService = null;
    private UserHandleImpl registration = null;
    /**
     * volatile, so a state written by setState is seen by threads that call getState afterwards.
     */
    private volatile ServiceRegistrationOptions state;
    private final String contributionPricingSource;
    private String solicitedRecapEventName;
    private String unsolicitedRecapEventName;
    private boolean recapSupported;

    /**
     * Zero marks a missing service id in getServiceId and hasServiceId.
     */
    public static final Integer NO_SERVICE_ID = 0;
    private static final Name AUTHORIZATION_REQUEST_NAME = Name.getName("AuthorizationRequest"); 

    /**
     * Reads every setting under the key that findKey returns, then builds the event and operation
     * indexes. Only the AsyncLogger is named with serviceNameStr as it was passed in.
     */
    public ServiceImpl(String serviceNameStr, ServiceSettingsMap serviceSettings) {
        serviceName = serviceSettings.findKey(serviceNameStr);
        recapEventId = serviceSettings.getRecapEventId(serviceName);
        authorizationServiceName = serviceSettings.getAuthorizationService(serviceName);
        version = serviceSettings.getVersion(serviceName);
        serviceId = serviceSettings.getDefaultServiceId(serviceName);
        resolutionService = serviceSettings.getResolutionService(serviceName);
        subscriberResolutionServiceId = serviceSettings.getSubscriberResolutionServiceId(serviceName);
        contributionPricingSource = serviceSettings.getContributionPricingSource(serviceName);
        // Not contributor gives LocalPublisher; contributor and pubSubContributor gives
        // PubSubContributor; contributor alone gives RequestResponseContributor.
        publisherType = !serviceSettings.isContributor(serviceName) ? 
                PublisherType.LocalPublisher : 
                serviceSettings.isPubSubContributor(serviceName) ? 
                    PublisherType.PubSubContributor : 
                    PublisherType.RequestResponseContributor;

        solicitedRecapEventName = serviceSettings.getSolicitedRecapEventName(serviceName);
        unsolicitedRecapEventName = serviceSettings.getUnsolicitedRecapEventName(serviceName);
        recapSupported = serviceSettings.isRecapSupported(serviceName);
        publisherResolutionServiceId = serviceSettings.getPublisherResolutionServiceId(serviceName);
        operationsByName = new HashMap<Name, OperationImpl>();
        state = new ServiceRegistrationOptions();

        ElementDefinition[] eventDefs = null;
        eventDefinitionsById = new HashMap<Integer, ElementDefinition>();
        HashMap<Name, ElementDefinition> eventDefsByName = null;
        // Each pair gives one definition and its list of ids. When getEvents returns null,
        // eventDefinitions stays null and the by-name map is replaced with an empty one below.
        ServiceSettingsMap.ServiceIdPair[] ids = serviceSettings.getEvents(serviceName);
        if (ids != null) {
            eventDefs = new ElementDefinition[ids.length];
            eventDefsByName = new HashMap<Name, ElementDefinition>(ids.length);
            for (int i = 0; i < ids.length; ++i) {
                eventDefs[i] = ids[i].getEventDefinition();
                int[] idList = ids[i].getEventIds();
                // The first id becomes the definition's own ID, so each pair needs at least one id
                // or idList[0] throws. For ids {5, 9}, the definition gets ID 5, and both 5 and 9
                // map to it below.
                eventDefs[i].setID(idList[0]);
                for (int j=0; j < idList.length; ++j) {
                    // HashMap.put replaces earlier entries, so an id listed by two pairs ends up
                    // mapped to the later pair's definition; the same holds for duplicate names
                    // below.
                    eventDefinitionsById.put(new Integer(idList[j]), eventDefs[i]);
                }
                // A definition without a name can still be reached by index and id, but not by
                // name.
                if (null != eventDefs[i].name()) {
                    eventDefsByName.put(eventDefs[i].name(), eventDefs[i]);
                }
            }
        }

        this.eventDefinitions = eventDefs;
        this.eventDefinitionsByName = eventDefsByName != null ? eventDefsByName : new HashMap<Name, ElementDefinition>();

        ArrayList<OperationImpl> operationsList  = null;
        OperationImpl authOperation = null;
        OperationImpl[] operationFromMap = serviceSettings.getOperations(serviceName);
        
        if (operationFromMap != null) {
            operationsList  = new ArrayList<OperationImpl>(operationFromMap.length);
            for (OperationImpl operationImpl : operationFromMap)
            {
                // Checked only when the JVM runs with assertions enabled; otherwise a null entry
                // fails at name() below.
                assert(operationImpl != null);
                // Compared by Name equality with AuthorizationRequest. If several entries match,
                // the last one wins, and none of them is added to the list or the name map.
                if (operationImpl.name().equals(AUTHORIZATION_REQUEST_NAME)) {
                    authOperation = operationImpl;
                }
                else {
                    operationsList.add(operationImpl);
                    operationsByName.put(operationImpl.name(), operationImpl);
                }
            }
        }
        // An empty list is stored as null, so operations is either null or non-empty.
        operations = operationsList != null && operationsList.size() > 0 ? operationsList : null;
        authorizationOperation = authOperation;

        AsyncLogger tempChecker = null;
        LogConfig2 logConfig2 = serviceSettings.getProperties(serviceName);
        // A logger is created only for a non-null config that reports itself enabled.
        if (logConfig2 != null && logConfig2.isEnabled()) {
            tempChecker = new AsyncLogger(serviceNameStr, logConfig2);
        }

        entitlementChecker = tempChecker;
    }


    // PUBLIC METHODS

    @Override
    public String name() {
        return serviceName.toString();
    }

    public CaseInsensitiveName getServiceName() {
        return serviceName;
    }

    @Override
    public int numOperations() {
        return operations != null ? operations.size() : 0;
    }

    @Override
    public Operation getOperation(Name name) {
        return findOperation(name);
    }

    @Override
    public Operation getOperation(String name) {
        return findOperation(name);
    }

    @Override
    public Operation getOperation(int i) {
        return getOperationAt(i);
    }

    @Override
    public int numEventDefinitions() {
        // A null array counts as zero events, so getEventDefinition(int) then throws for any
        // non-negative index.
        return eventDefinitions == null ? 0 : eventDefinitions.length;
    }

    @Override
    public SchemaElementDefinition getEventDefinition(int i) {
        // An index at or past the count throws NotFoundException, and so does every index when no
        // events exist.
        if (i >= numEventDefinitions()) {
            throw new NotFoundException("No Event Definition found at index = " + i);
        }
        return eventDefinitions[i];
    }

    ElementDefinition findEventDefinition(String name) {
        // A string that Name.hasName rejects is reported as not found, without Name.getName being
        // called.
        if (Name.hasName(name)) {
            return findEventDefinition(Name.getName(name));
        }
        throw new NotFoundException("No Event Definition found with name = " + name);
    }

    ElementDefinition findEventDefinition(Name name) {
        ElementDefinition elementDefinition = eventDefinitionsByName.get(name);
        if (elementDefinition == null) {
            throw new NotFoundException("No Event Definition found with name = " + name);
        }
        return elementDefinition;
    }

    @Override
    public SchemaElementDefinition getEventDefinition(String name) {
        return findEventDefinition(name);
    }

    @Override
    public SchemaElementDefinition getEventDefinition(Name name) {
        return findEventDefinition(name);
    }

    public int getRecapEventId() {
        return recapEventId;
    }

    public boolean isRecapSupported() {
        return recapSupported;
    }

    @Override
    public void print(OutputStream stream) throws IOException {
        // Delegates to print(Writer) through a new OutputStreamWriter, which uses the platform
        // default charset.
        print(new OutputStreamWriter(stream));
    }

    @Override
    public void print(Writer writer) throws IOException {
        // Uses an indent step of 4, the same as toString, so both render the same layout.
        IndentingWriter w = new IndentingWriter(writer, 4);
        writeTo(w);
        w.flush();
    }

    @Override
    public String toString() {
        // toString cannot rethrow an IOException from writing, so that case yields an empty
        // string.
        try {
            StringWriter writer = new StringWriter();
            writeTo(new IndentingWriter(writer, 4));
            return writer.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes a header line, then an Operations block only when operations exist and an Events
     * block only when event definitions exist. increaseIndent and decreaseIndent bracket each
     * block's contents.
     */
    void writeTo(IndentingWriter w) throws IOException {
        w.write("Service " + serviceName);
        w.newLine();

        if (operations != null) {
            w.write("Operations = {");
            w.increaseIndent();
            for (OperationImpl operation : operations) {
                operation.writeTo(w);
            }
            w.decreaseIndent();
            w.indent();
            w.write("} End Operations");
            w.newLine();
        }

        if (eventDefinitions != null) {
            w.write("Events = {");
            w.increaseIndent();
            // Tracks elements that have already been printed
            HashSet<ElementDefinition> printedElements =
                new HashSet<ElementDefinition>();
            // The same set goes to every event's writeTo in this call, so what is recorded while
            // writing one event is still there when the next is written.
            for (int j = 0;j < eventDefinitions.length; ++j) {
                eventDefinitions[j].writeTo(w, printedElements);
            }
            w.decreaseIndent();
            w.indent();
            w.write("} // End Events");
            w.newLine();
        }
    }

    @Override
    public String authorizationServiceName() {
        return authorizationServiceName;
    }

    /**
     * Package-level counterpart of createRequest that takes a Name. Both throw NotFoundException
     * for an unknown operation, and that includes AuthorizationRequest, which findOperation cannot
     * see.
     */
    RequestWrapper newRequest(Name operation) {
        OperationImpl operationImpl = findOperation(operation);
        RequestWrapper request = new RequestWrapper(this, operationImpl);
        return request;
    }

    @Override
    public Request createRequest(String operation) {
        OperationImpl operationImpl = findOperation(operation);
        RequestWrapper request = new RequestWrapper(this, operationImpl);
        return request;
    }

    @Override
    public Request createAuthorizationRequest() {
        // Only the operation split off in the constructor can back this request; without one,
        // NotFoundException names the service.
        if (authorizationOperation != null) {
            RequestWrapper request = new RequestWrapper(this, authorizationOperation);
            return request;
        }
        throw new NotFoundException("No authorization operation available on " + name());
    }

    OperationImpl getOperationAt(int i) {
        // numOperations returns 0 when operations is null, so in that case any non-negative i
        // throws NotFoundException.
        if (i >= numOperations()) {
            throw new NotFoundException("No Operation found at index = " + i);
        }
        return operations.get(i);
    }

    OperationImpl findOperation(String name) {
        // An unknown string throws NotFoundException whose message is just the name.
        if (Name.hasName(name)) {
            return findOperation(Name.getName(name));
        }
        throw new NotFoundException(name.toString());
    }

    OperationImpl findOperation(Name name) {
        OperationImpl operationImpl = operationsByName.get(name);
        if (operationImpl != null) {
            return operationImpl;
        }
        throw new NotFoundException("No operation found with name = " + name);
    }

    ElementDefinition getEventDefinitionById(int id) {
        // Returns null, not an exception, for an id that no event listed.
        return eventDefinitionsById.get(new Integer(id));
    }

    AsyncLogger getEntitlementChecker() {
        return entitlementChecker;
    }

    public boolean hasEntitlementChecker() {
        return entitlementChecker != null;
    }

    public Integer getServiceId() {
        // Falls back to the first operation's id when no default is set. A default of 0 with a
        // first operation id of 42 returns 42; with no operations, 0 is returned.
        if (serviceId.equals(NO_SERVICE_ID) && numOperations() > 0) {
            return getOperationAt(0).getOperationId();
        }
        return serviceId;
    }

    public boolean hasServiceId() {
        // False only when getServiceId still yields 0, that is, there is no default and either no
        // operations or a first operation whose id is 0.
        return !getServiceId().equals(NO_SERVICE_ID);
    }

    @Override
    public Event createAdminEvent() {
        // Registered means a factory was set. The admin event is built for linkedService, which
        // stays null until setLinkedService is called.
        if (!isRegistered()) {
            throw new IllegalArgumentException(
                    "Attempt to create an admin Event for non-registered service '"
                            + name() + "'");
        }
        return eventFactory.createAdminEvent(linkedService);
    }

    @Override
    public Event createPublishEvent() {
        if (!isRegistered()) {
            throw new IllegalArgumentException(
                    "Attempt to create a PublishEvent for non-registered service '"
                            + name() + "'");
        }
        return eventFactory.createPublishEvent(this);
    }

    public boolean isRegistered() {
        // Depends only on eventFactory; setRegistration and setState do not change the result.
        return eventFactory != null;
    }

    void setEventFactory(EventFactory factory) {
        eventFactory = factory;
    }

    public PublisherType getPublisherType() {
        return publisherType;
    }

    @Override
    public Event createResponseEvent(CorrelationID correlationID) {
        // Needs no registration, unlike the publish and admin events.
        return new PermissionResponseEvent(correlationID, this);
    }

    public String getResolutionService() {
        return resolutionService;
    }

    public boolean hasResolutionService() {
        // A null resolution service and an empty one both count as absent.
        return (resolutionService != null && resolutionService.length() != 0);
    }

    public Integer getSubscriberResolutionServiceId() {
        return subscriberResolutionServiceId;
    }

    public Integer getPublisherResolutionServiceId() {
        return publisherResolutionServiceId;
    }

    public String getContributionPricingSource() {
        return contributionPricingSource;
    }

    ServiceImpl getLinkedService() {
        return linkedService;
    }

    void setLinkedService(ServiceImpl service) {
        linkedService = service;
    }

    UserHandleImpl getRegistration() {
        return registration;
    }

    void setRegistration(UserHandleImpl user) {
        registration = user;
    }

    ServiceRegistrationOptions getState() {
        // Returns a new ServiceRegistrationOptions built from the current state, never the stored
        // instance.
        return new ServiceRegistrationOptions(state);
    }

    void setState(ServiceRegistrationOptions options) {
        state = options;
    }

    public String getSolicitedRecapEventName() {
        return solicitedRecapEventName;
    }

    public String getUnsolicitedRecapEventName() {
        return unsolicitedRecapEventName;
    }

    public List<Integer> getAllServiceIds()
    {
        // Collects each operation's id once, in first-seen order: ids 3, 5, 3 give [3, 5]. The
        // AuthorizationRequest operation is not in the list, so its id is never included.
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < numOperations(); i++)
        {
            int id = getOperationAt(i).getOperationId();
            // The int is boxed to Integer, so contains compares by value.
            if (!ids.contains(id))
            {
                ids.add(id);
            }
        }
        return ids;
    }

}
