/*
 * Chooses the element implementation for a definition. Any array definition becomes an
 * ArrayElement. Otherwise an enumeration type becomes a scalar whatever its datatype, because that
 * test runs before the datatype tests. The read-only flag is passed on unchanged.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public final class ElementFactory {

    public static ElementImpl create(ElementDefinition def, boolean isReadOnly) {
       final Schema.Datatype dt = def.getType().datatype();
       if(!def.isArray()) {
           if (def.getType().isEnumerationType()) {
               return new ScalarElement(def,isReadOnly);
           }
           else if (dt == Schema.Datatype.CHOICE) {
               return new ChoiceElement2(def,isReadOnly);
           }

           if (dt == Schema.Datatype.SEQUENCE) {
               return new ElementNode(def,isReadOnly);
           }

           // BOOL, CHAR, INT32 and FLOAT32 get the 32-bit fixed-width element. FLOAT64 and INT64
           // get the 64-bit one. Every other datatype falls back to ScalarElement.
           if (dt != Schema.Datatype.BOOL && dt != Schema.Datatype.CHAR &&
               dt != Schema.Datatype.INT32 && dt != Schema.Datatype.FLOAT32)
           {
               if (dt != Schema.Datatype.FLOAT64 && dt != Schema.Datatype.INT64)
               {
                   return new ScalarElement(def,isReadOnly);
               }
               return new FixedWidthElement64(def,isReadOnly);
           }
           return new FixedWidthElement32(def,isReadOnly);
        }
        else {
            return new ArrayElement(def,isReadOnly);
        }
    }

}
