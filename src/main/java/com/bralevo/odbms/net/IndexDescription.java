package com.bralevo.odbms.net;

/**
 * An index as the index RPCs send it: its LOID, name, class, type mask and fields.
 */
public interface IndexDescription {

    long getIndexLoid();

    /**
     * The name of the index, or null if it has none.
     */
    String getIndexName();

    long getIndexedClassLoid();

    int getIndexMask();

    /**
     * The indexed fields, in index order.
     */
    FieldDescription[] getFieldDescriptions();

    /**
     * A field of an index: its name and LOID.
     */
    interface FieldDescription {

        String getFieldName();

        long getFieldLoid();
    }
}
