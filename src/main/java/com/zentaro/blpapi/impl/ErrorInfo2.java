/*
 * Carries an error as an integer code plus message, category, subcategory and source strings, and
 * encodes or decodes them by attribute id. Ids follow the definition table rather than field
 * order: code is id 0 and the four strings are ids 1 to 4, and encode writes them in that id
 * order. readAttribute handles one id per call and throws for anything outside 0 to 4, while
 * getAttributeDefinition returns null instead.
 */
package com.zentaro.blpapi.impl;

public class ErrorInfo2 implements Encodable {

    private String message;
    private String category;
    private String subcategory;
    private String source;
    private int code;
    
    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 1, "code", false),
        new AttributeDefinition(1, 4, "message", false),
        new AttributeDefinition(2, 4, "category", false),
        new AttributeDefinition(3, 4, "subcategory", false),
        new AttributeDefinition(4, 4, "source", false)
    };

    public AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
        case 0: return attributeDefinitions[0];
        case 1: return attributeDefinitions[1];
        case 2: return attributeDefinitions[2];
        case 3: return attributeDefinitions[3];
        case 4: return attributeDefinitions[4];
        }
        return null;
    }

    public ErrorInfo2() {
        init();
    }

    /**
     * Gives a decoder a fresh, reset instance of the same type.
     */
    public Object newInstance() {    
        return new ErrorInfo2();
    }

    public final void reset() {
        init();
    }

    public final int readAttribute(AttributeReader2 reader, int attributeId) {
        switch (attributeId) {
        case 0:
            code = reader.readInt(code, attributeDefinitions[0]);
            break;
        case 1:
            message = reader.readString(message,
                    attributeDefinitions[1]);
            break;
        case 2:
            category = reader.readString(category, attributeDefinitions[2]);
            break;
        case 3:
            subcategory = reader.readString(subcategory, attributeDefinitions[3]);
            break;
        case 4:
            source = reader.readString(source,
                    attributeDefinitions[4]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "
                    + attributeId);
        }
        return 0;
    }

    public int encode(AttributeWriter writer) {
        writer.writeInt(code, attributeDefinitions[0]);
        writer.writeString(message, attributeDefinitions[1]);
        writer.writeString(category, attributeDefinitions[2]);
        writer.writeString(subcategory, attributeDefinitions[3]);
        writer.writeString(source, attributeDefinitions[4]);
        return 0;
    }

    /**
     * After init, code is 0 and message, category and source hold empty strings, but subcategory
     * is null, so an encode straight after reset passes a null subcategory to writeString.
     */
    private void init() {
        source = "";
        code = 0;
        category = "";
        message = "";
        subcategory = null;
    }

}
