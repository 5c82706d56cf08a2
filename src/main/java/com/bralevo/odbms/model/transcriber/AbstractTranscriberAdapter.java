package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

import java.util.Arrays;

/**
 * Base class for the adapters of a type of a primitive domain: its primitive, its wrapper and
 * their arrays. A value is a fixed field of the domain, an array a dynamic field of it.
 */
abstract class AbstractTranscriberAdapter implements TranscriberAdapter {

    private static final String LOGNAME = AbstractTranscriberAdapter.class.getName();

    /**
     * The supported types; getSupportedTypes returns this array.
     */
    final Class[] TYPES;

    private final PrimitiveSchemaClass _domain;

    AbstractTranscriberAdapter(Class[] types, PrimitiveSchemaClass domain) {
        TYPES = types;
        _domain = domain;
    }

    /**
     * A primitive value can't be null, so its transcriber takes no flag.
     */
    public final Transcriber newTranscriber(Class type, boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        if (!Arrays.asList(TYPES).contains(type)) {
            return new UnsupportedTypeTranscriber();
        } else if (type.isPrimitive()) {
            return newObjectTranscriber(false, false);
        } else if (!type.isArray()) {
            return newObjectTranscriber(hasNullSyntheticField, useDefaultAsNull);
        } else if (type.getComponentType().isPrimitive()) {
            return newPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return newObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
    }

    /**
     * A primitive gets no synthetic field, and only an array of objects a #nulls field.
     */
    public final UserSchemaField newField(UserSchemaClass owner, String name, Class type, int nulls) {
        if (!Arrays.asList(TYPES).contains(type)) {
            throw PackageHelper.logException(LOGNAME, "newField", new TranscriberException(
                    "UNSUPPORTED_TYPE", new Object[] {type.getName()}));
        }
        if (type.isPrimitive()) {
            nulls = 0;
        } else if (!type.isArray() || type.getComponentType().isPrimitive()) {
            nulls &= ~2;
        }
        UserSchemaField field = type.isArray() ? owner.newDynamicField(name, _domain, nulls, null)
                : owner.newField(name, _domain, 1, nulls);
        return field.setTranscriber(newTranscriber(type, field.getSyntheticField(1) != null,
                field.getSyntheticField(3) != null, (nulls & 4) != 0));
    }

    public final Class[] getSupportedTypes() {
        return TYPES;
    }

    abstract Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull);

    abstract Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull);

    abstract Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull);
}
