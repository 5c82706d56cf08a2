package com.bralevo.core.vds.metadata;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * An array of persistent objects, held as an OID[] in the owner's field.
 */
public class VdsArrayField extends VdsField {

    public VdsArrayField(UserSchemaField schemaField) {
        super(schemaField, false);
    }

    public Object readEmbeddedField(DatastoreObject owner) {
        return owner.readObject(schemaField.getDatastoreSchemaField(owner.getDatastoreInfo()));
    }
}
