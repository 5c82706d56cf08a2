package com.bralevo.odbms.model;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;
import com.bralevo.odbms.net.NetObject;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * An object of a datastore: its LOID, class, timestamp, lock and data bytes. A DatastoreManager
 * fills it by reading it, and writes it back.
 * <p>
 * The data bytes are the fixed part, of the class's storage length, followed by a tail. A field
 * lies at its storage offset in the fixed part. A variable-length value (a string, dynamic type or
 * list type, of a field of cardinality &lt; 0) has an 8-byte slot there that holds the int offset
 * of its bytes, from the start of the data bytes, and the int length of its bytes in the tail;
 * both are 0 for an empty value. Everything is big-endian.
 */
public class DatastoreObject extends NetObject implements Cloneable {

    private DatastoreInfo _datastoreInfo;
    private DataStoreLockMode _lockMode = DataStoreLockMode.NOLOCK;

    /**
     * The class, once known; for an object that was read it is looked up by the class LOID.
     */
    private DatastoreSchemaClass _schemaClass;

    /**
     * An object known only by its LOID, to be read.
     */
    public DatastoreObject(long loid) {
        _smLoid = loid;
    }

    public DatastoreObject(DatastoreLoid loid) {
        this(loid.getValue());
    }

    /**
     * An object of the class in the datastore of the info, without data bytes until allocate.
     * Objects of the system classes are schema objects.
     */
    public DatastoreObject(long loid, DatastoreSchemaClass cls, DatastoreInfo info) {
        this(loid);
        _schemaClass = cls;
        _smClsLoid = cls.getLOID();
        _isSchema = cls instanceof SystemSchemaClass;
        _datastoreInfo = info;
    }

