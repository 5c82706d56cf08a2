package com.bralevo.core.vds.metadata;

import com.bralevo.core.common.OID;
import com.bralevo.odbms.DatastoreLoid;

/**
 * The OID of an object of the Vds store: its LOID.
 */
public final class LoidOID implements OID {

    private final long loid;

    public LoidOID(long loid) {
        this.loid = loid;
    }

    public long getLongPrimaryKey() {
        return loid;
    }

    public String toString() {
        return DatastoreLoid.asString(loid);
    }
}
