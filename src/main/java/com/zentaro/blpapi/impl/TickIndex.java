/*
 * Maps a tick's sequence number and source connection to the subscriptions that should receive it,
 * reading the snapshot view's current map on every lookup.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.SnapshotMap.SnapshotView;

import java.util.Collections;
import java.util.List;

public class TickIndex
{
    public static class Key
    {
        public long id;
        public Connection3 source;
        
        public Key(long id, Connection3 source)
        {
            this.id = id;
            this.source = source;
        }
        
        public boolean equals(Object obj)
        {
            if (obj instanceof Key) {
                Key k = (Key) obj;
                return (id == k.id) && (source.equals(k.source));         
            }
            
            return false;
        }
        
        public int hashCode()
        {
            // Folds the 64-bit id into 32 bits the same way Long.hashCode does, then adds the
            // connection's hash, consistent with equals.
            return (int)(id ^ (id >>> 32)) + source.hashCode();
        }
    }
    
    private SnapshotView<Key, List<SubscriptionEntry>> entries;

    TickIndex(SnapshotView<Key, List<SubscriptionEntry>> entries)
    {
        this.entries = entries;
    }

    public List<SubscriptionEntry> getEntries(Key key)
    {
        List<SubscriptionEntry> subEntries = entries.getMap().get(key);
        
        // A key with no subscriptions yields an empty list, so callers see zero candidates rather
        // than null.
        if (subEntries == null) {
            subEntries = Collections.emptyList();           
        }
        
        // Wrapped read-only so callers cannot alter the index's lists.
        return Collections.unmodifiableList(subEntries);
    }
}
