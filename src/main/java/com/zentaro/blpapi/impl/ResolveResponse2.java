/*
 * Encodable response holding two boolean flags and three lists, two of strings and one of
 * SourceSequence, filled one attribute at a time by an AttributeReader2 and written in id order by
 * an AttributeWriter. The lists are created by init and passed to readList rather than replaced,
 * so the getters hand out the same objects the reader filled. equals compares all five values.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Attribute ids 0 to 4 are used as array indexes in getAttributeDefinition, readAttribute and encode. All three
 * must keep the same order.
 */
public final class ResolveResponse2 implements Encodable {
    private ArrayList<String> availableDataDictionaryList;
    private boolean downloadDataDictionary;
    private boolean resolveRequired;
    private ArrayList<String> topicStringList;
    private ArrayList<SourceSequence> contextList;
    
    /**
     * The list entries carry an element prototype and Schema datatype (an empty String or a
     * SourceSequence); the two boolean entries carry only id, number, name and flag.
     */
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ 
        new AttributeDefinition(0, 4,
            "availableDataDictionaryList", false, new String(), Schema.Datatype.STRING),
            new AttributeDefinition(1, 1,
            "downloadDataDictionary", false),
            new AttributeDefinition(2, 1,
            "resolveRequired", false),
            new AttributeDefinition(3, 4,
            "topicStringList", false, new String(), Schema.Datatype.STRING),
            new AttributeDefinition(4, 0,
            "contextList", false,
            new SourceSequence(), Schema.Datatype.SEQUENCE)};

	/**
	 * Returns null for an id outside 0 to 4, whereas readAttribute throws IllegalArgumentException
	 * for it.
	 */
	public AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return ResolveResponse2.attributes[0];
            case 1:
                return ResolveResponse2.attributes[1];
            case 2:
                return ResolveResponse2.attributes[2];
            case 3:
                return ResolveResponse2.attributes[3];
            case 4:
                return ResolveResponse2.attributes[4];
            default:
                return null;
        }
    }

    public ResolveResponse2() {
        init();
    }

	public Object newInstance() {
        return new ResolveResponse2();
    }

	public final void reset() {
        init();
    }

	public final int readAttribute(AttributeReader2 attributeReader,
            int attributeId) {
        switch (attributeId) {
            case 0:
                // The list fields are never reassigned here, so the list objects from init are the
                // ones that end up holding the elements; the boolean cases store readBoolean's
                // result, which is given the current value.
                attributeReader.readList(availableDataDictionaryList, attributes[0]);
                break;
            case 1:
                downloadDataDictionary = attributeReader.readBoolean(downloadDataDictionary,
                        attributes[1]);
                break;
            case 2:
                resolveRequired = attributeReader.readBoolean(resolveRequired,
                        attributes[2]);
                break;
            case 3:
                attributeReader.readList(topicStringList, attributes[3]);
                break;
            case 4:
                attributeReader.readList(contextList, attributes[4]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    /**
     * Setters exist only for the booleans; topicStringList and contextList are changed through
     * their getters.
     */
    public final void setDownloadDataDictionary(boolean downloadDataDictionary) {
        this.downloadDataDictionary = downloadDataDictionary;
    }

    public final void setResolveRequired(boolean resolveRequired) {
        this.resolveRequired = resolveRequired;
    }

	/**
	 * Writes the five attributes in id order 0 to 4 and returns 0.
	 */
	public final int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeList(availableDataDictionaryList, attributes[0]);
        attributeWriter.writeBoolean(downloadDataDictionary, attributes[1]);
        attributeWriter.writeBoolean(resolveRequired, attributes[2]);
        attributeWriter.writeList(topicStringList, attributes[3]);
        attributeWriter.writeList(contextList, attributes[4]);
        return 0;
    }

    public ArrayList<String> getTopicStringList() {
        return topicStringList;
    }

    public ArrayList<SourceSequence> getContextList() {
        return contextList;
    }

    /**
     * The booleans are compared first, then the lists with ArrayList.equals, which checks elements
     * in order.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof ResolveResponse2) {
            ResolveResponse2 other = (ResolveResponse2) obj;
            return downloadDataDictionary == other.downloadDataDictionary
                    && resolveRequired == other.resolveRequired
                    && availableDataDictionaryList.equals(other.availableDataDictionaryList)
                    && topicStringList.equals(other.topicStringList)
                    && contextList.equals(other.contextList);
        } else {
            return false;
        }
    }

    /**
     * reset replaces the lists with new empty ones, so lists obtained from earlier getter calls
     * are no longer attached to this object.
     */
    private final void init() {
        this.availableDataDictionaryList = new ArrayList<String>();
        this.downloadDataDictionary = false;
        this.resolveRequired = false;
        this.topicStringList = new ArrayList<String>();
        this.contextList = new ArrayList<SourceSequence>();
    }
}
