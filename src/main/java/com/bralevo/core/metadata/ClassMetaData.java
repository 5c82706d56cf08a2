package com.bralevo.core.metadata;

import com.bralevo.odbms.model.UserSchemaClass;

/**
 * The metadata of a persistent class.
 */
public class ClassMetaData {

    public final Class cls;

    /** The name of the class. */
    public final String qname;

    public FieldMetaData[] fields = new FieldMetaData[0];

    /** The fields that refer to persistent objects; null if there are none. */
    public FieldMetaData[] refFetchGroup;

    /** The class in the user schema of the Vds store. */
    public UserSchemaClass storeClass;

    public ClassMetaData(Class cls) {
        this.cls = cls;
        qname = cls.getName();
    }

    /**
     * The field of the name, or null.
     */
    public FieldMetaData getFieldMetaData(String fieldName) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].name.equals(fieldName)) return fields[i];
        }
        return null;
    }
}
