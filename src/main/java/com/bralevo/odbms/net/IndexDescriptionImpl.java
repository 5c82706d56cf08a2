/*
 * Holds the parts of an index description in mutable fields, filled by the setters and
 * addFieldDescription and read back through the IndexDescription getters. Field descriptions keep
 * the order they were added in. Nothing checks that a part was set: an unset LOID, class LOID or
 * mask reads as 0 and an unset name as null.
 */
package com.bralevo.odbms.net;

import java.util.ArrayList;
import java.util.List;

/**
 * An IndexDescription built field by field.
 */
public final class IndexDescriptionImpl implements IndexDescription {

    private long _indexLoid;
    private String _indexName;
    private long _indexedClassLoid;
    private int _indexMask;
    private final List _fields = new ArrayList();

    public long getIndexLoid() {
        return _indexLoid;
    }

    public void setIndexLoid(long loid) {
        _indexLoid = loid;
    }

    public String getIndexName() {
        return _indexName;
    }

    public void setIndexName(String name) {
        _indexName = name;
    }

    public long getIndexedClassLoid() {
        return _indexedClassLoid;
    }

    public void setIndexedClassLoid(long loid) {
        _indexedClassLoid = loid;
    }

    public int getIndexMask() {
        return _indexMask;
    }

    public void setIndexMask(int mask) {
        _indexMask = mask;
    }

    public FieldDescription[] getFieldDescriptions() {
        // Copies the list into a new array on each call, so a caller changing the array leaves the
        // stored fields unchanged.
        return (FieldDescription[]) _fields.toArray(new FieldDescription[_fields.size()]);
    }

    /**
     * Adds a field after those added before.
     */
    public void addFieldDescription(final String name, final long loid) {
        _fields.add(new FieldDescription() {
            public String getFieldName() {
                return name;
            }

            public long getFieldLoid() {
                return loid;
            }
        });
    }
}
