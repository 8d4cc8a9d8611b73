/*
 * Holds a list of topic strings as array attribute 0 for the generic encoder and decoder, with
 * reset() swapping in a new empty list. toString joins the strings with no separator, so the list
 * a, bc prints as abc.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class TopicStringListResponse implements Encodable {
    
    private ArrayList<String> topicStrings;

    public static final AttributeDefinition [] ATTRIBUTE_DEFS = {
            new AttributeDefinition(0, 0, "topicStringList",
                    false,
                    new String(),
                    Schema.Datatype.STRING)
    };

    public AttributeDefinition getAttributeDefinition(int idx) {
        switch (idx) {
        case 0:
            return ATTRIBUTE_DEFS[0];
        default:
            return null;
        }
    }

    public TopicStringListResponse() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    @Override
    public Object newInstance() {
        return new TopicStringListResponse();
    }

    /**
     * Only id 0 is accepted; others throw IllegalArgumentException. The field is passed to the
     * reader and never reassigned here, so a list returned earlier by getTopicStrings sees what is
     * read unless reset() ran in between.
     */
    public final int readAttribute(AttributeReader2 reader, int id) {
        switch (id) {
        case 0:
            reader.readArray(topicStrings, ATTRIBUTE_DEFS[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    public final int encode(AttributeWriter writer) {
        writer.writeArray(topicStrings, ATTRIBUTE_DEFS[0]);
        return 0;
    }

    private void init() {
        topicStrings = new ArrayList<String>();
    }

    /**
     * @return the content of message
     */
    public ArrayList<String> getTopicStrings() {
        return topicStrings;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < topicStrings.size(); i++) {
            sb.append(topicStrings.get(i));
        }
        return sb.toString();
    }

}