    /**
     * An object of the class without LOID, such as an embedded value.
     */
    public DatastoreObject(DatastoreSchemaClass cls) {
        this(0, cls, null);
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
     * The class of the object. For an object that was read, it is the class of its class LOID in
     * the schema model of its datastore, or null while no SchemaEditor has found or defined that
     * class.
     */
    public DatastoreSchemaClass getSchemaClass() {
        if (_schemaClass == null || _schemaClass.getLOID() != _smClsLoid) {
            _schemaClass = SchemaRepository.getModel(_datastoreInfo).findClass(_smClsLoid);
        }
        return _schemaClass;
    }

    /**
     * Sets the class, timestamp and data bytes, as a read of the object gives them.
     */
    public void setData(long classLoid, int timestamp, ByteBuffer bytes) {
        _smClsLoid = classLoid;
        _timestamp = timestamp;
        _bytes = bytes == null ? null : bytes.slice();
        preWriteCallback();
    }

    /**
     * Makes the data bytes of a new object: the class's storage length, with the initial values of
     * the fields.
     */
    public void allocate() {
        _bytes = ByteBuffer.allocate(getSchemaClass().getStorageLength());
        DatastoreSchemaField[] fields = getSchemaClass().getAllFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getInitialValue() != null) {
                writeInitialValue(fields[i]);
            }
        }
    }

    /**
     * A copy of the object as it stands, with data bytes of its own.
     */
    public DatastoreObject copy() {
        try {
            DatastoreObject copy = (DatastoreObject) clone();
            if (_bytes != null) copy._bytes = ByteBuffer.allocate(_bytes.limit()).put(_bytes.duplicate()).flip();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the data bytes.
     */
    public void release() {
        _bytes = null;
        _smLen = 0;
        _status = 0;
    }

    /**
     * The value of the field, as its transcriber reads it.
     */
    public Object readObject(DatastoreSchemaField field) {
        return field.getTranscriber().readObject(this, field);
    }

    /**
     * Writes the value through the field's transcriber.
     */
    public void writeObject(DatastoreSchemaField field, Object value) {
        field.getTranscriber().writeObject(this, field, value);
    }

    /**
     * Copies the stored value of a field to a field of the same kind, which may lie at another
     * offset.
     */
    public static void copyField(DatastoreObject src, DatastoreSchemaField srcField, DatastoreObject dest,
            DatastoreSchemaField destField) {
        if (srcField.getCardinality() < 0) {
            dest.writeVariable(destField.getStorageOffset(), src.readVariable(srcField.getStorageOffset()));
        } else {
            byte[] value = new byte[srcField.getStorageLength()];
            src._bytes.get(srcField.getStorageOffset(), value);
            dest._bytes.put(destField.getStorageOffset(), value);
        }
    }

    /**
     * Stores the field's initial value; a fixed field without one gets zeros, a variable one the
     * empty value.
     */
    public void writeInitialValue(DatastoreSchemaField field) {
        byte[] value = field.getInitialValue() == null ? DynamicType.EMPTY_BYTE_ARRAY : field.getInitialValue();
        if (field.getCardinality() < 0) {
            writeVariable(field.getStorageOffset(), value);
        } else {
            _bytes.put(field.getStorageOffset(), Arrays.copyOf(value, field.getStorageLength()));
        }
    }

    /**
     * Whether the field is null, as its synthetic #null field tells.
     */
    public boolean readNullField(DatastoreSchemaField field) {
        return readBoolean(synthetic(field, 1));
    }

    public void writeNullField(DatastoreSchemaField field, boolean isNull) {
        writeBoolean(synthetic(field, 1), isNull);
    }

    /**
     * The null flags of the elements, as booleans of the field's synthetic #nulls field.
     */
    public DynamicType readNullElementsField(DatastoreSchemaField field) {
        return readDynamicType(synthetic(field, 3));
    }

    /**
     * Flags each null element of the array; a null array gets no flags.
     */
    public void writeNullElementsField(DatastoreSchemaField field, Object[] array) {
        boolean[] nulls = new boolean[array == null ? 0 : array.length];
        for (int i = 0; i < nulls.length; i++) {
            nulls[i] = array[i] == null;
        }
        writeDynamicType(synthetic(field, 3), nulls);
    }

    public boolean readBoolean(DatastoreSchemaField field) {
        return _bytes.get(field.getStorageOffset()) != 0;
    }

    public void writeBoolean(DatastoreSchemaField field, boolean value) {
        _bytes.put(field.getStorageOffset(), (byte) (value ? 1 : 0));
    }

    public byte readByte(DatastoreSchemaField field) {
        return _bytes.get(field.getStorageOffset());
    }

    public void writeByte(DatastoreSchemaField field, byte value) {
        _bytes.put(field.getStorageOffset(), value);
    }

    public short readShort(DatastoreSchemaField field) {
        return _bytes.getShort(field.getStorageOffset());
    }

    public void writeShort(DatastoreSchemaField field, short value) {
        _bytes.putShort(field.getStorageOffset(), value);
    }

    public int readInt(DatastoreSchemaField field) {
        return readInt(field.getStorageOffset());
    }

    public void writeInt(DatastoreSchemaField field, int value) {
        writeInt(field.getStorageOffset(), value);
    }

    public long readLong(DatastoreSchemaField field) {
        return _bytes.getLong(field.getStorageOffset());
    }

    public void writeLong(DatastoreSchemaField field, long value) {
        _bytes.putLong(field.getStorageOffset(), value);
    }

    public long readLOID(DatastoreSchemaField field) {
        return readLOID(field.getStorageOffset());
    }

    public void writeLOID(DatastoreSchemaField field, long loid) {
        writeLOID(field.getStorageOffset(), loid);
    }

    /**
     * Writes the bytes into a fixed field, from its start.
     */
    public void writeByteArray(DatastoreSchemaField field, byte[] value) {
        _bytes.put(field.getStorageOffset(), value);
    }

    public DynamicType readDynamicType(DatastoreSchemaField field) {
        return readDynamicType(field.getStorageOffset());
    }

    public void writeDynamicType(DatastoreSchemaField field, DynamicType value) {
        writeDynamicType(field.getStorageOffset(), value);
    }

    /**
     * The array writes below store a null array as the empty value.
     */
    public void writeDynamicType(DatastoreSchemaField field, long[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public void writeDynamicType(DatastoreSchemaField field, boolean[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public void writeDynamicType(DatastoreSchemaField field, byte[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public void writeDynamicType(DatastoreSchemaField field, char[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public void writeDynamicType(DatastoreSchemaField field, double[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public void writeDynamicType(DatastoreSchemaField field, float[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public void writeDynamicType(DatastoreSchemaField field, int[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public void writeDynamicType(DatastoreSchemaField field, short[] value) {
        writeVariable(field.getStorageOffset(), DynamicType.toBytes(value));
    }

    public long[] readDynamicTypeAsLongArray(DatastoreSchemaField field) {
        return readDynamicTypeAsLongArray(field.getStorageOffset());
    }

    public boolean[] readDynamicTypeAsBooleanArray(DatastoreSchemaField field) {
        byte[] bytes = readVariable(field.getStorageOffset());
        boolean[] value = new boolean[bytes.length];
        for (int i = 0; i < value.length; i++) {
            value[i] = bytes[i] != 0;
        }
        return value;
    }

    public char[] readDynamicTypeAsCharArray(DatastoreSchemaField field) {
        CharBuffer buffer = variable(field).asCharBuffer();
        char[] value = new char[buffer.remaining()];
        buffer.get(value);
        return value;
    }

    public double[] readDynamicTypeAsDoubleArray(DatastoreSchemaField field) {
        DoubleBuffer buffer = variable(field).asDoubleBuffer();
        double[] value = new double[buffer.remaining()];
        buffer.get(value);
        return value;
    }

    public float[] readDynamicTypeAsFloatArray(DatastoreSchemaField field) {
        FloatBuffer buffer = variable(field).asFloatBuffer();
        float[] value = new float[buffer.remaining()];
        buffer.get(value);
        return value;
    }

    public int[] readDynamicTypeAsIntArray(DatastoreSchemaField field) {
        IntBuffer buffer = variable(field).asIntBuffer();
        int[] value = new int[buffer.remaining()];
        buffer.get(value);
        return value;
    }

    public short[] readDynamicTypeAsShortArray(DatastoreSchemaField field) {
        ShortBuffer buffer = variable(field).asShortBuffer();
        short[] value = new short[buffer.remaining()];
        buffer.get(value);
        return value;
    }

    public ListType readListType(DatastoreSchemaField field) {
        return new ListType(readVariable(field.getStorageOffset()));
    }

    public void writeListType(DatastoreSchemaField field, ListType value) {
        writeVariable(field.getStorageOffset(), value.asByteArray());
    }

    // The accessors by offset below serve the catalog records, whose classes have no fields.

    public int readInt(int offset) {
        return _bytes.getInt(offset);
    }

    public void writeInt(int offset, int value) {
        _bytes.putInt(offset, value);
    }

    public long readLOID(int offset) {
        return _bytes.getLong(offset);
    }

    public void writeLOID(int offset, long loid) {
        _bytes.putLong(offset, loid);
    }

    /**
     * A string value; null for the empty value.
     */
    public String readString(int offset, boolean utf8) {
        return readDynamicType(offset).asString(utf8);
    }

    /**
     * Stores the string in UTF-8 or ISO-8859-1 with a 0 terminator; null is stored as the empty
     * value.
     */
    public void writeString(int offset, String value, boolean utf8) {
        writeVariable(offset, DynamicType.toBytes(value, utf8));
    }

    public DynamicType readDynamicType(int offset) {
        return new DynamicType(readVariable(offset));
    }

    public void writeDynamicType(int offset, DynamicType value) {
        writeVariable(offset, value.asByteArray());
    }

    public long[] readDynamicTypeAsLongArray(int offset) {
        LongBuffer buffer = ByteBuffer.wrap(readVariable(offset)).asLongBuffer();
        long[] value = new long[buffer.remaining()];
        buffer.get(value);
        return value;
    }

    public String toString() {
        return DatastoreLoid.asString(_smLoid);
    }

    private static DatastoreSchemaField synthetic(DatastoreSchemaField field, int type) {
        return (DatastoreSchemaField) field.getSyntheticField(type);
    }

    private ByteBuffer variable(DatastoreSchemaField field) {
        return ByteBuffer.wrap(readVariable(field.getStorageOffset()));
    }

    private byte[] readVariable(int offset) {
        byte[] value = new byte[_bytes.getInt(offset + 4)];
        _bytes.get(_bytes.getInt(offset), value);
        return value;
    }

    /**
     * A value no longer than the one it replaces takes its place in the tail; a longer one is
     * added at the end of the tail.
     */
    private void writeVariable(int offset, byte[] value) {
        int length = value.length;
        int at = length == 0 ? 0 : length <= _bytes.getInt(offset + 4) ? _bytes.getInt(offset) : _bytes.limit();
        if (at + length > _bytes.capacity()) {
            ByteBuffer bytes = ByteBuffer.allocate(Math.max(2 * _bytes.capacity(), at + length));
            bytes.put(_bytes.duplicate()).flip();
            _bytes = bytes;
        }
        _bytes.limit(Math.max(_bytes.limit(), at + length));
        _bytes.putInt(offset, at).putInt(offset + 4, length).put(at, value);
    }
}
