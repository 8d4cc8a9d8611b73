/*
 * Keeps a map that readers can see through cheap read-only snapshots while writers keep changing
 * it. getSnapshot wraps the current HashMap in an unmodifiable view and caches it; the next write
 * clears the cache and, since a snapshot now refers to the old map, copies the map and mutates the
 * copy. Writes and snapshot creation share a read-write lock, and modifiedKeys records which keys
 * already got their own value since the last copy, so updateWith applies the transform once per
 * key per copy.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SnapshotMap<K, V> {
	
    private interface MapOperation<T, Key, Value> {
        public <C extends Map<Key, Value>> T apply(C map);
    }
    
	public interface ValueCallback<V> {
	    public void update(V value);
	}
	
    public interface ValueTransform<V> {
        public V transform(V value);
    }
    
    public interface SnapshotView<K, V> {
        public Map<K, V> getMap();
    }
    
    private class Snapshot<K,V> implements
            SnapshotView<K, V> {
    	Map<K,V> map;
    	
        Snapshot (Map<K,V> map) {
        	// unmodifiableMap is a view, not a copy; the snapshot stays fixed only because execute
        	// never writes to a map once a snapshot wraps it.
        	this.map = (Map<K, V>) Collections.unmodifiableMap(map);
        }
        
        public Map<K,V> getMap() {
        	return map;
        }
    }
    
    private HashMap<K, V> map;
    /**
     * Keys put or transformed since the last copy-on-write; cleared on each copy.
     */
    private HashSet<K> modifiedKeys;
    private AtomicReference<Snapshot<K,V>> snapshot;
    private ValueTransform<V> transform;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    
    public SnapshotMap(ValueTransform<V> transform) {
        map = new HashMap<K, V>();
        modifiedKeys = new HashSet<K>();
        this.transform = transform;
        snapshot = new AtomicReference<Snapshot<K,V>>();
    }
    
    private <T>
    T execute(MapOperation<T, K, V> operation) {
        lock.writeLock().lock();
        try {
        	HashMap<K, V> newMap = map;
            // getAndSet both tests for and drops the cached snapshot, so the next getSnapshot
            // wraps the new map; the copy is shallow, so value objects stay shared with the
            // snapshot.
            if (snapshot.getAndSet(null) != null) {
                // There's been a snapshot taken.
                // Perform copy-on-write
                newMap = new HashMap<K, V>(map);
                modifiedKeys.clear();
            }
            T returnValue = operation.apply(newMap);
            map = newMap;
            return returnValue;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    public void put(final K key, final V value) {
        execute(new MapOperation<Void, K, V>() {
            private <C extends Map<K, V>>
            Void doPut(C map) {
                map.put(key, value);
                // Marks the key so a following updateWith does not transform a value just put.
                modifiedKeys.add(key);
                return null;
            }
            @Override
            public <C extends Map<K, V>>
            Void apply(C map) {
                return doPut(map);
            }
        });
    }
    
    public V remove(final K key) {
        return execute(new MapOperation<V, K, V>() {
            @Override
            public <C extends Map<K, V>> V apply(C map) {
                return map.remove(key);
            }});
    }

    public void updateWith(final K key, final ValueCallback<V> callback) {
        execute(new MapOperation<Void, K, V>() {
            private <C extends Map<K, V>>
            Void doUpdate(C inputMap) {
                Map<K, V> map = inputMap;
                // With no copy in between, two updateWith calls on key k transform k's value only
                // in the first; the second passes the same value to callback. A missing key passes
                // null to transform.
                if (!modifiedKeys.contains(key)) {
                    V oldValue = map.get(key);
                    inputMap.put(key, transform.transform(oldValue));
                    modifiedKeys.add(key);
                }
                callback.update(inputMap.get(key));
                return null;
            }
            @Override
            public <C extends Map<K, V>> Void apply(C map) {
                return doUpdate(map);
            }});
    }
    
    public SnapshotView<K, V> getSnapshot() {
        // Lock-free fast path: the cached snapshot stays valid until the next write clears it.
        Snapshot<K, V> localSnapshot = snapshot.get();
        if (localSnapshot == null) {
            // wait to get a quick, atomic view of the map
            lock.readLock().lock();
            try {
                localSnapshot = new Snapshot<K,V>(map);
                snapshot.set(localSnapshot);
            } finally {
                lock.readLock().unlock();
            }
        }
        return localSnapshot;
    }
    
    public boolean containsKey(K key) {
        lock.readLock().lock();
        try {
            return map.containsKey(key);
        }
        finally {
            lock.readLock().unlock();
        }
    }

}
