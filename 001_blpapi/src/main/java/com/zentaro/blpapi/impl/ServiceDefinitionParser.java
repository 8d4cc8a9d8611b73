package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a parsed service-definition document into the type context and per-service settings,
 * reading fields by the schema names declared below.
 */
public final class ServiceDefinitionParser {
	private static final Logger K = com.zentaro.blpapi.impl.infr.util.b.av("blpapi.ServiceDefinitionParser");

	private static final Name lF = Name.getName("schema");
	private static final Name lG = Name.getName("service");
	private static final Name lH = Name.getName("authorizationService");
	private static final Name lI = Name.getName("defaultServiceId");
	private static final Name lJ = Name.getName("recapEventId");
	private static final Name lK = Name.getName("publisherSupportsRecap");
	private static final Name lL = Name.getName("resolutionService");
	private static final Name lM = Name.getName("SubscriberResolutionServiceId");
	private static final Name lN = Name.getName("PublisherResolutionServiceId");
	private static final Name lO = Name.getName("contributionPricingSource");
	private static final Name lP = Name.getName("publisherType");
	private static final Name lQ = Name.getName("publisherSubType");
	private static final Name lR = Name.getName("operation");
	private static final Name lS = Name.getName("event");
	private static final Name lT = Name.getName("eventType");
	private static final Name lU = Name.getName("eventId");
	private static final Name lg = Name.getName("request");
	private static final Name lh = Name.getName("response");
	private static final Name lV = Name.getName("requestSelection");
	private static final Name lW = Name.getName("responseSelection");
	private static final Name lX = Name.getName("isAuthorizationRequest");
	private static final Name lY = Name.getName("pivotElementName");
	private static final Name lZ = Name.getName("maxPivotElementsPerRequest");
	private static final Name ma = Name.getName("timeout");
	private static final Name mb = Name.getName("serviceId");
	private static final Name lk = Name.getName("name");
	private static final Name lp = Name.getName("version");
	private static final Name ba = Name.getName("description");
	private static final Name mc = Name.getName("type");
	private static final Name md = Name.getName("status");
	private static final Name me = Name.getName("value");
	private static final Name mf = Name.getName("simpleType");
	private static final Name mg = Name.getName("sequenceType");
	private static final Name mh = Name.getName("choiceType");
	private static final Name mi = Name.getName("enumerationType");
	private static final Name mj = Name.getName("constraint");
	private static final Name mk = Name.getName("property");
	private static final Name ml = Name.getName("constant");
	private static final Name mm = Name.getName("id");
	private static final Name mn = Name.getName("minOccurs");
	private static final Name mo = Name.getName("maxOccurs");
	private static final Name mp = Name.getName("alternateId");
	private static final Name mq = Name.getName("alternateName");
	private static final Name mr = Name.getName("nillable");
	private static final Name ms = Name.getName("enumerator");
	private static final Name mt = Name.getName("element");
	

	/**
	 * Same as the two-argument form with no id supplier, so services without defaultServiceId get
	 * no default id.
	 */
	public static am a(bT reader)
	  throws IllegalStateException, NotFoundException, InvalidConversionException,
		IndexOutOfBoundsException, NotFoundException {
		return a(reader, null);
	}

	public interface a {
		int cC();
	}

	/**
	 * Returns null only when the reader fails with IOException, which is logged at INFO.
	 * Conversion and lookup failures still propagate to the caller.
	 */
	public static am a(bT reader, a idSupplier)
		throws IllegalStateException, NotFoundException, InvalidConversionException,
			IndexOutOfBoundsException, NotFoundException {

		y root = (y) z.a(as.cG(), true);

		try {
			bx.a(reader, root);
		} catch (IOException e) {
			K.log(Level.INFO, "Failed to parse datadictionary", e);
			return null;
		}
		return a(root, idSupplier);
	}

