package com.zentaro.blpapi;

/**
 * A Message is a single message contained in an Event, as returned while
 * iterating over the Event with a MessageIterator. Its elements hold the
 * actual data of the message.
 */
public abstract class Message {

    /**
     * This enumeration represents the fragment status of a Message.
     */
    public enum Fragment {

        /**
         * The Message is not fragmented
         */
        NONE,
        /**
         * The Message is the first Message of a sequence of different fragmented Message
         */
        START,
        /**
         * The Message is not the first and not the last intermediate Message of a sequence of different fragmented Message
         */
        INTERMEDIATE,
        /**
         * The Message is the last Message of a sequence of different fragmented Message
         */
        END                    
    }

    /**
     * Only subclasses can create a Message. Implementations must keep correlationID(int) and
     * correlationIDAt(int) in agreement. They must also make hasElement(name, false) return the
     * same result as hasElement(name).
     */
    protected Message() {
    }

    /**
     * @return the name of the topic for this message
     */
    public abstract String topicName();

    /**
     * @return the service associated with this message
     */
    public abstract Service service();

    /**
     * @return the message type for this message as defined in the service schema
     */
    public abstract Name messageType();

    /**
     * @return whether this message is a fragment, and if so, which kind of
     * fragment it is
     */
    public abstract Fragment fragmentType();

    /**
     * Return the correlationID of this message
     * @return the correlationID
     */
    public abstract CorrelationID correlationID();

    /**
     * Return the correlationID at the specified <i>index</i>.
     * @param index
     * @return the correlationID at the specified <i>index</i>.
     */
    public abstract CorrelationID correlationIDAt(int index);

    /**
     * Return the correlationID at the specified <i>index</i>. Same as correlationIDAt().
     * @param index
     * @return the correlationID at the specified <i>index</i>.
     */
    public abstract CorrelationID correlationID(int index);

    /**
     * Return the number of CorrelationIds associated with this message.
     * @return the number of CorrelationIds associated with this message.
     */
    public abstract int numCorrelationIds();

    /**
     * Return the time, in milliseconds, when this message was received.
     * @return timestamp
     */
    public abstract long timeReceivedMillis();

    /**
     * return this message as an Element.
     * @return this message as an Element. 
     */
    public abstract Element asElement();

    /**
     * return the number of elements in this message
     * @return number of elements
     */
    public abstract int numElements();

    /**
     * return true if this message represents a valid Element, and 
     * false otherwise.
     * @return true if the message is valid
     */
    public abstract boolean isValid();

    /**
     * 
     * @param nameString the string for the Name of the element you wish to find
     * @return true if this message contains an element called nameString
     */
    public abstract boolean hasElement(Name nameString);

    /**
     * If excludeNullElements is false, then this method returns the same value
     * as {@link #hasElement(Name)}.  If excludeNullElements is true then this
     * function returns true only if an element called name exists and is not
     * null.
     * 
     * @param name the string for the Name of the element you wish to find
     * @param excludeNullElements true if null elements should not be counted
     * @return false if no element called name exists, or 
     * if excludeNullElements is true, and the element is null.
     */
    public abstract boolean hasElement(Name name, 
                                       boolean excludeNullElements);

    /**
     * 
     * @param nameString the string for the Name of the element you wish to find
     * @return true if this message contains an element called nameString
     */
    public abstract boolean hasElement(String nameString);

    /**
     * If excludeNullElements is false, then this method returns the same value
     * as {@link #hasElement(String)}.  If excludeNullElements is true then this
     * function returns true only if an element called name exists and is not
     * null.
     * 
     * @param name the string for the Name of the element you wish to find
     * @param excludeNullElements true if null elements should not be counted
     * @return false if no element called name exists, or 
     * if excludeNullElements is true, and the element is null.
     */
    public abstract boolean hasElement(String name, 
                                       boolean excludeNullElements);

    /**
     * return the child element called nameString
     * @param nameString
     * @return the child element called nameString
     */
    public abstract Element getElement(Name nameString);

    /**
     * return the child element called nameString
     * @param nameString
     * @return the child element called nameString
     */
    public abstract Element getElement(String nameString);

    /**
     * return the boolean value for the element with the specified <i>name</i>.  
     * @param nameString name of the element to get
     * @return the boolean value for the element with the specified <i>name</i>
     */
    public abstract boolean getElementAsBool(Name nameString);

    /**
     * return the boolean value for the element with the specified <i>name</i>.  
     * @param nameString name of the element to get
     * @return the boolean value for the element with the specified <i>name</i>
     */ 
    public abstract boolean getElementAsBool(String nameString);

    /**
     * return the byte value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return the byte value for the element with the specified <i>name</i>.
     */
    public abstract byte[] getElementAsBytes(Name nameString);

