/*
 * Describes a change to a resolution: a removeAll flag, five integer lists (consume, invalid and
 * produce eids, consume and produce services) and optional bpuid and source, encoded and decoded
 * by attribute ids 0 to 7. encode writes every attribute in id order, and readAttribute updates
 * one per call, throwing for ids outside 0 to 7. init creates the lists, and readIntegerList
 * receives them without their being reassigned, so the object keeps the same list instances until
 * the next reset.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResolutionUpdate implements Encodable  {

    private boolean removeAll;
    private ArrayList<Integer> consumeEids;
    private ArrayList<Integer> invalidEids;
    private ArrayList<Integer> produceEids;
    private ArrayList<Integer> consumeSvcs;
    private ArrayList<Integer> produceSvcs;
    private Long bpuid;
    private Integer source;
    
    /**
     * Definition ids must equal array positions, since getAttributeDefinition, encode and
     * readAttribute all index the table by id; the list entries carry an extra Integer 0 and the
     * INT32 datatype.
     */
    public static final AttributeDefinition [] attributeDefinitions =
    {
        new AttributeDefinition(0, 1, "removeall", false),
        new AttributeDefinition(1, 1, "consumeEids", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(2, 1, "invalidEids", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(3, 1, "produceEids", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(4, 1, "consumeSvcs", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(5, 1, "produceSvcs", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(6, 1, "bpuid", true),
        new AttributeDefinition(7, 1, "source", false),
    };  

    public AttributeDefinition getAttributeDefinition(int id) {
        switch(id)
        {
        case 0: return attributeDefinitions[0];
        case 1: return attributeDefinitions[1];
        case 2: return attributeDefinitions[2];
        case 3: return attributeDefinitions[3];
        case 4: return attributeDefinitions[4];
        case 5: return attributeDefinitions[5];
        case 6: return attributeDefinitions[6];
        case 7: return attributeDefinitions[7];
        }
        return null;
    }

    public ResolutionUpdate() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ResolutionUpdate();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeId) {
        switch (attributeId) {
        case 0:
            // The boolean is passed in and replaced by the reader's result, unlike the lists,
            // which are only passed in.
            removeAll = decoder.readBoolean(removeAll, attributeDefinitions[0]);
            break;
        case 1:
            decoder.readIntegerList(consumeEids, attributeDefinitions[1]);
            break;
        case 2:
            decoder.readIntegerList(invalidEids, attributeDefinitions[2]);
            break;
        case 3:
            decoder.readIntegerList(produceEids, attributeDefinitions[3]);
            break;
        case 4:
            decoder.readIntegerList(consumeSvcs, attributeDefinitions[4]);
            break;
        case 5:
            decoder.readIntegerList(produceSvcs, attributeDefinitions[5]);
            break;
        case 6:
            bpuid = decoder.readOptionalLong(bpuid, attributeDefinitions[6]);
            break;
        case 7:
            source = decoder.readOptionalInteger(source, attributeDefinitions[7]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

    public final int encode(AttributeWriter encoder) {
        encoder.writeBoolean(removeAll, attributeDefinitions[0]);
        encoder.writeIntegerList(consumeEids, attributeDefinitions[1]);
        encoder.writeIntegerList(invalidEids, attributeDefinitions[2]);
        encoder.writeIntegerList(produceEids, attributeDefinitions[3]);
        encoder.writeIntegerList(consumeSvcs, attributeDefinitions[4]);
        encoder.writeIntegerList(produceSvcs, attributeDefinitions[5]);
        encoder.writeOptionalLong(bpuid, attributeDefinitions[6]);
        encoder.writeOptionalInteger(source, attributeDefinitions[7]);
        return 0;
    }
    
    /**
     * Only removeAll, consumeEids and consumeSvcs are exposed; invalidEids, produceEids,
     * produceSvcs, bpuid and source change only through decoding or reset.
     */
    public boolean removeAll() {
        return removeAll;
    }

    /**
     * Returns the live list, so edits through it change what encode writes until the next reset.
     */
    public ArrayList<Integer> getConsumeEids() {
        return consumeEids;
    }

    public ArrayList<Integer> getConsumeServices() {
        return consumeSvcs;
    }

    /**
     * Each reset allocates new lists rather than clearing the old ones, so a list fetched earlier
     * keeps its contents but is no longer encoded.
     */
    private final void init() {
        removeAll = false;
        consumeEids = new ArrayList<Integer>();
        invalidEids = new ArrayList<Integer>();
        produceEids = new ArrayList<Integer>();
        consumeSvcs = new ArrayList<Integer>();
        produceSvcs = new ArrayList<Integer>();
        bpuid = null;
        source = null;
    }

}
