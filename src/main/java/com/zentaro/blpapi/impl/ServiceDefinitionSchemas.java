/*
 * Builds, once at class load, a fixed tree of element and type definitions for ServiceDefinition
 * messages, and hands out its root and its schema element. The root element wraps the
 * ServiceDefinition sequence type, which nests the Service and Schema types and their sub-types.
 * Each create method returns one TypeDefinition built from ElementDefinition factories, and calls
 * further create methods for complex children. Inside every builder a local counter pos numbers
 * the children 0, 1, 2 in declaration order, so inserting or reordering an element shifts the
 * positions of all that follow. getSchemaElement resolves the schema child lazily from the root's
 * type.
 */
package com.zentaro.blpapi.impl;

// Element and type definitions describing ServiceDefinition messages
public class ServiceDefinitionSchemas {
    /**
     * Built eagerly during class initialization, so the whole definition tree exists before either
     * getter can return. It is the single top-level element and sits at position 0.
     */
    private static ElementDefinition serviceDefinitionElement = ElementDefinition.createComplexElement(
                        "ServiceDefinition",
                        0,
                        createServiceDefinitionType());

    /**
     * Returns the same shared instance on every call, so any change made through it is seen by
     * every caller.
     */
    public static ElementDefinition getServiceDefinitionElement() {
        return serviceDefinitionElement;
    }

    /**
     * Stays null until the first getSchemaElement call fills it.
     */
    private static ElementDefinition schemaElement = null;

    public static ElementDefinition getSchemaElement() {
        // The first call looks up the child named schema in the ServiceDefinition type and stores
        // it, and later calls return the stored value. If findElement gave null, the lookup would
        // run again on every call.
        if (schemaElement == null) {
            schemaElement = serviceDefinitionElement.getTypeDefinition().findElement("schema");
        }
        return schemaElement;
    }
    
