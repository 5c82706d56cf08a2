/*
 * Decodes a Float[] field from the float dynamic-type array, using the optional null-elements
 * field to restore null entries. Writes and byte conversion are inherited from
 * AbstractObjectArrayTranscriber with type code 14. A set whole-field null flag short-circuits the
 * read to null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class FloatObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public FloatObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
                (byte) 14, 6, 2);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field))
            return null;
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size(_typeCode);
        // When the null-elements field is off, DynamicType.NULL is used. The i < nlen guard makes
        // any slot past the flags non-null.
        int nlen = nulls.size((byte) 11);
        Float[] value = new Float[len];
        for (int i = 0; i < len; ++i) {
            // For example, data [2.0, 3.5] with null flags [true] gives [null, 3.5].
            value[i] = (i < nlen && nulls.getBoolean(i)) ? null : new Float(dyna.getFloat(i));
        }
        return value;
    }

}
