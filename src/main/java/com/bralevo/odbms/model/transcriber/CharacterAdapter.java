/*
 * Supplies transcribers for char, Character, char[] and Character[] under the O_U2B schema class.
 * Each of the three factories packs its flags into a bit index and lazily fills its own cache, so
 * a given flag combination always returns one shared instance. Scalars and primitive arrays use
 * two flags and four slots; object arrays add the null-elements flag and use eight.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class CharacterAdapter extends AbstractTranscriberAdapter {

    /**
     * DynamicType with null contents and type code 5, held statically so a single instance is
     * shared.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 5);

    private CharacterTranscriber[] singletons = new CharacterTranscriber[4];
    private CharacterPrimitiveArrayTranscriber[] primitiveArraySingletons = new CharacterPrimitiveArrayTranscriber[4];
    private CharacterObjectArrayTranscriber[] objectArraySingletons = new CharacterObjectArrayTranscriber[8];

    CharacterAdapter() {
        super(new Class[]{
                char.class, Character.class,
                char[].class, Character[].class,
        }, PrimitiveSchemaClass.O_U2B);
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // 0x01 marks hasNullSyntheticField and 0x02 marks useDefaultAsNull, so true,true gives
        // slot 3.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        if (singletons[idx] == null) singletons[idx] = new CharacterTranscriber(hasNullSyntheticField, useDefaultAsNull);
        return singletons[idx];
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Same packing as the scalar factory but a separate cache, so equal flags across the two
        // kinds give different objects.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new CharacterPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                                       boolean useDefaultAsNull) {
        // Null elements take 0x02 and useDefaultAsNull takes 0x04; true,false,true gives 1 + 4 =
        // 5.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += hasNullElementsSyntheticField ? 0x02 : 0;
        idx += useDefaultAsNull ? 0x04 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] =
                    new CharacterObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField,
                            useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
