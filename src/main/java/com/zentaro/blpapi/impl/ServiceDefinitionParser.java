/*
 * Decodes a binary service definition or type dictionary into an element tree and turns that tree
 * into settings objects. parseServiceDefinitionWithIds decodes the bytes into a root built from
 * the service-definition schema. parseServiceDefinition then builds the type context from the
 * schema child, hands it to the settings map, and parses each service. Each service's operations
 * and events look up their types by name in that context, so the types must be parsed and resolved
 * before any service. Most type helpers turn any failure into IllegalStateException carrying only
 * the message, while a bad service is logged and makes the whole result null.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServiceDefinitionParser {
	private static final Logger logger = com.zentaro.blpapi.impl.infr.util.LogConfig.getLogger("blpapi.ServiceDefinitionParser");

	/**
	 * Field names used to look up children in the decoded trees, each created once here through
	 * Name.getName.
	 */
	private static final Name schemaField = Name.getName("schema");
	private static final Name serviceField = Name.getName("service");
	private static final Name authorizationServiceField = Name.getName("authorizationService");
	private static final Name defaultServiceIdField = Name.getName("defaultServiceId");
	private static final Name recapEventIdField = Name.getName("recapEventId");
	private static final Name publisherSupportsRecapField = Name.getName("publisherSupportsRecap");
	private static final Name resolutionServiceField = Name.getName("resolutionService");
	/**
	 * These two names start with a capital letter, unlike the rest, and lookups use them exactly
	 * as written.
	 */
	private static final Name subscriberResolutionServiceIdField = Name.getName("SubscriberResolutionServiceId");
	private static final Name publisherResolutionServiceIdField = Name.getName("PublisherResolutionServiceId");
	private static final Name contributionPricingSourceField = Name.getName("contributionPricingSource");
	private static final Name publisherTypeField = Name.getName("publisherType");
	private static final Name publisherSubTypeField = Name.getName("publisherSubType");
	private static final Name operationField = Name.getName("operation");
	private static final Name eventField = Name.getName("event");
	private static final Name eventTypeField = Name.getName("eventType");
	private static final Name eventIdField = Name.getName("eventId");
	private static final Name requestField = Name.getName("request");
	private static final Name responseField = Name.getName("response");
	private static final Name requestSelectionField = Name.getName("requestSelection");
	private static final Name responseSelectionField = Name.getName("responseSelection");
	private static final Name isAuthorizationRequestField = Name.getName("isAuthorizationRequest");
	private static final Name pivotElementNameField = Name.getName("pivotElementName");
	private static final Name maxPivotElementsPerRequestField = Name.getName("maxPivotElementsPerRequest");
	private static final Name timeoutField = Name.getName("timeout");
	private static final Name serviceIdField = Name.getName("serviceId");
	private static final Name nameField = Name.getName("name");
	private static final Name versionField = Name.getName("version");
	private static final Name descriptionField = Name.getName("description");
	private static final Name typeField = Name.getName("type");
	private static final Name statusField = Name.getName("status");
	private static final Name valueField = Name.getName("value");
	private static final Name simpleTypeField = Name.getName("simpleType");
	private static final Name sequenceTypeField = Name.getName("sequenceType");
	private static final Name choiceTypeField = Name.getName("choiceType");
	private static final Name enumerationTypeField = Name.getName("enumerationType");
	private static final Name constraintField = Name.getName("constraint");
	private static final Name propertyField = Name.getName("property");
	private static final Name constantField = Name.getName("constant");
	private static final Name idField = Name.getName("id");
	private static final Name minOccursField = Name.getName("minOccurs");
	private static final Name maxOccursField = Name.getName("maxOccurs");
	private static final Name alternateIdField = Name.getName("alternateId");
	private static final Name alternateNameField = Name.getName("alternateName");
	private static final Name nillableField = Name.getName("nillable");
	private static final Name enumeratorField = Name.getName("enumerator");
	private static final Name elementField = Name.getName("element");
	

	/**
	 * Behaves like parseServiceDefinitionWithIds with no id supplier, so an operation lacking both
	 * its own serviceId and a service defaultServiceId makes the result null.
	 */
	public static ServiceSettingsMap parseServiceDefinition(ByteBufferReader reader)
	  throws IllegalStateException, NotFoundException, InvalidConversionException,
		IndexOutOfBoundsException, NotFoundException {
		return parseServiceDefinitionWithIds(reader, null);
	}

	/**
	 * Supplies a fallback default service id, consulted by parseService only when a service
	 * element carries no defaultServiceId of its own.
	 */
	public interface ServiceIdSupplier {
		int getDefaultServiceId();
	}

	public static ServiceSettingsMap parseServiceDefinitionWithIds(ByteBufferReader reader, ServiceIdSupplier idSupplier)
		throws IllegalStateException, NotFoundException, InvalidConversionException,
			IndexOutOfBoundsException, NotFoundException {

		// The root is built from the service-definition schema so the decoder fills a tree with
		// the fields that the parse methods below look up.
		ElementNode root = (ElementNode) ElementFactory.create(ServiceDefinitionSchemas.getServiceDefinitionElement(), true);

		try {
			// An IOException from decoding is logged at INFO and yields null rather than a partly
			// filled map; other exceptions propagate to the caller.
			ResponseDecoder.decode(reader, root);
		} catch (IOException e) {
			logger.log(Level.INFO, "Failed to parse datadictionary", e);
			return null;
		}
		return parseServiceDefinition(root, idSupplier);
	}

	public static ServiceSettingsMap parseServiceDefinition(ElementImpl element, ServiceIdSupplier idSupplier)
	  throws IllegalStateException, NotFoundException, InvalidConversionException, IndexOutOfBoundsException {

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, element.toString());
		}

		// The schema must be parsed and passed to initialize first, because parseService takes its
		// context from settings.getSession() to look up operation and event types.
		ServiceSettingsMap settings = new ServiceSettingsMap();

		SessionContext context = parseTypes(element.getChildByName(schemaField));
		settings.initialize(context);

		ElementImpl services = element.getChildByName(serviceField);
		// A missing or null service list is not an error, and the map then holds only the types.
		if (services == null || services.isNull()) {
			return settings;
		}

		int numServices = services.numValues();
		for (int i = 0; i < numServices; ++i) {
			// Any nonzero code from parseService discards the whole map, including services
			// already recorded, and returns null. The code is -1 for an operation with no service
			// id and -2 for a service with nothing to offer.
			if (parseService(settings, (ElementImpl) services.getValueAsElement(i), idSupplier) != 0) {
				return null;
			}
		}

		return settings;
	}

	private static int parseService(ServiceSettingsMap settings, ElementImpl element, ServiceIdSupplier idSupplier)
		throws IndexOutOfBoundsException, InvalidConversionException, NotFoundException {
		SessionContext context = settings.getSession();

		String nameValue = element.getChildByName(nameField).getValueAsString();
		final CaseInsensitiveName serviceName = new CaseInsensitiveName(nameValue);

		// Precedence for the default id is the element's defaultServiceId, then the supplier's
		// value, then null. For example, defaultServiceId 7 makes every operation without its own
		// serviceId use 7.
		Integer defaultServiceId = null;
		ElementImpl defaultServiceIdElement = element.getChildByName(defaultServiceIdField);
		if (!defaultServiceIdElement.isNull()) {
			// The 64-bit value is narrowed to int before being boxed.
			defaultServiceId = new Integer((int)defaultServiceIdElement.getValueAsInt64());
		}
		else if (idSupplier != null) {
			defaultServiceId = idSupplier.getDefaultServiceId();
		}

		ElementImpl operationsElement = element.getChildByName(operationField);
		int numOperations = operationsElement.numValues();
		final OperationImpl[] operations = new OperationImpl[numOperations];
		for (int i = 0; i < numOperations; ++i) {
			operations[i] =
				parseOperation(context, (ElementImpl) operationsElement.getValueAsElement(i), defaultServiceId);
			// A null operation stops this service at once with -1, so its events and all later
			// settings are never recorded.
			if (operations[i] == null)
				return -1;
		}
		// With zero operations setOperations is skipped, so the service gets no operations entry.
		if (numOperations > 0) {
			settings.setOperations(serviceName, operations);
		}

		ElementImpl eventsElement = element.getChildByName(eventField);
		int numEvents = eventsElement.numValues();
		final ServiceSettingsMap.ServiceIdPair[] pairs = new ServiceSettingsMap.ServiceIdPair[numEvents];
		for (int i = 0; i < numEvents; ++i) {
			// Events are never rejected here, but parseEvent may also write recap event names
			// straight into settings.
			pairs[i] = parseEvent(context, (ElementImpl) eventsElement.getValueAsElement(i), serviceName, settings);
		}
		if (numEvents > 0) {
			settings.setEvents(serviceName, pairs);
		}

		ElementImpl subscriberResolutionId = element.getChildByName(subscriberResolutionServiceIdField);
		// A service is kept when it has a SubscriberResolutionServiceId, or else at least one
		// operation or event. The empty branch below accepts that second case, and only a service
		// with none of the three returns -2.
		if (!subscriberResolutionId.isNull()) {
			settings.setSubscriberResolutionServiceId(serviceName, subscriberResolutionId.getValueAsInt32());
		}
		else if (operations.length > 0 || pairs.length > 0) {
		}
		else {
			logger.warning("No events, operations or SubscriberResolutionServiceId specified for: " + serviceName);
			return -2;
		}

		// This and the following optional fields are copied only when present, and a null element
		// leaves that setting unset.
		ElementImpl authorizationService = element.getChildByName(authorizationServiceField);
		if (!authorizationService.isNull()) {
			settings.setAuthorizationService(serviceName, authorizationService.getValueAsString());
		}

		ElementImpl versionElement = element.getChildByName(versionField);
		if (!versionElement.isNull()) {
			settings.setVersion(serviceName, versionElement.getValueAsString());
		}

		ElementImpl resolutionService = element.getChildByName(resolutionServiceField);
		if (!resolutionService.isNull()) {
			settings.setResolutionService(serviceName, resolutionService.getValueAsString());
		}

		ElementImpl pricingSourceElement = element.getChildByName(contributionPricingSourceField);
		if (!pricingSourceElement.isNull()) {
			settings.setContributionPricingSource(serviceName, pricingSourceElement.getValueAsString());
		}

		// The id is recorded whichever source supplied it, so an id from the supplier is stored as
		// the service default too.
		if (defaultServiceId != null) {
			settings.setDefaultServiceId(serviceName, defaultServiceId);
		}

		ElementImpl recapEventIdElement = element.getChildByName(recapEventIdField);
		if (!recapEventIdElement.isNull()) {
			settings.setRecapEventId(serviceName, recapEventIdElement.getValueAsInt32());
		}

		ElementImpl recapSupportedElement = element.getChildByName(publisherSupportsRecapField);
		if (!recapSupportedElement.isNull()) {
			settings.setRecapSupported(serviceName, recapSupportedElement.getValueAsBool());
		}

		// Only "contribution" is acted on, and any other publisher type is logged and ignored.
		// Within it, "pub-sub" also marks a pub-sub contributor, "request-response" adds nothing
		// beyond contributor, and any other subtype is logged.
		ElementImpl publisherTypeElement = element.getChildByName(publisherTypeField);
		if (!publisherTypeElement.isNull()) {
			String publisherType = publisherTypeElement.getValueAsString();
			if (publisherType.equals("contribution")) {
				settings.setContributor(serviceName, true);

				ElementImpl publisherSubTypeElement = element.getChildByName(publisherSubTypeField);
				if (!publisherSubTypeElement.isNull()) {
					String publisherSubType = publisherSubTypeElement.getValueAsString();
					if (publisherSubType.equals("pub-sub")) {
						settings.setPubSubContributor(serviceName, true);
						// This only warns, and the service is still accepted without a publisher
						// resolution id.
						if (element.getChildByName(publisherResolutionServiceIdField).isNull()) {
							logger.warning("No PublisherResolutionServiceId for pub-sub contribution");
						}
					} else if (publisherSubType.equals("request-response")) {
						// Do nothing
					} else {
						logger.warning("Unrecognized contributor subtype: \"" + publisherSubType + "\"; ignoring");
					}
				}
			} else {
				logger.warning("Unrecognized publisher type: \"" + publisherType + "\"; ignoring");
			}
		}
		
		// This id is read whatever the publisher type, so a service that is not a contributor can
		// still carry it.
		ElementImpl publisherResolutionId = element.getChildByName(publisherResolutionServiceIdField);
		if (!publisherResolutionId.isNull()) {
			settings.setPublisherResolutionServiceId(serviceName, publisherResolutionId.getValueAsInt32());
		}

		ElementImpl propertiesElement = element.getChildByName(propertyField); 
		int numProperties = propertiesElement.numValues();
		// Settings are applied in element order through applySetting. setProperties runs even when
		// there are none, so every accepted service gets a properties entry.
		final com.zentaro.blpapi.impl.infr.util.LogConfig2 properties = new com.zentaro.blpapi.impl.infr.util.LogConfig2();
		for (int i = 0; i < numProperties; ++i) {
			ElementImpl property = propertiesElement.getElementAtOrThrow(i);
			properties.applySetting(property.getChildByName(nameField).getValueAsString(),
				        	        property.getChildByName(valueField).getValueAsString());
		}
		settings.setProperties(serviceName, properties);

		return 0;
	}

	/**
	 * Builds an event definition around the type named by eventType in the context and pairs it
	 * with all of the event's ids.
	 */
	private static ServiceSettingsMap.ServiceIdPair parseEvent(SessionContext context, ElementImpl element, CaseInsensitiveName serviceName, ServiceSettingsMap settings)
		throws IndexOutOfBoundsException, InvalidConversionException, NotFoundException
	{
		TypeDefinition eventType = 
					context.getTypeDefinition(Name.getName(element.getElementAsString(eventTypeField)));

		ElementImpl eventIdElement = element.getChildByName(eventIdField);
		int[] ids = new int[eventIdElement.numValues()];
		for (int i = 0; i < ids.length; ++i) {
			ids[i] = eventIdElement.getValueAsInt32(i);
			// Reserved event ids are also recorded by event name
			if (ids[i] == 9999) {
				// Id 9999 stores the event name as the solicited recap event name and 10000 stores
				// it as the unsolicited one. The ids also remain in the returned array.
				settings.setSolicitedRecapEventName(serviceName, element.getElementAsString(nameField));
			}
			else if (ids[i] == 10000) {
				settings.setUnsolicitedRecapEventName(serviceName, element.getElementAsString(nameField));
			}
		}

		// The definition wraps the looked-up event type, but its name comes from the event's name
		// field rather than from the type.
		ElementDefinition definition = new ElementDefinition(eventType);
		definition.setName(Name.getName(element.getChildByName(nameField).getValueAsString()));

		ElementImpl statusElement = element.getChildByName(statusField);
		if (!statusElement.isNull()) {
			definition.setStatus(Schema.Status.valueOf(statusElement.getValueAsInt32()));
		}

		ElementImpl descriptionElement = element.getChildByName(descriptionField);
		if (!descriptionElement.isNull()) {
			definition.setDescription(descriptionElement.getValueAsString());
		}

		// Properties are optional here and guarded by hasElement, whereas parseService reads its
		// property array directly.
		if (element.hasElement(propertyField)) {
			ElementImpl propertiesElement = element.getChildByName(propertyField);
			int npties = propertiesElement.numValues();
			for (int p = 0; p < npties; ++p) {
				ElementImpl property = propertiesElement.getElementAtOrThrow(p);
				definition.addProperty(Name.getName(property.getChildByName(nameField).getValueAsString()),
									 property.getChildByName(valueField).getValueAsString());
			}
		}

		return new ServiceSettingsMap.ServiceIdPair(definition, ids);
	}

	private static OperationImpl parseOperation(SessionContext context, ElementImpl element, Integer defaultServiceId)
	  throws IndexOutOfBoundsException, InvalidConversionException, NotFoundException {
		String nameValue = element.getChildByName(nameField).getValueAsString();
		ElementImpl serviceIdElement = element.getChildByName(serviceIdField);

		// The operation's own serviceId overrides the service default. With neither, the operation
		// is rejected with a warning and null, which fails the whole service.
		Integer serviceId = !serviceIdElement.isNull()
			                ? new Integer(serviceIdElement.getValueAsInt32()) : defaultServiceId;

		if (serviceId == null) {
			logger.warning("Bad svc schema: No service id provided for operation - " + nameValue);
			return null;
		}

		// The request type is required, and its name is looked up in the context built from the
		// schema.
		TypeDefinition requestType =
			context.getTypeDefinition(Name.getName(element.getChildByName(requestField).getValueAsString()));

		OperationImpl operation = new OperationImpl(Name.getName(nameValue), serviceId, requestType);

		ElementImpl statusElement = element.getChildByName(statusField);
		if (statusElement != null && !statusElement.isNull()) {
			operation.setStatus(Schema.Status.valueOf(statusElement.getValueAsInt32()));
		}

		ElementImpl descriptionElement = element.getChildByName(descriptionField);
		if (descriptionElement != null && !descriptionElement.isNull()) {
			operation.setDescription(descriptionElement.getValueAsString());
		}

		// The response type is optional, and when present its name is also looked up in the
		// context.
		ElementImpl responseElement = element.getChildByName(responseField);
		if (!responseElement.isNull()) {
			operation.setResponseType(context.getTypeDefinition(
							Name.getName(responseElement.getValueAsString())));
		}

		ElementImpl requestSelectionElement = element.getChildByName(requestSelectionField);
		if (!requestSelectionElement.isNull()) {
			operation.setRequestSelection(requestSelectionElement.getValueAsString());
		}

		ElementImpl responseSelectionElement = element.getChildByName(responseSelectionField);
		// Response selections are kept as an array in element order, and with zero values
		// setResponseSelection is not called.
		int numValues = responseSelectionElement.numValues();
		if (numValues > 0) {
			String[] responseNames = new String[numValues];
			for (int i1 = 0; i1 < numValues; ++i1) {
				responseNames[i1] = responseSelectionElement.getValueAsString(i1);
			}
			operation.setResponseSelection(responseNames);
		}

		// The authorization flag, pivot settings and timeout are each copied only when present.
		ElementImpl authorizationRequestElement = element.getChildByName(isAuthorizationRequestField);
		if (!authorizationRequestElement.isNull()) {
			operation.setAuthorizationRequest(authorizationRequestElement.getValueAsBool());
		}

		ElementImpl pivotElement = element.getChildByName(pivotElementNameField);
		if (!pivotElement.isNull()) {
			operation.setPivotElementName(pivotElement.getValueAsString());
		}

		ElementImpl maxPivotElement = element.getChildByName(maxPivotElementsPerRequestField);
		if (!maxPivotElement.isNull()) {
			operation.setMaxPivotElementsPerRequest(maxPivotElement.getValueAsInt32());
		}

		ElementImpl timeoutElement = element.getChildByName(timeoutField);
		if (!timeoutElement.isNull()) {
			operation.setTimeout(timeoutElement.getValueAsInt32());
		}

		return operation;
	}

	/**
	 * Decodes a standalone type dictionary with the schema-only layout and returns its resolved
	 * context, or null when decoding throws IOException.
	 */
	public static SessionContext parseTypeDictionary(ByteBufferReader reader)
	  throws IllegalStateException, NotFoundException {
		ElementNode root = (ElementNode) ElementFactory.create(ServiceDefinitionSchemas.getSchemaElement(), true);
		try {
			ResponseDecoder.decode(reader, root);
		} catch (IOException e) {
			logger.log(Level.INFO, "Failed to parse datadictionary", e);
			return null;
		}
		return parseTypes((ElementImpl) root);
	}

	
	/**
	 * Types are added in a fixed order: simple, then sequence, then choice, then enumeration. resolve()
	 * is called only after every type is added. Any failure is logged at WARNING and rethrown as
	 * IllegalStateException carrying only the message.
	 */
	private static SessionContext parseTypes(ElementImpl element)
		throws IllegalStateException {
		SessionContext context = new SessionContext();
		int i, ntypes;

		try {
			// Each group's child is cast to ArrayElement, and a failed cast is caught below and
			// becomes IllegalStateException like any other failure.
			ArrayElement simpleTypes = (ArrayElement) element.getChildByName(simpleTypeField);
			// This check runs only when assertions are enabled, so the cast above is what actually
			// enforces the array shape.
			assert(simpleTypes.isArray() == true);

			ntypes = simpleTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.addTypeDefinition(parseSimpleType((ElementNode) simpleTypes.getElementAtOrThrow(i)));
			}

			ArrayElement sequenceTypes = (ArrayElement) element.getChildByName(sequenceTypeField);
			assert(sequenceTypes.isArray() == true);

			ntypes = sequenceTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.addTypeDefinition(parseSequenceType((ElementNode) sequenceTypes.getElementAtOrThrow(i)));
			}

			ArrayElement choiceTypes = (ArrayElement) element.getChildByName(choiceTypeField);
			assert(choiceTypes.isArray() == true);

			ntypes = choiceTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.addTypeDefinition(parseChoiceType((ElementNode) choiceTypes.getElementAtOrThrow(i)));
			}

			ArrayElement enumerationTypes = (ArrayElement) element.getChildByName(enumerationTypeField);
			assert(enumerationTypes.isArray() == true);

			ntypes = enumerationTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.addTypeDefinition(parseEnumerationType((ElementNode) enumerationTypes.getElementAtOrThrow(i)));
			}

			context.resolve();

			return context;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to refresh types", e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static TypeDefinition parseSimpleType(ElementNode element)
		throws IllegalStateException 
	{
		try {
			TypeDefinition typeDef = new TypeDefinition();

			typeDef.setName(Name.getName(
								element.getChildByName(nameField).getValueAsString()));
			typeDef.setDescription(
						element.getChildByName(descriptionField).getValueAsString());

			// Status is optional: a null element is skipped, and an IndexOutOfBoundsException from
			// reading it is swallowed, leaving status unset.
			ElementImpl statusElement = element.getChildByName(statusField);
			try {
				if (!statusElement.isNull()) {
					typeDef.setStatus(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			// The datatype comes from the encoded integer through Schema.Datatype.valueOf.
			typeDef.setDatatype(Schema.Datatype
						.valueOf((int)element.getChildByName(typeField).getValueAsInt32()));

			// A constraint list is parsed only when the constraint element is not null.
			ElementImpl constraintElement = element.getChildByName(constraintField);
			if (!constraintElement.isNull()) {
				typeDef.setConstraints(
								parseConstraints((ElementNode) constraintElement));
			}

			ElementImpl propertiesElement = element.getChildByName(propertyField);
			int numProperties = propertiesElement.numValues(); 
			for (int p = 0; p < numProperties; ++p) {
				ElementImpl property = propertiesElement.getElementAtOrThrow(p);
				typeDef.setProperty(
								property.getChildByName(nameField).getValueAsString(),
								property.getChildByName(valueField).getValueAsString());
			}

			return typeDef;
		} catch (Exception e) {
			// Any exception from the lookups above becomes IllegalStateException that carries only
			// the original message.
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static EnumeratorImpl parseEnumerator(ElementImpl element)
		throws IllegalStateException 
	{
		try {
			EnumeratorImpl enumerator = new EnumeratorImpl();
			enumerator.setName(Name.getName(element
							   .getChildByName(nameField).getValueAsString()));

			ElementImpl statusElement = element.getChildByName(statusField);
			try {
				if (!statusElement.isNull()) {
					enumerator
						.setStatus(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}
			enumerator.setDescription(element.getChildByName
										(descriptionField).getValueAsString());

			// The value field is a wrapper whose first child holds the constant. Both the object
			// value and the datatype are taken from that child, so the enumerator's datatype
			// follows whatever child was encoded.
			ElementImpl valueElement =
				element.getChildByName(valueField).getChildAt(0);
			enumerator.setValue(valueElement.getObjectValue());
			enumerator.setDatatype(valueElement.datatype());

			return enumerator;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static EnumeratorImpl[] parseEnumerators(ElementImpl element)
			throws IllegalStateException {
		// The array is sized from numValues before the loop, so an empty element yields an empty
		// array, and one failing enumerator fails the whole set.
		EnumeratorImpl[] enumerators = new EnumeratorImpl[element.numValues()];
		try {
			int numValues = element.numValues();
			for (int i = 0; i < numValues; ++i) {
				enumerators[i] =
					parseEnumerator(element.getElementAtOrThrow(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
		return enumerators;
	}

	private static EnumTypeDefinitionImpl parseConstraintValues(ElementNode element)
	  throws IllegalStateException {
	
		// Builds an enumeration-style type from a constraint's value, taking its constants from
		// the "constant" array and its status with the same optional handling as the type parsers.
		EnumTypeDefinitionImpl enumType = new EnumTypeDefinitionImpl();
		try {
			enumType.setName(Name.getName(element
							   .getChildByName(nameField).getValueAsString()));
			enumType.setDatatype(Schema.Datatype
							.valueOf((int)element.getChildByName(typeField).getValueAsInt32()));

			ElementImpl statusElement = element.getChildByName(statusField);
			try {
				if (!statusElement.isNull()) {
					enumType.setStatus(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}
			enumType.setDescription(
						element.getChildByName(descriptionField).getValueAsString());

			enumType.setConstants(
						parseEnumerators(element.getChildByName(constantField)));

			return enumType;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static Constraint parseConstraint(ElementNode element)
			throws IllegalStateException {
		try {
			// A constraint pairs the name read from its type field with the value set parsed from
			// its value field.
			return new Constraint(
						Name.getName(element.getChildByName(typeField).getValueAsString()),
							parseConstraintValues((ElementNode) element.getChildByName(valueField)));
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static ConstraintList parseConstraints(ElementNode element)
		throws IllegalStateException 
	{
		try {
			// The first child of the constraint element is taken as the array of constraints.
			// Entries are parsed in order, and an empty array gives an empty ConstraintList.
			ElementImpl child = element.getChildAt(0);
			Constraint[] references = new Constraint[child.numValues()];
			for (int i = 0; i < references.length; ++i) {
				references[i] = parseConstraint((ElementNode)
													child.getElementAtOrThrow(i));
			}
			return new ConstraintList(references);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Maps an occurs string to a count: null gives 1, "unbounded" in any letter case gives -1, and
	 * anything else goes through Integer.parseInt, so "3" gives 3. A non-numeric string throws
	 * NumberFormatException, which the caller turns into IllegalStateException.
	 */
	private static int parseOccurs(String occurs) {
		if (occurs == null) {
			return 1;
		}
		if (occurs.compareToIgnoreCase("unbounded") == 0) {
			return -1;
		}

		return Integer.parseInt(occurs);
	}

	private static ElementDefinition parseElementDefinition
								(ElementNode element, int index)
		throws IllegalStateException
	{
		try {
			ElementDefinition elementDef = new ElementDefinition();

			elementDef.setName(Name.getName(element
							   .getChildByName(nameField).getValueAsString()));

			// Without an explicit id the element's position in its array is used, so the third
			// element with no id gets 2.
			ElementImpl idElement = element.getChildByName(idField);
			if (idElement.isNull()) {
				elementDef.setID(index);
			} else {
				elementDef.setID(idElement.getValueAsInt32());
			}
			elementDef.setDescription(
					element.getChildByName(descriptionField).getValueAsString());
			elementDef.setTypeName(
					element.getChildByName(typeField).getValueAsString());

			// minOccurs and maxOccurs are each set only when present, and an absent bound is not
			// set here.
			ElementImpl minOccursElement = element.getChildByName(minOccursField);
			if (!minOccursElement.isNull()) {
				elementDef.setMinOccurs(parseOccurs(
							minOccursElement.getValueAsString()));
			}

			ElementImpl maxOccursElement = element.getChildByName(maxOccursField);
			if (!maxOccursElement.isNull()) {
				elementDef.setMaxOccurs(parseOccurs(
							maxOccursElement.getValueAsString()));
			}

			ElementImpl statusElement = element.getChildByName(statusField);
			try {
				if (!statusElement.isNull()) {
					elementDef.setStatus(Schema.Status
						.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			ElementImpl alternateIdElement = element.getChildByName(alternateIdField);
			if (!alternateIdElement.isNull()) {
				// Alternate ids are gathered in element order and then copied into a plain int
				// array.
				ArrayList<Integer> list = new ArrayList<Integer>();
				int numValues = alternateIdElement.numValues();
				for (int i1 = 0; i1 < numValues; ++i1) {
					list.add(
						new Integer(alternateIdElement.getValueAsInt32(i1)));
				}
				int[] ids = new int[list.size()];
				for (int i1 = 0; i1 < ids.length; ++i1) {
					ids[i1] = list.get(i1).intValue();
				}
				elementDef.setAlternateIds(ids);
			}

			ElementImpl alternateNameElement =
								element.getChildByName(alternateNameField);
			if (!alternateNameElement.isNull()) {
				ArrayList<Name> list = new ArrayList<Name>();
				int numValues = alternateNameElement.numValues();
				for (int i1 = 0; i1 < numValues; ++i1) {
					list.add(Name.getName(alternateNameElement.getValueAsString(i1)));
				}
				elementDef.setAlternateNames(list.toArray(new Name[list.size()]));
			}

			// nillable may be absent from the layout, so hasElement is checked before reading it.
			if (element.hasElement(nillableField)) {
				ElementImpl nillableElement = element.getChildByName(nillableField);
				if (!nillableElement.isNull()) {
					elementDef.setNillable(nillableElement.getValueAsBool());
				}
			}

			return elementDef;
		} catch (Exception e) {
				throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Each definition receives its array position, which parseElementDefinition uses as the id
	 * when none is encoded.
	 */
	private static ElementDefinition[] parseElementDefinitions(ArrayElement array)
		throws InvalidConversionException, IndexOutOfBoundsException,
			   NotFoundException, IllegalStateException 
	{
		assert(array.isArray() == true);
		ElementDefinition[] elementDefs = new ElementDefinition[array.numValues()];
		for (int i = 0; i < elementDefs.length; ++i) {
			elementDefs[i] = ServiceDefinitionParser
						.parseElementDefinition((ElementNode) array.getElementAtOrThrow(i), i);
		}
		return elementDefs;
	}

	/**
	 * Sequences and choices share one parser that differs only in the datatype it sets.
	 */
	private static TypeDefinition parseSequenceType(ElementNode element) throws IllegalStateException
	{
		return parseSequenceOrChoiceType(element, false);
	}

	private static TypeDefinition parseChoiceType(ElementNode element) throws IllegalStateException
	{
		return parseSequenceOrChoiceType(element, true);
	}

	/**
	 * Unlike parseConstraintValues, constants come from the "enumerator" array, and the result is
	 * wrapped in a TypeDefinition so parseTypes can add it to the context alongside the other
	 * types.
	 */
	private static TypeDefinition parseEnumerationType(ElementNode element) throws IllegalStateException
	{
		try {
			EnumTypeDefinitionImpl enumType = new EnumTypeDefinitionImpl();
			enumType.setName(Name.getName(element.getChildByName(nameField).getValueAsString()));
			enumType.setDatatype(Schema.Datatype.valueOf((int)element.getChildByName(typeField).getValueAsInt32()));

			ElementImpl statusElement = element.getChildByName(statusField);
			try {
				if (!statusElement.isNull()) {
					enumType.setStatus(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			enumType.setDescription(element.getChildByName(descriptionField).getValueAsString());
			enumType.setConstants(parseEnumerators(element.getChildByName(enumeratorField)));

			return new TypeDefinition(enumType);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static TypeDefinition parseSequenceOrChoiceType(ElementNode element, boolean isChoice)  throws IllegalStateException
	{
		try {
			TypeDefinition typeDef = new TypeDefinition();
			// The datatype is fixed by the caller's flag rather than read from a type field.
			if (isChoice) {
				typeDef.setDatatype(Schema.Datatype.CHOICE);
			} else {
				typeDef.setDatatype(Schema.Datatype.SEQUENCE);
			}

			typeDef.setName(Name.getName(element.getChildByName(nameField).getValueAsString()));
			typeDef.setDescription(element.getChildByName(descriptionField).getValueAsString());

			ElementImpl statusElement = element.getChildByName(statusField);
			try {
				if (!statusElement.isNull()) {
					typeDef.setStatus(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			ElementImpl constraintElement = element.getChildByName(constraintField);
			if (!constraintElement.isNull()) {
				typeDef.setConstraints(parseConstraints((ElementNode) constraintElement));
			}

			ElementImpl propertiesElement = element.getChildByName(propertyField);
			int numProperties = propertiesElement.numValues(); 
			for (int p = 0; p < numProperties; ++p) {
				ElementImpl property = propertiesElement.getElementAtOrThrow(p);
				typeDef.setProperty(property.getChildByName(nameField).getValueAsString(),
									property.getChildByName(valueField).getValueAsString());
			}

			// Member element definitions are read last from the "element" array, each with its
			// position as the fallback id.
			typeDef.setElementDefinitions(parseElementDefinitions(
								(ArrayElement) element.getChildByName(elementField)));
			return typeDef;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
