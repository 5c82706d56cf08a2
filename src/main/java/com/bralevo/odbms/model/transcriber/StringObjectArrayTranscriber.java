/*
 * Handles String[] fields as a ListType of strings plus an optional per-element null-flag field,
 * and encodes them either as ListType bytes or as a length-prefixed query literal. The field's
 * UTF-8 setting governs decoding on read and encoding on write, while toBytes and toQueryLiteral
 * take that setting as an argument.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

final class StringObjectArrayTranscriber extends AbstractTranscriber {
    /**
     * The list written in place of the array when the array itself is null.
     */
    final ListType NULL = new ListType(null, (byte)1, false);

    public StringObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, 6, 3);
    SUPPORTED_QUERY_OPERATORS.set(0);
    SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(final DatastoreObject obj, final DatastoreSchemaField field) {
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        final ListType list = obj.readListType(field);
        final DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        final int len = list.size();
        final int nlen = nulls.size((byte)11);
        String[] value = new String[len];
        for (int i = 0; i < len; i++) {
            // A string is null only when its position lies within the flag list and its flag is
            // set; otherwise the list entry is decoded with the field's UTF-8 setting.
            if (i < nlen && nulls.getBoolean(i)) {
                value[i] = null;
            } else {
                value[i] = list.get(i).asString(field.isUTF8());
            }
        }
        return value;
    }

    public final void writeObject(final DatastoreObject obj, final DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Object[].class);
        final Object[] array = (Object[])value;
        if (array != null) {
            obj.writeListType(field, new ListType(array, (byte)1, field.isUTF8()));
        } else {
            obj.writeListType(field, NULL);
        }
        // Flags are written from the same array, including when it is null, so that readObject can
        // restore null elements.
        if (_hasNullElementsSyntheticField) {
            obj.writeNullElementsField(field, array);
        }
    }

    public final byte[] toBytes(final Object value, final boolean utf8) {
    	check(value, Object[].class);
    	return value != null ? ListType.toBytes((Object[])value, (byte)1, utf8) : DynamicType.EMPTY_BYTE_ARRAY;
    }
    
    /**
     * Layout: int 5, int count, then for each string an int of (byte length + 1), the bytes, and a
     * 0 terminator; a null string is an int 0 alone, as in a ListType, and a null array has no
     * strings. For example, {"ab"} gives 4 + 4 + 4 + 2 + 1 = 15 bytes.
     */
    public final byte[] toQueryLiteral(final Object value, final boolean utf8) {
        check(value, Object[].class);
        // A null array is encoded as zero strings, giving an 8-byte literal.
        String[] strings = value != null ? (String[])value : new String[0];

        // encode first so the buffer is sized by byte length, not char length
        byte[][] encoded = new byte[strings.length][];
        int length = 0;
        length += 4;
        length += 4;
        for (int i = 0; i < strings.length; i++) {
			try {
				// With utf8 off, getBytes uses the platform default charset, so the byte length,
				// and with it the length word, can differ between platforms.
				encoded[i] = strings[i] == null ? null : utf8 ? strings[i].getBytes("utf-8") : strings[i].getBytes();
			} catch (UnsupportedEncodingException exc) {
				throw new RuntimeException("utf-8 encoding not found", exc);
			}
        	length += 4;
        	// A null string adds only its 4-byte length word, and a non-null one adds its bytes
        	// plus the 0 terminator; for example, {"ab", null} sizes to 8 + 7 + 4 = 19 bytes.
        	length += encoded[i] != null ? encoded[i].length + 1 : 0;
        }

        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.position(0);
        buffer.putInt(5);
        buffer.putInt(strings.length);
        for (int i = 0; i < strings.length; i++) {
        	buffer.putInt(encoded[i] != null ? encoded[i].length + 1 : 0);
        	if (encoded[i] != null) {
				buffer.put(encoded[i]);
				buffer.put((byte)0);
        	}
		}
        // The buffer was sized exactly, so the backing array holds the literal with no spare
        // bytes.
        return buffer.array();
    }
}
