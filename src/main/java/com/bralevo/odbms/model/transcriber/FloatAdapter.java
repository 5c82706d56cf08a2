/*
 * Hands out cached transcribers for float, Float, float[] and Float[] fields under schema class
 * O_FLOAT. Each factory turns its boolean flags into a bit index and creates the transcriber only
 * on first use of that index. Later requests with the same flags get the same instance back. The
 * object-array cache needs 8 slots because it adds a third flag for per-element nulls.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class FloatAdapter extends AbstractTranscriberAdapter {

    /**
     * This has a null payload and type code 14, which matches the code FloatObjectArrayTranscriber
     * uses for its elements.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 14);

    private FloatTranscriber[] singletons;
    private FloatPrimitiveArrayTranscriber[] primitiveArraySingletons;
    private FloatObjectArrayTranscriber[] objectArraySingletons;

    FloatAdapter() {
        super(new Class[]{float.class, Float.class, float[].class, Float[].class}, PrimitiveSchemaClass.O_FLOAT);
        // Two flags give 4 combinations and three flags give 8, so every computed index is in
        // range.
        singletons = new FloatTranscriber[4];
        primitiveArraySingletons = new FloatPrimitiveArrayTranscriber[4];
        objectArraySingletons = new FloatObjectArrayTranscriber[8];
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        // For example, hasNull false and useDefault true gives 0 + 2 = slot 2.
        int idx = (hasNullSyntheticField ? 1 : 0) + (useDefaultAsNull ? 2 : 0);
        if (singletons[idx] == null) {
            singletons[idx] = new FloatTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    /**
     * Primitive float elements cannot be null, so this factory has no null-elements flag.
     */
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        int idx = (hasNullSyntheticField ? 1 : 0) + (useDefaultAsNull ? 2 : 0);
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new FloatPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        // For example, all three flags true gives 1 + 2 + 4 = 7, the last slot.
        int idx = (hasNullSyntheticField ? 1 : 0) + (hasNullElementsSyntheticField ? 2 : 0)
                	+ (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new FloatObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
