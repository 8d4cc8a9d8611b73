/*
 * Holds the settings for registering one service: a priority, a group id, a bit set of parts to
 * register and a set of sub-service code ranges. ServiceManagerCommV3 reads the priority, group,
 * part bits and ranges when it builds requests. The range methods compute and apply differences
 * between two option sets.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public final class ServiceRegistrationOptions {
    private int servicePriority;
    private String groupId;
    private int partsToRegister;
    private final RangeSet subServiceCodes;

    static final class UuidGenerator {
        static public String randomId() { 
            UUID id =  UUID.randomUUID();
            return id.toString(); 
        }
    }

    public ServiceRegistrationOptions () {
        groupId = null;
        // The defaults are no group, the largest int as priority, and part value 1, which has none
        // of the bits 2, 4, 8 or 0x10 that ServiceManagerCommV3.sendRequest acts on.
        servicePriority = Integer.MAX_VALUE;
        partsToRegister = 1;
        subServiceCodes = new RangeSet();
    }

    public ServiceRegistrationOptions (ServiceRegistrationOptions other) {
        this.groupId = other.groupId;
        this.servicePriority = other.servicePriority;
        this.partsToRegister = other.partsToRegister;
        this.subServiceCodes = new RangeSet(other.subServiceCodes);
    }

    public String getGroupId () {
        return groupId;
    }

    public int getServicePriority() {
        return this.servicePriority;
    }

    public int getPartsToRegister() {
        return this.partsToRegister;
    }

    public void setGroupId(String groupId) {
        if (groupId != null) {
            // Ids longer than 64 characters are cut to their first 64, so a 70-character id keeps
            // characters 0 to 63.
            int MAX_SIZE = 64;
            if (groupId.length() <= MAX_SIZE) {
                this.groupId = groupId;
            }
            else {
                this.groupId = groupId.substring(0, MAX_SIZE);
            }
        }
        else {
            this.groupId = null;
        }
    }

    public void setServicePriority(int priority) {
        // A negative priority is ignored and the previous value stays.
        if (priority < 0) {
            return;
        }
        this.servicePriority = priority;
    }

    public void setPartsToRegister(int flags) {
        this.partsToRegister = flags;
    }

    public void addSubServiceCode (int start, int end, int priority) {
        // Accepted ranges satisfy 0 <= start <= end <= 0xFFFFFF: (5, 5) is a single code, while
        // (10, 3) throws.
        if (start < 0 || end > 0xFFFFFF || end < start) {
            throw new IllegalArgumentException("Invalid sub-service code range specified");
        }

        if (priority < 0) {
            throw new IllegalArgumentException("Invalid sub-service code priority specified");
        }

        subServiceCodes.add(new SequencedEntry(start, end, priority));
    }

    RangeSet getSubServiceCodes () {
        return this.subServiceCodes;
    }

    boolean hasSubServiceCodes() {
        return !subServiceCodes.isEmpty();
    }

    RangeDifference mergeSubServiceCodes(ServiceRegistrationOptions other) {
        return this.subServiceCodes.difference(other.subServiceCodes);
    }

    void applySnapshot(RangeDifference snapshot) {
        subServiceCodes.addAll(snapshot.getAdded());
        subServiceCodes.addAllRanges(snapshot.getRemoved());
    }

    RangeDifference toSnapshot () {
        // Every current range is copied into a new list as added, with null for the removed side.
        Collection added = new ArrayList();
        added.addAll(subServiceCodes.ranges);
        return new RangeDifference(added, null);
    }
}
