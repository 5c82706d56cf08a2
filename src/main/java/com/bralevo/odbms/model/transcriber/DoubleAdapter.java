/*
 * Hands out cached transcribers for double, Double, double[] and Double[] fields under schema
 * class O_DOUBLE. Each factory packs its boolean flags into an index into a fixed array. It
 * creates the transcriber only the first time that index is asked for, so later calls with the
 * same flags return the same instance. Object arrays take a third flag for per-element nulls,
 * which is why their cache has 8 slots rather than 4.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class DoubleAdapter extends AbstractTranscriberAdapter {

    /**
     * This has a null payload and type code 13, the same code DoubleObjectArrayTranscriber passes
     * for its element data.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 13);

    private DoubleTranscriber[] singletons;
    private DoublePrimitiveArrayTranscriber[] primitiveArraySingletons;
    private DoubleObjectArrayTranscriber[] objectArraySingletons;

    DoubleAdapter() {
        super(new Class[]{double.class, Double.class, double[].class, Double[].class}, PrimitiveSchemaClass.O_DOUBLE);
        // Two flags allow 4 combinations and three flags allow 8. An index computed in the
        // factories always fits these sizes.
        singletons = new DoubleTranscriber[4];
        primitiveArraySingletons = new DoublePrimitiveArrayTranscriber[4];
        objectArraySingletons = new DoubleObjectArrayTranscriber[8];
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        // hasNull adds 1 and useDefault adds 2. For example, true and false gives slot 1, and both
        // true gives slot 3.
        int idx = (hasNullSyntheticField ? 1 : 0) + (useDefaultAsNull ? 2 : 0);
        if (singletons[idx] == null) {
            singletons[idx] = new DoubleTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    /**
     * This takes no null-elements flag, because primitive elements cannot be null.
     */
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        int idx = (hasNullSyntheticField ? 1 : 0) + (useDefaultAsNull ? 2 : 0);
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new DoublePrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        // Each flag takes its own bit. For example, hasNull false, nullElements true and
        // useDefault true gives 0 + 2 + 4 = 6.
        int idx = (hasNullSyntheticField ? 1 : 0) + (hasNullElementsSyntheticField ? 2 : 0)
                	+ (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new DoubleObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
