/*
 * Builds the status and admin messages the library hands to applications by creating elements from
 * admin schema definitions. Each public factory asks the SessionContext for the type definition of
 * an event category such as SessionStatusEvents. A private builder then picks the named element
 * inside it, creates an ElementImpl through ElementFactory, fills reason, server, topic or other
 * fields, and wraps it in a MessageImpl, sometimes inside a single-message InternalEvent from
 * EventFactory. createAdminEvent relies on the admin schema being in the shared schemaCache, which
 * ensureAdminSchema loads on demand. Many field-setting failures are only logged at FINE, so a
 * returned message can lack fields.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.QualifiedTopic;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static members, so it is never instantiated for its state; all methods share the
 * static schemaCache and logger.
 */
public class AdminEventsUtil {
    // Extractor that maps Strings into EventTypes.
    public static final class EventTypeLookup {
        /**
         * Filled only by the static block that follows, with 18 keys for 9 event types; the shown
         * code never changes it afterwards, and lookups match the key string exactly, including
         * case.
         */
        static final java.util.HashMap<String, Event.EventType> eventTypesByKey = new java.util.HashMap<String, Event.EventType>();
        static {
            eventTypesByKey.put("1", Event.EventType.ADMIN);
            eventTypesByKey.put("AdminEvents", Event.EventType.ADMIN);
            eventTypesByKey.put("2", Event.EventType.SESSION_STATUS);
            eventTypesByKey.put("SessionStatusEvents", Event.EventType.SESSION_STATUS);
            eventTypesByKey.put("3", Event.EventType.SUBSCRIPTION_STATUS);
            eventTypesByKey.put("SubscriptionStatusEvents", Event.EventType.SUBSCRIPTION_STATUS);
            eventTypesByKey.put("4", Event.EventType.REQUEST_STATUS);
            eventTypesByKey.put("RequestStatusEvents", Event.EventType.REQUEST_STATUS);
            eventTypesByKey.put("9", Event.EventType.SERVICE_STATUS);
            eventTypesByKey.put("ServiceStatusEvents", Event.EventType.SERVICE_STATUS);
            eventTypesByKey.put("11", Event.EventType.AUTHORIZATION_STATUS);
            eventTypesByKey.put("AuthorizationEvents", Event.EventType.AUTHORIZATION_STATUS);
            eventTypesByKey.put("12", Event.EventType.RESOLUTION_STATUS);
            eventTypesByKey.put("ResolutionStatusEvents", Event.EventType.RESOLUTION_STATUS);
            eventTypesByKey.put("13", Event.EventType.TOPIC_STATUS);
            eventTypesByKey.put("TopicStatusEvents", Event.EventType.TOPIC_STATUS);
            eventTypesByKey.put("14", Event.EventType.TOKEN_STATUS);
            eventTypesByKey.put("TokenStatusEvents", Event.EventType.TOKEN_STATUS);
        }
        
        /**
         * Resolves a key with one map lookup, for example "13" or "TopicStatusEvents" both give
         * TOPIC_STATUS. A key that is absent, such as "5" (the numeric keys skip 5 to 8 and 10),
         * or a null key makes get return null, and that is turned into an IllegalArgumentException
         * instead of a null result.
         */
        static Event.EventType toEventType(String key) {
            Event.EventType ret = eventTypesByKey.get(key);
            if (ret != null) {
                return ret;
            } else {
                throw new IllegalArgumentException("argument must be a valid EventType");
            }        
        }
    
    }


    /**
     * Category names: each is passed to SessionContext.getTypeDefinition to select the type whose
     * elements are the individual messages of that category.
     */
    private final static Name ADMIN_EVENTS_NAME = Name
            .getName("AdminEvents");
    private final static Name SUBSCRIPTION_STATUS_EVENTS_NAME = Name
            .getName("SubscriptionStatusEvents");
    private final static Name SESSION_STATUS_EVENTS_NAME = Name
            .getName("SessionStatusEvents");
    private final static Name SERVICE_STATUS_EVENTS_NAME = Name
            .getName("ServiceStatusEvents");
    private final static Name REQUEST_STATUS_EVENTS_NAME = Name
            .getName("RequestStatusEvents");
    private final static Name AUTHORIZATION_EVENTS_NAME = Name
            .getName("AuthorizationEvents");
    private final static Name TOKEN_STATUS_EVENTS_NAME = Name
            .getName("TokenStatusEvents");
    private final static Name TOPIC_STATUS_EVENTS_NAME = Name
            .getName("TopicStatusEvents");
    private final static Name RESOLUTION_STATUS_EVENTS_NAME = Name
            .getName("ResolutionStatusEvents");

    /**
     * Names for building a PermissionRequest: the operation type, its topics array and its
     * optional scalar fields.
     */
    private final static Name PERMISSION_REQUEST_OPERATION_NAME = Name
            .getName("PermissionRequestOperation");
    private final static Name TOPICS_NAME = Name
            .getName("topics");
    private final static Name UUID_NAME = Name
    		.getName("uuid");
    private final static Name APPLICATION_ID_NAME = Name
    		.getName("applicationId");
    private final static Name SEAT_TYPE_NAME = Name
    		.getName("seatType");
    private final static Name USER_NAME = Name
    		.getName("userName");
    private final static Name APP_NAME = Name
    		.getName("appName");
    /**
     * Same text as SERVICE_NAME further down; this constant is used only for the permission
     * request field.
     */
    private final static Name REQUEST_SERVICE_NAME = Name
    		.getName("serviceName");
    private final static Name DEVICE_ADDRESS = Name
    		.getName("deviceAddress");
    private final static Name PERMISSION_REQUEST_NAME = Name
    		.getName("PermissionRequest");

