/*
 * Describes a failed resolution as a required int reason plus an optional long bpuid and an
 * optional integer source, encoded and decoded by attribute ids 0 to 2. The optional fields are
 * boxed and handed to the optional read and write calls, and reset sets both to null and reason to
 * 0.
 */
package com.zentaro.blpapi.impl;

public class ResolutionFailure implements Encodable {

    private int reason;
    private Long bpuid;
    private Integer source;
    
    public static final AttributeDefinition [] attributeDefinitions =
    {
        new AttributeDefinition(0, 1, "reason", false),
        new AttributeDefinition(1, 1, "bpuid", true),
        new AttributeDefinition(2, 1, "source", false),
    };  

    public AttributeDefinition getAttributeDefinition(int id) {
        switch(id)
        {
        case 0: return attributeDefinitions[0];
        case 1: return attributeDefinitions[1];
        case 2: return attributeDefinitions[2];
        }
        return null;
    }

    public ResolutionFailure() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ResolutionFailure();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeId) {
        // Ids outside 0 to 2 throw IllegalArgumentException; getAttributeDefinition returns null
        // for them instead.
        switch (attributeId) {
        case 0:
            reason = decoder.readInt(reason, attributeDefinitions[0]);
            break;
        case 1:
            bpuid = decoder.readOptionalLong(bpuid, attributeDefinitions[1]);
            break;
        case 2:
            source = decoder.readOptionalInteger(source, attributeDefinitions[2]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

    /**
     * Writes all three in id order whether or not the optional values are set, and returns 0.
     */
    public final int encode(AttributeWriter encoder) {
        encoder.writeInt(reason, attributeDefinitions[0]);
        encoder.writeOptionalLong(bpuid, attributeDefinitions[1]);
        encoder.writeOptionalInteger(source, attributeDefinitions[2]);
        return 0;
    }
    
    /**
     * Only reason and bpuid have getters; source reaches callers only through encode.
     */
    public int getReason() {
        return reason;
    }

    public Long getBpuid() {
        return bpuid;
    }

    private final void init() {
        reason = 0;
        bpuid = null;
        source = null;
    }

}
