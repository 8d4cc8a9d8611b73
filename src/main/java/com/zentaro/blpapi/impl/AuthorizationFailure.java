/*
 * Carries an integer error code, as attribute id 0, together with an AuthorizationUpdate choice,
 * as id 1, and encodes or decodes both by attribute id.
 */
package com.zentaro.blpapi.impl;

public class AuthorizationFailure implements Encodable {

    private int errorCode;
    private AuthorizationUpdate authUpdateInfo;
    
    public static final AttributeDefinition [] attributeDefinitions =
    {
        new AttributeDefinition(0, 1, "errorCode", false),
        new AttributeDefinition(1, 0, "authUpdateInfo")
    };  

    public AttributeDefinition getAttributeDefinition(int id) {
        switch(id)
        {
        case 0: return attributeDefinitions[0];
        case 1: return attributeDefinitions[1];
        }
        return null;
    }

    public AuthorizationFailure() {
        init();
    }

    @Override
    public Object newInstance() {
        return new AuthorizationFailure();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeId) {
        switch (attributeId) {
        case 0:
            errorCode = decoder.readInt(errorCode, attributeDefinitions[0]);
            break;
        case 1:
            // The reader's result is not stored, so decoding works on the AuthorizationUpdate that
            // init created and the field keeps pointing to that object.
            decoder.readChoice(authUpdateInfo, attributeDefinitions[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

    public final int encode(AttributeWriter encoder) {
        encoder.writeInt(errorCode, attributeDefinitions[0]);
        encoder.writeChoice(authUpdateInfo, attributeDefinitions[1]);
        return 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public AuthorizationUpdate getAuthUpdateInfo() {
        return authUpdateInfo;
    }

    /**
     * Reset replaces the choice with a fresh AuthorizationUpdate that has nothing selected, so
     * authUpdateInfo is never null after construction or reset.
     */
    private final void init() {
        errorCode = 0;
        authUpdateInfo = new AuthorizationUpdate();
    }
}
