/*
 * Reads Boolean[] fields, rebuilding per-element nulls from a separate boolean mask stored beside
 * the values.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class BooleanObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public BooleanObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                         boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, (byte) 11, 6, 8);
        // Enables query operators 0 and 1 in the inherited SUPPORTED_QUERY_OPERATORS.
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // The whole-array null flag is consulted only when the synthetic null field exists;
        // otherwise an array is always built.
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        else {
            DynamicType dyna = obj.readDynamicType(field);
            DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
            // Length comes from the value array, and the mask may be shorter; indices at or past
            // nlen are never null. Values [true,false,true] with mask [false,true] give [true,
            // null, true].
            int len = dyna.size(_typeCode), nlen = nulls.size((byte) 11);
            Boolean[] value = new Boolean[len];
            for (int i = 0; i < len; i++)
                value[i] = (i < nlen && nulls.getBoolean(i)) ? null : new Boolean(dyna.getBoolean(i));
            return value;
        }
    }

}
