/*
 * Streams a batch of NetObjects to the server as a sequence of chunks, then collects the LOID
 * lists the server sends back. initialize derives the request option bits, sizes the first chunk
 * and builds the request message. write sends that message, then chunks built by writeChunk, each
 * sized ahead of time by nextChunkSize and filled by writeObject. read takes a 16-byte reply
 * header and the LOIDs it announces, and complete splits them into the arrays the getters return.
 * The chunk buffer is used for both writing and reading, so calls must run as initialize, write,
 * read, complete.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_obj_gwrite() function.
 */
public final class RPC_OBJ_GWRITE extends StreamedRPC {

    public static final int TYPE = 3;
    /**
     * Operation codes for initialize. Each one selects a different per-object layout in
     * writeObject and a different size rule in nextChunkSize.
     */
    public static final short WRITE_OPERATION = 1;
    public static final short DELETE_OPERATION = 2;
    public static final short CHECK_TIMESTAMPS_OPERATION = 3;
    public static final short NONE = 0;
    /**
     * Check timestamps on objects overwritten.
     */
    public static final short CHECK_TIMESTAMPS_OPTION = 1;
    /**
     * Objects written are made as isolated.
     */
    public static final short WRITE_ISOLATED_OPTION = 2;
    /**
     * Use clustered writes
     */
    public static final short WRITE_CLUSTERED_OPTION = 4;

    /**
     * Used for logging by this class.
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_GWRITE.class);
    private static final String LOGNAME = RPC_OBJ_GWRITE.class.getName();

    /**
     * Request-wide option bits that initialize combines and sends in the request message.
     */
    private static final int GRP_WRITE_NEW_STRUCT = 2;
    private static final int GRP_WRITE_CHECK_TS = 0x200;
    private static final int GRP_CMP_MOD_THIS_TS_OBJ = 0x800;
    private static final int GRP_WRITE_DELETE = 0x1000;
    private static final int GRP_WRITE_RETURN_DELETED_OBJS = 0x2000;
    private static final int GRP_WRITE_ISOLATE = 1 << 2;
    private static final int GRP_WRITE_CLUSTER = 1 << 7;

    /**
     * Per-object flag bits that writeObject puts in the flags byte of each object's meta info.
     */
    private static final int GW_NEW_OBJ = 1;
    private static final int GW_CLASS_OBJ = 2;
    private static final int GW_CMP_MOD_THIS_TS_OBJ = 4;
    private static final int GW_DELETE_THIS_OBJ = 8;

    int _operation;
    NetObject[] _objs;
    /**
     * Lock value copied into the meta info of every object written.
     */
    short _lock;

    // Read/write buffers
    final ByteBuffer _chunkHeader = ByteUtil.allocate(16);
    /**
     * Holds one object's 40-byte meta info when a large object is sent in its own chunk.
     */
    final ByteBuffer _objectHeader = ByteUtil.allocate(40);
    /**
     * Kept as a one-element array so that writeAll can take it just like the three-buffer
     * large-object set. readHeader also reuses it to receive the reply LOIDs.
     */
    final ByteBuffer[] _chunk = {ByteUtil.allocateDirect(16 * 1024)};
    /**
     * Gather set for a single large object: chunk header, object meta info, and a slot that
     * writeChunk fills with the object's data.
     */
    final ByteBuffer[] _largeObjectChunk = {_chunkHeader, _objectHeader, null};
    /**
     * Points to either _chunk or _largeObjectChunk, whichever the current chunk uses. write checks
     * its last element to tell when the chunk has been fully sent.
     */
    ByteBuffer[] _buffers;
    /**
     * Receives the reply LOIDs as 8-byte values. It stays null when the reply header announces
     * none.
     */
    ByteBuffer _loids;

    /**
     * Set by initialize for CHECK_TIMESTAMPS_OPERATION, and for the other operations when
     * CHECK_TIMESTAMPS_OPTION is given. It makes writeObject send a 4-byte timestamp instead of
     * data for deleted objects.
     */
    boolean _checkTimestamps;

