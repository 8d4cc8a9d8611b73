/*
 * Holds a generate-token record: an IP address string, an optional user choice (LogonRequest), an
 * optional application choice (AppInfo) and a list of DeviceAddressInfo entries, keyed by ids 0 to
 * 3. readAttribute fills one id at a time, creating the nested choices on demand and handing their
 * content to the reader. encode writes the address and then only the parts that are non-null. The
 * addressInfo definition is declared with a DeviceAddressInfo object and the SEQUENCE datatype,
 * matching the list handled through readArray and writeArray.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class IpAddressInfo implements Encodable {

    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "ipAddress", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 0, "userInfo", false),
        new AttributeDefinition(2, 0, "appInfo", false),
        new AttributeDefinition(3, 0, "addressInfo", false, new DeviceAddressInfo(), Schema.Datatype.SEQUENCE),
    };

    /**
     * Ids outside 0 to 3 give null here but make readAttribute throw IllegalArgumentException.
     */
    @Override
    public AttributeDefinition getAttributeDefinition(int attributeid) {
        switch (attributeid) {
            case 0:
                return attributeDefinitions[0];
            case 1:
                return attributeDefinitions[1];
            case 2:
                return attributeDefinitions[2];
            case 3:
                return attributeDefinitions[3];
            default:
                return null;
        }
    }

    public IpAddressInfo() {
        init();
    }

    @Override
    public Object newInstance() {
        return new IpAddressInfo();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeid) {
        switch (attributeid) {
            case 0:
                ipAddress = decoder.read(ipAddress, attributeDefinitions[0]);
                break;
            case 1:
                // userInfo and appInfo are decoded in place into whatever objects are held at that
                // moment. Both are null after init, so a fresh object is made when none is held.
                if (null == userInfo) {
                    userInfo = new LogonRequest();
                }
                decoder.read(userInfo, attributeDefinitions[1]);
                break;
            case 2:
                if (null == appInfo) {
                    appInfo = new AppInfo();
                }
                decoder.read(appInfo, attributeDefinitions[2]);
                break;
            case 3:
                // The reader works on the list currently held, either the one init creates or the
                // one given to setAddressInfos. Because init always creates a list, decoding works
                // right after construction or reset.
                decoder.readArray(addressInfos, attributeDefinitions[3]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    public final void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public final void setUserInfo(LogonRequest userInfo) {
        this.userInfo = userInfo;
    }

    public final void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show up in what
     * encode writes.
     */
    public final void setAddressInfos(ArrayList<DeviceAddressInfo> addressInfos) {
        this.addressInfos = addressInfos;
    }

    /**
     * After init, userInfo and appInfo are null and are skipped here, while addressInfos is an
     * empty list and is still passed to writeArray. Only a null given to setAddressInfos drops the
     * list from the output.
     */
    @Override
    public final int encode(AttributeWriter encoder) {
        encoder.write(ipAddress, attributeDefinitions[0]);
        if (null != userInfo) {
            encoder.write(userInfo, attributeDefinitions[1]);
        }
        if (null != appInfo) {
            encoder.write(appInfo, attributeDefinitions[2]);
        }
        if (null != addressInfos) {
            encoder.writeArray(addressInfos, attributeDefinitions[3]);
        }
        return 0;
    }

    /**
     * The address starts as an empty string and the list starts empty, not null. The two nested
     * choices start as null until set or decoded.
     */
    private void init() {
        ipAddress = "";
        userInfo = null;
        appInfo = null;
        addressInfos = new ArrayList<DeviceAddressInfo>();
    }

    private String ipAddress;
    private LogonRequest userInfo;
    private AppInfo appInfo;
    private ArrayList<DeviceAddressInfo> addressInfos;
}
