/*
 * Describes a resolution request as four integer lists (consumer and producer eids and services)
 * plus optional bpuid, useCached and source values, encoded and decoded by attribute ids 0 to 6.
 * init creates the lists, decoding passes them to readIntegerList without reassigning them, and
 * the getters hand out those same lists. encode writes all seven attributes in id order, and
 * readAttribute handles one id per call.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResolutionRequest implements Encodable {

    private ArrayList<Integer> consumerEids;
    private ArrayList<Integer> producerEids;
    private ArrayList<Integer> consumerServices;
    private ArrayList<Integer> producerServices;
    private Long bpuid;
    private Integer useCached;
    private Integer source;
    
    /**
     * Definition ids must equal array positions, since every method here indexes the table by id;
     * the four list entries carry two extra arguments, an Integer 0 and the INT32 datatype, which
     * the scalar entries lack.
     */
    public static final AttributeDefinition [] attributeDefinitions =
    {
        new AttributeDefinition(0, 1, "consumerEids", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(1, 1, "producerEids", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(2, 1, "consumerServices", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(3, 1, "producerServices", false,
                new Integer(0), Schema.Datatype.INT32),
        new AttributeDefinition(4, 1, "bpuid", true),
        new AttributeDefinition(5, 1, "useCached", false),
        new AttributeDefinition(6, 1, "source", false)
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
        }
        return null;
    }

    public ResolutionRequest() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ResolutionRequest();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeId) {
        switch (attributeId) {
        case 0:
            // readIntegerList's result is not used, so the field keeps referring to the list that
            // init created.
            decoder.readIntegerList(consumerEids, attributeDefinitions[0]);
            break;
        case 1:
            decoder.readIntegerList(producerEids, attributeDefinitions[1]);
            break;
        case 2:
            decoder.readIntegerList(consumerServices, attributeDefinitions[2]);
            break;
        case 3:
            decoder.readIntegerList(producerServices, attributeDefinitions[3]);
            break;
        case 4:
            bpuid = decoder.readOptionalLong(bpuid, attributeDefinitions[4]);
            break;
        case 5:
            useCached = decoder.readOptionalInteger(useCached, attributeDefinitions[5]);
            break;
        case 6:
            source = decoder.readOptionalInteger(source, attributeDefinitions[6]);
            break;
        // Ids outside 0 to 6 throw, while getAttributeDefinition returns null for them.
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

    public final int encode(AttributeWriter encoder) {
        encoder.writeIntegerList(consumerEids, attributeDefinitions[0]);
        encoder.writeIntegerList(producerEids, attributeDefinitions[1]);
        encoder.writeIntegerList(consumerServices, attributeDefinitions[2]);
        encoder.writeIntegerList(producerServices, attributeDefinitions[3]);
        encoder.writeOptionalLong(bpuid, attributeDefinitions[4]);
        encoder.writeOptionalInteger(useCached, attributeDefinitions[5]);
        encoder.writeOptionalInteger(source, attributeDefinitions[6]);
        return 0;
    }
    
    public ArrayList<Integer> getConsumerEids() {
        return consumerEids;
    }

    public ArrayList<Integer> getConsumerServices() {
        return consumerServices;
    }

    /**
     * Returns the producerEids list itself, so changes made through it are what encode later
     * writes; the other list getters work the same way.
     */
    public ArrayList<Integer> getProviderEids() {
        return producerEids;
    }

    public ArrayList<Integer> getProviderServices() {
        return producerServices;
    }

    /**
     * Each reset replaces the lists with new empty ones, so lists obtained from the getters before
     * a reset no longer belong to this object.
     */
    private final void init() {
        consumerEids = new ArrayList<Integer>();
        producerEids = new ArrayList<Integer>();
        consumerServices = new ArrayList<Integer>();
        producerServices = new ArrayList<Integer>();
        bpuid = null;
        useCached = null;
        source = null;
    }
}
