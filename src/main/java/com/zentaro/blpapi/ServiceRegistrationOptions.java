/*
 * Holds the choices for a service registration, the group id, priority, parts to register and
 * sub-service code ranges, by passing every getter and setter straight through to one internal
 * settings object; ProviderSession hands that object to registration requests.
 */
package com.zentaro.blpapi;

public final class ServiceRegistrationOptions {
    public static class ServiceRegistrationPriority
    {
        public static final int PRIORITY_LOW    = 0;
        /**
         * (1 << 30) - 1 is 1073741823, about half of PRIORITY_HIGH (2147483647).
         */
        public static final int PRIORITY_MEDIUM = (1 << 30) - 1;
        public static final int PRIORITY_HIGH   = Integer.MAX_VALUE;
    }

    public static class RegistrationParts
    {
        /**
         * Each part is a distinct single bit, so ORing PART_PUBLISHING and PART_OPERATIONS gives 6
         * with both bits still separable.
         */
        public static final int PART_DEFAULT                = 1;
        public static final int PART_PUBLISHING             = 2;
        public static final int PART_OPERATIONS             = 4;
        public static final int PART_SUBSCRIBER_RESOLUTION  = 8;
        public static final int PART_PUBLISHER_RESOLUTION   = 16;
    }

    public String getGroupId()
    {
        return settings.getGroupId();
    }

    public int getServicePriority()
    {
        return settings.getServicePriority();
    }

    public int getPartsToRegister()
    {
        return settings.getPartsToRegister();
    }

    public void setGroupId(String groupId)
    {
        settings.setGroupId(groupId);
    }

    public void setServicePriority(int servicePriority)
    {
        settings.setServicePriority(servicePriority);
    }

    public void setPartsToRegister(int partsToRegister)
    {
        settings.setPartsToRegister(partsToRegister);
    }

    public void addActiveSubServiceCodeRange(int begin, int end, int priority)
    {
        settings.addSubServiceCode(begin, end, priority);
    }

    /**
     * Returns the live settings object itself, so setter calls made after this still reach it.
     */
    com.zentaro.blpapi.impl.ServiceRegistrationOptions getSettings()
    {
        return settings;
    }

    private com.zentaro.blpapi.impl.ServiceRegistrationOptions settings
            = new com.zentaro.blpapi.impl.ServiceRegistrationOptions();

}
