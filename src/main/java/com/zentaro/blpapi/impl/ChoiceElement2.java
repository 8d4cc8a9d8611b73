/*
 * Holds one choice value as at most one child element, built for the selected alternative of its
 * type. Callers choose an alternative by name through the getChoice and getChild lookups, or by
 * wire id through selectById when decoding; decodeSelection and encodeSelection then pass the
 * selected child to the inherited field reader and writer. Positional access treats the selection
 * as the only child, at index 0.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;

/**
 * A choice element: holds at most one selected alternative, created on selection from the
 * alternative's definition. Selecting another alternative drops the previous one.
 */
public class ChoiceElement2 extends ElementImpl implements ChoiceElement {
    /**
     * Null means nothing is selected, which isNull, numElements and the encode and decode methods
     * all report.
     */
    private ElementImpl selection;

    public ChoiceElement2(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
    }

    @Override
    public boolean isChoiceType() {
        return true;
    }

    @Override
    public boolean isNull() {
        return selection == null;
    }

    @Override
    public int numElements() {
        return selection == null ? 0 : 1;
    }

    @Override
    public void reset2() {
        selection = null;
    }

    @Override
    public void reset() {
        selection = null;
    }

    @Override
    public Object newInstance() {
        return new ChoiceElement2(definition, readOnly);
    }

    private ElementImpl select(int index) {
        ElementDefinition alternative = getTypeImpl().getElementDefinition(index);
        // Compares definitions by identity: reselecting the current alternative keeps its element
        // and values, while any other alternative replaces it with a new empty element from
        // ElementFactory.
        if (selection == null || selection.getDefinition() != alternative) {
            selection = ElementFactory.create(alternative, readOnly);
        }
        return selection;
    }

    @Override
    public ElementImpl getChildAt(int index) {
        if (index != 0 || selection == null) {
            throw new NotFoundException("Element at position: " + index + " not found. Num elements = "
                    + numElements());
        }
        return selection;
    }

    @Override
    protected ElementImpl getSequenceItem(int index) {
        return index == 0 ? selection : null;
    }

    @Override
    public ElementImpl getChoiceElement() {
        if (selection == null) {
            throw new NotFoundException("No selection made in: " + name());
        }
        return selection;
    }

    @Override
    public ElementImpl getChoiceByName(Name name) {
        // A lookup here also selects, so reading an alternative by name switches the choice to
        // that alternative.
        return select(getTypeImpl().indexOf(name));
    }

    @Override
    public ElementImpl getChoiceByString(String name) {
        if (Name.hasName(name)) {
            return getChoiceByName(Name.getName(name));
        }
        throw new NotFoundException("Element: " + name + " not found in: " + typeDefinition().name());
    }

    @Override
    public ElementImpl getChildByName(Name name) {
        return getChoiceByName(name);
    }

    @Override
    public ElementImpl getChildByStringName(String name) {
        return getChoiceByString(name);
    }

    // ChoiceElement

    @Override
    public AttributeDefinition getSelectionDefinition(int id) {
        Integer index = getTypeImpl().idToIndex(Integer.valueOf(id));
        if (index == null) {
            return null;
        }
        return getTypeImpl().getElementDefinition(index.intValue()).getAttributeDefinition();
    }

    @Override
    public int selectById(int id) {
        // Maps the wire id to an index through the type's id table; an unknown id returns -1 and
        // leaves the current selection untouched.
        Integer index = getTypeImpl().idToIndex(Integer.valueOf(id));
        if (index == null) {
            return -1;
        }
        // Cleared first so that select always builds a fresh element, even when the same
        // alternative was already chosen, and decoding starts from empty values.
        selection = null;
        select(index.intValue());
        return 0;
    }

    @Override
    public int getSelectionId() {
        return selection == null ? -1 : selection.getDefinition().getId();
    }

    @Override
    public int decodeSelection(AttributeReader2 reader) {
        if (selection == null) {
            return -1;
        }
        return applyFromElement(selection, reader);
    }

    @Override
    public int encodeSelection(AttributeWriter writer) {
        if (selection == null) {
            return -1;
        }
        return writeToField(selection, writer);
    }

    // Element

    @Override
    public boolean isEqualTo(Constant value, int index) {
        // A choice never matches a constant and has no constant to find.
        return false;
    }

    @Override
    public Constant findConstant(ConstantsList list, int index) {
        throw new NotFoundException("");
    }

    @Override
    protected void printTo(IndentingWriter w) throws IOException {
        w.indent();
        w.write(name().toString());
        // With no selection, only the name and an empty assignment are printed; otherwise the
        // selected child prints itself one level deeper inside braces.
        if (selection == null) {
            w.write(" = ");
            w.newLine();
            return;
        }
        w.write(" = {");
        w.increaseIndent();
        selection.printTo(w);
        w.decreaseIndent();
        w.indent();
        w.write("}");
        w.newLine();
    }

    @Override
    public Object clone() {
        ChoiceElement2 copy = new ChoiceElement2(definition, readOnly);
        if (selection != null) {
            // The selection is cloned so that the copy shares no child element with this one.
            copy.selection = (ElementImpl) selection.clone();
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChoiceElement2)) {
            return false;
        }
        ChoiceElement2 other = (ChoiceElement2) o;
        // Only the selections are compared; the definition and the read-only flag play no part.
        return selection == null ? other.selection == null : selection.equals(other.selection);
    }
}
