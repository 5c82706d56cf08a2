/*
 * Hands out cached transcribers for int, Integer, int[] and Integer[] fields. Unlike the double
 * and float adapters, its schema class is chosen by the caller through the constructor. Each
 * factory packs its flags into an index and builds the transcriber only on the first request for
 * that index. Repeat calls with the same flags therefore share one instance.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class IntegerAdapter extends AbstractTranscriberAdapter {

    /**
     * This has a null payload and type code 6, the same code IntegerObjectArrayTranscriber passes
     * for its elements.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 6);

    private IntegerTranscriber[] singletons;
    private IntegerPrimitiveArrayTranscriber[] primitiveArraySingletons;
    private IntegerObjectArrayTranscriber[] objectArraySingletons;

    IntegerAdapter(PrimitiveSchemaClass domain) {
        super(new Class[]{int.class, Integer.class, int[].class, Integer[].class}, domain);
        // Two flags give 4 combinations and three flags give 8.
        singletons = new IntegerTranscriber[4];
        primitiveArraySingletons = new IntegerPrimitiveArrayTranscriber[4];
        objectArraySingletons = new IntegerObjectArrayTranscriber[8];
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        // For example, hasNull true and useDefault true gives 1 + 2 = slot 3.
        int idx = (hasNullSyntheticField ? 1 : 0) + (useDefaultAsNull ? 2 : 0);
        if (singletons[idx] == null) {
            singletons[idx] = new IntegerTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    /**
     * Primitive int elements cannot be null, so this factory has no null-elements flag.
     */
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        int idx = (hasNullSyntheticField ? 1 : 0) + (useDefaultAsNull ? 2 : 0);
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new IntegerPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        // For example, only hasNull set gives slot 1, and only useDefault set gives slot 4.
        int idx = (hasNullSyntheticField ? 1 : 0) + (hasNullElementsSyntheticField ? 2 : 0)
                	+ (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new IntegerObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
