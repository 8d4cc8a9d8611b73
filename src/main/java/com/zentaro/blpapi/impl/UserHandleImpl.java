/*
 * Holds the authorization state of one user: an authorized flag, a restricted flag, a
 * per-connection option packet with a BPUID parsed from it, a token, and two entitlement sets.
 * Mutators take the write lock and queries take the read lock of a single ReentrantReadWriteLock.
 * Every entitlement query returns false until authorize is called, and clear or
 * removeOptionAndDeauthorize resets that flag. writeHandle serializes the option stored for a
 * connection, followed by the token unless the handle is restricted.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Identity;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Service;
import com.zentaro.blpapi.UserHandle;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserHandleImpl implements UserHandle {
    
    /**
     * Holds two integer sets: service ids in serviceEntitlementSet and entitlement ids in
     * entitlementSet. Duplicates collapse and null collections are ignored.
     */
    private static class Entitlements {
        private HashSet<Integer> serviceEntitlementSet;
        private HashSet<Integer> entitlementSet;
                
        public Entitlements() {
            this.serviceEntitlementSet = new HashSet<Integer>();
            this.entitlementSet = new HashSet<Integer>();
        }
        
        public void addEntitlements(Collection<Integer> entitlements) {
            if (entitlements == null) return;
            this.entitlementSet.addAll(entitlements);
        }
        
        public void addServiceEntitlements(Collection<Integer> entitlements) {
            if (entitlements == null) return;
            this.serviceEntitlementSet.addAll(entitlements);
        }
        
        /**
         * A value with bit 0x8000000 clear always passes; a value with that bit set passes only if
         * it is in serviceEntitlementSet. For example, 5 always passes, while 0x8000005 passes
         * only when it was added as a service.
         */
        public boolean isEntitled(Integer entitlement) {
            return  (entitlement & 0x8000000) == 0
                    || serviceEntitlementSet.contains(entitlement);
        }
        
        /**
         * Plain membership test, with no bit check, unlike isEntitled.
         */
        public boolean isServiceEntitled(Integer sId) {
            return serviceEntitlementSet.contains(sId);
        }
 
        /**
         * If sId fails isEntitled, every requested entitlement goes into failed and the result is
         * false. Otherwise each entitlement missing from entitlementSet is added to failed, and
         * the result is false if any was missing. For example, with services {0x8000001} and
         * entitlements {10,20}, a request for [10,30] on 0x8000001 returns false with failed =
         * [30]. An empty array on an entitled service returns true.
         */
        public boolean checkEntitlements(
                int[] entitlements,
                int sId,
                List<Integer> failed) {
            if(entitlements == null)
                throw new IllegalArgumentException("'entitlements': must not be null");

            if (!this.isEntitled(sId)) {
                // reject if not a service entitlement for this service
                if (failed != null) {
                    for (int e: entitlements) {
                        failed.add(e);
                    }
                }
                return false;
            } else {
                boolean accepted = true;
                
                for (int entitlement: entitlements) {
                    if (!this.entitlementSet.contains(entitlement)) {
                        accepted = false;
                        if (failed != null) {
                            failed.add(entitlement);
                        }    
                    }
                }
                return accepted;
            }
        }
        
        /**
         * Works like checkEntitlements, but reads the ints from an Element. Values that cannot be
         * converted, or indexes out of range, are logged and skipped, so they neither pass nor
         * fail. Without a failed list it returns false at the first failure; with one it collects
         * every failing value.
         */
        public boolean checkElementEntitlements(
                Element entitlements,
                int sId,
                List<Integer> failed) {
            
            if(entitlements == null)
                throw new IllegalArgumentException("'entitlements': must not be null");
            
            boolean isServiceEntitled = this.isEntitled(sId);

            if (!isServiceEntitled && failed == null) {
                // reject quickly if not a service entitlement for this service
                // and not accumulating list of failures
                return false;
            }
            // Starting from the service result means an element that is empty or fully skipped
            // still yields false for a service that is not entitled.
            boolean allEntitled = isServiceEntitled;
            
            for(int i = 0, numValues = entitlements.numValues(); i < numValues; ++i) {
                int entitlement;
                try {
                    entitlement = entitlements.getValueAsInt32(i);
                }
                catch (InvalidConversionException e) {
                    logger.log(Level.WARNING,
                            "Invalid structured element object " +
                            "passed to hasEntitlements:\n %1$s",
                            new Object[] { entitlements });
                    continue;
                }
                catch (IndexOutOfBoundsException e) {
                    logger.log(Level.WARNING,
                            "IndexOutOfBoundsException was thrown while " +
                            "iterating over the content of 'entitlements':\n %1$s",
                            new Object[] { entitlements });
                    continue;
                }
                if (!isServiceEntitled || !this.entitlementSet.contains(entitlement)) {
                    allEntitled = false;
                    if (failed == null) {
                        // stop quickly if not accumulating list of failures
                        return false;
                    }
                    failed.add(entitlement);
                }
            }
            return allEntitled;
        }
    }
    
    private static final Logger logger = LogConfig.getLogger("blpapi.UserHandleImpl");
    
    /**
     * Fixed at construction; the registry uses it as the map key.
     */
    private Integer userId;
    private boolean restricted;
    private boolean authorized;
    /**
     * Parsed from the most recently added option, whichever connection it came from.
     */
    private Bpuid bpuid;
    /**
     * Service-level sets, used by hasEntitlement and the check methods.
     */
    private Entitlements entitlements;
    /**
     * Subservice-level sets; only its service set is read, by hasServiceEntitlement.
     */
    private Entitlements serviceEntitlements; 
    
    private DataPacket token;

    /**
     * A plain HashMap, so every access goes through lock.
     */
    private Map<Connection3, RawPacket> options =
        new HashMap<Connection3, RawPacket>();
    
    /**
     * clear runs under the write lock and builds the remaining state, so a new handle starts
     * unauthorized with empty entitlements.
     */
    public UserHandleImpl(int uuid) {
        userId = uuid;
        restricted = false;
        clear();
    }
    
    /**
     * Replaces any earlier token; writeOptionsFor sends it after the option for a connection.
     */
    public void setToken(int ts, byte[] data) {
        try {
            lock.writeLock().lock();
            token = new DataPacket(ts, data);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Takes packet 13 from the message. If it is absent nothing changes, and the return still
     * releases the lock in finally. Otherwise it replaces this connection's option and re-parses
     * bpuid. A parse failure leaves bpuid null and logs a warning.
     */
    public void addOption(Connection3 connection, Message2 m) {
        try {
            
            lock.writeLock().lock();
            RawPacket option = m.getPacket(13);
        
            if (option == null)
                return;
            
            options.put(connection, option);
            bpuid = Bpuid.parse(option);
            if (bpuid == null) {
                logger.warning("Failed to parse BPUID from option");
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Replaces both Entitlements objects, dropping everything granted before. services and
     * serviceEntitlements fill the service-level object; the subservice lists fill the other one.
     * Null lists are skipped.
     */
    public void setEntitlements(
                            ArrayList<Integer> services,
                            ArrayList<Integer> serviceEntitlements,
                            ArrayList<Integer> serviceSubservices,
                            ArrayList<Integer> serviceSubserviceEntitlements)
    {
        try {
            lock.writeLock().lock();
            this.entitlements = new Entitlements();
            this.entitlements.addServiceEntitlements(services);
            this.entitlements.addEntitlements(serviceEntitlements);
            this.serviceEntitlements = new Entitlements();
            this.serviceEntitlements.addServiceEntitlements(serviceSubservices);
            this.serviceEntitlements.addEntitlements(serviceSubserviceEntitlements);
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Merges the lists into the existing sets and never removes anything. After clear it adds to
     * the empty sets created there.
     */
    public void updateEntitlements(
                            ArrayList<Integer> services,
                            ArrayList<Integer> serviceEntitlements,
                            ArrayList<Integer> serviceSubservices,
                            ArrayList<Integer> serviceSubserviceEntitlements)
    {
        try {
            lock.writeLock().lock();
            this.entitlements.addServiceEntitlements(services);
            this.entitlements.addEntitlements(serviceEntitlements);
            this.serviceEntitlements.addServiceEntitlements(serviceSubservices);
            this.serviceEntitlements.addEntitlements(serviceSubserviceEntitlements);
        } finally {
            lock.writeLock().unlock();
        }
    }
  
    /**
     * Leaves authorized, bpuid and entitlements untouched; only this connection loses its option.
     */
    public void removeOption(Connection3 connection) {
        try {
            lock.writeLock().lock();
            options.remove(connection);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Like removeOption, but also drops authorization for every connection, because authorized is
     * a single flag. bpuid and entitlements are kept.
     */
    public void removeOptionAndDeauthorize(Connection3 connection) {

        try {
            lock.writeLock().lock();
            options.remove(connection);
            this.authorized = false;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    public void authorize() {
        try {
            lock.writeLock().lock();
            authorized = true;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    public void setRestricted(boolean restrict) {
        try {
            lock.writeLock().lock();
            restricted = restrict;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Resets everything except userId and restricted.
     */
    public void clear() {
        try {
            lock.writeLock().lock();
            authorized = false;
            bpuid = null;
            entitlements = new Entitlements();
            serviceEntitlements = new Entitlements();
            token = null;
            options.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Passes a null list, so failures are not collected.
     */
    public boolean hasEntitlements(
                            int[] entitlements,
                            Service service) {
        return this.hasEntitlements(entitlements, service, null);
    }
    
    /**
     * The service must be a ServiceImpl, whose service id is checked against isEntitled before the
     * individual entitlements are. A null argument or a foreign Service implementation throws
     * IllegalArgumentException.
     */
    public boolean hasEntitlements(
                            int[] entitlements, 
                            Service service, 
                            List<Integer> failedEntitlements) {
        if (entitlements == null) {
            throw new IllegalArgumentException("'entitlements' must not be null");
        }
        
        if (service == null) {
            throw new IllegalArgumentException("'service': must not be null");
        } else if (false == (service instanceof ServiceImpl)) {
            throw new IllegalArgumentException("'service': "
                    + "must be a valid 'Service' object");
        }
        
        return this.checkEntitlements(
                entitlements,
                ((ServiceImpl)service).getServiceId(),
                failedEntitlements);
    }

    public boolean hasEntitlements(
                            Element entitlements,
                            Service service) {
        return this.hasEntitlements(entitlements, service, null);
    }
    
    /**
     * Same validation as the int[] overload; the Element path can stop at the first failure when
     * no list is given.
     */
    public boolean hasEntitlements(
                            Element entitlements, 
                            Service service, 
                            List<Integer> failedEntitlements) {
        
        
        if (entitlements == null) {
            throw new IllegalArgumentException("'entitlements' must not be null");
        }
        
        if (service == null) {
            throw new IllegalArgumentException("'service': must not be null");
        } else if (false == (service instanceof ServiceImpl)) {
            throw new IllegalArgumentException("'service': "
                    + "must be a valid 'Service' object");
        }
        
        return this.checkElementEntitlements(
                entitlements,
                ((ServiceImpl)service).getServiceId(),
                failedEntitlements);
    }
    
    public boolean isAuthorized() {
        try {
            lock.readLock().lock();
            return authorized;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    public boolean hasOption(Connection3 connection) {
        try {
            lock.readLock().lock();
            return options.containsKey(connection);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * True when the handle is authorized and the service id passes isEntitled on the service-level
     * set. Ids without bit 0x8000000 therefore pass whenever the handle is authorized.
     */
    public boolean isAuthorized(Service service) {
        if (service == null) {
            throw new IllegalArgumentException("'service': must not be null");
        } else if (false == (service instanceof ServiceImpl)) {
            throw new IllegalArgumentException("'service': "
                    + "must be a valid 'Service' object");
        }

        return this.hasEntitlement(
                ((ServiceImpl)service).getServiceId());
    }

    public boolean hasEntitlement(Integer entitlement) {
        try {
            lock.readLock().lock();
            if (!authorized) {
                return false;
            }
            
            return entitlements.isEntitled(entitlement);
        } finally {
            lock.readLock().unlock();
        }
    }

    
    /**
     * Reads the subservice object's service set by plain membership, without the bit test used by
     * hasEntitlement.
     */
    public boolean hasServiceEntitlement(Integer svcEntitlement) {
        try {
            lock.readLock().lock();
            if (!authorized) {
                return false;
            }
            return serviceEntitlements.isServiceEntitled(svcEntitlement);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    public boolean isRestricted() {
        try {
            lock.readLock().lock();
            return restricted;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * The seat type comes from the BPUID code; with no parsed BPUID the result is INVALID_SEAT.
     */
    public Identity.SeatType seatType() {
        try {
            lock.readLock().lock();
            if (bpuid != null) {
                return Identity.SeatType.fromInt(bpuid.getSeatTypeCode());
            } else {
                return Identity.SeatType.INVALID_SEAT;
            }
        } finally {
            lock.readLock().unlock();
        }
    }
    
    public Bpuid getBpuid() {
        try {
            lock.readLock().lock();
            return bpuid;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Integer getUserId() {
        try {
            lock.readLock().lock();
            return userId;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * When not authorized, it returns false without adding anything to failed, so callers see an
     * empty failure list.
     */
    public boolean checkEntitlements(
            int[] entitlements,
            Integer sId,
            List<Integer> failed) {
        try {
            lock.readLock().lock();
            if (!authorized) {
                return false;
            }
            return this.entitlements.checkEntitlements(
                    entitlements,
                    sId.intValue(),
                    failed);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The same authorized gate applies here; failed stays untouched for an unauthorized handle.
     */
    public boolean checkElementEntitlements(
            Element entitlements,
            Integer sId,
            List<Integer> failed) {
        try {
            lock.readLock().lock();
            if (!authorized) {
                return false;
            }
            return this.entitlements.checkElementEntitlements(
                    entitlements,
                    sId.intValue(),
                    failed);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Both tags are appended even when the connection has no option; in that case nothing follows
     * them.
     */
    public void writeHandle(Message2 mesg, Connection3 connection) {
        mesg.appendTag(13);
        mesg.appendTag(4);
        this.writeOptionsFor(mesg, connection);
    }
            
    /**
     * The lock is held only while state is read, not while mesg is written. The option and the
     * token are read under two separate acquisitions.
     */
    private void writeOptionsFor(Message2 mesg, Connection3 connection) {
        RawPacket opt = null;
        try {
            lock.readLock().lock();
            opt = options.get(connection);
            if (opt == null)
                return;
        } finally {
            lock.readLock().unlock();
        }
        mesg.appendPacket(opt);
        
        try {
            lock.readLock().lock();
            // A restricted handle sends only the option, never the token.
            if (!restricted) {
                if (token != null)
                    mesg.appendDataPacket(token);
            }
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Field initializers run before the constructor body, so the lock exists when the constructor
     * calls clear, even though it is declared last.
     */
    ReadWriteLock lock = new ReentrantReadWriteLock();
    
}
