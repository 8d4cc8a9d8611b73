/*
 * Holds an error report of source, numeric code, category, message and subcategory, and moves it
 * to and from the wire through the Encodable attribute interface. ATTRIBUTE_INFO is indexed by
 * attribute number, and readAttribute, encode and getAttributeDefinition share the same numbering
 * 0 to 4. The constructor and reset both call init, which sets every string to empty except
 * subcategory, which becomes null.
 */
package com.zentaro.blpapi.impl;

public class ErrorInfo implements Encodable{
    private String source;
    private int code;
    private String category;
    private String message;
    private String subcategory;

    
    /**
     * Each definition's array position equals the attribute number it is built with, so lookups by
     * attnum index it directly.
     */
    public static final AttributeDefinition ATTRIBUTE_INFO[] = {
        new AttributeDefinition(0,
                                4,
                                "source",
                                false),
        new AttributeDefinition(1,
                                1,
                                "code",
                                false),
        new AttributeDefinition(2,
                                4,
                                "category",
                                false),
        new AttributeDefinition(3,
                                4,
                                "message",
                                false),
        new AttributeDefinition(4,
                                4,
                                "subcategory",
                                false),
    };

    @Override
    public AttributeDefinition getAttributeDefinition(int attnum) {
        // Numbers outside 0 to 4 give null here rather than the exception readAttribute throws.
        switch(attnum) {
            case 0: return ATTRIBUTE_INFO[0];   // source
            case 1: return ATTRIBUTE_INFO[1];   // code
            case 2: return ATTRIBUTE_INFO[2];   // category
            case 3: return ATTRIBUTE_INFO[3];   // message
            case 4: return ATTRIBUTE_INFO[4];   // subcategory
            default: return null;
        }
    }

    public ErrorInfo() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ErrorInfo();
    }

    @Override
    public final void reset() {
        init();
    }
    
    @Override
    public final int readAttribute(AttributeReader2 ar, int attnum){
        switch(attnum) {
            case 0: source = ar.readString(source,ATTRIBUTE_INFO[0]); break;    // source
            case 1: code = ar.readInt(code,ATTRIBUTE_INFO[1]); break;    // code
            case 2: category = ar.readString(category,ATTRIBUTE_INFO[2]); break;    // category
            case 3: message = ar.readString(message,ATTRIBUTE_INFO[3]); break;    // message
            case 4: subcategory = ar.readString(subcategory,ATTRIBUTE_INFO[4]); break;    // subcategory
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attnum);
        }
        return 0;
    }

    /**
     * Writes all five attributes in attribute-number order and returns 0.
     */
    public int encode(AttributeWriter aw){
        aw.writeString(source,ATTRIBUTE_INFO[0]);
        aw.writeInt(code,ATTRIBUTE_INFO[1]);
        aw.writeString(category,ATTRIBUTE_INFO[2]);
        aw.writeString(message,ATTRIBUTE_INFO[3]);
        aw.writeString(subcategory,ATTRIBUTE_INFO[4]);
        return 0;
    }

    public final String getSource() {
        return source;
    }

    public final int getCode() {
        return code;
    }

    public final String getCategory() {
        return category;
    }

    public final String getMessage() {
        return message;
    }

    public final String getSubcategory() {
        return subcategory;
    }

    /**
     * Only subcategory starts as null, so getSubcategory can return null where the other string
     * getters return an empty string.
     */
    private void init() {
        source = "";
        code = 0;
        category = "";
        message = "";
        subcategory = null;
    }
}
