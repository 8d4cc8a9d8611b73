/*
 * Holds the list of ResolveResult entries in a resolve response and maps it to a single attribute,
 * id 0, for the generic encoder and decoder. The list is passed to the reader as it stands.
 * reset() replaces it with a new empty list rather than clearing it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResolveResponse implements Encodable {

    private ArrayList<ResolveResult> resolveResults;

    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {
            new AttributeDefinition(0, 0, "resolveResult",
                    false,
                    new ResolveResult(),
                    Schema.Datatype.SEQUENCE)
    };

    public Object newInstance() {
        return new ResolveResponse();
    }

    public ArrayList<ResolveResult> getResolveResults() {
        return resolveResults;
    }

    public ResolveResponse() {
        init();
    }

    private void init() {
        resolveResults = new ArrayList<ResolveResult>();
    }

    public int encode(AttributeWriter writer) {
        writer.writeArray(resolveResults, ATTRIBUTE_DEFS[0]);
        return 0;
    }

    public AttributeDefinition getAttributeDefinition(int idx) {
        switch (idx) {
        case 0:
            return ATTRIBUTE_DEFS[0];
        default:
            return null;
        }
    }

    /**
     * Any id other than 0 throws IllegalArgumentException. BerDecoder.decodeSequenceValue only
     * calls this for ids that getAttributeDefinition returned a definition for.
     */
    public int readAttribute(AttributeReader2 reader, int id) {
        switch (id) {
        case 0:
            reader.readArray(resolveResults, ATTRIBUTE_DEFS[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    public void reset() {
        init();
    }
}
