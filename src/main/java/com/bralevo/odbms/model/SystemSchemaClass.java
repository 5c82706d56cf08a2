package com.bralevo.odbms.model;

/**
 * The classes of the schema catalog: a class is stored as a CLASS object whose LOID is the class
 * LOID, and each of its fields as an ATTRIBUTE object.
 */
public final class SystemSchemaClass extends AbstractSystemSchemaClass {

    /** The class of class records; their layout is given by DatastoreSchemaClassImpl. */
    public static final SystemSchemaClass CLASS = new SystemSchemaClass("o_class", 1, DatastoreSchemaClassImpl.RECORD_LENGTH);

    /** The class of attribute records; their layout is given by DatastoreSchemaFieldImpl. */
    public static final SystemSchemaClass ATTRIBUTE = new SystemSchemaClass("o_attribute", 2, 76);

    private SystemSchemaClass(String name, long loid, int storageLength) {
        super(name, loid, storageLength, storageLength, 0);
    }

    public boolean isSystem() {
        return true;
    }

    public int getDynamicFieldCount() {
        return 0;
    }

    public int getQueryTypeCode() {
        return 10;
    }

    /**
     * The domain of the field for messages: its name and cardinality, as in "o_4b[1]".
     */
    public static String getDomainAsString(DatastoreSchemaField field) {
        return field.getDomain().getName() + "[" + field.getCardinality() + "]";
    }
}
