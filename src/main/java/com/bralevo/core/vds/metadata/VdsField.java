package com.bralevo.core.vds.metadata;

import com.bralevo.core.common.MapEntries;
import com.bralevo.core.metadata.FieldMetaData;
import com.bralevo.core.vds.TimestampedData;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * A persistent field in the Vds store. A simple or reference field is its schema field. A
 * collection or map is an aggregate field of a holder class, whose field of application index 0
 * holds the elements or keys and that of index 1 the values.
 */
public class VdsField {

    public final UserSchemaField schemaField;
    private final boolean map;

    public VdsField(UserSchemaField schemaField, boolean map) {
        this.schemaField = schemaField;
        this.map = map;
    }

    /**
     * The hidden LOID field of a secondary field; null, as no field is secondary.
     */
    public FieldMetaData getLoidField() {
        return null;
    }

    /**
     * The collection (an OID[] for persistent elements) or MapEntries held in the owner, or null.
     */
    public Object readEmbeddedField(DatastoreObject owner) {
        DatastoreObject holder = (DatastoreObject) owner.readObject(schemaField.getDatastoreSchemaField(owner.getDatastoreInfo()));
        return holder == null ? null : read(holder);
    }

    /**
     * The collection or MapEntries held in a secondary object of the holder class.
     */
    public TimestampedData readFromDSO(DatastoreObject secondary) {
        return new TimestampedData(read(secondary), secondary.getTimestamp());
    }

    private Object read(DatastoreObject holder) {
        UserSchemaClass domain = (UserSchemaClass) schemaField.getDomain();
        Object elements = holder.readObject(domain.getFieldByApplicationIndex(0).getDatastoreSchemaField(holder.getDatastoreInfo()));
        if (!map) return elements;
        return new MapEntries((Object[]) elements,
                (Object[]) holder.readObject(domain.getFieldByApplicationIndex(1).getDatastoreSchemaField(holder.getDatastoreInfo())));
    }

    public String toString() {
        return schemaField.getName();
    }
}
