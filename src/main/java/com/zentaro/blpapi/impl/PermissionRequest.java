package com.zentaro.blpapi.impl;

/**
 * Encodable permission request with a single attribute, index 0: the AppServiceInfo of the user
 * and application whose permissions are asked for.
 */
public class PermissionRequest implements Encodable {
    private AppServiceInfo appInfo;

    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 0, "appInfo", false),
    };

    public PermissionRequest() {
        initialize();
    }

    @Override
    public Object newInstance() {
        return new PermissionRequest();
    }

    @Override
    public void reset() {
        initialize();
    }

    /**
     * Starts over with a new, empty AppServiceInfo.
     */
    public void initialize() {
        appInfo = new AppServiceInfo();
    }

    public AppServiceInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int attnum) {
        switch (attnum) {
            case 0: return ATTRIBUTE_INFO[0];     // appInfo
            default: return null;
        }
    }

    @Override
    public int readAttribute(AttributeReader2 ar, int attnum) {
        switch (attnum) {
            case 0: ar.readSequence(appInfo, ATTRIBUTE_INFO[0]); break;    // appInfo
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attnum);
        }
        return 0;
    }

    @Override
    public int encode(AttributeWriter aw) {
        aw.writeSequence(appInfo, ATTRIBUTE_INFO[0]);
        return 0;
    }
}
