/*
 * Keeps per-service settings keyed by case-insensitive name, one SettingsEntry per key. initialize
 * must run first, because settingsByKey is null until then. Some setters create a missing entry
 * and others ignore unknown keys, so the order of calls decides whether a value is kept. Getters
 * fall back to null, false or -1 for unknown keys.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig2;

import java.util.HashMap;

public class ServiceSettingsMap {
 
    /**
     * Holds the eventIds array as given; getEventIds returns that same array.
     */
    static class ServiceIdPair {
        ElementDefinition eventDefinition;
        int[] eventIds;
        
        public ServiceIdPair(ElementDefinition eventDefinition, int[] eventIds) {
            this.eventDefinition = eventDefinition;
            this.eventIds = eventIds;
        }

        public ElementDefinition getEventDefinition() {
            return eventDefinition;
        }

        public int[] getEventIds() {
            return eventIds;
        }        
    }
    
    /**
     * Until set, defaultServiceId is 0, recapEventId is 0, contributor and recapSupported are false,
     * and both resolution service ids are null.
     */
    static class SettingsEntry {
        /**
         * The key instance given when the entry was created; findKey returns this instance.
         */
        final CaseInsensitiveName key;
        String version = null;
        OperationImpl[] operations = null;
        String authorizationService = null;
        String resolutionService = null;
        /**
         * Stays null until setSubscriberResolutionServiceId stores a boxed int.
         */
        Integer subscriberResolutionServiceId;
        String contributionPricingSource = null;
        ServiceIdPair[] events = null;
        LogConfig2 properties = null;
        /**
         * Starts at 0. setDefaultServiceId can replace it with any Integer, including null.
         */
        Integer defaultServiceId = new Integer(0);
        int recapEventId;
        boolean contributor;
        String solicitedRecapEventName = null;
        String unsolicitedRecapEventName = null;
        boolean recapSupported = false;
        public boolean pubSubContributor = false;
        public Integer publisherResolutionServiceId = null;
       
        /**
         * The two constructors below set operations or events on top of this one.
         */
        public SettingsEntry(CaseInsensitiveName key) {
            this.key = key;
        }
        
        SettingsEntry(CaseInsensitiveName key, OperationImpl[] operations) {
            this(key);
            this.operations = operations;
        }
        
        SettingsEntry(CaseInsensitiveName key, ServiceIdPair[] events) {
            this(key);
            this.events = events;
        }
    }
    
    /**
     * Stored by initialize and only returned by getSession.
     */
    private SessionContext session;
    private HashMap<CaseInsensitiveName, SettingsEntry> settingsByKey;
    
    /**
     * Calling this again replaces the map and drops every entry stored so far.
     */
    public void initialize(SessionContext session) {
       this.session = session;
       this.settingsByKey = new HashMap<CaseInsensitiveName, ServiceSettingsMap.SettingsEntry>();
    }
    
    /**
     * Creates the entry if it is absent. setEvents, both resolution service id setters,
     * both recap event name setters, setRecapSupported and setPubSubContributor do the same.
     */
    public void setOperations(CaseInsensitiveName key, OperationImpl[] operations) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            SettingsEntry se = new SettingsEntry(key, operations);
            settingsByKey.put(key, se);
        } else {
            e.operations = operations;
        }
    }
    
    /**
     * For an existing key, the new array replaces the old one; it is not merged with it.
     */
    public void setEvents(CaseInsensitiveName key, ServiceIdPair[] events) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            SettingsEntry se = new SettingsEntry(key, events);
            settingsByKey.put(key, se);
        } else {
            e.events = events;
        }
    }
    
    /**
     * An unknown key is silently ignored. The same holds for the setters of default service id,
     * recap event id, contributor, authorization service, resolution service, contribution pricing
     * source and properties, so one of the creating setters must run first.
     */
    public void setVersion(CaseInsensitiveName key, String version) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.version = version;
        }
    }
    
    /**
     * A known key always reports at least the initial 0 through getDefaultServiceId. An unknown
     * key reports null.
     */
    public void setDefaultServiceId(CaseInsensitiveName key, Integer defaultServiceId) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.defaultServiceId = defaultServiceId;
        }
    }
    
    public void setRecapEventId(CaseInsensitiveName key, int recapEventId) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.recapEventId = recapEventId;
        }
    }
    
    public void setContributor(CaseInsensitiveName key, boolean contributor) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.contributor = contributor;
        }
    }
    
    public void setAuthorizationService(CaseInsensitiveName key, String authorizationService) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.authorizationService = authorizationService;
        }
    }
    
    /**
     * Returns null both for an unknown key and for a known key whose authorization service was
     * never set.
     */
    public String getAuthorizationService(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.authorizationService;
    }
    
    public void setResolutionService(CaseInsensitiveName key, String resolutionService) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.resolutionService = resolutionService;
        }
    }
    
    public String getResolutionService(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.resolutionService;
    }
    
    /**
     * The int is boxed when stored, so getSubscriberResolutionServiceId returns null only when the
     * key is unknown or the setter never ran.
     */
    public void setSubscriberResolutionServiceId(CaseInsensitiveName key, int subscriberResolutionServiceId) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            e = new SettingsEntry(key);
            settingsByKey.put(key, e);
        }
        e.subscriberResolutionServiceId = subscriberResolutionServiceId;
    }
    
    public Integer getSubscriberResolutionServiceId(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.subscriberResolutionServiceId;
    }
    
    public void setContributionPricingSource(CaseInsensitiveName key, String contributionPricingSource) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.contributionPricingSource = contributionPricingSource;
        }
    }
    
    public String getContributionPricingSource(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.contributionPricingSource;
    }
    
    public void setProperties(CaseInsensitiveName key, LogConfig2 properties) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) {
            e.properties = properties;
        }
    }
    
    /**
     * Null means either an unknown key or a version never set; the two cases cannot be told apart
     * here.
     */
    public String getVersion(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.version;
    }
    
    /**
     * Creates a bare entry if the key is absent, so a later setVersion or setDefaultServiceId for
     * the same key takes effect.
     */
    public void setSolicitedRecapEventName(CaseInsensitiveName key, String solicitedRecapEventName) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            e = new SettingsEntry(key);
            settingsByKey.put(key, e);
        }
        e.solicitedRecapEventName = solicitedRecapEventName;
    }
    
    public void setUnsolicitedRecapEventName(CaseInsensitiveName key, String unsolicitedRecapEventName) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            e = new SettingsEntry(key);
            settingsByKey.put(key, e);
        }
        e.unsolicitedRecapEventName = unsolicitedRecapEventName;
    }
    
    public String getSolicitedRecapEventName(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.solicitedRecapEventName;
    }
    
    public String getUnsolicitedRecapEventName(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.unsolicitedRecapEventName;
    }
    
    /**
     * A call with false still creates the entry and so makes the key known to hasKey and findKey.
     */
    public void setRecapSupported(CaseInsensitiveName key, boolean recapSupported) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            e = new SettingsEntry(key);
            settingsByKey.put(key, e);
        }
        e.recapSupported = recapSupported;
    }
    
    /**
     * False for an unknown key, the same as an entry with recap turned off.
     */
    public boolean isRecapSupported(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return false;
        return e.recapSupported;
    }
    
    /**
     * -1 means the key is unknown; a known key whose recap event id was never set returns 0.
     */
    public int getRecapEventId(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return -1;
        return e.recapEventId;
    }
    
    public boolean isContributor(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return false;
        return e.contributor;
    }
    
    /**
     * Returns the stored object itself.
     */
    public LogConfig2 getProperties(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.properties;
    }
    
    public SessionContext getSession() {
        return session;
    }
    
    /**
     * Returns the stored array itself, so changing its elements changes what later callers see.
     */
    public OperationImpl[] getOperations(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.operations;
    }
    
    public ServiceIdPair[] getEvents(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.events;
    }
    
    /**
     * Unlike the stored default of 0, an unknown key yields null.
     */
    public Integer getDefaultServiceId(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) return null;
        return e.defaultServiceId;
    }
    
    /**
     * Wraps the string in a new CaseInsensitiveName, so the lookup uses that class's equals and
     * hashCode.
     */
    public boolean hasKey(String key) {
        return settingsByKey.containsKey(new CaseInsensitiveName(key));
    }
    
    /**
     * Returns the key stored in the matching entry rather than the wrapper built here, or null
     * when there is no match.
     */
    public CaseInsensitiveName findKey(String key) {
        SettingsEntry e = settingsByKey.get(new CaseInsensitiveName(key));
        CaseInsensitiveName k = null;
        if (e != null) {
            k = e.key;
        }
        return k;
    }
    
    /**
     * Also creates the entry on first use, like the other creating setters.
     */
    public void setPubSubContributor(CaseInsensitiveName key, boolean pubSubContributor) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            e = new SettingsEntry(key);
            settingsByKey.put(key, e);
        }
        e.pubSubContributor = pubSubContributor;
    }
    
    /**
     * False for an unknown key.
     */
    public boolean isPubSubContributor(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) return e.pubSubContributor;
        return false;
    }
    
    /**
     * Boxed on store. The field stays null on entries created without this setter.
     */
    public void setPublisherResolutionServiceId(CaseInsensitiveName key, int publisherResolutionServiceId) {
        SettingsEntry e = settingsByKey.get(key);
        if (e == null) {
            e = new SettingsEntry(key);
            settingsByKey.put(key, e);
        }
        e.publisherResolutionServiceId = publisherResolutionServiceId;
    }
    
    public Integer getPublisherResolutionServiceId(CaseInsensitiveName key) {
        SettingsEntry e = settingsByKey.get(key);
        if (e != null) return e.publisherResolutionServiceId;
        return null;
    }
}
