/*
 * Counts ticks per sequence number and source connection while open, then replays those counts as
 * data-loss admin events. recordTicks adds to the counts under the lock until createCursor closes
 * the processor. The cursor then walks the counted keys and looks up each key's subscriptions in
 * the TickIndex. It builds one data-loss event for all subscribers in aggregate mode, or one per
 * subscriber otherwise. recordTicks calls after createCursor return false and record nothing.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SubscriptionDataProcessor extends InternalEvent
{
    private Event.EventType type = Event.EventType.ADMIN;
    private boolean valid = true;
    private boolean aggregate;
    private TickIndex index;
    /**
     * Distinct for each processor created in this JVM run, taken from the shared nextId counter,
     * and passed into every data-loss event.
     */
    private final String id;
    private Map<TickIndex.Key, Integer> tickCounts;
    /**
     * Guards open and tickCounts between recordTicks and createCursor.
     */
    private final Object lock;
    private boolean open;
    private long startTime;
    
    private static AtomicInteger nextId = new AtomicInteger();
    
    private static final class CountedTickIterator implements Cursor
    {
        private final String id;
        private MessageImpl current;
        private boolean valid;
        private boolean aggregate;
        private final TickIndex index;
        private final Map<TickIndex.Key, Integer> tickCounts;
        private final Iterator<TickIndex.Key> keys;
        private List<SubscriptionEntry> candidates;
        private int pending;
        private long startTime;
        
        private CountedTickIterator(
                String id,
                TickIndex index,
                boolean aggregate,
                Map<TickIndex.Key, Integer> tickCounts,
                long startTime)
        {
            this.id = id;
            this.aggregate = aggregate;
            this.index = index;
            this.tickCounts = tickCounts;
            // Iterates the processor's own map, which recordTicks stops changing once createCursor
            // has closed the processor.
            this.keys = this.tickCounts.keySet().iterator();
            pending = 0;
                 
            if (keys.hasNext()) {
                candidates = new ArrayList<SubscriptionEntry>();
                valid = seekValid();
            }
            else {
                valid = false;
            }
            
            this.startTime = startTime;
        }
        
        @Override
        public boolean next()
        {
            if (!valid) {
                return false;
            }
            
            // Non-aggregate mode serves every subscriber of the current key before the next key is
            // read.
            if (!aggregate && advanceWithEntry()) {
                return true;
            }
            
            valid = keys.hasNext() ? seekValid() : false;

            assert !valid || (current != null);
            
            return valid;
        }
    
        @Override
        public boolean isValid()
        {
            return valid;
        }

        @Override
        public MessageImpl current()
        {
            return valid ? current : null;
        }
        
        /**
         * Reuses the current event's element root, so each further subscriber gets an event with
         * the same loss data but its own correlation ID and topic.
         */
        private boolean advanceWithEntry()
        {
            SubscriptionEntry nextEntry = popCandidate();
            
            if (nextEntry == null) {
                return false;
            }
            
            MessageImpl newEvent = new MessageImpl(
                    current.getElementRoot(),
                    nextEntry.getCorrelationId(),
                    nextEntry.getTopic(),
                    current.getService(),
                    startTime);
  
            current = newEvent;       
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
        
        private boolean seekValid()
        {
            do {
                if (processNextKey()) {
                    return true;
                }
                
            }
            while (keys.hasNext());
            
            return false;        
        }
        
        /**
         * A key without subscriptions returns false, and seekValid tries the next key. The event
         * reports the key's recorded count; for example, 3 if recordTicks saw that sequence number
         * from that connection three times.
         */
        private boolean processNextKey()
        {
            assert keys.hasNext();
            
            TickIndex.Key key = keys.next();
            
            assert key != null;
            
            candidates = index.getEntries(key);
                
            pending = candidates.size();

            SubscriptionEntry candidate;
            
            if (aggregate) {
                candidate = firstCandidate();
            }
            else {
                candidate = popCandidate();
            }
            
            if (candidate == null) {           
                return false;
            }
            
            // Aggregate mode gathers every subscriber's correlation ID into one event; pending
            // stays set, but next() never pops in this mode.
            if (aggregate) {
                ArrayList<CorrelationID> corrs = new ArrayList<CorrelationID>();
                
                for (SubscriptionEntry e : candidates) {
                    corrs.add(e.getCorrelationId());
                }
                
                current = AdminEventsUtil.createDataLossEventForIds(
                        getDefaultService(),
                        corrs,
                        id,
                        "InProc",
                        tickCounts.get(key));
            }
            else {
                current = AdminEventsUtil.createDataLossEvent(
                        getDefaultService(),
                        candidate.getCorrelationId(),
                        id,
                        "InProc",
                        tickCounts.get(key));
            }
            
            return true;
        }
        
        private SubscriptionEntry firstCandidate()
        {
            if (pending > 0) {
                return candidates.get(0);
            }
            else {
                return null;
            }
        }
    }
    
    public SubscriptionDataProcessor(TickIndex index, boolean aggregate)
    {
        this.index = index;
        this.aggregate = aggregate;
        tickCounts = new HashMap<TickIndex.Key, Integer>();
        open = true;
        lock = new Object();
        id = Integer.toString(nextId.incrementAndGet());
        
        startTime = System.currentTimeMillis();
    }
    
    @Override
    public boolean isValid()
    {
        return valid;
    }
    
    @Override
    public Cursor createCursor()
    {
        synchronized (lock) {
            // Closing before the cursor is built means no later recordTicks call can change
            // tickCounts while the cursor reads it.
            open = false;
        }

        return new CountedTickIterator(id, index, aggregate, tickCounts, startTime);
    }
    
    /**
     * Consumes every remaining entry of reader and adds one to the count for its key; once the
     * processor is closed, it returns false without reading anything.
     */
    public boolean recordTicks(ElementDecoder reader, Connection3 source)
    {
        synchronized (lock) {
            if (!open) {
                return false;
            }
            
            while (reader.isValid()) {
                MessageHeader4 hdr = reader.getEntry();
                TickIndex.Key key =
                    new TickIndex.Key(hdr.getSequenceNumber(), source);
                
                Integer count = tickCounts.get(key);
                
                if (count == null) {
                    Integer one = new Integer(1);
                    
                    tickCounts.put(key, one);
                }
                else {
                    tickCounts.put(key, new Integer(count.intValue() + 1));
                }
                
                reader.next();
            }           
            
            return true;
        }
    }
    
    @Override
    public Event.EventType eventType()
    {
        return this.type;
    }
    
    private static SessionContext getDefaultService()
    {
        // Data-loss events are attached to the admin schema's session rather than to any
        // subscription's service.
        return AdminEventsUtil.getAdminSchema().getSession();
    }
}