    /**
     * Element names looked up inside a category type, plus the field names that the resolution,
     * topic and service availability builders fill.
     */
    private final static Name RESOLUTION_SUCCESS_NAME = Name
            .getName("ResolutionSuccess");
    private final static Name RESOLUTION_FAILURE_NAME = Name
            .getName("ResolutionFailure");
    private final static Name SERVICE_AVAILABILITY_INFO_NAME = Name
    	   .getName("ServiceAvailabilityInfo");
    private final static Name TOPIC_CREATE_FAILURE_NAME = Name
    	    .getName("TopicCreateFailure");    
    private final static Name RESOLVED_TOPIC_NAME = Name
            .getName("resolvedTopic");
    private final static Name TOPIC_NAME = Name
            .getName("topic");
    /**
     * Used for the serviceName field of service status and service availability messages.
     */
    private final static Name SERVICE_NAME = Name
    		.getName("serviceName");
    private final static Name SERVERS_NAME = Name
    		.getName("servers");

    
    /**
     * Name and version of the admin schema. ensureAdminSchema checks and registers this exact id,
     * while getAdminSchema looks up only the name.
     */
    private final static ServiceDefinitionId ADMIN_SCHEMA_ID = 
    		new ServiceDefinitionId("blp.admin","1.0.5.7");
    /**
     * Field names inside the reason sub-element written by setErrorInfo, followed by the
     * subscription, data-loss and resubscription field names.
     */
    private final static Name SERVER_NAME = Name.getName("server");
    private final static Name REASON_NAME = Name.getName("reason");
    private final static Name ERROR_SOURCE_NAME = Name.getName("source");
    private final static Name ERROR_CODE_NAME = Name.getName("errorCode");
    private final static Name DESCRIPTION_NAME = Name.getName("description");
    private final static Name CATEGORY_NAME = Name.getName("category");
    private final static Name SUBCATEGORY_NAME = Name.getName("subcategory");
    private final static Name TOKEN_NAME = Name.getName("token");
    private final static Name SUBSCRIPTION_STARTED_NAME = Name.getName("SubscriptionStarted");
    private final static Name SUBSCRIPTION_FAILURE_NAME = Name.getName("SubscriptionFailure");
    private final static Name EXCEPTIONS_NAME = Name.getName("exceptions");
    private final static Name FAILURE_DETAILS_NAME = Name.getName("failureDetails");
    private final static Name FIELD_ID_NAME = Name.getName("fieldId");
    private final static Name DATA_LOSS_NAME = Name.getName("DataLoss");    
    private final static Name ID_NAME = Name.getName("id");
    /**
     * Same text as ERROR_SOURCE_NAME, but it is set on the root of a DataLoss message, not inside
     * its reason element.
     */
    private final static Name DATA_LOSS_SOURCE_NAME = Name.getName("source");
    private final static Name NUM_MESSAGES_DROPPED_NAME = Name.getName("numMessagesDropped");
    private final static Name RESUBSCRIPTION_ID = Name.getName("resubscriptionId");

    /**
     * Process-wide ServiceDefinitionManager singleton, read and written by every static method
     * here.
     */
    private static ServiceDefinitionManager schemaCache = 
    				ServiceDefinitionManager.getInstance();
        
    /**
     * Returns the latest definition registered under the schema name alone, so a different
     * registered version can be returned instead of the one named by ADMIN_SCHEMA_ID.
     */
    public static ServiceSettingsMap getAdminSchema() {
    	return schemaCache.getLatestDefinition(ADMIN_SCHEMA_ID.getName());
    }

    /**
     * Ensures the admin schema is registered with the schema cache, loading it if it is missing.
     *
     * @return {@code false} if the admin schema could not be loaded.
     */
    public static boolean ensureAdminSchema() {
        // Looks up by full id, name and version, so a schema registered only under another version
        // still triggers a load.
        if (schemaCache.getDefinition(ADMIN_SCHEMA_ID) == null) {
            ServiceSettingsMap def = ServiceDefinitionResourceLoader.loadServiceDefinition(ADMIN_SCHEMA_ID);
            // A failed load leaves the cache unchanged, so a later call will try the load again.
            if (def == null) {
                logger.warning("Failed to load admin schema");
                return false;
            }
             // Registration happens only after a non-null load, so the cache never gets a null
             // definition from this method.
             schemaCache.register(ADMIN_SCHEMA_ID, def); 
        }
        return true;
    }


  
    /**
     * Takes its SessionContext from the admin schema definition, so the schema must already be
     * registered, for example through ensureAdminSchema.
     */
    public static InternalEvent createAdminEvent(Name adminEvent) {
    	return createAdminEventFor(getAdminSchema().getSession(), adminEvent);
    }

    /**
     * Produces an ADMIN event with no correlation id or topic. buildEvent goes through
     * buildMessageWithId, so the element is created with the flag set to true.
     */
    public static InternalEvent createAdminEventFor(SessionContext sessionContext, Name adminEvent) {
        return buildEvent(adminEvent,
                          Event.EventType.ADMIN,
                          sessionContext.getTypeDefinition(ADMIN_EVENTS_NAME),
                          null, null);
    }

    /**
     * Adds the server field set from address.toString(). The address must not be null:
     * setServerInfo catches only NotFoundException and InvalidConversionException, so the
     * NullPointerException from a null address reaches the caller.
     */
    public static InternalEvent createSessionStatusEventWithAddress(SessionContext sessionContext,
                                                            Name status,
                                                            InetSocketAddress address) {
        return buildSessionEvent(status,
                          Event.EventType.SESSION_STATUS,
                          sessionContext.getTypeDefinition(SESSION_STATUS_EVENTS_NAME),
                          address);
    }

