/*
 * Copies values between an aggregate field embedded in an owning object and a separate
 * DatastoreObject of the aggregate's class. Reading builds a new object of the class and copies
 * each aggregate field into it. Writing copies fields back, or writes initial values when the
 * value is null. Both directions require the class name to equal the field's domain name. Both
 * also pair aggregate field i with class field i + 1 when the class has a timestamp field.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaField;
import com.bralevo.odbms.model.SystemSchemaClass;

/**
 * Transcriber for copying embedded instances of another persistent class.
 */
public final class AggregateTranscriber extends AbstractTranscriber {

    private static final String LOGNAME = AggregateTranscriber.class.getName();

    public AggregateTranscriber(boolean hasNullSyntheticField,
                                boolean useDefaultAsNull) {
        // No null-elements field and no literal type (-1), so getQueryLiteralType throws for
        // aggregates.
        super(hasNullSyntheticField, false, useDefaultAsNull, -1);
    }

    public Object readObject(DatastoreObject src, DatastoreSchemaField srcField) {
        if (_hasNullSyntheticField && src.readNullField(srcField)) {
            return null;
        }

        // The class is taken from the source object's own schema entry for this field, found by
        // qualified name, and is only then compared with srcField's domain.
        SchemaField datastoreField = src.getSchemaClass().getField(srcField.getQualifiedName());
        DatastoreSchemaClass fieldType = (DatastoreSchemaClass) datastoreField.getDomain();

        if (!fieldType.getName().equals(srcField.getDomain().getName())) {
            throw PackageHelper.logException(LOGNAME, "readObject", new TranscriberException(
                    "FIELD_INVALID_DOMAIN", new Object[] {srcField.getName(),
                    SystemSchemaClass.getDomainAsString(srcField),
                    fieldType.getName()}));
        }

        DatastoreObject dest = new DatastoreObject(fieldType);
        // Storage is allocated before any field is copied into the new object.
        dest.allocate();

        DatastoreSchemaField[] destFields = fieldType.getAllFields();
        SchemaField[] srcFields = srcField.getAggregateFields();

        // Example: with a timestamp field, offset is 1, so aggregate field 0 is copied into class
        // field 1 and class field 0 is left as allocated.
        int offset = fieldType.getTimestampField() != null ? 1 : 0;

        // skip the timestamp field of the aggregate class
        for (int i = 0; i < srcFields.length; i++) {
            DatastoreObject.copyField(src, (DatastoreSchemaField) srcFields[i],
                dest, destFields[i + offset]);
        }
        // The copy carries the owning object's datastore info.
        dest.setDatastoreInfo(src.getDatastoreInfo());
        return dest;
    }

    public void writeObject(DatastoreObject dest, DatastoreSchemaField destField, Object value) {
        // Runs the shared null and type checks first; the field's LOID is then set to 0 whether or
        // not the value is null.
        value = writeObject(dest, destField, value, DatastoreObject.class);
        dest.writeLOID(destField, 0L);

        // copy all fields from the source to the destination
        if (value == null) {
            // a null aggregate gets the initial values of its fields
            SchemaField[] destFields = destField.getAggregateFields();

            // A null aggregate resets every embedded field to its initial value instead of leaving
            // old data.
            for (int i = 0; i < destFields.length; i++) {
                dest.writeInitialValue((DatastoreSchemaField) destFields[i]);
            }
        }
        else {
            DatastoreObject src = (DatastoreObject) value;
            DatastoreSchemaClass cls = src.getSchemaClass();

            if (!cls.getName().equals(destField.getDomain().getName())) {
                throw PackageHelper.logException(LOGNAME, "writeObject", new TranscriberException(
                        "FIELD_INVALID_DOMAIN", new Object[] {destField.getName(),
                        SystemSchemaClass.getDomainAsString(destField),
                        src.getSchemaClass().getName()}));
            }
            DatastoreSchemaField[] srcFields = cls.getAllFields();
            SchemaField[] destFields = destField.getAggregateFields();
            // Same offset as in readObject, applied here to the source class's fields.
            int offset = cls.getTimestampField() != null ? 1 : 0;

            // skip the timestamp field of the aggregate class
            for (int i = 0; i < destFields.length; i++) {
                DatastoreObject.copyField(src, srcFields[i + offset], dest,
                        (DatastoreSchemaField) destFields[i]);
            }
        }
    }
}
