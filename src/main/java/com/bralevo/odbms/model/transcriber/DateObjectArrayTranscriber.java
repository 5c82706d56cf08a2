/*
 * Converts Date arrays to and from a dynamic-type array of longs in which each element is its
 * millisecond time shifted left by 6 bits. writeObject and toBytes both encode through convert,
 * and readObject reverses the shift, so all three use the same scale. When the null-elements field
 * is enabled it records which slots held null, because the encoded array cannot show a null.
 * readObject first checks the whole-field null flag and only then reads the data.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.util.Date;

public final class DateObjectArrayTranscriber extends AbstractTranscriber {

    public DateObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, -1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field))
            return null;
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        // The element count comes from the timestamp data, read with code 17. The null flags are
        // sized separately with code 11 and may be shorter.
        int len = dyna.size((byte) 17);
        int nlen = nulls.size((byte) 11);
        Date[] value = new Date[len];
        for (int i = 0; i < len; ++i) {
            // A slot past the end of the null flags is never null. For example, a stored 64000
            // becomes 64000 >> 6 = 1000 ms.
            value[i] = (i < nlen && nulls.getBoolean(i)) ? null : new Date(dyna.getTimestamp(i) >> 6);
        }
        return value;
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Object[].class);
        Object[] array = (Object[]) value;
        obj.writeDynamicType(field, convert(array));
        // convert stores null elements as 0, so without this field they read back as Date(0)
        // rather than null.
        if (_hasNullElementsSyntheticField) obj.writeNullElementsField(field, array);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        return value != null ? DynamicType.toBytes(convert((Object[])value)) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    // Timestamps are stored as milliseconds shifted left by 6 bits
    private long[] convert(Object[] array) {
        if (array == null) return DynamicType.EMPTY_LONG_ARRAY;
        long[] timestamps = new long[array.length];
        for (int i = 0; i < timestamps.length; ++i) {
            // For example, 1000 ms becomes 1000 << 6 = 64000.
            timestamps[i] = array[i] == null ? 0 : ((Date)array[i]).getTime() << 6;
        }
        return timestamps;
    }

}
