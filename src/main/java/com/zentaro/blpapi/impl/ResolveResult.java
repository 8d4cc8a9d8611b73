/*
 * Carries one resolve outcome as attributes 0 to 4 for the generic encoder and decoder: the topic
 * string, a status, a unique topic string, alternate topic strings and permission entries. encode
 * writes all five in id order, while readAttribute fills one field per call. String fields are
 * replaced by the value read, and the status and lists are passed to the reader in place. init()
 * sets empty strings and fresh objects, so getters do not return null right after construction or
 * reset().
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResolveResult implements Encodable {

    private String               topicString;
    private String               uniqueTopicString;
    private ResponseStatus       responseCode;
    private ArrayList<String>    alternateTopicStrings;
    private ArrayList<PermissionService>    permissions;

    /**
     * Each definition's first argument is the attribute id, which matches its array index and the
     * case labels in getAttributeDefinition and readAttribute. The prototypes, an empty String and
     * a PermissionService, are what array decoding uses for each item.
     */
    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {
            new AttributeDefinition(0, 4, "topicString"),
            new AttributeDefinition(1, 0, "responseCode",
                    false),
            new AttributeDefinition(2, 4, "uniqueTopicString"),
            new AttributeDefinition(3, 4, "alternateTopicStrings",
                    false,
                    new String(),
                    Schema.Datatype.STRING),
            new AttributeDefinition(4, 0, "permissions",
                    false,
                    new PermissionService(),
                    Schema.Datatype.SEQUENCE)
            };

    public ResolveResult() {
        init();
    }

    public String getTopicString() {
        return topicString;
    }

    public String getUniqueTopicString() {
        return uniqueTopicString;
    }

    public ResponseStatus getResponseCode() {
        return responseCode;
    }

    public ArrayList<PermissionService> getPermissions() {
        return permissions;
    }

    public int encode(AttributeWriter writer) {
        writer.writeString(topicString, ATTRIBUTE_DEFS[0]);
        writer.writeSequence(responseCode, ATTRIBUTE_DEFS[1]);
        writer.writeString(uniqueTopicString, ATTRIBUTE_DEFS[2]);
        writer.writeArray(alternateTopicStrings, ATTRIBUTE_DEFS[3]);
        writer.writeArray(permissions, ATTRIBUTE_DEFS[4]);
        return 0;
    }

    public void setTopicString(String topicString) {
        this.topicString = topicString;
    }

    public void setUniqueTopicString(String uniqueTopicString) {
        this.uniqueTopicString = uniqueTopicString;
    }

    public AttributeDefinition getAttributeDefinition(int idx) {
        switch (idx) {
        case 0:
            return ATTRIBUTE_DEFS[0];
        case 1:
            return ATTRIBUTE_DEFS[1];
        case 2:
            return ATTRIBUTE_DEFS[2];
        case 3:
            return ATTRIBUTE_DEFS[3];
        case 4:
            return ATTRIBUTE_DEFS[4];
        default:
            return null;
        }
    }

    /**
     * Unknown ids reach the default branch and are ignored with a 0 result, whereas the
     * single-attribute responses in this package throw.
     */
    public int readAttribute(AttributeReader2 reader, int id) {
        switch (id) {
        case 0:
            topicString = reader.readString(topicString, ATTRIBUTE_DEFS[0]);
            break;
        case 1:
            reader.readSequence(responseCode, ATTRIBUTE_DEFS[1]);
            break;
        case 2:
            uniqueTopicString = reader.readString(uniqueTopicString, ATTRIBUTE_DEFS[2]);
            break;
        case 3:
            reader.readArray(alternateTopicStrings, ATTRIBUTE_DEFS[3]);
            break;
        case 4:
            reader.readArray(permissions, ATTRIBUTE_DEFS[4]);
            break;
        default:
            break;
        }
        return 0;
    }

    public void reset() {
        init();
    }

    /**
     * Creates new objects instead of clearing old ones, so lists or a status handed out earlier by
     * getters keep their contents after reset().
     */
    private void init() {
        uniqueTopicString = "";
        topicString = "";
        responseCode = new ResponseStatus();
        alternateTopicStrings = new ArrayList<String>();
        permissions = new ArrayList<PermissionService>();
    }

    public Object newInstance() {
        return new ResolveResult();
    }
}