    /**
     * Plain session status event: no server field, no correlation id and no topic.
     */
    public static InternalEvent createSessionStatusEvent(SessionContext sessionContext,
                                                 Name status) {
        return buildEvent(status,
                          Event.EventType.SESSION_STATUS,
                          sessionContext.getTypeDefinition(SESSION_STATUS_EVENTS_NAME),
                          null, null);
    }

    /**
     * Session status event whose reason element carries the given source, code, category,
     * description and subcategory; the event has no correlation id or topic.
     */
    public static InternalEvent createSessionStatusEventWithError(SessionContext sessionContext,
                                                          Name status,
                                                          String source,
                                                          int errorCode,
                                                          String category,
                                                          String description,
                                                          String subCategory) {
        return buildEventWithError(status,
                                   Event.EventType.SESSION_STATUS,
                                   sessionContext.getTypeDefinition(SESSION_STATUS_EVENTS_NAME),
                                   source, errorCode, category, description, subCategory,
                                   null, null);
    }

    /**
     * Returns a bare MessageImpl rather than an event. It is null when the category definition is
     * missing or when status is not an element of SubscriptionStatusEvents.
     */
    public static MessageImpl createSubscriptionStatusEventWithError(SessionContext sessionContext,
    														 Name status,
                                                             String source,
                                                             int errorCode,
                                                             String category,
                                                             String description,
                                                             String subcategory,
                                                             CorrelationID correlationID,
                                                             String topic) {
    	return buildErrorMessage(status,
			                sessionContext.getTypeDefinition(SUBSCRIPTION_STATUS_EVENTS_NAME),
			                source, errorCode, category, description, subcategory,
			                correlationID, topic);
    }

    /**
     * Builds the message with the false flag, then fills the sequence number and topic. status
     * must name an element of TopicStatusEvents: otherwise the builder returns null and the
     * getElement call below throws NullPointerException.
     */
    public static MessageImpl createTopicStatusEvent(SessionContext sessionContext,
                                                     Name status,
                                                     CorrelationID correlationID,
                                                     Long sequenceNumber,
                                                     FullTopic topic)

    {

        MessageImpl message = buildMessageWithoutFlag(
                                       status,
                                       sessionContext.getTypeDefinition(TOPIC_STATUS_EVENTS_NAME),
                                       correlationID, 
                                       null);

        // The boxed Long lets a caller leave the sequence number unset, as distinct from passing
        // 0.
        if (sequenceNumber != null) {
            message.setSequenceNumber(sequenceNumber);
        }
        Element topicElement = message.getElement(TOPIC_NAME);
        // The topic element gets the FullTopic's string form, not the object.
        topicElement.setValue(topic.toString());

        return message;
    }

    /**
     * Always builds a ResolutionSuccess message and stores the resolved topic's string form in
     * resolvedTopic.
     */
    public static MessageImpl createResolutionSuccessEvent(SessionContext sessionContext,
                                                       CorrelationID correlationID,
                                                       QualifiedTopic resolvedTopic)

    {
        MessageImpl message = buildMessageWithoutFlag(
                                      RESOLUTION_SUCCESS_NAME,
                                      sessionContext.getTypeDefinition(RESOLUTION_STATUS_EVENTS_NAME),
                                      correlationID, null);
        Element topicElem = message.getElement(RESOLVED_TOPIC_NAME);
        topicElem.setValue(resolvedTopic.toString());

        return message;
    }

    /**
     * Maps the Result onto the reason element, with the Result's detail going to the subcategory
     * field. The null check skips this filling when the definition or element is missing, and the
     * null message is then returned.
     */
    public static MessageImpl createResolutionFailureEvent(SessionContext sessionContext,
                                                       CorrelationID correlationID,
                                                       Result result) {

        MessageImpl message = buildMessageWithoutFlag(
                                      RESOLUTION_FAILURE_NAME,
                                      sessionContext.getTypeDefinition(RESOLUTION_STATUS_EVENTS_NAME),
                                      correlationID, null);
        if (null != message) {
            ElementImpl msg = message.getElementRoot();
            setErrorInfo(msg, 
                         result.getSource(), 
                         result.getResultCode(), 
                         result.getCategory(), 
                         result.getDescription(), 
                         result.getDetail());
        }
        return message;
    }
    
    /**
     * Fixes the message name to TopicCreateFailure and leaves the rest to
     * createTopicStatusEventWithError.
     */
    public static MessageImpl createTopicCreateFailureEvent(SessionContext sessionContext, 
    		CorrelationID correlationID, FullTopic fullTopic, Result result) {
    	return createTopicStatusEventWithError(sessionContext, 
    			TOPIC_CREATE_FAILURE_NAME, 
    			correlationID, 
    			fullTopic, 
    			result);
    		
    }
    
    /**
     * The caller chooses the TopicStatusEvents element by name. The reason fields are filled first
     * and then the topic string; both are skipped if the message could not be built.
     */
    public static MessageImpl createTopicStatusEventWithError(SessionContext sessionContext, 
    		Name name, CorrelationID correlationID, FullTopic fullTopic, Result result) {
    	MessageImpl message = buildMessageWithoutFlag(
                name,
                sessionContext.getTypeDefinition(TOPIC_STATUS_EVENTS_NAME),
                correlationID, null);
		if (null != message) {      
		    ElementImpl msg = message.getElementRoot();
		    setErrorInfo(msg, 
		                 result.getSource(), 
		                 result.getResultCode(), 
		                 result.getCategory(), 
		                 result.getDescription(), 
		                 result.getDetail());
		    
		    message.getElement(TOPIC_NAME).setValue(fullTopic.toString());	    
		}
		return message;
    }

