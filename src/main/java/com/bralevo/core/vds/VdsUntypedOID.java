package com.bralevo.core.vds;

import com.bralevo.core.common.OID;

/**
 * An OID known only by its LOID; the persistence manager finds the class of the object.
 */
public class VdsUntypedOID implements OID {

    private final long loid;

    public VdsUntypedOID(long loid) {
        this.loid = loid;
    }

    public long getLongPrimaryKey() {
        return loid;
    }
}
