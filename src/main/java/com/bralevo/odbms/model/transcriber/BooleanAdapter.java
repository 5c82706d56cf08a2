/*
 * Supplies transcribers for boolean, Boolean, boolean[] and Boolean[] under the O_BOOL schema
 * class. Three factories each pack their flags into a bit index and lazily fill a cache for their
 * own kind. Repeated requests with the same flags therefore share one transcriber. Scalars and
 * primitive arrays take two flags and four slots; object arrays add hasNullElementsSyntheticField
 * and use eight.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class BooleanAdapter extends AbstractTranscriberAdapter {

    /**
     * DynamicType with null contents and type code 11, held statically so a single instance is
     * shared.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 11);

    private BooleanTranscriber[] singletons = new BooleanTranscriber[4];
    private BooleanPrimitiveArrayTranscriber[] primitiveArraySingletons = new BooleanPrimitiveArrayTranscriber[4];
    private BooleanObjectArrayTranscriber[] objectArraySingletons = new BooleanObjectArrayTranscriber[8];

    BooleanAdapter() {
        super(new Class[]{
                boolean.class, Boolean.class,
                boolean[].class, Boolean[].class,
        }, PrimitiveSchemaClass.O_BOOL);
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // 0x01 marks hasNullSyntheticField and 0x02 marks useDefaultAsNull, so false,true gives
        // slot 2.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        if (singletons[idx] == null) singletons[idx] = new BooleanTranscriber(hasNullSyntheticField, useDefaultAsNull);
        return singletons[idx];
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Same packing as the scalar factory but a separate cache, so a scalar and a
        // primitive-array transcriber with equal flags stay distinct objects.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new BooleanPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                                       boolean useDefaultAsNull) {
        // Null elements take 0x02 and useDefaultAsNull moves to 0x04; all three true gives 7, the
        // last slot.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += hasNullElementsSyntheticField ? 0x02 : 0;
        idx += useDefaultAsNull ? 0x04 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] =
                    new BooleanObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField,
                            useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
