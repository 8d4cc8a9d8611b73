/*
 * Models the answer to a permission request as a choice that holds at most one live alternative, a
 * list of entries or an error record, tagged by selectionId. The select methods create the chosen
 * object, and selectById maps a wire id (0 or 2) to them. decodeSelection and encodeSelection then
 * dispatch on selectionId to read into or write out that same object with its selection
 * definition. A selection must be made before decoding, because with nothing selected both return
 * -1 without touching the stream.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * The answer to a PermissionRequest: a choice between a permission list (id 0) and error
 * information (id 2). selectionId -1 means none is chosen.
 */
public class PermissionResponse implements ChoiceElement {

    /**
     * Encodable with a single attribute, index 0: a sequence of permission entries.
     */
    public static class PermissionList implements Encodable {
        /**
         * The list is replaced rather than cleared on reset, so a list taken earlier from getItems
         * keeps its old entries and is no longer the one encoded.
         */
        private ArrayList<ResolutionRequest> items;

        /**
         * The ResolutionRequest prototype and SEQUENCE datatype describe each list element;
         * readAttribute and encode both pass this same definition.
         */
        public static final AttributeDefinition[] ATTRIBUTE_INFO = {
            new AttributeDefinition(0, 0, "list", false,
                                    new ResolutionRequest(), Schema.Datatype.SEQUENCE),
        };

        public PermissionList() {
            init();
        }

        @Override
        public void reset() {
            init();
        }

        private void init() {
            items = new ArrayList<ResolutionRequest>();
        }

        public ArrayList<ResolutionRequest> getItems() {
            return items;
        }

        @Override
        public Object newInstance() {
            return new PermissionList();
        }

        @Override
        public AttributeDefinition getAttributeDefinition(int attnum) {
            switch (attnum) {
                case 0: return ATTRIBUTE_INFO[0];     // list
                default: return null;
            }
        }

        @Override
        public int encode(AttributeWriter aw) {
            aw.writeList(items, ATTRIBUTE_INFO[0]);
            return 0;
        }

        @Override
        public int readAttribute(AttributeReader2 ar, int attnum) {
            switch (attnum) {
                case 0: ar.readList(items, ATTRIBUTE_INFO[0]); break;    // list
                default:
                    // Only id 0 is valid, matching getAttributeDefinition; any other id throws
                    // here while getAttributeDefinition returns null for it.
                    throw new IllegalArgumentException("Invalid attributeid: " + attnum);
            }
            return 0;
        }
    }

    /**
     * Indexed by position, not by selection id: id 0 is at index 0 but id 2 is at index 1, so a
     * new alternative needs both the id switches and this array updated in step.
     */
    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "permissionList"),
        new AttributeDefinition(2, 0, "errorInfo"),
    };

    private int selectionId;
    private PermissionList permissionList;
    private ErrorInfo2 errorInfo;

    public PermissionResponse() {
        init();
    }

    @Override
    public Object newInstance() {
        return new PermissionResponse();
    }

    @Override
    public final void reset() {
        init();
    }

    private void init() {
        // -1 with both alternatives null is the nothing-chosen state; encodeSelection and
        // decodeSelection return -1 in it.
        selectionId = -1;
        permissionList = null;
        errorInfo = null;
    }

    @Override
    public final AttributeDefinition getSelectionDefinition(int selectionid) {
        // Example: id 2 returns selectionDefinitions[1], and id 1 returns null because that id is
        // unused.
        switch (selectionid) {
            case 0:
                return selectionDefinitions[0];
            case 2:
                return selectionDefinitions[1];
            default:
                return null;
        }
    }

    @Override
    public final int selectById(int i) {
        switch (i) {
            case 0:
                selectPermissionList();
                break;
            case 2:
                selectErrorInfo();
                break;
            default:
                // An unknown id returns -1 before any reset, so the current selection survives a
                // bad id.
                return -1;
        }
        return 0;
    }

    /**
     * Each select method resets first, so switching alternatives discards the previous one.
     */
    public final void selectPermissionList() {
        // reset nulls both alternatives and sets selectionId to -1, so the old object is dropped
        // before the new one is made.
        reset();
        permissionList = new PermissionList();
        selectionId = 0;
    }

    public final void selectErrorInfo() {
        reset();
        errorInfo = new ErrorInfo2();
        selectionId = 2;
    }

    @Override
    public final int getSelectionId() {
        return selectionId;
    }

    @Override
    public final int decodeSelection(AttributeReader2 decoder) {
        switch (selectionId) {
            case 0:
                // Reads into the object the select call created; the decoder fills it rather than
                // replacing it.
                decoder.read(permissionList, selectionDefinitions[0]);
                break;
            case 2:
                decoder.read(errorInfo, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    @Override
    public final int encodeSelection(AttributeWriter encoder) {
        switch (selectionId) {
            case 0:
                encoder.write(permissionList, selectionDefinitions[0]);
                break;
            case 2:
                encoder.write(errorInfo, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Null unless the permission list is selected.
     */
    public final PermissionList getPermissionList() {
        if (0 == selectionId) {
            return permissionList;
        }
        return null;
    }

    /**
     * Null unless the error information is selected.
     */
    public final ErrorInfo2 getErrorInfo() {
        if (2 == selectionId) {
            return errorInfo;
        }
        return null;
    }
}
