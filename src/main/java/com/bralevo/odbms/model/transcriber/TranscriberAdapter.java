package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Gives the transcribers of some Java types, and makes the user fields that hold them.
 */
public interface TranscriberAdapter {

    Transcriber newTranscriber(Class type, boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull);

    /**
     * A field of the owner for values of the type, with its transcriber. Bit 1 of nulls asks for a
     * #null field, bit 2 for a #nulls field of the elements, bit 4 lets the default value stand for
     * null.
     *
     * @throws TranscriberException if the adapter doesn't support the type
     */
    UserSchemaField newField(UserSchemaClass owner, String name, Class type, int nulls);

    Class[] getSupportedTypes();
}
