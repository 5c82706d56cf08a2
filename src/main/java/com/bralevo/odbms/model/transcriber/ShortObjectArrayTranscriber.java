/*
 * Reads a Short[] field by combining the stored short values with an optional per-element
 * null-flag field.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class ShortObjectArrayTranscriber extends AbstractObjectArrayTranscriber {
    public ShortObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, (byte)4, 6, 1);
    SUPPORTED_QUERY_OPERATORS.set(0);
    SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(final DatastoreObject obj, final DatastoreSchemaField field) {
        // A set null field returns null before either list is read.
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        final DynamicType dyna = obj.readDynamicType(field);
        final DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        final int len = dyna.size(_typeCode);
        final int nlen = nulls.size((byte)11);
        Short[] value = new Short[len];
        for (int i = 0; i < len; i++) {
            // An element is null only when its position lies within the flag list and its flag is
            // set; positions at or past nlen become values. For example, values 1, 2, 3 with flags
            // true give {null, 2, 3}.
            value[i] = (i < nlen && nulls.getBoolean(i)) ? null : new Short(dyna.getShort(i));
        }
        return value;
    }
}