    /**
     * Always builds a SubscriptionFailure message with the status's exceptions as failureDetails.
     * The error code falls back to status.getCode().toInt() when getErrorCode() is null: a status
     * with no error code and a code whose toInt() gives 7 yields errorCode 7. A null category
     * becomes "".
     */
    public static MessageImpl createSubscriptionStatusEvent(SessionContext sessionContext,
                                                     ResponseStatus status,
                                                     CorrelationID correlationID,
                                                     String topic) {
        return createSubscriptionFailureEvent(sessionContext,
                                       status.getSource(),
                                       (status.getErrorCode() != null) ? status.getErrorCode().intValue()
                                                                    : status.getCode().toInt(),
                                       (status.getCategory() != null) ? status.getCategory()
													       			: "",
									   status.getDescription(),
									   status.getSubcategory(),
									   status.getExceptions(),
									   correlationID,                                           
                                          topic);
    }

    /**
     * Same mapping as createSubscriptionStatusEvent, and it also passes resubscriptionId, which is
     * written only if the schema defines that field.
     */
    public static MessageImpl createSubscriptionStatusEventWithResubscriptionId(SessionContext sessionContext,
            ResponseStatus status,
            CorrelationID correlationID,
            String topic, 
            Integer resubscriptionId) {
    	return createSubscriptionFailureEvent(sessionContext,
                    status.getSource(),
                    (status.getErrorCode() != null) ? status.getErrorCode().intValue()
                                                     : status.getCode().toInt(),
                    (status.getCategory() != null) ? status.getCategory()
                                                    : "",
                    status.getDescription(),
                    status.getSubcategory(),
                    status.getExceptions(),
                    correlationID,                                           
                    topic, resubscriptionId);

    }

    /**
     * Builds a PermissionRequest message.
     */
    public static MessageImpl createPermissionRequestEvent(
				SessionContext sessionContext,
				List<FullTopic> topics,
				Integer uuid,
				Integer applicationId,
				Integer seatType,
				String userName,
				String appName,
				String serviceName,
				String deviceAddress,
				CorrelationID correlationID) {
        // Uses the PermissionRequest element of the PermissionRequestOperation type, built with
        // the false flag. The code below assumes the element exists, since a null message would
        // fail at the first asElement call.
        MessageImpl message = 
        	buildMessageWithoutFlag(
				PERMISSION_REQUEST_NAME,
                sessionContext.getTypeDefinition(PERMISSION_REQUEST_OPERATION_NAME),
    		    correlationID, 
    		    null);
        // Topics are appended in list order as strings; an empty list leaves the array empty.
        ElementImpl array = (ElementImpl) message.asElement().getElement(TOPICS_NAME);
        for (int i = 0; i < topics.size(); i++) {
            array.appendValue(topics.get(i).toString());
        }    
        // uuid is set without a try, so a failure to set it propagates to the caller, unlike the
        // optional fields below.
        if (uuid != null) {
        	message.asElement().setElement(UUID_NAME, uuid.intValue());
        }
        // Each remaining field is written only when non-null. A schema type lacking the field is
        // logged at FINE and the next field is still tried, so one missing field does not stop the
        // others.
        if (applicationId != null) {
        	try {
        		message.asElement().setElement(APPLICATION_ID_NAME, applicationId.intValue());
        	} catch (NotFoundException e) {
        		logger.log(Level.FINE, "Cannot set applicationId %1$s in ResolveRequest.", applicationId);
        	}
        }
        if (seatType != null) {
        	try {
        		message.asElement().setElement(SEAT_TYPE_NAME, seatType.intValue());
        	} catch (NotFoundException e) {
        		logger.log(Level.FINE, "Cannot set seatType %1$s in ResolveRequest.", seatType);
        	}
        }
		if (userName != null) {
			try {
				message.asElement().setElement(USER_NAME, userName);
			} catch (NotFoundException e) {
				logger.log(Level.FINE, "Cannot set userName %1$s in ResolveRequest.", userName);
			}
		}
		if (appName != null) {
			try {
				message.asElement().setElement(APP_NAME, appName);
			} catch (NotFoundException e) {
				logger.log(Level.FINE, "Cannot set appName %1$s in ResolveRequest.", appName);
			}
		}
	    if (serviceName != null) {
	        try {
	        	message.asElement().setElement(REQUEST_SERVICE_NAME, serviceName);
	        } catch (NotFoundException e) {
	        	logger.log(Level.FINE, "Cannot set serviceName %1$s in ResolveRequest.", serviceName);
	        }
	    }
	    if (deviceAddress != null) {
	        try {
	        	message.asElement().setElement(DEVICE_ADDRESS, deviceAddress);
	        } catch (NotFoundException e) {
	        	// Checks the log level first, so the logging call is skipped entirely when FINE is
	        	// disabled.
	        	if (logger.isLoggable(Level.FINE)) {
	        		logger.log(Level.FINE, "Cannot set deviceAddress %1$s in ResolveRequest.", deviceAddress);	        		
	        	}
	        }
	    }
    	return message;
    }
    
