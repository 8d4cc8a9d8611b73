/*
 * Implements a sequence element whose children are created lazily, on first access by name, id or
 * wire read. Each child is kept in two places. childList holds children in creation order and
 * drives counting, positional access and encoding. Either childArray, indexed by position in the
 * type definition, or childMap, keyed by the definition's id key, serves lookups; which one is set
 * once from the definition. Any access that creates a child first calls setNullFlag(false), which
 * allocates the containers and creates the attribute children. The name and string setters resolve
 * a child definition and delegate to inherited helpers through NamedChildAccessor.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ElementNode extends ElementImpl implements Encodable {

    private static final Logger LOGGER = LogConfig.getLogger("blpapi.ElementImplComposite");

    /**
     * One slot per element definition of the type, used only when useIdMap is false; a null slot
     * means that child has not been created yet.
     */
    private ElementImpl[] childArray;
    /**
     * Children in creation order, with attributes first because they are created when the node
     * leaves null.
     */
    private ArrayList<ElementImpl> childList;
    /**
     * Children keyed by their definition's id key; used instead of childArray when useIdMap is
     * true.
     */
    private Map<Integer, ElementImpl> childMap;
    /**
     * True after construction of a nullable node and after reset2. The containers are only
     * guaranteed to exist while this is false.
     */
    boolean               nullFlag;
    boolean               useIdMap;

    public ElementNode(ElementDefinition typeDefinition, boolean readOnly)
    {
        super(readOnly, typeDefinition);
        childArray = null;
        childList = null;
        nullFlag = true;
        useIdMap = typeDefinition.hasIdMap();

        // A non-nullable node leaves null at once, so its containers and attribute children exist
        // from construction.
        if (!isNullable()) {
            setNullFlag(false);
        }
    }

    /**
     * Makes a deep copy. It clones each child of other in childList order and files each clone
     * into the map by id key, or into the array by its position in the type.
     */
    public ElementNode(ElementNode other) {
        super(other.readOnly, other.definition);

        this.nullFlag = other.nullFlag;
        this.useIdMap = other.useIdMap;
        if (nullFlag)
        {
            // If we are null no data needs to be copied.
            return;
        }

        // No, create the containers and clone the data.

        if (useIdMap) {
            this.childMap = new HashMap<Integer, ElementImpl>(other.childMap.size());
        }
        else {
            // The array takes the other node's length, so positions line up slot for slot.
            this.childArray = new ElementImpl[other.childArray.length];
        }

        int size = other.childList.size();
        this.childList = new ArrayList<ElementImpl>(size);
        for (int i = 0; i < size; i++) {
            ElementImpl c = (ElementImpl) other.childList.get(i).clone();
            this.childList.add(c);

            // Now add them to id array or map.
            if (useIdMap)
            {
                this.childMap.put(c.getDefinition().getIdKey(), c);
            }
            else
            {
                int inx = 0;
                try {
                    // If a child's name is unknown to the type, the copy stops here after logging,
                    // and the remaining children are not copied.
                    inx = getTypeImpl().indexOf(c.name());
                } catch (NotFoundException e) {
                    LOGGER.log(Level.FINE, "Error cloning sequence",e);
                    return;
                }
                childArray[inx] = c;
            }
        }
    }

    @Override
    public boolean isSequenceType() {
        return true;
    }

    @Override
    public void reset2()
    {
        // Unlike setNullFlag(true), this drops the containers entirely; the next
        // setNullFlag(false) reallocates them and recreates the attributes.
        nullFlag = true;
        childArray = null;
        childList = null;
        childMap = null;
    }

    /**
     * Acts only on a real change of state. Going null happens only for nullable types and keeps
     * the containers but empties them. Leaving null allocates any missing container before
     * createAttributes, which writes into them.
     */
    private void setNullFlag(boolean nullFlag)
    {
        if (nullFlag)
        {
            // A non-nullable node never returns to null through this path.
            if(!this.nullFlag && isNullable()) {
                this.nullFlag = true;
                this.childList.clear();
                if (useIdMap) this.childMap.clear(); else Arrays.fill(this.childArray, null);
            }
        }
        else
        {
            if (this.nullFlag) {
                this.nullFlag = false;
                if (useIdMap)
                {
                    if (this.childMap==null)
                    {
                        this.childMap = new HashMap<Integer, ElementImpl>();
                    }
                }
                else
                {
                    if (this.childArray==null) {
                        // Sized to the number of element definitions, so every definition index
                        // has a slot.
                        this.childArray = new ElementImpl[definition.type.numElementDefinitions()];
                    }
                }
                if (this.childList == null) {
                    this.childList = new ArrayList<ElementImpl>();
                }
                // Runs only on the null to non-null transition, so attributes are not created
                // twice.
                createAttributes();
            }
        }
    }

    @Override
    public int numElements() {
        // Counts only children created so far, attributes included, not every definition of the
        // type.
        return nullFlag ? 0 : childList.size();
    }

    @Override
    public boolean isNull() {
        return nullFlag;
    }

    @Override
    public boolean isEqualTo(Constant value, int index) {
        // A sequence holds no constant, so no comparison can match.
        return false;
    }

    @Override
    public Constant findConstant(ConstantsList list,int index) {
        throw new NotFoundException("");
    }

    /**
     * Prints children in definition order rather than creation order, skipping children never
     * created. A null node prints as "name = ". IOException propagates; any other failure appends
     * an error marker instead.
     */
    @Override
    protected void printTo(IndentingWriter w)
    throws IOException {
        try{
            w.indent();
            w.write(name().toString());
            if(this.isNull()) {
                w.write(" = ");
                w.newLine();
            } else {

                w.write(" = {");

                w.increaseIndent();

                if (useIdMap)
                {
                    if (childMap!=null)
                    {
                        // Walking the type's definitions gives a fixed print order, which
                        // iterating the HashMap would not.
                        ElementDefinition[] eldefs = getTypeImpl().elementDefinitions;

                        for (int i = 0; i < eldefs.length; i++) {
                            ElementImpl el = childMap.get(eldefs[i].getIdKey());
                            if (el!=null) {
                                el.printTo(w);
                            }
                        }
                    }
                }
                else
                {
                    if (childArray!=null)
                    {
                        for (int i = 0; i < childArray.length; i++) {
                            if (childArray[i]!=null)
                                childArray[i].printTo(w);
                        }
                    }
                }

                w.decreaseIndent();

                w.indent();
                w.write("}");
                w.newLine();
            }

        } catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            w.write(" #error! ]");
            w.newLine();
        }
    }

    @Override
    public Object clone(){
        return new ElementNode(this);
    }

    /**
     * Two nodes are equal when both are null, or when the same child slots are filled with equal
     * children. Creation order in childList plays no part.
     */
    @Override
    public boolean equals(Object whatElse) {
        if (whatElse == null) {
            return false;
        }

        if (!(whatElse instanceof ElementNode)) {
            return false;
        }

        ElementNode that = (ElementNode)whatElse;

        if (isNull()!=that.isNull())
            return false;

        if (isNull()) {
            return true;
        }

        if (useIdMap)
        {
            // Attributes live in the map too, so they count toward the size and are compared like
            // any other child.
            if (this.childMap.size() != that.childMap.size()) {
                return false;
            }
            for (Map.Entry<Integer, ElementImpl> pairs: this.childMap.entrySet())
            {
                if (!pairs.getValue().equals(that.childMap.get(pairs.getKey()))){
                    return false;
                }
            }
            // Remember, attributes are in the map too.
            return true;
        }

        // Ok, not map, must be array.
        if (this.childArray.length != that.childArray.length) {
            return false;
        }

        // Slot by slot: an empty slot must match an empty slot, and a filled one must be equal.
        for (int i = 0; i < this.childArray.length; i++) {
            // NOTE: might happen where we have null items.
            if (this.childArray[i]==null) {
                if (that.childArray[i]!=null) {
                    return false;
                }
            }
            else if (!this.childArray[i].equals(that.childArray[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * Index is a position in creation order, not in the definition. A null node, or an index past
     * the end, gives NotFoundException carrying the current count.
     */
    @Override
    public ElementImpl getChildAt(int index) {
        if (!nullFlag)
        {
            try {
                return (ElementImpl)childList.get(index);
            }
            catch (IndexOutOfBoundsException error) {
            }
         }
        throw new NotFoundException("Element at position: " + index + " not found. Num elements = " + numElements());
    }

    /**
     * Reading a child is not side-effect free. It moves the node out of null and creates the named
     * child if absent.
     */
    @Override
    public ElementImpl getChildByName(Name element)
    {
        setNullFlag(false);
        int index = getTypeImpl().indexOf(element);
        if (!useIdMap)
        {

            // Any exception in this lookup, including a bad index, falls through to the
            // NotFoundException below.
            try {
                if (childArray[index] == null)
                {
                    materializeChild(index);
                }
                assert(childArray[index] != null);
                return childArray[index];
            }
            catch (Exception e) {
                // ignore and fall through
            }
        }
        else   // map
        {
            Integer id = getTypeImpl().elementDefinitions[index].getIdKey();

            ElementImpl child = this.childMap.get(id);
            if (child != null) {
                return child;
            }
            // materializeChild gives null on failure, which also ends in NotFoundException.
            child = materializeChild( index);
            if (child != null) {
                return child;
            }
        }

        throw new NotFoundException("Element: " + element + " not found in: " + typeDefinition().name());
    }

    @Override
    public ElementImpl getChildByStringName(String name)
   {
        // Only names already registered with Name are looked up; an unregistered string fails
        // without touching the node.
        if (Name.hasName(name))
        {
            return getChildByName(Name.getName(name));
        }

        throw new NotFoundException("Element: " + name + " not found in: " + typeDefinition().name());
    }

    @Override
    public ElementImpl getChildAtIndex(int i)
    {
        ElementImpl ie = findChildById(i);
        if (ie!=null)
        {
            return ie;
        }
        throw new NotFoundException("No element found with id: " +  i + "in: " + typeDefinition().name());
    }

    /**
     * Looks a child up by its wire id, mapping the id to a definition index and creating the child
     * if absent. Gives null for an id the type does not know. Like getChildByName, it forces the
     * node out of null.
     */
    public ElementImpl findChildById(int i)
    {
        setNullFlag(false);

        Integer key = new Integer(i);
        if (useIdMap)
        {
            ElementImpl ie = this.childMap.get(key);
            if (ie!=null)
            {
                return ie;
            }
            // else create it.
            Integer inx =  getTypeImpl().idToIndex(key);
            if (inx!=null)
            {
                return materializeChild( inx);
            }
        }
        else
        {
            Integer inx =  getTypeImpl().idToIndex(key);
            if (inx!=null)
            {
                int index = inx.intValue();

                if (childArray[index] == null)
                {
                    materializeChild(index);
                }
                return childArray[index];
            }
        }
        return null;
    }

    /**
     * A lookup by definition index that never creates a child and never changes nullFlag. It gives
     * null for a null node, an absent child or an out-of-range index.
     */
    @Override
    protected ElementImpl getSequenceItem(int index) {
        if (nullFlag)
        {
            return null;
        }

        try {
            if (useIdMap)
            {
                ElementDefinition edef = ((ElementDefinition)getTypeImpl().getElementDefinition(index));
                return this.childMap.get(edef.getIdKey());
            }

            return childArray[index];
        }
        catch (IndexOutOfBoundsException error) {
            return null;
        }
    }

    /**
     * The wire id is mapped to an index before the definition is looked up. Any failure gives null.
     */
    public AttributeDefinition getAttributeDefinition(int i) {
        ElementDefinition ed;
        try {
            int id = getTypeImpl().idToIndex(i);
            ed = (ElementDefinition) getTypeImpl().getElementDefinition(id);
        } catch (Exception e) {
            return null;
        }
        return ed.getAttributeDefinition();
    }

    /**
     * There are three cases. A nullable node goes null and keeps its emptied containers. A
     * non-nullable node left without containers by reset2 rebuilds them through
     * setNullFlag(false). Otherwise children are cleared and fresh attribute children are created.
     */
    public void reset() {
         if (isNullable())
         {
            setNullFlag(true);
         }
         else if (nullFlag)
         {
             setNullFlag(false);
         }
         else
         {
             if (childList.size()>0) {
                 this.childList.clear();
                 if (this.useIdMap)
                 {
                     this.childMap.clear();
                 }
                 else {
                     Arrays.fill(this.childArray,null);
                 }
             }
             // Runs even when nothing was cleared, so a non-nullable node always ends holding
             // exactly the attribute children.
             createAttributes();
         }
    }

    /**
     * Gives a deep copy, the same as clone, not an empty node.
     */
    public Object newInstance()
    {
        return new ElementNode(this);
    }

    /**
     * Creates one element per attribute definition. attributeIds maps attribute i to the
     * element-definition index whose slot or id key receives it. The containers must already
     * exist; callers are setNullFlag and reset. A failure is logged and stops the loop, keeping
     * the attributes created before it.
     */
    private void createAttributes()
    {
        TypeDefinition typeDef = getTypeImpl();
        try {
            int length = typeDef.numAttributes();
            for (int i=0; i < length; i++) {
                ElementImpl a = ElementFactory.create(typeDef.attributeDefinitions[i],readOnly);
                if (useIdMap)
                {
                    Integer key = ((ElementDefinition) typeDef.getElementDefinition(typeDef.attributeIds[i])).getIdKey();
                    childMap.put(key,a);
                }
                else
                {
                    childArray[typeDef.attributeIds[i]] = a;
                }
                childList.add(a);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to create attributes for: " + name(),e);
        }
    }

    /**
     * Creates the child for a definition index and records it in childList and in the map or
     * array. It does not check for an existing child, so callers test the slot first; a second
     * call for the same index would add another childList entry. Any exception, such as an
     * out-of-range index, gives null.
     */
    public ElementImpl materializeChild(int index)
    {
        try {
           // On a null node this also creates the attributes, so they come before the requested
           // child in childList.
           setNullFlag(false);
           ElementDefinition edef = definition.type.elementDefinitions[index];
           ElementImpl a = ElementFactory.create(edef,readOnly);
           if (useIdMap)
            {
                this.childList.add(a);
                childMap.put(edef.getIdKey(), a);
            }
            else
            {
                this.childList.add(childArray[index] = a);
            }
           return a;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes each non-null child in creation order. A null node writes nothing. The result is 0 in
     * every case.
     */
    public int encode(AttributeWriter out)
    {
        if (!nullFlag)
        {
            for (int i = 0, size = this.childList.size(); i < size; i++) {
                ElementImpl ref = (ElementImpl)this.childList.get(i);
                if (!ref.isNull()) {
                    this.writeToField(ref,out);
                }
            }
        }
        return 0;
    }

    // Returns -1 when the id is unknown and -2 when its index is out of range.
    public int readAttribute(AttributeReader2 element, int id)
    {
        if (useIdMap)
        {
            // Allocates the map when it has never been created; otherwise materializeChild below
            // makes the node non-null when it needs to.
            if (this.childMap==null) {
                setNullFlag(false);
            }
            Integer key = new Integer(id);
            ElementImpl child = this.childMap.get(key);
            if (child==null) {
                 Integer inx = getTypeImpl().idToIndex(key);
                 if (inx!=null) {
                    child = materializeChild(inx);
                 }
            }

            if(child!=null) {
               return this.applyFromElement(child,element);
            }
            return -1;

        }

        if (this.childArray==null) {
            setNullFlag(false);
        }
        Integer id2inx = getTypeImpl().idToIndex(new Integer(id));
        if (id2inx!=null) {
            int inx = id2inx.intValue();
            // Catches ids that map past the array, e.g. index 5 with an array of length 5 gives
            // -2.
            if (inx>=this.childArray.length) {
                return -2;
            }

            if (this.childArray[inx]==null) {
                materializeChild(inx);
            }

            // Passes back whatever applyFromElement reports for the child.
            return this.applyFromElement(this.childArray[inx],element);
        }
        return -1;
    }

    /**
     * Serves the inherited setter helpers for one named child. The datatype comes straight from
     * the definition. The child is fetched by id, and so created if absent, only on the first
     * getElement2 call, and then cached.
     */
    private static class NamedChildAccessor implements DatatypeAccessor
    {
        private final ElementImpl       parent;
        private final ElementDefinition childDefinition;
        private ElementImpl             cachedChild = null;

        public NamedChildAccessor(ElementImpl parent, Name name)
        {
            this.parent = parent;
            // The definition is looked up by name once, when the accessor is built.
            this.childDefinition =
                    parent.getTypeImpl().getElementDefinition(name);
        }

        @Override
        public Schema.Datatype getDatatype()
        {
            return childDefinition.getType().datatype();
        }

        @Override
        public ElementImpl getElement2()
        {
            if (this.cachedChild == null) {
                this.cachedChild = parent.getChildAtIndex(childDefinition.getId());
            }
            return cachedChild;
        }
    }

    //
    // ================ Name-based API ==============
    //

    private void setField(Name element, boolean value)
    {
        setBoolValueVia(new NamedChildAccessor(this, element), value, 0);
    }

    private void setField(Name element, byte[] value)
    {
        setBytesValueVia(new NamedChildAccessor(this, element), value, 0);
    }

    private void setField(Name element, char value)
    {
        setCharValueVia(new NamedChildAccessor(this, element), value, 0);
    }

    /**
     * For an enumeration field the value must be an EnumeratorImpl and a constant of that field's
     * enum type; it is then written raw at index 0. Other fields go through the accessor.
     */
    private void setField(Name element, Constant value)
    {
        ElementDefinition ed = getTypeImpl().getElementDefinition(element);
        if (ed.isEnumerationType())
        {
            EnumeratorImpl enumerator = (EnumeratorImpl) value;

            if (ed.getType().getEnumTypeDefinition().containsConstant(enumerator))
            {
                getChildAtIndex(ed.getId()).writeEnumRaw(enumerator, 0);
            }
            else
            {
                // The cast above already fails for a Constant of another class. This branch covers
                // an enumerator from a different enum type.
                throw new InvalidConversionException("Invalid enumeration constant");
            }
        }
        else
        {
            setConstantValueVia(new NamedChildAccessor(this, element),value, 0);
        }
    }

    private void setField(Name element, Datetime value)
    {

        setDatetimeValueVia(new NamedChildAccessor(this, element),value, 0);
    }

    private void setField(Name element, double value)
    {
        setFloat64ValueVia(new NamedChildAccessor(this, element),value, 0);
    }

    private void setField(Name element, float value)
    {
        setFloat32ValueVia(new NamedChildAccessor(this, element),value, 0);
    }

    private void setField(Name element, int value)
    {
        setInt32ValueVia(new NamedChildAccessor(this, element),value, 0);
    }

    private void setField(Name element, long value)
    {
        setInt64ValueVia(new NamedChildAccessor(this, element),value, 0);
    }

    /**
     * A Name is accepted only by enumeration fields, where it is resolved as a constant of the
     * field's enum type. An unknown constant, or a field of any other type, gives
     * InvalidConversionException.
     */
    private void setField(Name element, Name value)
    {
        ElementDefinition ed = getTypeImpl().getElementDefinition(element);
        if (ed.isEnumerationType())
        {
            try {
                EnumeratorImpl enumerator = (EnumeratorImpl)ed.getType().getEnumTypeDefinition().getConstant(value);

                getChildAtIndex(ed.getId()).writeEnumRaw(enumerator, 0);
            } catch (NotFoundException e) {
                throw new InvalidConversionException("Cannot convert Name  to Enumeration",e);
            }
        }
        else
        {
            throw new InvalidConversionException("Invalid value");
        }
     }

    /**
     * For an enumeration field the string is taken as a constant name and resolved against the
     * enum type; other fields store it as a string value.
     */
    private void setField(Name element, String value)
    {
        ElementDefinition ed = getTypeImpl().getElementDefinition(element);
        if (ed.isEnumerationType())
        {
            try {
                EnumeratorImpl enumerator = (EnumeratorImpl)ed.getType().getEnumTypeDefinition().getConstant(value);

                getChildAtIndex(ed.getId()).writeEnumRaw(enumerator, 0);
            } catch (NotFoundException e) {
                throw new InvalidConversionException("Cannot convert String  to Enumeration",e);
            }
        }
        else
        {
            setStringValueVia(new NamedChildAccessor(this, element),value, 0);
        }

    }

    /**
     * Resolves a string through Name.findName. When that gives null, the string is not a known
     * name, so NotFoundException is thrown before the node is touched.
     */
    private Name lookupName(String element)
    {
        Name e = Name.findName(element);
        if (e == null)
        {
            throw new NotFoundException("Element: " + element + " not found in: " + typeDefinition().name());
        }

        return e;
    }

    /**
     * Each String overload below resolves the name first and then takes the matching Name
     * overload, so both spellings behave alike after lookup.
     */
    private void setField(String element, boolean value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, byte[] value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, char value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, Constant value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, Datetime value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, double value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, float value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, int value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, long value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, Name value)
    {
        setField(lookupName(element), value);
    }

    private void setField(String element, String value)
    {
        setField(lookupName(element), value);
    }

    /**
     * Each public setter hands on to the setField overload picked by the value's static type. For
     * example, setInt32 with an int reaches setField(Name, int) and then setInt32ValueVia.
     */
    @Override
    public void setBool(Name element, boolean value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setBool(String element, boolean value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);

    }

    @Override
    public void setChar(Name element, char value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setChar(String element, char value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setInt32(Name element, int value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);

    }

    @Override
    public void setInt32(String element, int value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setInt64(Name element, long value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setInt64(String element, long value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setFloat64(Name element, double value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setFloat64(String element, double value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setFloat32(Name element, float value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setFloat32(String element, float value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setDatetime(Name element, Datetime value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setDatetime(String element, Datetime value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    /**
     * setConstant on an enumeration field checks membership in the field's enum type, as described
     * at setField(Name, Constant).
     */
    @Override
    public void setConstant(Name element, Constant value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setConstant(String element, Constant value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    /**
     * Succeeds only for enumeration fields; any other field type raises
     * InvalidConversionException.
     */
    @Override
    public void setName(Name element, Name value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setName(String element, Name value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    /**
     * On an enumeration field this selects the constant named by the string instead of storing
     * text.
     */
    @Override
    public void setString(Name element, String value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setString(String element, String value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    /**
     * The byte array is handed to setBytesValueVia through a NamedChildAccessor, like the other
     * non-enumeration setters.
     */
    @Override
    public void setBytes(Name element, byte[] value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

    @Override
    public void setBytes(String element, byte[] value) throws NotFoundException,
    InvalidConversionException {
        setField(element,value);
    }

}
