/*
 * Records which connection serves each service code and each service, and answers lookups in both
 * directions. Every method is synchronized on the registry instance. getPrimaryContext computes
 * the connection holding the most codes and caches it. setContextForCode clears that cache;
 * setContextForService does not.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ServiceContextRegistry {
     /**
      * Ordered by code, so getCodesForContext returns codes in ascending order.
      */
     private TreeMap<Integer, Connection3> codeToContext;
     private HashMap<ServiceImpl, Connection3> serviceToContext;
     private Connection3 primaryContext;
    
     public ServiceContextRegistry() {
         this.codeToContext = new TreeMap<Integer, Connection3>();
         this.serviceToContext = new HashMap<ServiceImpl, Connection3>();
         this.primaryContext = null;
     }
    
     /**
      * Reassigning a code clears the cached primary connection, so the next call to
      * getPrimaryContext recounts.
      */
     public synchronized void setContextForCode(Connection3 context, int code) {
         codeToContext.put(code, context);
         primaryContext = null;
     }
    
     public synchronized void setContextForService(Connection3 context,
             ServiceImpl service) {
         serviceToContext.put(service, context);
     }
    
     public synchronized Connection3 getContextForCode(int code) {
         return codeToContext.get(code);
     }
    
     public synchronized Connection3 getContextForService(ServiceImpl service) {
         return serviceToContext.get(service);
     }
    
     /**
      * Returns null while no code is mapped. Ties go to the connection that reaches the highest
      * count first in ascending code order. For example, 1→A, 2→B, 3→B, 4→A gives B, because B
      * reaches 2 at code 3 and A reaches 2 only at code 4.
      */
     public synchronized Connection3 getPrimaryContext() {
         if (codeToContext.isEmpty()) {
             return null;
         }

         if (primaryContext != null) {
             return primaryContext;
         }

         Map<Connection3, Integer> contextToCount =
             new HashMap<Connection3, Integer>();

         int maxCount = 0;

         for(Map.Entry<Integer, Connection3> entry : codeToContext.entrySet()) {
             Connection3 context = entry.getValue();
            
             if (!contextToCount.containsKey(context)) {
                 contextToCount.put(context, 1);
             } else {
                 contextToCount.put(context, contextToCount.get(context) + 1);
             }
            
             if (contextToCount.get(context) > maxCount) {
                 maxCount = contextToCount.get(context);
                 primaryContext = context;
             }
         }

         return primaryContext;
     }
    
     public synchronized ArrayList<ServiceImpl> getServicesForContext(Connection3 context) {
         final ArrayList<ServiceImpl> res =
             new ArrayList<ServiceImpl>();
        
         for (Map.Entry<ServiceImpl, Connection3> entry : serviceToContext.entrySet()) {
             // Matches by reference (==), not by equals(). The result is a new list.
             if (entry.getValue() == context) {
                 res.add(entry.getKey());
             }
         }
        
         return res;
     }

     public synchronized ArrayList<Integer> getCodesForContext(Connection3 context) {
         final ArrayList<Integer> res =
             new ArrayList<Integer>();

         for (Map.Entry<Integer, Connection3> entry : codeToContext.entrySet()) {
             if (entry.getValue() == context) {
                 res.add(entry.getKey());
             }
         }

         return res;
     }
}
