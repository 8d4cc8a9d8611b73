/*
 * Wraps a single boolean node status as attribute id 0, encoding and decoding it through the
 * attribute writer and reader; the status starts false after construction or reset.
 */
package com.zentaro.blpapi.impl;

public class NodeStatusMessage implements Encodable {

    private boolean nodeStatus;

    public static final AttributeDefinition[] attributeDefinitions = { new AttributeDefinition(
            0, 4, "nodeStatus", false) };

    /**
     * Any id other than 0 gives null, whereas readAttribute throws IllegalArgumentException for
     * the same input.
     */
    public AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
        case 0:
            return attributeDefinitions[0];
        }
        return null;
    }

    public NodeStatusMessage() {
        init();
    }

    @Override
    public Object newInstance() {
        return new NodeStatusMessage();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeId) {
        switch (attributeId) {
        case 0: {
            // The current value is passed in, and the reader's result replaces it.
            nodeStatus = decoder.readBoolean(nodeStatus, attributeDefinitions[0]);
            break;
        }
        default:
            throw new IllegalArgumentException("Invalid attributeid: "
                    + attributeId);
        }
        return 0;
    }

    /**
     * Besides init and readAttribute, this is the only place the status is assigned.
     * writeAttributes sends whatever value is set here.
     */
    public final void setNodeStatus(boolean nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    /**
     * Always writes the one attribute and returns 0.
     */
    public final int encode(AttributeWriter encoder) {
        encoder.writeBoolean(nodeStatus, attributeDefinitions[0]);
        return 0;
    }

    private final void init() {
        this.nodeStatus = false;
    }

}
