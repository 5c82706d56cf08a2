package com.bralevo.odbms.model;

/**
 * A difference between a user schema and a datastore schema; its toString tells it in words.
 */
public interface SchemaMismatch {

    /**
     * The code of the kind of difference.
     */
    int getCode();
}
