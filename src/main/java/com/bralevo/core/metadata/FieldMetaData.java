package com.bralevo.core.metadata;

import com.bralevo.core.vds.metadata.VdsField;

/**
 * The metadata of a persistent field; its category is one of those of {@link MDStaticUtils}.
 */
public class FieldMetaData {

    public final ClassMetaData classMetaData;
    public final String name;

    /** The Java type of the field. */
    public final Class type;

    public int category;

    /** The field in the store. */
    public VdsField storeField;

    /** Whether the value lives in an object of its own, whose LOID a hidden LOID field holds. */
    public boolean secondaryField;

    /** Whether this is such a hidden LOID field. */
    public boolean isLoidField;

    /** The metadata of the element type of a collection or array, if it is persistent. */
    public ClassMetaData elementMetaData;

    public FieldMetaData(ClassMetaData classMetaData, String name, Class type) {
        this.classMetaData = classMetaData;
        this.name = name;
        this.type = type;
    }

    /**
     * Whether the elements of the collection or array are persistent objects.
     */
    public boolean isElementTypePC() {
        return elementMetaData != null;
    }

    /**
     * The name of the field qualified by the name of its class.
     */
    public String getQName() {
        return classMetaData.qname + "." + name;
    }
}