    // Write variables
    int _objsIdx;
    /**
     * Size in bytes of the next chunk, including its 16-byte header. It is 0 when nothing is left
     * to size.
     */
    int _chunkSize;
    boolean _lastChunk;

    // Read variables
    long[] _failedObjects;
    /**
     * Filled by complete from the last segment of the reply LOID list.
     */
    long[] uniqueIndexViolations;
    long[] _objectsNotFound;

    /**
     * Create an instance of this RPC.
     *
     * @see #initialize
     */
    public RPC_OBJ_GWRITE(SocketChannel sc) {
        super(sc);
    }

    /**
     * Initialize this RPC for use.
     */
    public void initialize(NetObject[] objs, short operation, short lock, short options,
            int bufferSize,
            NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "initialize", new Object[]{new Integer(objs != null ? objs.length : 0), new Short(operation), new Short(lock), new Short(options), new Integer(bufferSize)});
        }
        initialize(statistics);

        if (_statistics != null) {
            _statistics.entering(this);
        }

        if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);

        // The buffer is reallocated only when the requested size differs, so repeated calls with
        // the same size reuse it.
        if (_chunk[0].capacity() != bufferSize) _chunk[0] = ByteUtil.allocateDirect(bufferSize);

        _operation = operation;
        _objs = objs;
        _objsIdx = 0;
        _lock = lock;
        // Clears results left by an earlier use of this instance, so the getters report nothing
        // until complete runs again.
        _failedObjects = null;
        uniqueIndexViolations = null;
        _objectsNotFound = null;
        _checkTimestamps = false;
        _loids = null;

        // Every request carries these two bits. The operation and options below only add to them.
        int rpcOptions = GRP_WRITE_NEW_STRUCT | GRP_WRITE_RETURN_DELETED_OBJS;

        // Setup isolation option
        if ((options & WRITE_ISOLATED_OPTION) != 0) {
            rpcOptions |= GRP_WRITE_ISOLATE;
        }

        // Setup clustered option
        if ((options & WRITE_CLUSTERED_OPTION) != 0) {
            rpcOptions |= GRP_WRITE_CLUSTER;
        }

        // Setup check timestamp options
        if (_operation == CHECK_TIMESTAMPS_OPERATION) {            // Command: Compare timestamps of all objects
            rpcOptions |= GRP_WRITE_CHECK_TS;
            // Timestamp comparison applies to every object, so writeObject sends only timestamps.
            _checkTimestamps = true;
        } else if (_operation == DELETE_OPERATION) {                // Command: Delete objects
            if ((options & CHECK_TIMESTAMPS_OPTION) != 0) {
                rpcOptions |= GRP_CMP_MOD_THIS_TS_OBJ;
                _checkTimestamps = true;
            }
            rpcOptions |= GRP_WRITE_DELETE;
        } else if (_operation == WRITE_OPERATION) {                // Command: Write objects
            if ((options & CHECK_TIMESTAMPS_OPTION) != 0) {
                rpcOptions |= GRP_CMP_MOD_THIS_TS_OBJ;
                _checkTimestamps = true;
            }
        }

        // Initialize first chunk
        nextChunkSize(_objsIdx);
        // The request carries the object count, the size of the first chunk and the option bits.
        // The server therefore knows how many bytes to expect before any chunk is sent.
        initializeRequest(2, (short) 68, false, new int[]{objs.length, _chunkSize, rpcOptions}, null, 0L);
        finalizeRequest();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_OBJ_GWRITE");
        }
    }

    /**
     * Read part of the response from the OBE.
     *
     * @throws IOException
     */
    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }

        boolean finished = false;

        while (!finished) {
            int bytes = 0;
            long time = _statistics != null ? _statistics.time() : 0;

            // The 16-byte header always comes first. Only after readHeader has allocated _loids
            // are LOID bytes read.
            if (_chunkHeader.hasRemaining()) {
                bytes = readAll(_chunkHeader);

                if (_statistics != null) {
                    _statistics.updateTime(3, time);
                }

                readHeader();
            } else if (_loids != null) {
                bytes = readAll(_loids);

                if (_statistics != null) {
                    _statistics.updateTime(3, time);
                }
            }

            if (_statistics != null) {
                _statistics.update(1, bytes);
            }

            if (LOGGING) LOGGER.log(Level.FINEST, "[{0}] bytes read", new Integer(bytes));

            // A nonzero code in the header ends reading. The error stack is read for every code
            // except 1099.
            if (_error != 0) {
                if (_error != 1099) readErrorStack();
                finished = true;
            } else if (!(_chunkHeader.hasRemaining() || _loids != null && _loids.hasRemaining())) {
                finished = true;
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read");
        }
    }

    /**
     * Write part of the request to the OBE.
     *
     * @throws IOException
     */
    public final void write() throws IOException {
        boolean finished = false;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "write");
        }

        while (!finished) {
            long bytes = 0;
            long time = _statistics != null ? _statistics.time() : 0;

            // The first pass sends the request message. writeChunk then prepares the first chunk,
            // so later passes take the branch below.
            if (_enetmsg.hasRemaining()) {
                bytes = writeAll(_enetmsg);

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "[{0}] bytes written", new Long(bytes));
                }

                writeChunk();
            } else if (_buffers[_buffers.length - 1].hasRemaining()) {
                bytes = writeAll(_buffers);

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "[{0}] bytes written", new Long(bytes));
                }

                if (!_buffers[_buffers.length - 1].hasRemaining()) {
                    // Another chunk is built only once the current one has gone out completely.
                    if (_objsIdx < _objs.length) writeChunk();
                    else {
                        finished = true;
                        // Clearing the header buffer leaves 16 bytes free, which makes read start
                        // by reading the reply header.
                        _chunkHeader.clear();
                    }
                }
            }

            if (_statistics != null) {
                _statistics.update(0, bytes);
                _statistics.updateTime(2, time);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "write");
        }
    }

    /**
     * Finish after the response has been read from the OBE.
     *
     * @return the response code from the server
     * @throws IOException
     */
    public final int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }

        if (LOGGING) LOGGER.info("Completed");

        if (_statistics != null) {
            _statistics.update(6, _objs.length);
        }

        // The reply holds zero-terminated LOID segments in the order failed timestamps, not found,
        // then one more. Everything after the third zero is unique index violations. For example,
        // [5, 7, 0, 9, 0, 0, 11, 12] gives failed [5, 7], not found [9], and violations [11, 12].
        if (_loids != null) {
            _loids.flip();
            LongBuffer loids = _loids.asLongBuffer();
            long[] allLists = new long[loids.capacity()];
            loids.get(allLists);
            int endTs = 0;
            int endDel = 0;
            int endVer = 0;
            int pos = 0;

            // If no zero is found, endTs stays 0 and no failed list is produced. A leading zero
            // gives the same result.
            while (pos < allLists.length) {
                if (allLists[pos++] == 0) {
                    endTs = pos - 1;
                    break;
                }
            }

            while (pos < allLists.length) {
                if (allLists[pos++] == 0) {
                    endDel = pos - 1;
                    break;
                }
            }

            while (pos < allLists.length) {
                if (allLists[pos++] == 0) {
                    endVer = pos - 1;
                    break;
                }
            }

            if (endTs > 0) {
                _failedObjects = new long[endTs];
                System.arraycopy(allLists, 0, _failedObjects, 0, _failedObjects.length);
            }
            // When the second zero is missing, endDel stays 0, the length comes out negative and
            // the list is skipped.
            if (endDel - endTs - 1 > 0) {
                _objectsNotFound = new long[endDel - endTs - 1];
                System.arraycopy(allLists, endTs + 1, _objectsNotFound, 0, _objectsNotFound.length);
            }
            // The values between endDel and endVer are not copied into any array.
            if (endVer > 0 && allLists.length - endVer - 1 > 0) {
                uniqueIndexViolations = new long[allLists.length - endVer - 1];
                System.arraycopy(allLists, endVer + 1, uniqueIndexViolations, 0, uniqueIndexViolations.length);
            }

            // Dropping the buffer makes a second call to complete leave the parsed arrays
            // unchanged.
            _loids = null;
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
        return _error;
    }

    /**
     * Get the <CODE>LOID</CODE>s of the objects that failed the timestamp check.
     * <b>This method must only be called after {@link #complete()} has been called.</b>
     *
     * @return null if none failed the check.
     */
    public final long[] getFailedObjects() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getFailedObjects");
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getFailedObjects", new Integer(_failedObjects != null ? _failedObjects.length : -1));
        }

        return _failedObjects;
    }

    /**
     * Get the <CODE>LOID</CODE>s of the objects that caused an index update violation.
     * <b>This method must only be called after {@link #complete()} has been called.</b>
     *
     * @return null if none caused a violation.
     */
    public final long[] getUniqueIndexViolations() {
        return uniqueIndexViolations;
    }

    /**
     * Get the <CODE>LOID</CODE>s of the objects that could not be found in the store.
     * <b>This method must only be called after {@link #complete()} has been called.</b>
     */
    public final long[] getObjectsNotFoundLoids() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getObjectsNotFound");
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getObjectsNotFound", new Integer(_objectsNotFound != null ? _objectsNotFound.length : -1));
        }

        return _objectsNotFound;
    }

    private void readHeader() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readHeader");
        }

        _chunkHeader.flip();
        // Reply header: a LOID count, an unused int, the error code, and another unused int.
        int numObjs = _chunkHeader.getInt();
        _chunkHeader.getInt();
        _error = _chunkHeader.getInt();
        _chunkHeader.getInt();

        if (LOGGING) {
            LOGGER.log(Level.FINER, "[{0}] failed objects", new Integer(numObjs));
        }

        // Create LOIDs buffer
        if (numObjs > 0) {
            // Writing is finished by now, so the chunk buffer is reused for the LOIDs when they
            // fit. For example, 100 LOIDs need 800 bytes. Only a count beyond the chunk capacity
            // allocates a new buffer.
            if (numObjs * 8 <= _chunk[0].capacity()) {
                _loids = _chunk[0];
                _loids.clear();
                _loids.limit(numObjs * 8);
            } else {
                _loids = ByteUtil.allocateDirect(numObjs * 8);
            }
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Loids buffer length is [{0}]", new Integer(_loids.capacity()));
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readHeader");
        }
    }

    private void writeChunk() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "writeChunk");
        }

        // Number of objects placed in this chunk, written into its header.
        int count = 0;

        // See if object won't fit in internal buffer
        if (_chunkSize > _chunk[0].capacity()) {
            _chunkHeader.clear();
            _objectHeader.clear();
            _buffers = _largeObjectChunk;
        } else {
            _buffers = _chunk;
            _chunk[0].clear();
            _chunk[0].limit(_chunkSize);
        }

        // Store object in its own chunk
        if (_buffers == _largeObjectChunk) {
            // The object's data is sent from its own buffer, so only its 40-byte meta info is
            // copied.
            ByteBuffer objectBytes = _objs[_objsIdx].getDuplicatedBytes();
            writeObject(_objs[_objsIdx], _buffers[1], true);
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Adding [{0}] bytes for [{1}] in own chunk", new Object[]{new Integer(objectBytes.remaining()), _objs[_objsIdx]});
            }
            // The position is rewound so the gathering write sends the meta info just written.
            _buffers[1].position(0);
            _buffers[2] = objectBytes;
            count++;
            _objsIdx++;
        } // Store multiple objects in chunk
        else {
            // The first 16 bytes are reserved for the chunk header, which is filled in after the
            // objects.
            _buffers[0].position(16);
            // The limit set to _chunkSize stops the loop exactly after the objects that
            // nextChunkSize counted for this chunk.
            while (_objsIdx < _objs.length && _buffers[0].hasRemaining()) {
                // Data bytes are appended only for a live object in a write, or for a deleted
                // object being written while timestamps are checked.
                writeObject(_objs[_objsIdx], _buffers[0], _operation != WRITE_OPERATION || (_objs[_objsIdx].isDeleted() && !_checkTimestamps));
                count++;
                _objsIdx++;
            }
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Buffer full, last buffer [{0}]", new Boolean(_objsIdx == _objs.length));
            }
        }

        // Calculate next chunk size
        if (_objsIdx < _objs.length) {
            nextChunkSize(_objsIdx);
        }

        // Setup chunk header
        _buffers[0].position(0);
        _buffers[0].putInt(count);
        _buffers[0].putInt(_chunkSize);
        _buffers[0].putInt(0);
        ByteUtil.putBoolean(_buffers[0], _objsIdx == _objs.length);
        ByteUtil.pad(_buffers[0], 3);
        _buffers[0].position(0);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "writeChunk");
        }
    }

    private void writeObject(NetObject obj, ByteBuffer buffer, boolean metaInfoOnly) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "writeObject", new Object[]{DatastoreLoid.asString(obj._smLoid), new Boolean(metaInfoOnly)});
        }

        // Timestamp-only layout is used when checking timestamps, or when deleting (by operation
        // or by the object's own state) with timestamp checks on.
        boolean writeTimestampOnly = _operation == CHECK_TIMESTAMPS_OPERATION
                || ((obj.isDeleted() || _operation == DELETE_OPERATION) && _checkTimestamps);
        int len = 0;

        if (writeTimestampOnly) {
            len = 4; // Write only the timestamp
        } else if (_operation == WRITE_OPERATION && !obj.isDeleted()) {
            len = obj._smLen;
        }

        if (LOGGING)
            LOGGER.log(Level.FINEST, "Writing meta info: [{0}], [{1}], [{2}], [{3}], [{4}], [{5}], [{6}], [{7}]", new Object[]{new Byte(obj._smStsOm), new Byte(obj._smStsSm), new Short(obj._smNdx), new Integer(len), obj, new Integer(obj._smClsId), obj, DatastoreLoid.asString(obj._smParLoid)});

        // These fields and the four below come to 40 bytes. That matches the per-object header
        // size used by nextChunkSize and the size of _objectHeader.
        buffer.put(obj._smStsOm);
        buffer.put(obj._smStsSm);
        buffer.putShort(obj._smNdx);
        buffer.putInt(len);
        buffer.putLong(obj._smLoid);
        buffer.putInt(obj._smClsId);
        buffer.putLong(obj._smClsLoid);
        buffer.putLong(obj._smParLoid);

        byte flags = 0;
        // New objects and schema objects are never marked for a timestamp comparison.
        if (_checkTimestamps && !obj.isNew() && !obj.isSchema()) {
            flags |= GW_CMP_MOD_THIS_TS_OBJ;
        }
        if (obj.isNew()) {
            flags |= GW_NEW_OBJ;
        }
        if (obj.isDeleted() || _operation == DELETE_OPERATION) {
            flags |= GW_DELETE_THIS_OBJ;
        }
        if (obj.isSchema()) {
            flags |= GW_CLASS_OBJ;
        }

        // The padding count comes from ByteUtil.align for len at 4-byte alignment. For
        // timestamp-only objects len is 4.
        byte padding = ByteUtil.align(len, (byte) 4);

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Writing flags/padding/lock: [{0}], [{1}], [{2}]", new Object[]{new Byte(flags), new Byte(padding), new Short(_lock)});
        }

        buffer.put(flags);
        buffer.put(padding);
        buffer.putShort(_lock);

        // The 4-byte timestamp takes the place of the body. This makes a 44-byte record, as sized
        // by nextChunkSize.
        if (writeTimestampOnly) {
            if (LOGGING) LOGGER.log(Level.FINEST, "Writing timestamp [{0}]", new Integer(obj._timestamp));
            buffer.putInt(obj._timestamp);
        } else if (!metaInfoOnly) {
            ByteBuffer bb = obj.getBytes().duplicate();
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Adding [{0}] bytes to chunk "
                        + "for [{1}], [{2}] bytes remaining", new Object[]{new Integer(bb.remaining()), obj, new Integer(buffer.remaining())});
            }
            buffer.put(bb);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "writeObject");
        }
    }

    private void nextChunkSize(int idx) {
        // Room left for objects after the 16-byte chunk header.
        int max = _chunk[0].capacity() - 16;
        _chunkSize = 0;
        _lastChunk = false;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "nextChunkSize", new Integer(idx));
        }

        if (_operation == CHECK_TIMESTAMPS_OPERATION) {
            // A fixed 44 bytes per object: meta info plus timestamp. With a 16384-byte buffer, max
            // is 16368, which holds exactly 372 records. For example, 1000 objects give a first
            // chunk of 16368 + 16 bytes.
            int len = 44;
            _chunkSize = len * (_objs.length - idx);
            if (_chunkSize > max) {
                // Rounds down to whole records so that no object is split across chunks.
                _chunkSize = (max / len) * len;
            } else {
                _lastChunk = true;
            }
        } else if (_operation == DELETE_OPERATION) {
            // A delete sends 40 bytes of meta info per object, or 44 when timestamps are checked.
            int len = 40;
            if (_checkTimestamps) {
                len += 4;
            }
            _chunkSize = len * (_objs.length - idx);
            if (_chunkSize > max) {
                _chunkSize = (max / len) * len;
            } else {
                _lastChunk = true;
            }
        } else if (_operation == WRITE_OPERATION) {
            int bytesToWrite = 0;

            // Objects are added until one no longer fits; that object sets _chunkSize and ends the
            // loop. preWriteCallback runs on every object examined, including that last one, which
            // is examined again by the next call.
            for (int i = idx; i < _objs.length && _chunkSize == 0; i++) {
                _objs[i].preWriteCallback();

                // Header length
                int len = 40;

                // Add the object's data length for objects in status STATUS_DATA
                if (_objs[i]._status == NetObject.STATUS_DATA) {
                    // Only objects with status STATUS_DATA add their data bytes to the estimate.
                    len += _objs[i].getBytes().remaining();
                } else if (_checkTimestamps) {
                    // Add timestamp if required
                    len += 4;
                }

                // For example, with max 16368 and objects of 10000 and 8000 data bytes: 10040
                // fits, but 10040 + 8040 does not. The chunk is then 10040 + 16 bytes, and the
                // next call sizes 8040 + 16.
                if (bytesToWrite + len <= max) {
                    bytesToWrite += len;
                }
                // Object too large for a chunk gets its own chunk
                else if (bytesToWrite == 0) {
                    // An object of, say, 20000 bytes gets a 20056-byte chunk. Because that exceeds
                    // the buffer, writeChunk sends it through the large-object buffers.
                    _chunkSize = len;
                }
                // Buffer full with multiple objects
                else {
                    _chunkSize = bytesToWrite;
                }
            }

            // Every remaining object fit, so this is the last chunk. With no objects left, the
            // size stays 0.
            if (_chunkSize == 0) {
                _chunkSize = bytesToWrite;
                _lastChunk = true;
            }
        }

        // Adds the 16-byte header, but only when there is something to send.
        if (_chunkSize > 0) {
            _chunkSize += 16;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "nextChunkSize", new Integer(_chunkSize));
        }
    }
}
