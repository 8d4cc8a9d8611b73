/*
 * Issues user handles with increasing ids starting at 1 and keeps them in a map, with every access
 * synchronized on the registry. No method removes an entry.
 */
package com.zentaro.blpapi.impl;

import java.util.HashMap;

public class UserHandleRegistry {
    
    private HashMap<Integer, UserHandleImpl> handlesById = 
        new HashMap<Integer, UserHandleImpl>();
    
    private int nextId = 0;
    
    public UserHandleImpl createUserHandle() {
        synchronized (this) {
            // The pre-increment makes the first id 1.
            UserHandleImpl handle = new UserHandleImpl(++nextId);
            handlesById.put(handle.getUserId(), handle);
            return handle;
        }
    }
    
    public UserHandleImpl getUserHandle(int id) {
        synchronized (this) {
            return handlesById.get(new Integer(id));
        }
    }
    
    public boolean isRegistered(UserHandleImpl user) {
        synchronized (this) {
            // Compares by identity, so true only for the exact instance stored under that id;
            // another handle with an equal id returns false.
            return user == handlesById.get(user.getUserId());
        }
    }
}