    // create data loss event for a list of correlationIds
    public static MessageImpl createDataLossEventForIds(SessionContext sessionContext,
    											 List<CorrelationID> correlationIds,
                                                 String id,
                                                 String source,
                                                 int   numMessagesDropped){
        // A single message carries the whole list of correlation ids, through the MessageImpl
        // constructor that takes a List.
        MessageImpl message = buildMessageForIdsWithoutFlag(
                                    DATA_LOSS_NAME,
                                    sessionContext.getTypeDefinition(ADMIN_EVENTS_NAME),
									correlationIds, null);
        // All three values are set in one try, so a failure on id leaves source and
        // numMessagesDropped unset. If the builder returned null, the NullPointerException is
        // caught here as a RuntimeException, logged, and null is returned.
        try {
            Element idElement = message.getElement(ID_NAME);
            idElement.setValue(id);

            Element sourceElement = message.getElement(DATA_LOSS_SOURCE_NAME);
            sourceElement.setValue(source);

            Element numOfLostTicksElem = message.getElement(NUM_MESSAGES_DROPPED_NAME);
            numOfLostTicksElem.setValue(numMessagesDropped);
        } catch (RuntimeException ex) {
            logger.log(Level.FINE,
                       "Failed to set values for %1$s when called with " 
                     + " id = %2$s, source = %3$s and ticksLostSize = %4$d",
                     new Object[] {
                     DATA_LOSS_NAME.toString(),
                     id,
                     source,
                     Integer.valueOf(numMessagesDropped)});
        }
        return message;
    }
    
    public static MessageImpl createDataLossEvent(SessionContext sessionContext,
					 CorrelationID correlationId,
                     String id,
                     String source,
                     int   numMessagesDropped){
    	// Wraps the single id in a one-element list so the list-based builder serves both cases.
    	List<CorrelationID> correlationIds = new ArrayList<CorrelationID>();
    	correlationIds.add(correlationId);
    	return createDataLossEventForIds(sessionContext, correlationIds, id, source, numMessagesDropped);
    }

    /**
     * Overload that passes a null resubscriptionId, so no resubscriptionId field is written.
     */
    public static MessageImpl createSubscriptionFailureEvent(SessionContext sessionContext,
                                                     String source,
                                                     int errorCode,
                                                     String category,
                                                     String description,
                                                     String subCategory,
                                                     ArrayList<FieldErrorInfo> fieldErrors,
                                                     CorrelationID correlationID,
                                                     String topic) {
    	return createSubscriptionFailureEvent(sessionContext, source,
    							errorCode, category, description,
    							subCategory, fieldErrors, correlationID,
    							topic, null);
    }

    public static MessageImpl createSubscriptionFailureEvent(SessionContext sessionContext,
            String source,
            int errorCode,
            String category,
            String description,
            String subCategory,
            ArrayList<FieldErrorInfo> fieldErrors,
            CorrelationID correlationID,
            String topic, 
            Integer resubscriptionId) {
    	
    	// Builds the SubscriptionFailure element with the flag set to true; getAdminElement
    	// returns null when the category type has no such element.
    	ElementImpl eventRoot = getAdminElement(SUBSCRIPTION_FAILURE_NAME,
    			sessionContext.getTypeDefinition(SUBSCRIPTION_STATUS_EVENTS_NAME));
        if (eventRoot != null) {
            // The top-level reason is written before the per-field details, so it is present even
            // if the detail loop fails.
            setErrorInfo(eventRoot, source, errorCode, category, description, subCategory);
      
            // A null or empty list leaves failureDetails untouched.
            if (fieldErrors != null) {
                try {
                    int size = fieldErrors.size();
                    if (size > 0) {                
                        // Each FieldErrorInfo becomes one appended array entry with an optional
                        // fieldId and its own reason sub-element. For example, two entries, the
                        // first without a field, give two children, and only the second has
                        // fieldId.
                        ElementImpl arrayContainer = eventRoot.getChildByName(FAILURE_DETAILS_NAME);

                        for(int i = 0; i < size; ++i) {
                            FieldErrorInfo fieldErrorInfo = fieldErrors.get(i); 
                            ElementImpl arrayEntry = arrayContainer.appendChild();
                    
                            if (fieldErrorInfo.getField() != null) {
                                arrayEntry.setString(FIELD_ID_NAME, fieldErrorInfo.getField());
                            }
                            ErrorInfo errorInfo = fieldErrorInfo.getErrorInfo(); 
                            setErrorInfo(arrayEntry, 
                                         errorInfo.getSource(), 
                                         errorInfo.getCode(), 
                                         errorInfo.getCategory(), 
                                         errorInfo.getMessage(), 
                                         errorInfo.getSubcategory()); 
                        }
                    }
                } catch (NotFoundException ex) {
                    logger.log(Level.FINE, "Failed to set exceptions", ex);
                } catch (IndexOutOfBoundsException ex) {
                    logger.log(Level.FINE, "Failed to set exceptions", ex);
                } catch (InvalidConversionException ex) {
                    logger.log(Level.FINE, "Failed to set exceptions", ex);
                }
            }

            if (resubscriptionId != null) {
                // Checking the type definition first avoids a set on an absent field; a schema
                // without resubscriptionId only logs a WARNING and the message is still built.
                if (eventRoot.getTypeImpl().hasElementDefinition(RESUBSCRIPTION_ID)) {
                    eventRoot.setInt32(RESUBSCRIPTION_ID, resubscriptionId.intValue());
                } else {
                    logger.log(Level.WARNING, "Admin schema does not have resubscriptionId");
                }
            }
            // The message takes the current wall-clock time in milliseconds and carries the topic
            // string.
            return new MessageImpl(eventRoot, correlationID, topic, null, System.currentTimeMillis());
       }
       return null;
   }
 