	/**
	 * Types are parsed before any service, because operations and events look up their request,
	 * response and event types by name in that context. A document with no services still yields
	 * the types. A single rejected service makes the whole result null.
	 */
	public static am a(t element, a idSupplier)
	  throws IllegalStateException, NotFoundException, InvalidConversionException, IndexOutOfBoundsException {

		if (K.isLoggable(Level.FINEST)) {
			K.log(Level.FINEST, element.toString());
		}

		am settings = new am();

		ah context = e(element.g(lF));
		settings.a(context);

		t services = element.g(lG);
		if (services == null || services.isNull()) {
			return settings;
		}

		int numServices = services.numValues();
		for (int i = 0; i < numServices; ++i) {
			if (a(settings, (t) services.getValueAsElement(i), idSupplier) != 0) {
				return null;
			}
		}

		return settings;
	}

	/**
	 * Returns 0 on success, -1 when an operation has no service id, and -2 when the service has no
	 * operations, no events and no SubscriberResolutionServiceId. Values recorded before a failure
	 * are not undone, but the caller drops the whole result.
	 */
	private static int a(am settings, t element, a idSupplier)
		throws IndexOutOfBoundsException, InvalidConversionException, NotFoundException {
		ah context = settings.cz();

		String nameValue = element.g(lk).getValueAsString();
		final ay serviceName = new ay(nameValue);

		Integer defaultServiceId = null;
		t defaultServiceIdElement = element.g(lI);
		if (!defaultServiceIdElement.isNull()) {
			// The value is read as a 64-bit integer and narrowed to int, so anything out of int
			// range wraps: 4294967297 becomes 1.
			defaultServiceId = new Integer((int)defaultServiceIdElement.getValueAsInt64());
		}
		else if (idSupplier != null) {
			// The supplier is called once per service, and only when the schema gives no
			// defaultServiceId.
			defaultServiceId = idSupplier.cC();
		}

		t operationsElement = element.g(lR);
		int numOperations = operationsElement.numValues();
		final I[] operations = new I[numOperations];
		// Each operation without its own serviceId inherits defaultServiceId. If an operation has
		// neither, the whole service is rejected.
		for (int i = 0; i < numOperations; ++i) {
			operations[i] =
				a(context, (t) operationsElement.getValueAsElement(i), defaultServiceId);
			if (operations[i] == null)
				return -1;
		}
		if (numOperations > 0) {
			settings.a(serviceName, operations);
		}

		t eventsElement = element.g(lS);
		int numEvents = eventsElement.numValues();
		final am.a[] pairs = new am.a[numEvents];
		for (int i = 0; i < numEvents; ++i) {
			pairs[i] = a(context, (t) eventsElement.getValueAsElement(i), serviceName, settings);
		}
		if (numEvents > 0) {
			settings.a(serviceName, pairs);
		}

		// A service is accepted if it has at least one of SubscriberResolutionServiceId,
		// operations or events.
		t subscriberResolutionId = element.g(lM);
		if (!subscriberResolutionId.isNull()) {
			settings.b(serviceName, subscriberResolutionId.getValueAsInt32());
		}
		else if (operations.length > 0 || pairs.length > 0) {
		}
		else {
			K.warning("No events, operations or SubscriberResolutionServiceId specified for: " + serviceName);
			return -2;
		}

		t authorizationService = element.g(lH);
		if (!authorizationService.isNull()) {
			settings.b(serviceName, authorizationService.getValueAsString());
		}

		t versionElement = element.g(lp);
		if (!versionElement.isNull()) {
			settings.a(serviceName, versionElement.getValueAsString());
		}

		t resolutionService = element.g(lL);
		if (!resolutionService.isNull()) {
			settings.c(serviceName, resolutionService.getValueAsString());
		}

		t pricingSourceElement = element.g(lO);
		if (!pricingSourceElement.isNull()) {
			settings.d(serviceName, pricingSourceElement.getValueAsString());
		}

		if (defaultServiceId != null) {
			settings.a(serviceName, defaultServiceId);
		}

		t recapEventIdElement = element.g(lJ);
		if (!recapEventIdElement.isNull()) {
			settings.a(serviceName, recapEventIdElement.getValueAsInt32());
		}

		t recapSupportedElement = element.g(lK);
		if (!recapSupportedElement.isNull()) {
			settings.b(serviceName, recapSupportedElement.getValueAsBool());
		}

		t publisherTypeElement = element.g(lP);
		if (!publisherTypeElement.isNull()) {
			String publisherType = publisherTypeElement.getValueAsString();
			// publisherSubType is read only for the "contribution" publisher type. Unknown types
			// and subtypes are logged and otherwise ignored.
			if (publisherType.equals("contribution")) {
				settings.a(serviceName, true);

				t publisherSubTypeElement = element.g(lQ);
				if (!publisherSubTypeElement.isNull()) {
					String publisherSubType = publisherSubTypeElement.getValueAsString();
					if (publisherSubType.equals("pub-sub")) {
						settings.c(serviceName, true);
						// A pub-sub contribution without PublisherResolutionServiceId is still
						// accepted; the missing id is only logged.
						if (element.g(lN).isNull()) {
							K.warning("No PublisherResolutionServiceId for pub-sub contribution");
						}
					} else if (publisherSubType.equals("request-response")) {
						// Do nothing
					} else {
						K.warning("Unrecognized contributor subtype: \"" + publisherSubType + "\"; ignoring");
					}
				}
			} else {
				K.warning("Unrecognized publisher type: \"" + publisherType + "\"; ignoring");
			}
		}
		
		t publisherResolutionId = element.g(lN);
		if (!publisherResolutionId.isNull()) {
			settings.c(serviceName, publisherResolutionId.getValueAsInt32());
		}

		t propertiesElement = element.g(mk); 
		int numProperties = propertiesElement.numValues();
		final com.zentaro.blpapi.impl.infr.util.p properties = new com.zentaro.blpapi.impl.infr.util.p();
		for (int i = 0; i < numProperties; ++i) {
			t property = propertiesElement.K(i);
			properties.h(property.g(lk).getValueAsString(),
				        	        property.g(me).getValueAsString());
		}
		// Properties are recorded even when the list is empty.
		settings.a(serviceName, properties);

		return 0;
	}

