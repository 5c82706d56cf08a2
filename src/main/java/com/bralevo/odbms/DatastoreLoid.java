package com.bralevo.odbms;

/**
 * The LOID of a datastore object: the database id in the high 16 bits and the object number in
 * the low 48 bits. Its text form is "dbid.number".
 */
public final class DatastoreLoid {

    private final long loid;

    public DatastoreLoid(long loid) {
        this.loid = loid;
    }

    public long getValue() {
        return loid;
    }

    public String toString() {
        return asString(loid);
    }

    public static String asString(long loid) {
        return (loid >>> 48) + "." + (loid & 0xFFFFFFFFFFFFL);
    }

    /**
     * The inverse of asString.
     *
     * @throws IllegalArgumentException if the text is not of the form "dbid.number"
     */
    public static long asValue(String loid) {
        int i = loid == null ? -1 : loid.indexOf('.');
        try {
            long dbid = Long.parseLong(loid.substring(0, i));
            long number = Long.parseLong(loid.substring(i + 1));
            if (dbid >= 0 && dbid <= 0xFFFF && number >= 0 && number <= 0xFFFFFFFFFFFFL) {
                return dbid << 48 | number;
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new IllegalArgumentException("Invalid LOID " + loid);
    }
}