    /**
     * Overload with a null resubscriptionId.
     */
    public static MessageImpl createSubscriptionStartedEvent(SessionContext sessionContext,
            ResponseStatus status,
            CorrelationID correlationID,
            String topic) {
    	return createSubscriptionStartedEvent(sessionContext,
    			status,
    			correlationID,
    			topic, null);
    }
    
    public static MessageImpl createSubscriptionStartedEvent(SessionContext sessionContext,
            ResponseStatus status,
            CorrelationID correlationID,
            String topic, Integer resubscriptionId) {

        // Same pattern as the failure builder, but the element is SubscriptionStarted, no
        // top-level reason is written, and the field errors go into the exceptions array.
        ElementImpl eventRoot = getAdminElement(SUBSCRIPTION_STARTED_NAME, 
                sessionContext.getTypeDefinition(SUBSCRIPTION_STATUS_EVENTS_NAME));
    	
        if (eventRoot != null) {
            try {
                // status.getExceptions() must not be null: size() on a null list throws
                // NullPointerException, which none of the catches below handle.
                ArrayList<FieldErrorInfo> fieldErrors = status.getExceptions();
                int size = fieldErrors.size();
                if (size > 0) {                
                    ElementImpl arrayContainer = eventRoot.getChildByName(EXCEPTIONS_NAME);

                    for(int i = 0; i < size; ++i) {
                        FieldErrorInfo fieldErrorInfo = fieldErrors.get(i); 
                        ElementImpl arrayEntry = arrayContainer.appendChild();
                
                        if (fieldErrorInfo.getField() != null) {
                            arrayEntry.setString(FIELD_ID_NAME, fieldErrorInfo.getField());
                        }
                        ErrorInfo errorInfo = fieldErrorInfo.getErrorInfo(); 
                        setErrorInfo(arrayEntry, 
                                 errorInfo.getSource(), 
                                 errorInfo.getCode(), 
                                 errorInfo.getCategory(), 
                                 errorInfo.getMessage(), 
                                 errorInfo.getSubcategory()); 
                    }
                }
            } catch (NotFoundException ex) {
                logger.log(Level.FINE, "Failed to set exceptions", ex);
            } catch (IndexOutOfBoundsException ex) {
                logger.log(Level.FINE, "Failed to set exceptions", ex);
            } catch (InvalidConversionException ex) {
                logger.log(Level.FINE, "Failed to set exceptions", ex);
            }
            if (resubscriptionId != null) {
                if (eventRoot.getTypeImpl().hasElementDefinition(RESUBSCRIPTION_ID)) {
                    eventRoot.setInt32(RESUBSCRIPTION_ID, resubscriptionId.intValue());
                } else {
                    logger.log(Level.WARNING, "Admin schema does not have resubscriptionId");
                }
            }
            return new MessageImpl(eventRoot, correlationID, topic, null, System.currentTimeMillis());
       }
       return null;
   }    
    
    
    
    /**
     * Fills serviceName and then appends each server in array order. A null message or a null
     * server array throws NullPointerException inside the try; it is logged at FINE and the method
     * continues. In the null-array case the message keeps serviceName but has no servers.
     */
    public static MessageImpl createServiceAvailabilityEvent(SessionContext sessionContext,
			 String serviceName,
		     String[] availableServers,
		     CorrelationID correlationId) {
    	MessageImpl message =
    		buildMessageWithoutFlag(
    				SERVICE_AVAILABILITY_INFO_NAME,
					sessionContext.getTypeDefinition(SERVICE_STATUS_EVENTS_NAME),
		    	    correlationId, null);
          
    	try {
          message.getElement(SERVICE_NAME).setValue(serviceName);
          ElementImpl servers = (ElementImpl) message.getElement(SERVERS_NAME);
          for(String server : availableServers) {
        	  servers.appendValue(server);
          }
    	} catch(RuntimeException ex) {
    		logger.log(Level.FINE, "Failed to set serviceName=" + serviceName + " in " +
    		  			 SERVICE_AVAILABILITY_INFO_NAME.toString(), ex);    		
    	}
    	return message;
    }

    
    /**
     * When the named element cannot be created, message stays null and that null is still passed
     * to EventFactory, so this method returns whatever EventFactory makes of it rather than null.
     */
    public static InternalEvent createServiceStatusEvent(SessionContext sessionContext, Name name,
                                                 CorrelationID cid,
                                                 String serviceName) {
        MessageImpl message = null;
        ElementImpl eventRoot = getAdminElement(name,
                                                    sessionContext.getTypeDefinition(SERVICE_STATUS_EVENTS_NAME));

        if (eventRoot != null) {
            try {
                // A failure to set serviceName is logged and the message is still built without
                // it.
                eventRoot.setString(SERVICE_NAME, serviceName);
            } catch (RuntimeException ex) {
                logger.log(Level.FINE, "Failed to set serviceName=" + serviceName + " in " +
                           name, ex);
            }
            message = new MessageImpl(eventRoot, cid, null, null, System.currentTimeMillis());
        }
        return EventFactory.createSingleMessageEvent(Event.EventType.SERVICE_STATUS, message);
    }

    /**
     * Like createServiceStatusEvent, but writes the reason fields before serviceName, so a
     * serviceName failure does not affect them.
     */
    public static InternalEvent createServiceStatusEventWithError(SessionContext sessionContext, 
    		Name name,
            String source,
            int errorCode,
            String category,
            String description,
            String subCategory,
            CorrelationID cid,
            String serviceName) {
        MessageImpl message = null;
        ElementImpl eventRoot = getAdminElement(name, 
                                                    sessionContext.getTypeDefinition(SERVICE_STATUS_EVENTS_NAME));

        if (eventRoot != null) {
            setErrorInfo(eventRoot, source, errorCode, category, description, subCategory);
            try {
                eventRoot.setString(SERVICE_NAME, serviceName);
            } catch (RuntimeException ex) {
                logger.log(Level.FINE, "Failed to set serviceName=" + serviceName + " in " +
                           name, ex);
            }
            message = new MessageImpl(eventRoot, cid, null, null, System.currentTimeMillis());
        }
        return EventFactory.createSingleMessageEvent(Event.EventType.SERVICE_STATUS, message);
    }




