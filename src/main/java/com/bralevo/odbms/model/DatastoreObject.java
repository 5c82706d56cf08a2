package com.bralevo.odbms.model;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.net.NetObject;

import java.nio.ByteBuffer;

/**
 * An object of a datastore: its LOID, class, timestamp, lock and data bytes. A DatastoreManager
 * fills it by reading it, and writes it back.
 */
public class DatastoreObject extends NetObject {

    private DatastoreInfo _datastoreInfo;
    private DataStoreLockMode _lockMode = DataStoreLockMode.NOLOCK;

    /**
     * An object known only by its LOID, to be read.
     */
    public DatastoreObject(long loid) {
        _smLoid = loid;
    }

    public DatastoreObject(DatastoreLoid loid) {
        this(loid.getValue());
    }

    public DatastoreInfo getDatastoreInfo() {
        return _datastoreInfo;
    }

    public void setDatastoreInfo(DatastoreInfo info) {
        _datastoreInfo = info;
    }

    public int getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(int timestamp) {
        _timestamp = timestamp;
    }

    /**
     * The lock held on this object, as its last read or lock gave it.
     */
    public DataStoreLockMode getLockMode() {
        return _lockMode;
    }

    public void setLockMode(DataStoreLockMode lockMode) {
        _lockMode = lockMode;
    }

    public void setIsNew(boolean isNew) {
        _isNew = isNew;
    }

    public void setIsDeleted(boolean isDeleted) {
        _isDeleted = isDeleted;
    }

    /**
     * The LOID of the object's class.
     */
    public long getClassLoid() {
        return _smClsLoid;
    }

    /**
     * Sets the class, timestamp and data bytes, as a read of the object gives them.
     */
    public void setData(long classLoid, int timestamp, ByteBuffer bytes) {
        _smClsLoid = classLoid;
        _timestamp = timestamp;
        _bytes = bytes;
        preWriteCallback();
    }

    /**
     * Drops the data bytes.
     */
    public void release() {
        _bytes = null;
        _smLen = 0;
        _status = 0;
    }

    public String toString() {
        return DatastoreLoid.asString(_smLoid);
    }
}
