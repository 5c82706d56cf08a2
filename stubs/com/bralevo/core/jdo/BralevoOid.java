/*
 * Stand-in for the object id of the JDO runtime: the LOID of a persistent object.
 */
package com.bralevo.core.jdo;

import com.bralevo.core.common.OID;

public final class BralevoOid implements OID {

    public final long pk;

    BralevoOid(long pk) {
        this.pk = pk;
    }

    public long getLongPrimaryKey() {
        return pk;
    }
}