    /**
     * The token is set outside a try, so a failure to set it propagates to the caller.
     */
    public static InternalEvent createTokenStatusEvent(SessionContext sessionContext, Name name,
    														String token,
                                                            CorrelationID cid) {
        MessageImpl message = null;
        ElementImpl eventRoot = getAdminElement(name,
                sessionContext.getTypeDefinition(TOKEN_STATUS_EVENTS_NAME));
        if (eventRoot != null) {
            eventRoot.setString(TOKEN_NAME, token);
            message = new MessageImpl(eventRoot, cid, null, null, System.currentTimeMillis());
        }
        return EventFactory.createSingleMessageEvent(Event.EventType.TOKEN_STATUS, message);
    }

    /**
     * Fills only the reason fields; no token is written on this path.
     */
    public static InternalEvent createTokenStatusEventWithError(SessionContext sessionContext, 
    		Name name,
            String source,
            int errorCode,
            String category,
            String description,
            String subCategory,
            CorrelationID cid) {
        MessageImpl message = null;
        ElementImpl eventRoot = getAdminElement(name,
                sessionContext.getTypeDefinition(TOKEN_STATUS_EVENTS_NAME));

        if (eventRoot != null) {
            setErrorInfo(eventRoot, source, errorCode, category, description, subCategory);
            message = new MessageImpl(eventRoot, cid, null, null, System.currentTimeMillis());
        }
        return EventFactory.createSingleMessageEvent(Event.EventType.TOKEN_STATUS, message);
    }
    

    /**
     * The request status goes through buildEventWithError, so the message carries both the
     * correlation id and the topic.
     */
    public static InternalEvent createRequestStatusEvent(SessionContext sessionContext, 
    		Name status,
            String source,
            int code,
            String category,
            String description,
            String subcategory,
            CorrelationID correlationId,
            String topic) {
    	return buildEventWithError(status,
                Event.EventType.REQUEST_STATUS,
                sessionContext.getTypeDefinition(REQUEST_STATUS_EVENTS_NAME),
                source, code, category, description, subcategory,
                correlationId, topic);

    }



    /**
     * Wraps the message from buildSessionMessage in a single-message event of the given type, even
     * when that message is null.
     */
    private static InternalEvent buildSessionEvent(Name adminEvent,
                               Event.EventType type,
                               TypeDefinition definition,
                               InetSocketAddress serverAddress) {
        
        return EventFactory.createSingleMessageEvent(type, buildSessionMessage(adminEvent, definition, serverAddress));
    }

        //Admin event builders
    private static InternalEvent buildEvent(Name adminEvent, Event.EventType type,
                        TypeDefinition definition,
                        CorrelationID cid, String topic) {        
        // Wraps the result of buildMessageWithId, which may be null, in a single-message event.
        return EventFactory.createSingleMessageEvent(type, buildMessageWithId(adminEvent, definition, cid, topic));
    }
    
    /**
     * Returns null when no type definition is supplied or when the type has no element named
     * adminEvent. Neither case is logged here. The boolean is passed to
     * ElementFactory.create unchanged: buildMessageWithId passes true and the WithoutFlag
     * variants pass false.
     */
    private static MessageImpl buildMessage(Name adminEvent, TypeDefinition definition,    		                                        
            CorrelationID cid, String topic, boolean useCorrelationId) {
    	
    	if (definition == null) {
    		return null;
    	}
    
    	ElementDefinition elementDefinition;
    	try {
    		elementDefinition = definition.getElementDefinition(adminEvent);
    	} catch (NotFoundException e) {
    		return null;
    	}
    	// The element is created from the found definition; no element fields are filled here.
    	ElementImpl msg = ElementFactory.create(elementDefinition, useCorrelationId);
    	return new MessageImpl(msg, cid, topic, null, System.currentTimeMillis());
    }

    /**
     * Same steps as buildMessage, except that the MessageImpl gets a list of correlation ids
     * instead of one.
     */
    private static MessageImpl buildMessageForIds(Name adminEvent, TypeDefinition definition,    		                                        
            List<CorrelationID> cid, String topic, boolean useCorrelationId) {
    	
    	if (definition == null) {
    		return null;
    	}
    
    	ElementDefinition elementDefinition;
    	try {
    		elementDefinition = definition.getElementDefinition(adminEvent);
    	} catch (NotFoundException e) {
    		return null;
    	}
    	ElementImpl msg = ElementFactory.create(elementDefinition, useCorrelationId);
    	return new MessageImpl(msg, cid, topic, null, System.currentTimeMillis());
    
    }

    /**
     * Builds with the flag set to true; buildEvent is the only caller shown.
     */
    private static MessageImpl buildMessageWithId(Name adminEvent, TypeDefinition definition,    		                                        
                                CorrelationID cid, String topic) {
    	return buildMessage(adminEvent, definition, cid, topic, true);
    }
    
    /**
     * Builds with the flag set to false; the topic, resolution, permission and service
     * availability builders use it.
     */
    private static MessageImpl buildMessageWithoutFlag(Name adminEvent, TypeDefinition definition,    		                                        
            CorrelationID cid, String topic) {
    	return buildMessage(adminEvent, definition, cid, topic, false);
    }