	/**
	 * Builds one event from its eventType, name, status, description, properties and every listed
	 * event id. An event may carry several ids.
	 */
	private static am.a a(ah context, t element, ay serviceName, am settings)
		throws IndexOutOfBoundsException, InvalidConversionException, NotFoundException
	{
		ai eventType = 
					context.l(Name.getName(element.getElementAsString(lT)));

		t eventIdElement = element.g(lU);
		int[] ids = new int[eventIdElement.numValues()];
		for (int i = 0; i < ids.length; ++i) {
			ids[i] = eventIdElement.getValueAsInt32(i);
			// Reserved event ids are also recorded by event name
			if (ids[i] == 9999) {
				settings.e(serviceName, element.getElementAsString(lk));
			}
			else if (ids[i] == 10000) {
				settings.f(serviceName, element.getElementAsString(lk));
			}
		}

		ag definition = new ag(eventType);
		// The event name is also the name used for the reserved-id records above.
		definition.c(Name.getName(element.g(lk).getValueAsString()));

		t statusElement = element.g(md);
		if (!statusElement.isNull()) {
			definition.a(Schema.Status.valueOf(statusElement.getValueAsInt32()));
		}

		t descriptionElement = element.g(ba);
		if (!descriptionElement.isNull()) {
			definition.setDescription(descriptionElement.getValueAsString());
		}

		if (element.hasElement(mk)) {
			t propertiesElement = element.g(mk);
			int npties = propertiesElement.numValues();
			for (int p = 0; p < npties; ++p) {
				t property = propertiesElement.K(p);
				definition.c(Name.getName(property.g(lk).getValueAsString()),
									 property.g(me).getValueAsString());
			}
		}

		return new am.a(definition, ids);
	}

