package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Base class for transcriber adapters of types stored as UTF-8 strings.
 */
abstract class AbstractStringTranscriberAdapter implements TranscriberAdapter {

    private static final String LOGNAME = AbstractStringTranscriberAdapter.class.getName();

    /**
     * Array of java types supported by this adapter: TYPES[0] is the object
     * type and TYPES[1] the array type.
     */
    final Class[] TYPES;

    /**
     * The array is kept as given, and getSupportedTypes returns this same array.
     */
    AbstractStringTranscriberAdapter(Class[] types) {
        TYPES = types;
    }

    public final Transcriber newTranscriber(Class type, boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // Types are matched by identity.
        if (TYPES[0] == type) return
                newObjectTranscriber(hasNullSyntheticField, useDefaultAsNull);
        if (TYPES[1] == type) return
                newObjectArrayTranscriber(hasNullSyntheticField,
                        hasNullElementsSyntheticField, useDefaultAsNull);
        return new UnsupportedTypeTranscriber();
    }

    public final UserSchemaField newField(UserSchemaClass owner, String name, Class type, int nulls) {
        UserSchemaField field = null;
        if (TYPES[0] == type) {
            // Bit 2 is cleared for a single value, while the array branch passes nulls unchanged.
            // Bit 4 selects default-as-null in both branches.
            field = owner.newDynamicField(name, PrimitiveSchemaClass.CHAR,
                    nulls & ~2, "utf-8");
            field.setAuxiliaryInfo("utf-8");
            // Whether a null field exists is read back from the created field, so the transcriber
            // matches the field that was actually built.
            field.setTranscriber(newObjectTranscriber(
                        field.getSyntheticField(1) != null,
                        (nulls & 4) != 0));
        } else if (TYPES[1] == type) {
            field = owner.newListField(name, PrimitiveSchemaClass.CHAR,
                    nulls, "utf-8");
            field.setAuxiliaryInfo("utf-8");
            field.setTranscriber(newObjectArrayTranscriber(
                    field.getSyntheticField(1) != null, 
                    field.getSyntheticField(3) != null,
                        (nulls & 4) != 0));
        } else {
            throw PackageHelper.logException(LOGNAME, "newField", new TranscriberException(
                    "UNSUPPORTED_TYPE", new Object[] {type.getName()}));
        }
        return field;
    }

    /**
     * Creates a new instance of a transcriber that can read and write objects
     * of the java type TYPES[0].
     */
    public abstract Transcriber newObjectTranscriber(boolean hasNullField, 
            boolean useDefaultAsNull);

    /**
     * Creates a new instance of a transcriber that can read and write an array
     * of objects of the java type TYPES[0].
     */
    public abstract Transcriber newObjectArrayTranscriber(boolean hasNullField,
            boolean hasNullElementsField, boolean useDefaultAsNull);

    public final Class[] getSupportedTypes() {
        return TYPES;
    }

}