    /**
     * Positions come out as name 0, version 1, service 2, schema 3, deprecated 4. Only name and
     * version are required strings; service may be absent or repeat, and deprecated is an optional
     * boolean.
     */
    private static TypeDefinition createServiceDefinitionType() {
        // pos++ passes the current value and then increments, so the first child gets 0 and each
        // later one gets the next number; every builder below follows the same pattern.
        int pos = 0;
        // Building this type runs every other builder through createServiceType and
        // createSchemaType. The calls form no cycle, so eager construction ends; a builder that
        // reached itself, directly or through others, would recurse until the stack overflowed.
        return TypeDefinition.createSequenceType(
                "ServiceDefinition",
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createRequiredStringElement("version", pos++),
                ElementDefinition.createComplexElement(
                        "service",
                        pos++,
                        createServiceType(),
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement("schema", pos++, createSchemaType()),
                ElementDefinition.createBooleanElement(
                        "deprecated",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional));
    }

    /**
     * The Service type has twenty-one children, numbered 0 to 20. name at 0 is the only required
     * string. publisherSupportsRecap and authoritativeSourceSupportsRecap, at 16 and 17, are the
     * only other required entries. operation, event and property, at 4, 5 and 6, are optional
     * arrays built from their own types.
     */
    private static TypeDefinition createServiceType() {
        int pos = 0;
        // defaultServiceId is declared Int64, while recapEventId, SubscriberResolutionServiceId
        // and PublisherResolutionServiceId are Int32. The two resolution service id names start
        // with a capital letter, unlike their neighbours.
        return TypeDefinition.createSequenceType(
                "Service",
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createStringElement(
                        "version",
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "authorizationService",
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "description", 
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createComplexElement(
                        "operation", 
                        pos++, 
                        createOperationType(),
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement(
                        "event", 
                        pos++, 
                        createEventType(),
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement(
                        "property", 
                        pos++, 
                        createPropertyType(),
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createInt64Element(
                        "defaultServiceId",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "resolutionService",
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createBooleanElement(
                        "initialValueSupported",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "subscriptionDataCachingScheme",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt32Element(
                        "recapEventId",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "wildCardSubscriptionSupport",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "serviceVisibility",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "publisherType",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "contributionPricingSource",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createRequiredBooleanElement("publisherSupportsRecap", pos++),
                ElementDefinition.createRequiredBooleanElement("authoritativeSourceSupportsRecap", pos++),
                ElementDefinition.createInt32Element(
                        "SubscriberResolutionServiceId",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "publisherSubType",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt32Element(
                        "PublisherResolutionServiceId",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional));
    }

    /**
     * Event layout: name 0 and eventType 2 are required strings, and status 1 and description 3
     * are optional. eventId at 4 is an optional Int32 array, so one event entry can list several
     * ids, and property at 5 reuses the Property type.
     */
    private static TypeDefinition createEventType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "Event",
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createInt32Element(
                        "status",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createRequiredStringElement("eventType", pos++),
                ElementDefinition.createStringElement(
                        "description",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt32Element(
                        "eventId",
                        pos++,
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement(
                        "property",
                        pos++,
                        createPropertyType(),
                        ElementDefinition.ElementOccurrence.OptionalArray));
    }

    /**
     * Operation layout: name 0 and request 4 are the only required entries. responseSelection at 7
     * is the only repeating child, while response at 6 is a single optional string. status,
     * serviceId, maxPivotElementsPerRequest and timeout are Int32 values, and
     * isAuthorizationRequest at 8 is an optional boolean.
     */
    private static TypeDefinition createOperationType() {
        int pos = 0;
        return  TypeDefinition.createSequenceType(
            "Operation",
            ElementDefinition.createRequiredStringElement("name", pos++),
            ElementDefinition.createInt32Element(
                "status",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createInt32Element(
                "serviceId",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createStringElement(
                "description",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createRequiredStringElement("request", pos++),
            ElementDefinition.createStringElement(
                "requestSelection",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createStringElement(
                "response",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createStringElement(
                "responseSelection",
                pos++,
                ElementDefinition.ElementOccurrence.OptionalArray),
            ElementDefinition.createBooleanElement(
                "isAuthorizationRequest",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createStringElement(
                "pivotElementName",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createInt32Element(
                "maxPivotElementsPerRequest",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createInt32Element(
                "timeout",
                pos++,
                ElementDefinition.ElementOccurrence.Optional));
    }

    /**
     * Schema layout: every child is optional, including name and version at 0 and 1. The four type
     * collections simpleType, sequenceType, choiceType and enumerationType, at 2 to 5, are
     * optional arrays, so a schema with none of them still fits this definition.
     */
    private static TypeDefinition createSchemaType() {
        int pos = 0;
        // sequenceType and choiceType come from the same builder with a different flag, and the
        // flag changes only the type name.
        return  TypeDefinition.createSequenceType(
            "Schema",
            ElementDefinition.createStringElement(
                "name",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createStringElement(
                "version",
                pos++,
                ElementDefinition.ElementOccurrence.Optional),
            ElementDefinition.createComplexElement(
                "simpleType",
                pos++,
                createSimpleType(),
                ElementDefinition.ElementOccurrence.OptionalArray),
            ElementDefinition.createComplexElement(
                "sequenceType",
                pos++,
                createSequenceOrChoiceType(false),
                ElementDefinition.ElementOccurrence.OptionalArray),
            ElementDefinition.createComplexElement(
                "choiceType",
                pos++,
                createSequenceOrChoiceType(true),
                ElementDefinition.ElementOccurrence.OptionalArray),
            ElementDefinition.createComplexElement (
                "enumerationType", 
                pos++, 
                createEnumerationType(),
                ElementDefinition.ElementOccurrence.OptionalArray));
    }

    /**
     * EnumerationType: name 0 is required, status 1 and description 3 are optional, and type at 2
     * is made by createTypeElement. enumerator at 4 is the only child in these builders marked
     * RequiredArray, and its entries reuse the Constant type.
     */
    private static TypeDefinition createEnumerationType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "EnumerationType", 
                ElementDefinition.createRequiredStringElement("name", pos++), 
                ElementDefinition.createInt32Element(
                        "status", pos++, ElementDefinition.ElementOccurrence.Optional), 
                    ElementDefinition.createTypeElement(
                            "type", pos++), 
                    ElementDefinition.createStringElement(
                        "description", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional), 
                    ElementDefinition.createComplexElement(
                            "enumerator", 
                            pos++, 
                            createConstantType(),
                            ElementDefinition.ElementOccurrence.RequiredArray));
    }

    /**
     * SimpleType: here type at 2 is an optional Int32. Elsewhere type is made by createTypeElement
     * in EnumerationType and ConstantsList, and is a required string in Element and Constraint.
     * constraint at 5 is a single optional ConstraintsList rather than an array; the repetition
     * lives inside that list.
     */
    private static TypeDefinition createSimpleType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "SimpleType",
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createInt32Element("status", pos++, ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt32Element("type", pos++, ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "description",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createComplexElement(
                        "property",
                        pos++,
                        createPropertyType(),
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement(
                        "constraint",
                        pos++,
                        createConstraintsListType(),
                        ElementDefinition.ElementOccurrence.Optional));
    }
    
    /**
     * Wrapper sequence with one child, constraint at position 0, which is an optional array.
     * SimpleType and the sequence/choice builder both point their single constraint element at
     * this type.
     */
    private static TypeDefinition createConstraintsListType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "ConstraintsList",
                ElementDefinition.createComplexElement(
                        "constraint", 
                        pos++, 
                        createConstraintType(), 
                        ElementDefinition.ElementOccurrence.OptionalArray));
    }

    /**
     * Constraint holds a required type string at 0 and a value at 1 whose type is a full
     * ConstantsList, so each constraint carries a named list of constants. This is where the
     * SimpleType branch goes on to ConstantsList, then Constant, then ConstantValue.
     */
    private static TypeDefinition createConstraintType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "Constraint",
                ElementDefinition.createRequiredStringElement("type", pos++),
                ElementDefinition.createComplexElement("value", pos++, createConstantsListType()));
    }

    /**
     * Has the same first four children as EnumerationType: name, status, type and description at 0
     * to 3. It differs only at position 4, where the array is named constant instead of enumerator
     * and is OptionalArray instead of RequiredArray.
     */
    private static TypeDefinition createConstantsListType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "ConstantsList",
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createInt32Element(
                        "status", pos++, ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createTypeElement("type", pos++),
                ElementDefinition.createStringElement(
                        "description", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createComplexElement(
                        "constant",
                        pos++,
                        createConstantType(),
                        ElementDefinition.ElementOccurrence.OptionalArray));
    }

    /**
     * Constant: a required name at 0, optional status and description at 1 and 2, and value at 3
     * holding a ConstantValue. Both EnumerationType and ConstantsList call this builder, each
     * through its own call.
     */
    private static TypeDefinition createConstantType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "Constant",
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createInt32Element(
                        "status",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "description",
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createComplexElement("value", pos++, createConstantValueType()));
    }

    /**
     * Unlike every other builder here, this one uses createChoiceType, with ten alternatives from
     * Boolean at 0 to Time at 9. Boolean is created with createRequiredBooleanElement, while the
     * other nine are created as Optional.
     */
    private static TypeDefinition createConstantValueType() {
        int pos = 0;
        return TypeDefinition.createChoiceType(
                "ConstantValue",
                ElementDefinition.createRequiredBooleanElement("Boolean", pos++),
                ElementDefinition.createCharElement(
                        "Char", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createDateElement(
                        "Date", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createDatetimeElement(
                        "Datetime", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createFloat32Element(
                        "Float32", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createFloat64Element(
                        "Float64", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt32Element(
                        "Int32", 
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt64Element(
                        "Int64", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "String", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createTimeElement(
                        "Time", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional));
    }

    /**
     * Both flag values build a sequence type with identical children; isChoice only picks the
     * name, ChoiceType for true and SequenceType for false. The children describe a user-defined
     * type: name, status, description, a property array, an element array of Element entries, and
     * one optional ConstraintsList at position 5.
     */
    private static TypeDefinition createSequenceOrChoiceType(boolean isChoice) {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                isChoice ? "ChoiceType" : "SequenceType", 
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createInt32Element("status", pos++, ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                      "description", pos++, ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createComplexElement(
                        "property",
                        pos++,
                        createPropertyType(),
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement(
                        "element",
                        pos++,
                        createElementType(),
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement(
                        "constraint",
                        pos++,
                        createConstraintsListType(), 
                        ElementDefinition.ElementOccurrence.Optional));
    }

    /**
     * Element describes one field of a sequence or choice type. name 0 and type 2 are required
     * strings. minOccurs and maxOccurs, at 3 and 4, are optional strings rather than numbers.
     * alternateId and alternateName, at 7 and 8, are optional arrays, and deprecated 10 and
     * nillable 11 are optional booleans.
     */
    private static TypeDefinition createElementType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "Element",
                ElementDefinition.createRequiredStringElement("name", pos++),
                ElementDefinition.createInt32Element("id", pos++, ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createRequiredStringElement("type", pos++),
                ElementDefinition.createStringElement(
                        "minOccurs", 
                        pos++, 
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                      "maxOccurs", 
                      pos++, 
                      ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt32Element(
                        "status", 
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createStringElement(
                        "description", 
                        pos++,
                        ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createInt32Element(
                        "alternateId",
                        pos++,
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createStringElement(
                        "alternateName",
                        pos++,
                        ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createComplexElement(
                      "property", pos++, createPropertyType(), ElementDefinition.ElementOccurrence.OptionalArray),
                ElementDefinition.createBooleanElement(
                      "deprecated", pos++, ElementDefinition.ElementOccurrence.Optional),
                ElementDefinition.createBooleanElement(
                      "nillable", pos++, ElementDefinition.ElementOccurrence.Optional));
    }

    /**
     * Leaf type: a name/value pair of two required strings at positions 0 and 1, with no further
     * nesting. Because of this, Service, Event, SimpleType, the sequence/choice builder and
     * Element can all reuse it without recursion.
     */
    private static TypeDefinition createPropertyType() {
        int pos = 0;
        return TypeDefinition.createSequenceType(
                "Property", ElementDefinition.createRequiredStringElement("name", pos++), ElementDefinition.createRequiredStringElement("value", pos++));
    }
}