	private static I a(ah context, t element, Integer defaultServiceId)
	  throws IndexOutOfBoundsException, InvalidConversionException, NotFoundException {
		Object o = (Object) null;
		String nameValue = element.g(lk).getValueAsString();
		t serviceIdElement = element.g(mb);

		// An explicit serviceId on the operation takes precedence over the service default.
		Integer serviceId = !serviceIdElement.isNull()
			                ? new Integer(serviceIdElement.getValueAsInt32()) : defaultServiceId;

		if (serviceId == null) {
			K.warning("Bad svc schema: No service id provided for operation - " + nameValue);
			return null;
		}

		ai requestType =
			context.l(Name.getName(element.g(lg).getValueAsString()));

		I operation = new I(Name.getName(nameValue), serviceId, requestType);

		t statusElement = element.g(md);
		if (statusElement != null && !statusElement.isNull()) {
			operation.a(Schema.Status.valueOf(statusElement.getValueAsInt32()));
		}

		t descriptionElement = element.g(ba);
		if (descriptionElement != null && !descriptionElement.isNull()) {
			operation.setDescription(descriptionElement.getValueAsString());
		}

		t responseElement = element.g(lh);
		if (!responseElement.isNull()) {
			operation.b(context.l(
							Name.getName(responseElement.getValueAsString())));
		}

		t requestSelectionElement = element.g(lV);
		if (!requestSelectionElement.isNull()) {
			operation.m(requestSelectionElement.getValueAsString());
		}

		t responseSelectionElement = element.g(lW);
		int numValues = responseSelectionElement.numValues();
		// responseSelection is recorded only when at least one name is listed.
		if (numValues > 0) {
			String[] responseNames = new String[numValues];
			for (int i1 = 0; i1 < numValues; ++i1) {
				responseNames[i1] = responseSelectionElement.getValueAsString(i1);
			}
			operation.a(responseNames);
		}

		t authorizationRequestElement = element.g(lX);
		if (!authorizationRequestElement.isNull()) {
			operation.c(authorizationRequestElement.getValueAsBool());
		}

		t pivotElement = element.g(lY);
		if (!pivotElement.isNull()) {
			operation.l(pivotElement.getValueAsString());
		}

		t maxPivotElement = element.g(lZ);
		if (!maxPivotElement.isNull()) {
			operation.V(maxPivotElement.getValueAsInt32());
		}

		t timeoutElement = element.g(ma);
		if (!timeoutElement.isNull()) {
			operation.setTimeout(timeoutElement.getValueAsInt32());
		}

		return operation;
	}

	/**
	 * Parses a document that holds only type definitions, with no services. It returns null on
	 * IOException.
	 */
	public static ah b(bT reader)
	  throws IllegalStateException, NotFoundException {
		y root = (y) z.a(as.cH(), true);
		try {
			bx.a(reader, root);
		} catch (IOException e) {
			K.log(Level.INFO, "Failed to parse datadictionary", e);
			return null;
		}
		return e((t) root);
	}

	
	/**
	 * Types are added in a fixed order: simple, then sequence, then choice, then enumeration. cr()
	 * is called only after every type is added. Any failure is logged at WARNING and rethrown as
	 * IllegalStateException carrying only the message.
	 */
	private static ah e(t element)
		throws IllegalStateException {
		ah context = new ah();
		int i, ntypes;

		try {
			u simpleTypes = (u) element.g(mf);
			assert(simpleTypes.isArray() == true);

			ntypes = simpleTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.d(a((y) simpleTypes.K(i)));
			}

			u sequenceTypes = (u) element.g(mg);
			assert(sequenceTypes.isArray() == true);

			ntypes = sequenceTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.d(e((y) sequenceTypes.K(i)));
			}

			u choiceTypes = (u) element.g(mh);
			assert(choiceTypes.isArray() == true);

