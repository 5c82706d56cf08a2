package com.bralevo.odbms;

/**
 * Shared by the connections of a pool: whether they detect schema modifications.
 */
class SchemaVersionHolder {

    private boolean _versionValidation = true;

    /**
     * Switches schema modification detection off for every connection of the pool.
     */
    protected void disableVersionValidation() {
        _versionValidation = false;
    }
}
