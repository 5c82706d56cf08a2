/*
 * Reads Character[] fields, restoring element nulls from a boolean mask kept apart from the char
 * values.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class CharacterObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public CharacterObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                           boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, (byte) 5, 6, 1);
        // Enables query operators 0 and 1 in the inherited SUPPORTED_QUERY_OPERATORS.
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // The whole-array null check runs only when the synthetic null field exists; otherwise an
        // array is always returned.
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        else {
            DynamicType dyna = obj.readDynamicType(field);
            DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
            // Length follows the char values and the mask may be shorter; positions at or past
            // nlen are never null. Values ['a','b','c'] with mask [false,false,true] give
            // ['a','b', null].
            int len = dyna.size(_typeCode), nlen = nulls.size((byte) 11);
            Character[] value = new Character[len];
            for (int i = 0; i < len; i++)
                value[i] = (i < nlen && nulls.getBoolean(i)) ? null : new Character(dyna.getChar(i));
            return value;
        }
    }

}