    /**
     * List-based counterpart of buildMessageWithoutFlag, used by the data-loss builder.
     */
    private static MessageImpl buildMessageForIdsWithoutFlag(Name adminEvent, TypeDefinition definition,    		                                        
            List<CorrelationID> cid, String topic) {
		return buildMessageForIds(adminEvent, definition, cid, topic, false);
	}

    

    /**
     * Builds the error message and wraps it, possibly null, in a single-message event of the given
     * type.
     */
    private static InternalEvent buildEventWithError(Name adminEvent,
                                   Event.EventType type,
                                   TypeDefinition definition,           
                                   String source,
                                   int errorCode,
                                   String category,
                                   String description,
                                   String subCategory,
                                   CorrelationID cid, 
                                   String topic) {
        return EventFactory.createSingleMessageEvent(type, 
                buildErrorMessage(adminEvent, 
                                    definition, 
                                    source,
                                    errorCode,
                                    category,
                                    description,
                                    subCategory,
                                    cid, 
                                    topic));
    }

    /**
     * Like buildErrorMessage but fills the server field instead of the reason. Unlike
     * buildMessage, it logs a NotFoundException at FINE before returning null.
     */
    private static MessageImpl buildSessionMessage(Name adminEvent, TypeDefinition definition,
            								 	   InetSocketAddress serverAddress) {
    	if (definition == null) {
    		return null;
    	}
    	ElementDefinition elementDefinition;
    	try {
    		elementDefinition = definition.getElementDefinition(adminEvent);
    		ElementImpl msg = ElementFactory.create(elementDefinition,true);
    		// Returns null if the factory returns null, so setServerInfo is never called on a null
    		// element.
    		if (msg == null) {
    			return null;
    		}
    		setServerInfo(msg, serverAddress);
    		// Uses the MessageImpl constructor without a correlation id or topic, so session
    		// messages built here carry neither.
    		return new MessageImpl(msg,  null, System.currentTimeMillis());
    	} catch (NotFoundException e) {
    		logger.log(Level.FINE, "Failed to create admin event", e);
    		return null;
    	}
    }
    
    /**
     * Creates the element with the flag set to true and fills its reason sub-element. It returns
     * null if the definition is missing, the name is not found (logged at FINE) or the factory
     * returns null.
     */
    private static MessageImpl buildErrorMessage(Name adminEvent, TypeDefinition definition,            								 
                                   String source,
                                   int errorCode,
                                   String category,
                                   String description,
                                   String subCategory,
                                   CorrelationID cid, String topic) {
    	if (definition == null) {
    		return null;
    	}
    	ElementDefinition elementDefinition;
    	try {
    		elementDefinition = definition.getElementDefinition(adminEvent);
    		ElementImpl msg = ElementFactory.create(elementDefinition,true);
    		if (msg == null) {
    			return null;
    		}
    		setErrorInfo(msg, 
                     source, 
                     errorCode, 
                     category, 
                     description, 
                     subCategory);

    		return new MessageImpl(msg, cid, topic, null, System.currentTimeMillis());
    	} catch (NotFoundException e) {
    		logger.log(Level.FINE, "Failed to create admin event", e);
    		return null;
    	}

    }

    /**
     * Returns the new element, or null after a FINE log when definition has no element with that
     * name. The definition itself is not null-checked here, unlike in the build methods.
     */
    private static ElementImpl getAdminElement(Name adminElement,
                                                   TypeDefinition definition) {
    	try {
    		ElementDefinition elementDefinition = definition.getElementDefinition(adminElement);
    		return ElementFactory.create(elementDefinition, true);
    	} catch (NotFoundException e) {
    		logger.log(Level.FINE, "Failed to create admin event",e);
    		return null;
    	}
    }

    private static void setServerInfo(ElementImpl element,
                                         InetSocketAddress serverAddress) {
    	try {
    		element.setString(SERVER_NAME, serverAddress.toString());    		
    	} catch (NotFoundException e) {
    		logger.log(Level.FINE, "Failed to set error info", e);

    	} catch (InvalidConversionException e) {
    		logger.log(Level.FINE, "Failed to set error info", e);
    	}                
    }

    /**
     * Writes the five values into the reason child in a fixed order. A failure partway, for
     * example on category, leaves description and subcategory unset, while source and errorCode
     * stay written.
     */
    private static void setErrorInfo(ElementImpl element,
                                         String source,
                                         int errorCode,
                                         String category,
                                         String description,
                                         String subCategory) {
    	try {
    		ElementImpl reasonElement = element.getChildByName(REASON_NAME);
    		reasonElement.setString(ERROR_SOURCE_NAME,source);
    		reasonElement.setInt32(ERROR_CODE_NAME,errorCode);
    		reasonElement.setString(CATEGORY_NAME,category);
    		reasonElement.setString(DESCRIPTION_NAME,description);
    		reasonElement.setString(SUBCATEGORY_NAME,subCategory);
    	} catch (NotFoundException e) {
    		logger.log(Level.FINE, "Failed to set error info", e);

    	} catch (IndexOutOfBoundsException e) {
    		logger.log(Level.FINE, "Failed to set error info", e);
    	} catch (InvalidConversionException e) {
    		logger.log(Level.FINE, "Failed to set error info", e);
    	}    	
    }
    
    /**
     * Static fields initialize in textual order, so this one is set last; none of the static
     * initializers above use it, and the methods run only after class initialization.
     */
    private final static Logger logger = LogConfig.getLogger(
    		"blpapi.AdminEventsUtil");
}
