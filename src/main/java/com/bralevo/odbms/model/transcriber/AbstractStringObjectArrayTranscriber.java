/*
 * Stores arrays as a datastore list of strings and turns them back into arrays when read. On
 * write, each element goes through represent, which is toString by default. On read, each string
 * goes through the subclass's convert. Object[] values use allocate and convert, while other array
 * kinds go through requiredArrayType and four element hooks that throw unless a subclass overrides
 * them. If allocate returns null, reads take that hook path. A per-element nulls field, when
 * present, marks entries that read back as null regardless of the stored string.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;

/** 
 * Abstract transcriber for an array of strings. Values are stored in the
 * datastore as a list of strings and returned as object arrays, or, where
 * allocate returns null, through allocateArray and setArrayElement.
 */
abstract class AbstractStringObjectArrayTranscriber extends AbstractTranscriber {

    /**
     * Shared empty list written for every null value; it uses the same element type byte 1 as
     * value lists, but always with the UTF-8 flag false.
     */
    final ListType NULL;

    public AbstractStringObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, -1);
        NULL = new ListType(null, (byte) 1, false);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // The null flag is checked before the list is read, so a null value never reaches
        // allocate.
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        ListType list = obj.readListType(field);
        // The i < nlen guards below mean elements past the end of the flags are always read as
        // values; for example, len 5 with nlen 3 converts elements 3 and 4 from the list.
        DynamicType nulls = _hasNullElementsSyntheticField ?
                obj.readNullElementsField(field) : DynamicType.NULL;

        int len = list.size();
        int nlen = nulls.size((byte) 11);
        // A null result from allocate selects the hook-based path in the else branch.
        Object[] value = allocate(len);
        if (value != null) {
            for (int i = 0; i < len; i++) {
                // Flagged elements skip convert entirely, so convert only sees strings for entries
                // that were not written as null.
                value[i] = (i < nlen && nulls.getBoolean(i)) ? null :
                        convert(list.get(i).asString(field.isUTF8()));
            }
            return value;
        } else {
            // This path passes raw strings to setArrayElement without calling convert.
            Object array = allocateArray(len);
            for (int i = 0; i < len; i++) 
                setArrayElement(array, i, (i < nlen && nulls.getBoolean(i)) ? null :
                        list.get(i).asString(field.isUTF8()));
            return array;
        }
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // A null value always takes this branch, whatever the array type, so it writes the shared
        // NULL list and, if enabled, null flags for a null array.
        if (value == null || value instanceof Object[]) {
            Object[] array = 
                    (Object[]) writeObject(obj, field, value, Object[].class);
            
            if (array != null) {
                obj.writeListType(field,
                        new ListType(convert(array), (byte) 1, field.isUTF8()));
            } else {
                obj.writeListType(field, NULL);
            }
            if (_hasNullElementsSyntheticField) {
                obj.writeNullElementsField(field, array);
            }
        } else {
            // Non-Object[] values are checked against requiredArrayType and read through
            // getArrayLength and getArrayElement; this branch writes no null-elements flags.
            value = writeObject(obj, field, value, requiredArrayType());
            if (value != null)
                obj.writeListType(field,
                        new ListType(convertArray(value), (byte) 1, field.isUTF8()));
            else
                obj.writeListType(field, NULL);
        }
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, requiredArrayType());
        // The check uses requiredArrayType, which is Object[] unless overridden; a null value
        // encodes as DynamicType.EMPTY_BYTE_ARRAY.
        return (value != null) ? ListType.toBytes(value instanceof Object[] ? convert((Object[]) value)
                : convertArray(value), (byte) 1, utf8) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    //--------------------------------------------------------------------------
    // Non-public section
    //--------------------------------------------------------------------------

    abstract Object convert(String asString);

    abstract Object[] allocate(int len);
    
    /**
     * Maps each element through represent; a null element stays null in the string array.
     */
    private String[] convert(Object[] value) {
        if (value != null) {
            String[] strings = new String[value.length];
            for (int i = 0; i < value.length; i++) {
                strings[i] = represent(value[i]);
            }
            return strings;
        } else {
            return null;
        }

    }

    /**
     * Null maps to null, so a null element is kept as a null list entry rather than the text
     * "null".
     */
    String represent(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * Used both by the non-Object[] write path and by toBytes to validate values.
     */
    Class requiredArrayType() {
        return Object[].class;
    }

    /**
     * This hook and the three below throw by default; they are reached only when allocate returns
     * null or the written value is not an Object[].
     */
    Object allocateArray(int len) {
        throw new RuntimeException("Invalid call");
    }

    void setArrayElement(Object value, int i, String asString) {
        throw new RuntimeException("Invalid call");
    }

    String getArrayElement(Object value, int i) {
        throw new RuntimeException("Invalid call");
    }

    int getArrayLength(Object value) {
        throw new RuntimeException("Invalid call");
    }

    /**
     * Builds the string array through getArrayLength and getArrayElement, so it works for array
     * kinds that cannot be cast to Object[].
     */
    private final String[] convertArray(Object value) {
        if (value != null) {
            String[] strings = new String[getArrayLength(value)];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = getArrayElement(value, i);
            }
            return strings;
        } else {
            return null;
        }
    }

}
