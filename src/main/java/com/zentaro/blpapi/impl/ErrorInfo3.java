/*
 * Holds an error record: an integer code (id 0) and four strings, namely source, category, message
 * and subcategory (ids 1 to 4). readAttribute fills the fields one id at a time, and encode writes
 * them all. After construction or reset, code is 0, source, category and message are empty
 * strings, and subcategory is null. The getters return the fields as they stand.
 * TokenErrorResponse and TokenResponse each hold one as their error branch.
 */
package com.zentaro.blpapi.impl;

public class ErrorInfo3 implements Encodable {

    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 1, "code", false),
        new AttributeDefinition(1, 4, "source", false),
        new AttributeDefinition(2, 4, "category", false),
        new AttributeDefinition(3, 4, "message", false),
        new AttributeDefinition(4, 4, "subcategory", false),
    };

    /**
     * Returns null for ids outside 0 to 4, whereas readAttribute throws IllegalArgumentException
     * for the same ids.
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
            case 4:
                return attributeDefinitions[4];
            default:
                return null;
        }
    }

    public ErrorInfo3() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ErrorInfo3();
    }

    @Override
    public final void reset() {
        init();
    }

    /**
     * Each case replaces one field with the decoder's result for the matching definition. For
     * example, id 3 sets message and id 0 sets code.
     */
    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeid) {
        switch (attributeid) {
            case 0:
                code = decoder.read(code, attributeDefinitions[0]);
                break;
            case 1:
                source = decoder.read(source, attributeDefinitions[1]);
                break;
            case 2:
                category = decoder.read(category, attributeDefinitions[2]);
                break;
            case 3:
                message = decoder.read(message, attributeDefinitions[3]);
                break;
            case 4:
                subcategory = decoder.read(subcategory, attributeDefinitions[4]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    /**
     * Writes source (id 1) before code (id 0), then category, message and subcategory in id order.
     * The output order therefore differs from the id order for the first two attributes.
     */
    @Override
    public int encode(AttributeWriter encoder) {
        encoder.write(source, attributeDefinitions[1]);
        encoder.write(code, attributeDefinitions[0]);
        encoder.write(category, attributeDefinitions[2]);
        encoder.write(message, attributeDefinitions[3]);
        encoder.write(subcategory, attributeDefinitions[4]);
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
     * subcategory alone starts as null, so encode passes null for it to the writer unless it was
     * decoded or set.
     */
    private void init() {
        source = "";
        code = 0;
        category = "";
        message = "";
        subcategory = null;
    }

    private String source;
    private int code;
    private String category;
    private String message;
    private String subcategory;
}
