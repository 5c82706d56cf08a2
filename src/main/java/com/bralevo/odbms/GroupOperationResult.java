package com.bralevo.odbms;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a result for a group operation.
 */
public final class GroupOperationResult {

    /**
     * List of loids which have passed etc.
     */
    public final long[] objects;

    /**
     * List of all objects not found.
     */
    public final long[] objectsNotFound;

    /**
     * A set containing objectsNotFound elements. Every element is a Long
     * and the long value is an Oid.
     */
    public Set objectsNotFoundAsSet = null;

    /**
     * List of unique index violations.
     */
    public final long[] uniqueIndexViolations;



    GroupOperationResult(long[] objects, long[] objectsNotFound, long[] uniqueIndexViolations) {
        // The arrays are stored as given, not copied.
        this.objects = objects;
        this.objectsNotFound = objectsNotFound;
        this.uniqueIndexViolations = uniqueIndexViolations;
        // Stays null when objectsNotFound is null. Duplicate loids collapse to one element.
        if ( objectsNotFound != null ) {
            objectsNotFoundAsSet = new HashSet(objectsNotFound.length);
            for (int i = 0; i < objectsNotFound.length; i++) {
                objectsNotFoundAsSet.add(new Long(objectsNotFound[i]));
            }
        }
    }

}
