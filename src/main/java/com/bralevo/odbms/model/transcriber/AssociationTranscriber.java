/*
 * Stores a single association as a LOID long and returns it as a Long. The shared instance has no
 * null flag field and allows null, which is written as 0.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for associations represented by Longs.
 */
public class AssociationTranscriber extends AbstractTranscriber {

    public final static AssociationTranscriber singleton = new AssociationTranscriber();

    protected AssociationTranscriber() {
        // Literal type 4; no null field, so readObject always returns a Long and a stored 0 reads
        // back as 0L rather than null.
        super(false, false, true, 4);

        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if(_hasNullSyntheticField && obj.readNullField(field)) return null;
        return Long.valueOf(obj.readLOID(field));
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // Only validates; its return value is not needed because value is unchanged.
        super.writeObject(obj, field, value, Long.class);
        // Null is written as LOID 0.
        obj.writeLOID(field, value != null ? ((Long) value).longValue() : 0L);
    }

    public byte[] toBytes(Object value, boolean utf8) {
        check(value, Long.class);
        return value != null ? NetObject.toBytes(((Long) value).longValue()) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }
}
