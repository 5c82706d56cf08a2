/*
 * Stores one Date as a long that holds its milliseconds multiplied by 1,000,000, and reads it back
 * by dividing. writeObject, toBytes and toLong share that scale through toLong. A null Date is
 * written as 0, so only the null synthetic field, when enabled, tells null apart from the epoch.
 * It registers a wider set of query operator codes than the array transcribers, which set only 0
 * and 1.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.util.Date;

public final class DateTranscriber extends AbstractTranscriber {

    public DateTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
        SUPPORTED_QUERY_OPERATORS.set(4);
        SUPPORTED_QUERY_OPERATORS.set(5);
        SUPPORTED_QUERY_OPERATORS.set(2);
        SUPPORTED_QUERY_OPERATORS.set(3);
        SUPPORTED_QUERY_OPERATORS.set(1003);
        SUPPORTED_QUERY_OPERATORS.set(1004);
        SUPPORTED_QUERY_OPERATORS.set(1005);
        SUPPORTED_QUERY_OPERATORS.set(1002);
        SUPPORTED_QUERY_OPERATORS.set(1001);
        SUPPORTED_QUERY_OPERATORS.set(2001);
        SUPPORTED_QUERY_OPERATORS.set(2002);
        SUPPORTED_QUERY_OPERATORS.set(2003);
        SUPPORTED_QUERY_OPERATORS.set(2004);
        SUPPORTED_QUERY_OPERATORS.set(2005);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        long x = obj.readLong(field);
		// Integer division truncates toward zero. For example, a stored 1,500,000,000 gives 1500
		// ms, and 1,500,999,999 also gives 1500.
		return new Date(x / 1000000);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Date.class);
        if (value != null) {
           obj.writeLong(field, toLong((Date) value));
        } else {
           // Null is stored as 0, which reads back as Date(0) unless the null flag is checked
           // first.
           obj.writeLong(field, 0);
        }
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Date.class);
        if (value != null) {
            return NetObject.toBytes(toLong((Date)value));
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * For example, 1500 ms becomes 1,500,000,000. A null Date gives 0, the same value as the
     * epoch.
     */
    public static long toLong(Date d) {
        if (d == null) return 0;
        long x = d.getTime(); //  Get the milliseconds since Jan. 1, 1970, GMT time. 
        return x * 1000000;
    }


}
