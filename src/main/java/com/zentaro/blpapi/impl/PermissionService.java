/*
 * Holds a permission service name and a list of integer eids, mapped to attribute numbers 0 and 1
 * for the Encodable reader and writer. readAttribute hands the existing eids list to the reader
 * rather than assigning a new one. The list returned by getEids therefore stays the live one until
 * reset replaces it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class PermissionService implements Encodable {
    private String permissionService;
    private ArrayList<Integer> eids;

    /**
     * Attribute 1 describes a list with INT32 elements and an Integer 0 as its element value.
     */
    public static final AttributeDefinition ATTRIBUTE_INFO[] = {
        new AttributeDefinition(0,
                                4,
                                "permissionService"),
        new AttributeDefinition(1,
                                0,
                                "eids",
                                false,
                                new Integer(0),
                                Schema.Datatype.INT32),
    };

    public PermissionService() {
        init();
    }

    public ArrayList<Integer> getEids() {
        return eids;
    }

    @Override
    public int encode(AttributeWriter aw){
        aw.writeString(permissionService,ATTRIBUTE_INFO[0]);
        aw.writeList(eids,ATTRIBUTE_INFO[1]);
        return 0;
    }

    public void setPermissionService(String permissionService) {
        this.permissionService = permissionService;
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int attnum) {
        switch(attnum) {
            case 0: return ATTRIBUTE_INFO[0];   // permissionService
            case 1: return ATTRIBUTE_INFO[1];   // eids
            default: return null;
        }
    }

    @Override
    public int readAttribute(AttributeReader2 ar, int attnum){
        switch(attnum) {
            case 0: permissionService = ar.readString(permissionService,ATTRIBUTE_INFO[0]); break;    // permissionService
            // The existing list reference is passed to the reader, and its result is not assigned.
            case 1: ar.readList(eids,ATTRIBUTE_INFO[1]); break;    // eids
            // Unlike readAttribute in the other records here, unknown numbers are ignored and 0 is
            // still returned.
            default:
                break;
        }
        return 0;
    }

    @Override
    public void reset() {
        init();
    }

    /**
     * reset builds a new list, so a list obtained earlier from getEids is detached from this
     * object afterwards.
     */
    private void init() {
        permissionService = "";
        eids = new ArrayList<Integer>();
    }

    @Override
    public Object newInstance() {
        return new PermissionService();
    }
 
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PermissionService = ");
        sb.append(permissionService);
        sb.append("; eids =");
        for (int i = 0; i<eids.size(); ++i) {
            sb.append(" ");
            sb.append(eids.get(i));
        }
        return sb.toString();
    }
}
