/*
 * Holds one process-wide registry that maps service definition ids to their settings and
 * remembers, for each service name, the id with the highest registered version. Registration
 * updates both maps together, and every read and write synchronizes on the single instance.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServiceDefinitionManager {
	private static final Logger logger = LogConfig.getLogger("blpapi.ServiceDefinitionManager");
	private static final ServiceDefinitionManager instance = new ServiceDefinitionManager();
	
	/**
	 * Every registered definition, keyed by exact name and version.
	 */
	private HashMap<ServiceDefinitionId, ServiceSettingsMap> definitionsById;
	/**
	 * For each name, the id whose definition getLatestDefinition returns.
	 */
	private HashMap<String, ServiceDefinitionId> bestVersionByName;
	
	private ServiceDefinitionManager() {
		definitionsById = new HashMap<ServiceDefinitionId, ServiceSettingsMap>();
		bestVersionByName = new HashMap<String, ServiceDefinitionId>();
	}
	
	public static ServiceDefinitionManager getInstance() {
		return instance;
	}
	
	public ServiceSettingsMap getDefinition(ServiceDefinitionId definitionId) {
		ServiceSettingsMap ssm;
		synchronized (this) {
			ssm = definitionsById.get(definitionId);
		}
		return ssm;
	}
	
	public ServiceSettingsMap getLatestDefinition(String name) {
		synchronized (this) {
			ServiceDefinitionId sid = bestVersionByName.get(name);
			if (sid != null) {
				return definitionsById.get(sid);
			}
			return null;
		}
	}
	
	public void register(ServiceDefinitionId sid, ServiceSettingsMap ssm) {
		synchronized (this) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(sid.toString());
			}
			definitionsById.put(sid, ssm);
			ServiceDefinitionId sid0 = bestVersionByName.get(sid.getName());
			
			// Using >= lets re-registering an equal version take over as best; registering 1.2,
			// then 1.10, then 1.9 leaves 1.10 as best. The stored id shares the name, so
			// compareVersion cannot throw on a name mismatch here.
			if (sid0 == null || sid.compareVersion(sid0) >= 0) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("new best service def version " + sid0 + " -> " + sid);
				}
				bestVersionByName.put(sid.getName(), sid);
			}
		}
	}
}
