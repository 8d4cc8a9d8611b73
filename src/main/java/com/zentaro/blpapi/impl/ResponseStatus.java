/*
 * Carries a status record as seven attributes whose ids equal their indexes in ATTRIBUTE_INFO.
 * encode writes all seven in id order, while readAttribute sets one field per call and passes the
 * field's current value to the reader. A new or reset record reads as SUCCESS, with null strings,
 * a null error code and an empty exceptions list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Encodable status record carried in responses: a ResponseCode, an optional numeric error code,
 * the error's source, category, subcategory and description, and per-field exceptions.
 */
public class ResponseStatus implements Encodable {
    private ResponseCode code;
    private Integer errorCode;
    private String source;
    private String category;
    private String subcategory;
    private String description;
    private ArrayList<FieldErrorInfo> exceptions;

    /**
     * Because ids match positions, getAttributeDefinition indexes the array directly with a bounds
     * check instead of a switch.
     */
    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 1, "code", false),
        new AttributeDefinition(1, 1, "errorCode", false),
        new AttributeDefinition(2, 4, "source", false),
        new AttributeDefinition(3, 4, "category", false),
        new AttributeDefinition(4, 4, "subcategory", false),
        new AttributeDefinition(5, 4, "description", false),
        new AttributeDefinition(6, 0, "exceptions", false, new FieldErrorInfo(), Schema.Datatype.SEQUENCE),
    };

    public ResponseStatus() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ResponseStatus();
    }

    @Override
    public void reset() {
        init();
    }

    private void init() {
        // If the code attribute is never read, the record stays SUCCESS.
        code = ResponseCode.SUCCESS;
        errorCode = null;
        source = null;
        category = null;
        subcategory = null;
        description = null;
        // The list is replaced rather than cleared, so one taken earlier from getExceptions keeps
        // its old entries after reset.
        exceptions = new ArrayList<FieldErrorInfo>();
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int attnum) {
        // Example: attnum 7 or -1 returns null here, while readAttribute throws for the same ids.
        if (attnum >= 0 && attnum < ATTRIBUTE_INFO.length) {
            return ATTRIBUTE_INFO[attnum];
        }
        return null;
    }

    @Override
    public int readAttribute(AttributeReader2 ar, int attnum) {
        switch (attnum) {
            // The code goes through an int, with the current code as the default. fromInt maps an
            // unknown number such as 9 to UNCLASSIFIED, and the original number is lost.
            case 0: code = ResponseCode.fromInt(ar.readInt(code.toInt(), ATTRIBUTE_INFO[0])); break;
            // The boxed Integer keeps absence as null; setCode has no counterpart for errorCode,
            // so it is set only by decoding.
            case 1: errorCode = ar.readNullableInt32(errorCode, ATTRIBUTE_INFO[1]); break;
            case 2: source = ar.readString(source, ATTRIBUTE_INFO[2]); break;
            case 3: category = ar.readString(category, ATTRIBUTE_INFO[3]); break;
            case 4: subcategory = ar.readString(subcategory, ATTRIBUTE_INFO[4]); break;
            case 5: description = ar.readString(description, ATTRIBUTE_INFO[5]); break;
            case 6: ar.readList(exceptions, ATTRIBUTE_INFO[6]); break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attnum);
        }
        return 0;
    }

    @Override
    public int encode(AttributeWriter aw) {
        aw.writeInt(code.toInt(), ATTRIBUTE_INFO[0]);
        // Passed boxed, so a null error code reaches the writer as null.
        aw.writeNullableInt32(errorCode, ATTRIBUTE_INFO[1]);
        aw.writeString(source, ATTRIBUTE_INFO[2]);
        aw.writeString(category, ATTRIBUTE_INFO[3]);
        aw.writeString(subcategory, ATTRIBUTE_INFO[4]);
        aw.writeString(description, ATTRIBUTE_INFO[5]);
        aw.writeList(exceptions, ATTRIBUTE_INFO[6]);
        return 0;
    }

    public ResponseCode getCode() {
        return code;
    }

    public void setCode(ResponseCode code) {
        this.code = code;
    }

    /**
     * Null when the status carries no numeric error code.
     */
    public Integer getErrorCode() {
        return errorCode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<FieldErrorInfo> getExceptions() {
        return exceptions;
    }

    @Override
    public String toString() {
        // The exceptions list is left out of this text.
        return "ResponseStatus [code=" + code + ", errorCode=" + errorCode
                + ", source=" + source + ", category=" + category
                + ", subcategory=" + subcategory + ", description=" + description + "]";
    }
}