    /**
     * return the byte value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return the byte value for the element with the specified <i>name</i>.
     */
    public abstract byte[] getElementAsBytes(String nameString);

    /**
     * return the char value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return the char value for the element with the specified <i>name</i>.
     */
    public abstract char getElementAsChar(Name nameString);

    /**
     * return the char value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return the char value for the element with the specified <i>name</i>.
     */
    public abstract char getElementAsChar(String nameString);

    /**
     * return the 32 bit integer value for the element with the specified  
     * <i>name</i>.
     * @param nameString
     * @return 32 bit integer value for the element with the specified  
     * <i>name</i>.
     */
    public abstract int getElementAsInt32(Name nameString);

    /**
     * return the 32 bit integer value for the element with the specified  
     * <i>name</i>.
     * @param nameString
     * @return 32 bit integer value for the element with the specified  
     * <i>name</i>.
     */
    public abstract int getElementAsInt32(String nameString);

    /**
     * return the 64 bit integer value for the element with the specified 
     * <i>name</i>.
     * @param nameString
     * @return 64 bit integer value for the element with the specified 
     * <i>name</i>.
     */
    public abstract long getElementAsInt64(Name nameString);

    /**
     * return the 64 bit integer value for the element with the specified 
     * <i>name</i>.
     * @param nameString
     * @return 64 bit integer value for the element with the specified 
     * <i>name</i>.
     */
    public abstract long getElementAsInt64(String nameString);

    /**
     * return the 64 bit float value for the element with the specified 
     * <i>name</i>.
     * @param nameString
     * @return the 64 bit float value for the element with the specified 
     * <i>name</i>.
     */
    public abstract double getElementAsFloat64(Name nameString);

    /**
     * return the 64 bit float value for the element with the specified 
     * <i>name</i>.
     * @param nameString
     * @return 64 bit float value for the element with the specified 
     * <i>name</i>.   
     */
    public abstract double getElementAsFloat64(String nameString);

    /**
     * return the 32 bit float value for the element with the specified 
     * <i>name</i>.
     * @param nameString
     * @return 32 bit float value for the element with the specified 
     * <i>name</i>.   
     */
    public abstract float getElementAsFloat32(Name nameString);

    /**
     * return the 32 bit float value for the element with the specified 
     * <i>name</i>.
     * @param nameString
     * @return 32 bit float value for the element with the specified 
     * <i>name</i>.   
     */
    public abstract float getElementAsFloat32(String nameString);

    /**
     * return the string value for the element with the specified <i>name</i>. 
     * @param nameString
     * @return string value for the element with the specified <i>name</i>
     */
    public abstract String getElementAsString(Name nameString);

    /**
     * return the string value for the element with the specified <i>name</i>. 
     * @param nameString
     * @return string value for the element with the specified <i>name</i>
     */
    public abstract String getElementAsString(String nameString);

    /**
     * return the Datetime value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return a Datetime value for the element with the specified <i>name</i>
     */
    public abstract Datetime getElementAsDatetime(Name nameString);

    /**
     * return the Datetime value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return a Datetime value for the element with the specified <i>name</i>
     */
    public abstract Datetime getElementAsDatetime(String nameString);

    /**
     * return the date value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return a Datetime value for the element with the specified <i>name</i>
     */
    public abstract Datetime getElementAsDate(Name nameString);

    /**
     * return the date value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return a Datetime value for the element with the specified <i>name</i>
     */
    public abstract Datetime getElementAsDate(String nameString);

    /**
     * return the time value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return a Datetime value for the element with the specified <i>name</i>
     */
    public abstract Datetime getElementAsTime(Name nameString);

    /**
     * return the time value for the element with the specified <i>name</i>.  
     * @param nameString
     * @return a Datetime value for the element with the specified <i>name</i>
     */
    public abstract Datetime getElementAsTime(String nameString);

    /**
     * return the Name value for the element with the specified <i>name</i>.
     * @param nameString name of the element
     * @return the Name value of the element
     */
    public abstract Name getElementAsName(Name nameString);

    /**
     * return the Name value for the element with the specified <i>name</i>.
     * @param nameString name of the element
     * @return the Name value of the element
     */
    public abstract Name getElementAsName(String nameString);

    /**
     * 
     * @return a string representation of this message
     */
    @Override
    public abstract String toString();

    /**
     * print the message to the specified <i>outputStream</i>
     * @param outputStream
     * @exception IOException if IOException occurs
     */
    public abstract void print(java.io.OutputStream outputStream) throws java.io.IOException;

    /**
     * print the message to the specified <i>writer</i>
     * @param writer
     * @exception IOException if IOException occurs
     */
    public abstract void print(java.io.Writer writer) throws java.io.IOException;
}
