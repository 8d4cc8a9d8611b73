/*
 * Wraps a single integer service code as attribute 0 of an Encodable record. encode writes the
 * code, readAttribute reads it back, and any other attribute number makes readAttribute throw.
 */
package com.zentaro.blpapi.impl;

public class ServiceEntry implements Encodable{
    private int serviceCode;

    public static final AttributeDefinition ATTRIBUTE_INFO[] = {
        new AttributeDefinition(0,
                                1,
                                "serviceCode"),
    };

    public ServiceEntry() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    /**
     * Zero is both the starting code and the value reset restores.
     */
    private void init() {
        serviceCode = 0;
    }

    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }

    @Override
    public Object newInstance() {
        return new ServiceEntry();
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int attnum) {
        switch(attnum) {
            case 0: return ATTRIBUTE_INFO[0];     // serviceCode
            default: return null;
        }
    }

    @Override
    public int encode(AttributeWriter aw){
        aw.writeInt(serviceCode, ATTRIBUTE_INFO[0]);
        return 0;
    }

    @Override
    public int readAttribute(AttributeReader2 ar, int attnum){
        switch(attnum) {
            // Passes the current code to the reader and stores what it returns.
            case 0: serviceCode = ar.readInt(serviceCode,ATTRIBUTE_INFO[0]); break;    // serviceCode
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attnum);
        }
        return 0;
    }
}
