/*
 * Turns a buffer of encoded ticks into messages for the subscribers of each tick. For each entry
 * read by the ElementDecoder, the cursor looks up the subscriptions for the entry's sequence
 * number and source connection in the TickIndex. It picks an event definition from a
 * subscription's service and fills a new element according to the entry's payload format. In
 * aggregate mode one message carries every subscriber's correlation ID; otherwise next() hands out
 * readdressed copies to the remaining subscribers before moving the decoder on. Ticks with no
 * subscriber, no definition, an unknown format or a read error are skipped.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SubscriptionDataIterator implements Cursor
{
    private boolean valid;
    private boolean aggregate;
    private Connection3 source;
    private TickIndex index;
    /**
     * Number of entries in candidates not yet handed out; popCandidate counts it down from the end
     * of the list.
     */
    private int pending;
    private List<SubscriptionEntry> candidates;
    private MessageImpl current;
    private ElementDecoder reader;
    /**
     * Created on the first format-3 tick and reparsed for each later one.
     */
    private MessageHeader partialReader;
    private final boolean filterUnsupported;
    private final boolean mapMsgTypes;
    /**
     * Passed unchanged into every message built here.
     */
    private final long startTime;
    
    /**
     * Event definition property whose value names the definition to use instead when message types
     * are mapped.
     */
    private static final Name msgTypeMappingName = Name.getName("msgTypeMapping");
    
    private static final Logger LOGGER =
            LogConfig.getLogger("blpapi.SubscriptionDataIterator");   
    
    public SubscriptionDataIterator(boolean filterUnsupported, ByteBuffer buffer, Connection3 source,
            TickIndex index, boolean aggregate, boolean mapMsgTypes, long startTime)
    {
        this.filterUnsupported = filterUnsupported;
        this.aggregate = aggregate;
        this.source = source;
        this.index = index;
        this.mapMsgTypes = mapMsgTypes;
        this.startTime = startTime;
     
        pending = 0;
        reader = new ElementDecoder(new ByteBufferReader(buffer));
       
        // seekValid runs here, so a new cursor already points at the first deliverable message, or
        // is invalid if there is none.
        if (reader.isValid()) {
            candidates = new ArrayList<SubscriptionEntry>();
            valid = seekValid();
        }
        else {
            valid = false;
        }
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }

    @Override
    public boolean next()
    {
        if (!valid) {
            return false;
        }
        
        // Remaining subscribers of the current tick are served before the decoder moves; in
        // aggregate mode createEvent has already cleared pending, so this step is skipped.
        if (!aggregate && advanceWithEntry()) {
            return true;
        }
        
        valid = reader.next() ? seekValid() : false;

        assert !valid || (current != null);
        
        return valid;
    }

    @Override
    public MessageImpl current()
    {
        return valid ? current : null;
    }
    
    private boolean seekValid()
    {
        // Processes the entry the decoder is on before advancing, so that entry is not passed
        // over. It stops at the first entry that yields a message, or when the decoder runs out.
        do {
            if (processNextEntry()) {
                return true;
            }
            
        } while (reader.next());
        
        return false;        
    }
    
    /**
     * Returns false when the tick yields no message, and seekValid then moves to the next entry.
     * After such a rejection, subscribers still pending for this tick get nothing, because the
     * next lookup replaces candidates and pending.
     */
    private boolean processNextEntry()
    {
        MessageHeader4 hdr = reader.getEntry();

        candidates = index.getEntries(new TickIndex.Key(hdr.getSequenceNumber(), source));
            
        pending = candidates.size();

        SubscriptionEntry candidate;
        
        if (aggregate) {
            candidate = firstCandidate();
        }
        else {
            // Pops the last subscriber, and advanceWithEntry delivers the rest later, so
            // subscribers are served from the end of the list toward the start.
            candidate = popCandidate();
        }
        
        if (candidate == null) {      
            return false;
        }
        
        // With filtering on, a tick whose chosen subscriber's service has no entitlement checker
        // is dropped for all its subscribers.
        if (filterUnsupported && !candidate.getService().hasEntitlementChecker()) {
            return false;
        }
        
        ElementDefinition eventDef = findEventDefinition(candidate.getService(), hdr.getClientId());
        
        if (eventDef == null) {
            return false;
        }
                
        LOGGER.log(Level.FINEST, "Processing tick: %1$d format: %2$s",
                new Object[] {hdr.getClientId(), hdr.getVersion()});

        ElementNode ele = (ElementNode) ElementFactory.create(eventDef, true);

        current = createEvent(ele, candidate);
        current.setFragmentFlag(hdr.getFragmentType());
        
        try {
            // Format 0 carries a field list, 1 a fixed trade of time, price and size, 2 a trade
            // followed by a field list, and 3 a nested header with a BER body and optional
            // extension fields.
            switch (hdr.getVersion()) {
            
            case 0:
                setFieldsFrom(ele, hdr.getClientId(), reader.getSubIterator());
                break;
            
            case 1:
                populateTradeFields(ele, hdr.getClientId());
                break;
            
            case 2:
                populateTradeFieldsFrom(ele, hdr.getClientId(), reader.getSubIterator());
                break;
                
            case 3:
                processBerFields(ele, reader.getBuffer(), hdr.getClientId(), hdr.getPayloadLength());
                break;
                
            default:
                LOGGER.log(Level.FINER, "Unsupported tick format: %1$s", hdr.getVersion());
                return false;
            }
        }
        catch (IOException ioe) {
            // The tick is discarded even though current was already replaced; valid follows the
            // false result, so current() does not expose the partial message.
            LOGGER.log(Level.FINE, "Error processing tick", ioe);
            return false;
        }
              
        return true;
    }
    
    private SubscriptionEntry popCandidate()
    {
        if (pending > 0) {
            pending -= 1;
            return candidates.get(pending);            
        }
        else {
            return null;
        }
    }
    
    /**
     * Leaves pending untouched; in aggregate mode createEvent clears it after collecting all
     * correlation IDs.
     */
    private SubscriptionEntry firstCandidate()
    {
        if (pending > 0) {
            return candidates.get(0);
        }
        else {
            return null;
        }
    }
    
    /**
     * Field IDs are the client ID shifted into the upper 16 bits, with price, size and time at
     * offsets 0, 1 and 2; for client ID 5 they are 0x50000, 0x50001 and 0x50002. Each field write
     * is guarded on its own, so one failing write does not stop the others.
     */
    private void populateTradeFields(ElementNode ele, int clientId)
    {
        final int timeFieldId = clientId << 16 | 2;

        ElementImpl timeEle = ele.findChildById(timeFieldId);
      
        if (timeEle != null) {
            // The trade time is taken from the entry header's source ID, decoded as a time.
            setTimeField(ElementIterator.decodeTime(reader.getEntry().getSourceId()), timeEle, clientId,
                    timeFieldId);
        }
        else {
            LOGGER.log(Level.FINER,
                            "Failed to create field for Time - fieldId: %1$d (%2$s). Not found in definition",
                            new Object[] {timeFieldId, Integer.toHexString(timeFieldId)});
        }       
      
        final int priceFieldId = clientId << 16;

        try {
            ele.getChildAtIndex(priceFieldId).writeFloat32(reader.getFloatValue(), 0);
        }
        catch (Exception ex) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Failed to create field for tickid: " + clientId
                                + " field: price fieldId: " + priceFieldId, ex);
            }         
        }
        
        final int sizeFieldId = clientId << 16 | 1;

        try {          
            ele.getChildAtIndex(sizeFieldId).writeInt32(reader.size(), 0);                        
        }
        catch (Exception ex) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Failed to create field for tickid: " + clientId
                                + " field: size fieldId: " + sizeFieldId, ex);
            }         
        }
    }
 
    /**
     * Reads one value of the wire type named in the element header and writes it into ele at index
     * 0. If ele is an enumeration, the matching enum constant is written instead. A null value
     * leaves ele untouched, and type codes without a case, including 12 and 17, are only logged.
     */
    public static void setFieldValue(ElementImpl ele, ElementIterator reader, int clientId)
            throws IOException
    {
        ElementHeader eleHdr = reader.getElement();

        if (eleHdr.isNull()) {
            return;
        }
        
        switch (eleHdr.getDatatype()) {

            case 0:
            case 1:
                char charValue = reader.readChar();
                if (ele.isEnumerationType()) {
                    setEnumValue(ele, new Character(charValue));
                } else {
                    ele.writeChar(charValue, 0);
                }
                break;

            case 2:
            case 3:
                short shortValue = reader.readShort();
                if (ele.isEnumerationType()) {
                    setEnumValue(ele, new Short(shortValue));
                } else {
                    ele.writeInt32(shortValue, 0);
                }
                break;

            case 4:
            case 5:
                int intValue = reader.readInt();
                if (ele.isEnumerationType()) {
                    setEnumValue(ele, new Integer(intValue));
                } else {
                    ele.writeInt32(intValue, 0);
                }
                break;

            case 6:
                float float32Value = reader.readFloat();
                if (ele.isEnumerationType()) {
                    setEnumValue(ele, new Float(float32Value));
                } else {
                    ele.writeFloat32(float32Value, 0);
                }
                break;
                
            case 7:
                double float64Value = reader.readDouble();
                if (ele.isEnumerationType()) {
                    setEnumValue(ele, new Double(float64Value));
                } else {
                    ele.writeFloat64(float64Value, 0);
                }
                break;
                
            case 8:
                setTimeValue(reader.readTime(), ele, clientId, eleHdr.getFieldId());
                break;

            case 9:
                setTimeField(reader.readDate(), ele, clientId, eleHdr.getFieldId());
                break;

            case 10:
                int rawUnionTime = reader.readInt();
                // A value of at most 86400 (seconds in a day) is decoded as a time of day, so 3600
                // goes through decodeTime; anything larger is converted by
                // ElementIterator.toDatetime.
                if (rawUnionTime <= 86400) {
                    // secs since midnight
                    setTimeField(ElementIterator.decodeTime(rawUnionTime), ele, clientId, eleHdr.getFieldId());
                } else {
                    setTimeValue(ElementIterator.toDatetime(rawUnionTime), ele, clientId, eleHdr.getFieldId());
                }
                break;

            case 11:
                ele.setStringValue(reader.readString(), 0);
                break;
    
            case 13:
                ele.writeBool(reader.readBoolean(), 0);
                break;
            
            case 14:
            case 15:
                long longValue = reader.readLong();
                if (ele.isEnumerationType()) {
                    setEnumValue(ele, new Long(longValue));
                } else {
                    ele.writeInt64(longValue, 0);
                }
                break;
            
            case 16:
                setTimeFieldChecked(reader.readDatetime(), ele, clientId, eleHdr.getFieldId());
                break;
                
            case 18:
                // A 4-byte value is multiplied by 1,000,000,000 before conversion, while an 8-byte
                // value is passed as read; setHighPrecisionTime treats both as picoseconds.
                if (4 == eleHdr.getLength()) {
                    long rawInt32NanoTime = (long) reader.readInt();
                    setHighPrecisionTime(rawInt32NanoTime * 1000L * 1000L * 1000L, ele, clientId, eleHdr.getFieldId());
                }
                else {
                    assert eleHdr.getLength() == 8;
                    long rawInt64NanoTime = reader.readLong();
                    setHighPrecisionTime(rawInt64NanoTime, ele, clientId, eleHdr.getFieldId());
                }
                break;
                
            default:
                if (LOGGER.isLoggable(Level.FINE)) {
                    byte type = eleHdr.getDatatype();
                    int fieldId = eleHdr.getFieldId();

                    LOGGER.log(Level.FINE,
                                    "unsupported field format: %1$d tickid: %2$d fieldId: %3$d (%4$s)",
                                    new Object[] {
                                    type,
                                    clientId,
                                    fieldId,
                                    Integer.toHexString(fieldId)});
                }
                break;
        }       
    }

    /**
     * Matches each field on the sub-iterator to a child of ele by field ID and writes it. Unknown
     * IDs and failing writes are logged, and reader.next() runs after every field, so one bad
     * field does not stop the rest.
     */
    private void setFieldsFrom(ElementNode ele, int clientId, ElementIterator reader) throws IOException
    {
        while (reader.isValid()) {
            ElementHeader eleHdr = reader.getElement();
            
            try {   
                ElementImpl node = ele.findChildById(eleHdr.getFieldId());
                
                if (node != null) {
                    setFieldValue(node, reader, clientId);
                }
                else if (LOGGER.isLoggable(Level.FINER)) {
                    int fieldId = eleHdr.getFieldId();
 
                    LOGGER.log(Level.FINER,
                            "Failed to create field for tickid: %1$d fieldId: %2$d (%3$s) wire datatype: %4$d",
                            new Object[] {clientId, fieldId, Integer.toHexString(fieldId),
                            eleHdr.getDatatype()});
                }
            }
            catch (Exception ex) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    int fieldId = eleHdr.getFieldId();

                    LOGGER.log(Level.FINER, String.format(
                                    "Failed to create field for tickid: %1$d fieldId: %2$d (%3$s) wire datatype: %4$d",
                                    clientId, fieldId, Integer.toHexString(fieldId),
                                    eleHdr.getDatatype()), ex);
                }
            }
            
            reader.next();
        }
    }
    
    /**
     * Trade values are written first and the field list second, so a listed field with the same ID
     * as a trade field is written last.
     */
    private void populateTradeFieldsFrom(ElementNode ele, int clientId,
            ElementIterator reader) throws IOException
    {
        populateTradeFields(ele, clientId);
        setFieldsFrom(ele, clientId, reader);
    }
    
    /**
     * Parses a nested header from the buffer and decodes its body into ele when it is BER and
     * non-empty. It then applies any extension field list through setFieldsFrom. The header object
     * lives in partialReader and is reparsed for each later format-3 tick.
     */
    void processBerFields(ElementNode ele, ByteBufferReader reader, int clientId, int payloadLength)
            throws IOException
    {
        if (null == partialReader) {
            partialReader = new MessageHeader(reader, payloadLength);
        }
        else {
            partialReader.parseHeader(reader, payloadLength);
        }
             
        if (partialReader.getType() == PayloadEncoding.BER &&
                partialReader.getBodyLength() > 0) {
            
            ResponseDecoder.decode(partialReader.resetBuffer(), ele);
        }
    
        if (partialReader.isExtended()) {
            setFieldsFrom(ele, clientId, partialReader.getExtension());
        }
    }
    
    /**
     * setTimeField, setTimeValue and setTimeFieldChecked share one body: they write through
     * setDatetime and log any failure at FINER instead of propagating it.
     */
    private static void setTimeField(Datetime time, ElementImpl ele, int clientId, int fieldId)
    {
        try {            
            setDatetime(ele, time);
        }
        catch (Exception ex) {
            if (LOGGER.isLoggable(Level.FINER)) {

                LOGGER.log(Level.FINER, "Failed to create field for tickid: " + clientId
                                + " Time - fieldId: " + fieldId + "(" + Integer.toHexString(fieldId)
                                + ")", ex);
            }
        }
    }
    
    private static void setTimeValue(Datetime time, ElementImpl ele, int clientId, int fieldId)
    {
        try {
            setDatetime(ele, time);
        }
        catch (Exception ex) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Failed to create field for tickid: " + clientId
                                + " Time - fieldId: " + fieldId + "(" + Integer.toHexString(fieldId)
                                + ")", ex);
            }
        }
    }
    
    /**
     * Splits a picosecond count into hours, minutes, seconds and the leftover picoseconds.
     * Example: 3,723,500,000,000,000 holds 62 whole minutes, which gives 1 hour and 2 minutes;
     * 3723 % 60 gives 3 seconds, and 500,000,000,000 picoseconds remain.
     */
    private static void setHighPrecisionTime(long picoSeconds, ElementImpl ele, int clientId, int fieldId)
    {
        // Picoseconds per minute and per second.
        final long MINUTE = 60000000000000L;
        final long SECOND = 1000000000000L;

        try {
            int hours = (int)((picoSeconds / MINUTE) / 60);
            int minutes = (int)((picoSeconds / MINUTE) % 60);
            int seconds = (int)((picoSeconds / SECOND) % 60);

            long rem = picoSeconds % SECOND;

            Datetime datetime = new Datetime(hours, minutes, seconds, 0);
            datetime.setPicosecond(rem);
            setDatetime(ele, datetime);
        }
        catch (Exception ex) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Failed to create High Precision time field for tickid: " + clientId
                                + " Time - fieldId: " + fieldId + "(" + Integer.toHexString(fieldId)
                                + ")", ex);
            }
        }     
    }
    
    private static void setTimeFieldChecked(Datetime time, ElementImpl ele, int clientId, int fieldId)
    {
        try {          
            setDatetime(ele, time);
        }
        catch (Exception ex) {
            if (LOGGER.isLoggable(Level.FINER)) {

                LOGGER.log(Level.FINER, "Failed to create field for tickid: " + clientId
                                + " Time - fieldId: " + fieldId + "(" + Integer.toHexString(fieldId)
                                + ")", ex);
            }
        }
    }

    /**
     * A null element is ignored; enumeration elements receive the matching constant instead of the
     * raw datetime.
     */
    private static void setDatetime(ElementImpl element, Datetime time)
            throws IndexOutOfBoundsException, InvalidConversionException
    {
        if (element != null) {
            if (element.isEnumerationType()) {
                setEnumValue(element, time);
            } else {
                element.writeDatetime(time, 0);
            }
        }
    }
    
    /**
     * For string-typed enumerations the value is used as a constant index, which works only for an
     * Integer; any other boxed type, such as the Short from codes 2 and 3, leaves the index at -1.
     * Other enumerations look the constant up by value. When no constant is found, the element
     * stays unset and the miss is logged at FINEST.
     */
    private static void setEnumValue(ElementImpl ele, Object value)
    {
        EnumTypeDefinitionImpl typeDef = ele.getDefinition().getEnumTypeDefinition();

        EnumeratorImpl enumVal;
        if (typeDef.datatype() == Schema.Datatype.STRING) {
            
            int index = -1;
            
            try {
                index = ((Integer)value).intValue();
            }
            catch (ClassCastException ex) {}
            
            enumVal = (EnumeratorImpl)typeDef.constantAt(index);
        }
        else {
            enumVal = typeDef.lookupConstant(value);
        }

        if (enumVal != null) {
            
            ele.writeConstant((Constant) enumVal, 0);
            
        } else if (LOGGER.isLoggable(Level.FINEST)) {

            LOGGER.log(Level.FINEST,
                            "Failed to find enum constant for value: %1$s while processing %2$s",
                            new Object[] {value, ele.getDefinition().name()});
        }
    }
    
    /**
     * With message-type mapping on, the lookup moves to the linked service and finds the
     * definition by client ID. If that definition names a replacement in its msgTypeMapping
     * property, the definition of that name is used; if it is not found, the ID-based one is kept.
     * A null service or an unknown ID yields null, which drops the tick.
     */
    private ElementDefinition findEventDefinition(ServiceImpl service, int clientId)
    {
        ElementDefinition eventDef = null;
        
        if (service != null && mapMsgTypes) {
            service = service.getLinkedService();
        }
        
        if (service != null) {
            eventDef = service.getEventDefinitionById(clientId);
            
            if (eventDef == null) {
                LOGGER.log(Level.FINE,
                                "Failed to find event definition for %1$d . Ignoring tick", clientId);
            }     
            if (mapMsgTypes && eventDef != null) {               
                String mapping = eventDef.getProperty(msgTypeMappingName);
                
                if (mapping != null) {
                    try {
                        // lookup the event using the translated name
                        eventDef = service.findEventDefinition(mapping);
                    }
                    catch (NotFoundException nfe) {
                        //if we don't find the mapping, then ignore it
                        LOGGER.log(Level.FINE, "", nfe);
                    }                   
                }
            }
        }

        return eventDef;
    }
    
    /**
     * In aggregate mode the message addresses every candidate's correlation ID but uses the first
     * candidate's topic and service. pending is cleared so next() does not deliver the tick again.
     */
    private MessageImpl createEvent(ElementNode ele, SubscriptionEntry candidate)
    {        
        MessageImpl event;
        
        if (aggregate) {
            
            ArrayList<CorrelationID> corrs = 
                    new ArrayList<CorrelationID>(candidates.size());
            
            for (SubscriptionEntry e : candidates) {
                corrs.add(e.getCorrelationId());
            }

            event = new MessageImpl(ele, corrs,
                    candidate.getTopic(),
                    candidate.getService(),
                    startTime);

            pending = 0;
        }
        else {
            event = new MessageImpl(ele, candidate.getCorrelationId(),
                    candidate.getTopic(), candidate.getService(), startTime);            
        }

        return event;
    }
    
    /**
     * Copies the current message and readdresses it with the next pending subscriber's correlation
     * ID and topic, so each subscriber gets its own message for the same decoded tick; returns
     * false once all have been served.
     */
    private boolean advanceWithEntry()
    {
        SubscriptionEntry nextEntry = popCandidate();
        
        if (nextEntry == null) {
            return false;
        }

        MessageImpl newEvent = new MessageImpl(current);
        
        // update correlationid
        newEvent.setCorrelationID(nextEntry.getCorrelationId());
        newEvent.setTopicName(nextEntry.getTopic());
        
        current = newEvent;
        
        return true;
    }
}
