package com.zentaro.blpapi;

import java.util.List;

/**
 * A user identity
 *
 */
public interface Identity {
    /**
     * determines if this identity has been authorized to use a service.
     * @param service the Service to be searched for
     * @return returns true if the identity is authorized for the service,
     * otherwise returns false.
     */
    public boolean isAuthorized(Service service);

    /**
     * determines if this identity has been authorized to use any of the 
     * specified <i>entitlementIds</i> for a given <i>service</i>.
     * @param entitlementIds identifiers for entitlements to be searched for
     * @param service the Service objects associated to the elements
     * @return true if this Identity has any of the specified entitlements,
     * and false otherwise.
     */
    public boolean hasEntitlements(int[] entitlementIds, Service service);

    /**
     * determines if this identity has been authorized to use any of the
     * specified <i>entitlementIds</i> for a given <i>service</i>, and adds
     * any fails to the failedEntitlements list.
     * @param entitlementIds identifiers for entitlements to be searched for
     * @param service the Service objects associated to the elements
     * @param failedEntitlements a list populated with the entitlements for which
     * the user failed to have authorization.
     * @return true if this Identity has any of the specified entitlements,
     * and false otherwise. 
     */
    public boolean hasEntitlements(int[] entitlementIds, Service service,
            List<Integer> failedEntitlements);

    /**
     * determines if this identity has any of the entitlements associated 
     * to an element contained in the provided <i>element</i>, within the 
     * <i>service</i> structure.
     * @param element the element to be searched for in <i>service</i>
     * @param service the Service objects associated to the element
     * @return true if this Identity has any of the entitlements specified in 
     * the element definition
     */
    public boolean hasEntitlements(Element element, Service service);

    /**
     * determines if this identity has any of the entitlements for an
     * element shown in a service, and adds the failed entitlements to the
     * specified <i>failedEntitlements</i> list.
     * @param element the element to be searched for in <i>service</i>
     * @param service the Service object associated to the element
     * @param failedEntitlements a list populated with the entitlements for which
     * the user failed to have authorization.
     * @return true if this Identity has any of the entitlements specified in 
     * the element definition
     */
    public boolean hasEntitlements(Element element, Service service,
            List<Integer> failedEntitlements);

    /**
     * Returns the seat type of this identity.
     * @return The seat type.
     */
    public SeatType seatType();

    /**
     * Each constant carries an int code; intValue and fromInt convert in both directions for -1, 0
     * and 1.
     */
    public enum SeatType {
        INVALID_SEAT(-1),

        BPS(0),

        NONBPS(1);

        private int type;

        SeatType(int type) {
            this.type = type;
        }

        /**
         * Returns the value of this enum constant as an int.
         * @return the value
         */
        public int intValue() {
            return this.type;
        }
       
        /**
         * Returns the enum constant corresponding to the specified int.
         * @param i The int that corresponds to an enum.
         * @return The enum constant specified by the int.
         * @throws IllegalArgumentException is the int specified does not
         * correspond to a valid enum.
         */
        public static SeatType fromInt(int i) {
            // This switch must list every constant's code. A code that is missing here, for
            // example fromInt(2), throws even if a constant with that code is added to the enum.
            switch (i) {
            case -1:
                return INVALID_SEAT;
            case 0:
                return BPS;
            case 1:
                return NONBPS;
            default:
                throw new IllegalArgumentException("Cannot convert to "
                                                   + "SeatType from " + i);
            }
        }
    }

}
