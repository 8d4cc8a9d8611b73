/*
 * Holds a device address string (id 0) and an address type that travels as its integer code (id
 * 1). encode writes the string and then AddressType.value(). readAttribute reads the code back and
 * converts it with AddressType.fromCode, so the enum and its wire form stay in step.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class DeviceAddressInfo implements Encodable {

    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "deviceAddress", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 1, "addressType"),
    };

    public DeviceAddressInfo() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    public Object newInstance() {
        return new DeviceAddressInfo();
    }

    /**
     * Returns null for ids outside 0 and 1, while readAttribute throws for them.
     */
    @Override
    public AttributeDefinition getAttributeDefinition(int attributeid) {
        switch (attributeid) {
            case 0:
                return attributeDefinitions[0];
            case 1:
                return attributeDefinitions[1];
            default:
                return null;
        }
    }

    @Override
    public int encode(AttributeWriter encoder) {
        encoder.write(deviceAddress, attributeDefinitions[0]);
        // The type is written as its code, so LOCAL_IP goes out as 1. value() is called on the
        // field here, so setAddressType must not be given null.
        encoder.write(addressType.value(), attributeDefinitions[1]);
        return 0;
    }

    @Override
    public int readAttribute(AttributeReader2 decoder, int attributeid) {
        switch (attributeid) {
            case 0:
                deviceAddress = decoder.read(deviceAddress, attributeDefinitions[0]);
                break;
            case 1:
                // The current code is passed to the reader and its result is mapped back to a
                // constant. A read code of 2 yields WTS_QUERYSESSIONINFORMATION, while a code such
                // as 7 makes fromCode throw a RuntimeException out of this method.
                addressType = AddressType.fromCode(decoder.read(addressType.value(), attributeDefinitions[1]));
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    public final void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public final void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    /**
     * The type defaults to UNKNOWN rather than null, so encode and readAttribute can call value()
     * before any type is set.
     */
    private void init() {
        deviceAddress = null;
        addressType = AddressType.UNKNOWN;
    }

    private String deviceAddress;
    private AddressType addressType;
}
