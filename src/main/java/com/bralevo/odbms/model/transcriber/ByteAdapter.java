/*
 * Supplies transcribers for byte, Byte, byte[] and Byte[], with the schema class chosen by the
 * caller rather than fixed. Each of the three factories packs its flags into a bit index and
 * lazily fills its own cache. Equal flags therefore return the same instance every time. Object
 * arrays take a third flag and eight slots; the other two kinds use four.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class ByteAdapter extends AbstractTranscriberAdapter {

    /**
     * DynamicType with null contents and type code 2, held statically so a single instance is
     * shared.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 2);

    private ByteTranscriber[] singletons = new ByteTranscriber[4];
    private BytePrimitiveArrayTranscriber[] primitiveArraySingletons = new BytePrimitiveArrayTranscriber[4];
    private ByteObjectArrayTranscriber[] objectArraySingletons = new ByteObjectArrayTranscriber[8];

    /**
     * domain is passed through unchanged, so this adapter can be registered under different
     * PrimitiveSchemaClass values.
     */
    ByteAdapter(PrimitiveSchemaClass domain) {
        super(new Class[]{
                byte.class, Byte.class,
                byte[].class, Byte[].class,
        }, domain);
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // 0x01 marks hasNullSyntheticField and 0x02 marks useDefaultAsNull, so true,false gives
        // slot 1.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        if (singletons[idx] == null) singletons[idx] = new ByteTranscriber(hasNullSyntheticField, useDefaultAsNull);
        return singletons[idx];
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        // The primitive-array cache is separate from the scalar one, so equal flags still yield
        // distinct objects across the two kinds.
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new BytePrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                                       boolean useDefaultAsNull) {
        // useDefaultAsNull takes 0x04 here, so false,true,true gives 2 + 4 = 6.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += hasNullElementsSyntheticField ? 0x02 : 0;
        idx += useDefaultAsNull ? 0x04 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] =
                    new ByteObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField,
                            useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
