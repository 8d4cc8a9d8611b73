/*
 * Holds an application and service record of four strings and an optional integer update time, and
 * moves it to and from an attribute stream. encode writes every field in id order through the
 * static definition table, while readAttribute fills one field per call, chosen by attribute id.
 * Both use the same table entries, so ids 0 to 4 must stay aligned with array positions.
 * newInstance and reset let a decoder get and recycle instances, and init returns every field to
 * null.
 */
package com.zentaro.blpapi.impl;

public class AppServiceInfo implements Encodable {

    private String canonicalName;
    private String userName;
    private String appName;
    private String serviceName;
    private Integer updateTime;

    /**
     * Each definition's first argument equals its array index, which getAttributeDefinition,
     * encode and readAttribute rely on when they index the table by id.
     */
    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "CanonicalName"),
        new AttributeDefinition(1, 4, "UserName"),
        new AttributeDefinition(2, 4, "AppName"),
        new AttributeDefinition(3, 4, "ServiceName"),
        new AttributeDefinition(4, 1, "UpdateTime", false),
    };
    
    public AppServiceInfo() {
        init();
    }

    public Object newInstance() {    
        return new AppServiceInfo();
    }

    public void reset() {
        init();
    }

    /**
     * Returns null for any id outside 0 to 4 instead of throwing, unlike readAttribute.
     */
    public AttributeDefinition getAttributeDefinition(int id) 
    {
        switch (id) {
        case 0: return attributeDefinitions[0];
        case 1: return attributeDefinitions[1];
        case 2: return attributeDefinitions[2];
        case 3: return attributeDefinitions[3];
        case 4: return attributeDefinitions[4];
        }
        return null;
    }

    public int encode(AttributeWriter writer) {
        writer.writeString(canonicalName, attributeDefinitions[0]);
        writer.writeString(userName, attributeDefinitions[1]);
        writer.writeString(appName, attributeDefinitions[2]);
        writer.writeString(serviceName, attributeDefinitions[3]);
        writer.writeOptionalInteger(updateTime, attributeDefinitions[4]);
        return 0;
    }

    /**
     * Each call updates one field by passing its current value to the reader and storing the
     * result; an id outside 0 to 4 throws IllegalArgumentException.
     */
    public int readAttribute(AttributeReader2 reader, int attributeId) {
        switch (attributeId) {
        case 0:
            canonicalName = reader.readString(canonicalName, attributeDefinitions[0]);
            break;
        case 1:
            userName = reader.readString(userName, attributeDefinitions[1]);
            break;
        case 2:
            appName = reader.readString(appName, attributeDefinitions[2]);
            break;
        case 3:
            serviceName = reader.readString(serviceName, attributeDefinitions[3]);
            break;
        case 4:
            updateTime = reader.readOptionalInteger(updateTime, attributeDefinitions[4]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "
                    + attributeId);
        }
        return 0;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppName(String appName) {
        this.appName = appName;

    }

    private final void init() {
        canonicalName = null;
        userName = null;
        appName = null;
        serviceName = null;
        updateTime = null;
    }

}