			ntypes = choiceTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.d(f((y) choiceTypes.K(i)));
			}

			u enumerationTypes = (u) element.g(mi);
			assert(enumerationTypes.isArray() == true);

			ntypes = enumerationTypes.numValues();
			for (i = 0; i < ntypes; ++i) {
				context.d(g((y) enumerationTypes.K(i)));
			}

			context.cr();

			return context;
		} catch (Exception e) {
			K.log(Level.WARNING, "Failed to refresh types", e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Builds a simple type from its name, description, optional status, datatype code, optional
	 * constraint and properties.
	 */
	private static ai a(y element)
		throws IllegalStateException 
	{
		try {
			ai typeDef = new ai();

			typeDef.c(Name.getName(
								element.g(lk).getValueAsString()));
			typeDef.setDescription(
						element.g(ba).getValueAsString());

			t statusElement = element.g(md);
			// A status that cannot be read is skipped, and the type keeps whatever status it had.
			// The same pattern recurs in the builders below.
			try {
				if (!statusElement.isNull()) {
					typeDef.a(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			typeDef.a(Schema.Datatype
						.valueOf((int)element.g(mc).getValueAsInt32()));

			t constraintElement = element.g(mj);
			if (!constraintElement.isNull()) {
				typeDef.a(
								d((y) constraintElement));
			}

			t propertiesElement = element.g(mk);
			int numProperties = propertiesElement.numValues(); 
			for (int p = 0; p < numProperties; ++p) {
				t property = propertiesElement.K(p);
				typeDef.setProperty(
								property.g(lk).getValueAsString(),
								property.g(me).getValueAsString());
			}

			return typeDef;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Builds one enumerator. Only the first entry of its "value" element is used, and that entry's
	 * datatype is recorded with it.
	 */
	private static j f(t element)
		throws IllegalStateException 
	{
		try {
			j enumerator = new j();
			enumerator.c(Name.getName(element
							   .g(lk).getValueAsString()));

			t statusElement = element.g(md);
			try {
				if (!statusElement.isNull()) {
					enumerator
						.a(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}
			enumerator.setDescription(element.g
										(ba).getValueAsString());

			t valueElement =
				element.g(me).I(0);
			enumerator.setValue(valueElement.R());
			enumerator.a(valueElement.datatype());

			return enumerator;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Builds one enumerator per value of the given array element. The result has the same length
	 * and order, and is empty for an empty array.
	 */
	private static j[] g(t element)
			throws IllegalStateException {
		j[] enumerators = new j[element.numValues()];
		try {
			int numValues = element.numValues();
			for (int i = 0; i < numValues; ++i) {
				enumerators[i] =
					f(element.K(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
		return enumerators;
	}

	/**
	 * Builds an enumeration from the "constant" list of a constraint reference's value.
	 */
	private static k b(y element)
	  throws IllegalStateException {
	
		k enumType = new k();
		try {
			enumType.c(Name.getName(element
							   .g(lk).getValueAsString()));
			enumType.a(Schema.Datatype
							.valueOf((int)element.g(mc).getValueAsInt32()));

			t statusElement = element.g(md);
			try {
				if (!statusElement.isNull()) {
					enumType.a(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}
			enumType.setDescription(
						element.g(ba).getValueAsString());

			enumType.a(
						g(element.g(ml)));

			return enumType;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Builds a constraint reference from its "type" string and its "value" enumeration.
	 */
	private static l c(y element)
			throws IllegalStateException {
		try {
			return new l(
						Name.getName(element.g(mc).getValueAsString()),
							b((y) element.g(me)));
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Only the first child of the constraint element is read. Each of its values becomes one
	 * reference.
	 */
	private static m d(y element)
		throws IllegalStateException 
	{
		try {
			t child = element.I(0);
			l[] references = new l[child.numValues()];
			for (int i = 0; i < references.length; ++i) {
				references[i] = c((y)
													child.K(i));
			}
			return new m(references);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * A missing occurrence count means 1, and "unbounded" in any letter case means -1. Anything
	 * else must parse as an int, so "3" gives 3, while "many" throws NumberFormatException, which
	 * the caller rethrows as IllegalStateException.
	 */
	private static int u(String occurs) {
		if (occurs == null) {
			return 1;
		}
		if (occurs.compareToIgnoreCase("unbounded") == 0) {
			return -1;
		}

		return Integer.parseInt(occurs);
	}

	/**
	 * index is the element's position in its parent list and serves as its id when none is given.
	 * For example, the third element without an "id" gets 2.
	 */
	private static ag a
								(y element, int index)
		throws IllegalStateException
	{
		try {
			ag elementDef = new ag();

			elementDef.c(Name.getName(element
							   .g(lk).getValueAsString()));

			t idElement = element.g(mm);
			if (idElement.isNull()) {
				elementDef.setID(index);
			} else {
				elementDef.setID(idElement.getValueAsInt32());
			}
			elementDef.setDescription(
					element.g(ba).getValueAsString());
			elementDef.p(
					element.g(mc).getValueAsString());

			t minOccursElement = element.g(mn);
			if (!minOccursElement.isNull()) {
				elementDef.ai(u(
							minOccursElement.getValueAsString()));
			}

			t maxOccursElement = element.g(mo);
			if (!maxOccursElement.isNull()) {
				elementDef.ah(u(
							maxOccursElement.getValueAsString()));
			}

			t statusElement = element.g(md);
			try {
				if (!statusElement.isNull()) {
					elementDef.a(Schema.Status
						.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			t alternateIdElement = element.g(mp);
			if (!alternateIdElement.isNull()) {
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
				elementDef.a(ids);
			}

			t alternateNameElement =
								element.g(mq);
			if (!alternateNameElement.isNull()) {
				ArrayList<Name> list = new ArrayList<Name>();
				int numValues = alternateNameElement.numValues();
				for (int i1 = 0; i1 < numValues; ++i1) {
					list.add(Name.getName(alternateNameElement.getValueAsString(i1)));
				}
				elementDef.a(list.toArray(new Name[list.size()]));
			}

			// hasElement is checked first, because the nillable field may be absent from the
			// element's definition altogether.
			if (element.hasElement(mr)) {
				t nillableElement = element.g(mr);
				if (!nillableElement.isNull()) {
					elementDef.d(nillableElement.getValueAsBool());
				}
			}

			return elementDef;
		} catch (Exception e) {
				throw new IllegalStateException(e.getMessage());
		}
	}

	private static ag[] a(u array)
		throws InvalidConversionException, IndexOutOfBoundsException,
			   NotFoundException, IllegalStateException 
	{
		assert(array.isArray() == true);
		// Positions start at 0 and follow document order, which matters for elements that take
		// their id from their position.
		ag[] elementDefs = new ag[array.numValues()];
		for (int i = 0; i < elementDefs.length; ++i) {
			elementDefs[i] = ServiceDefinitionParser
						.a((y) array.K(i), i);
		}
		return elementDefs;
	}

	private static ai e(y element) throws IllegalStateException
	{
		return a(element, false);
	}

	private static ai f(y element) throws IllegalStateException
	{
		return a(element, true);
	}

	private static ai g(y element) throws IllegalStateException
	{
		try {
			k enumType = new k();
			enumType.c(Name.getName(element.g(lk).getValueAsString()));
			enumType.a(Schema.Datatype.valueOf((int)element.g(mc).getValueAsInt32()));

			t statusElement = element.g(md);
			try {
				if (!statusElement.isNull()) {
					enumType.a(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			enumType.setDescription(element.g(ba).getValueAsString());
			enumType.a(g(element.g(ms)));

			return new ai(enumType);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * The datatype is fixed as CHOICE or SEQUENCE before the other fields are read. Member
	 * elements are parsed last.
	 */
	private static ai a(y element, boolean isChoice)  throws IllegalStateException
	{
		try {
			ai typeDef = new ai();
			if (isChoice) {
				typeDef.a(Schema.Datatype.CHOICE);
			} else {
				typeDef.a(Schema.Datatype.SEQUENCE);
			}

			typeDef.c(Name.getName(element.g(lk).getValueAsString()));
			typeDef.setDescription(element.g(ba).getValueAsString());

			t statusElement = element.g(md);
			try {
				if (!statusElement.isNull()) {
					typeDef.a(Schema.Status.valueOf(statusElement.getValueAsInt32()));
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing
			}

			t constraintElement = element.g(mj);
			if (!constraintElement.isNull()) {
				typeDef.a(d((y) constraintElement));
			}

			t propertiesElement = element.g(mk);
			int numProperties = propertiesElement.numValues(); 
			for (int p = 0; p < numProperties; ++p) {
				t property = propertiesElement.K(p);
				typeDef.setProperty(property.g(lk).getValueAsString(),
									property.g(me).getValueAsString());
			}

			typeDef.a(a(
								(u) element.g(mt)));
			return typeDef;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
