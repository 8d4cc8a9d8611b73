/*
 * Wraps a name string so that equality and hashing ignore case. The key is the lower-cased string
 * interned as a Name, while toString returns the original spelling. An instance also compares
 * equal to a String with the same letters in any case.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

public class CaseInsensitiveName {
    final private Name nameKey;
    final private String name;
    
    public CaseInsensitiveName(String nameStr) {
        this.name = nameStr;
        // nameStr must not be null, and lower-casing uses the default locale, so two spellings
        // share a key only if they lower-case to the same text.
        this.nameKey = Name.getName(nameStr.toLowerCase());
    }

    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj instanceof CaseInsensitiveName) {
            CaseInsensitiveName that = (CaseInsensitiveName) obj;
            return this.nameKey.equals(that.nameKey);
        }
        else if (obj instanceof String) {
            String strName = (String) obj;
            return this.nameKey.toString().equalsIgnoreCase(strName);
        }

        return false;
    }
    
    @Override
    public int hashCode() {
        return this.nameKey.hashCode();
    }
}
