/*
 * Supplies cached short transcribers for short, Short, short[] and Short[], one per flag
 * combination for each of three shapes: single values, primitive arrays and boxed arrays. Each
 * factory turns its booleans into a bit index into its own lazily filled array, so repeated
 * requests with the same flags return the same instance.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class ShortAdapter extends AbstractTranscriberAdapter {
    /**
     * Built over null data with type code 4, the same code ShortObjectArrayTranscriber passes to
     * its base.
     */
    static final DynamicType NULL = new DynamicType(null, (byte)4);

    private ShortTranscriber[] singletons = new ShortTranscriber[4];
    private ShortPrimitiveArrayTranscriber[] primitiveArraySingletons = new ShortPrimitiveArrayTranscriber[4];
    private ShortObjectArrayTranscriber[] objectArraySingletons = new ShortObjectArrayTranscriber[8];

    ShortAdapter(PrimitiveSchemaClass domain) {
        super(new Class[] {short.class, Short.class, short[].class, Short[].class }, domain);
    }

    public final Transcriber newObjectTranscriber(final boolean hasNullSyntheticField, final boolean useDefaultAsNull) {
    	// The slot is 1 for hasNullSyntheticField plus 2 for useDefaultAsNull, so 0 to 3 fit the
    	// four-slot cache.
    	int idx = hasNullSyntheticField ? 1 : 0;
    	idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new ShortTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    public final Transcriber newPrimitiveArrayTranscriber(final boolean hasNullSyntheticField, final boolean useDefaultAsNull) {
    	int idx = hasNullSyntheticField ? 1 : 0;
    	idx += useDefaultAsNull ? 2 : 0;
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new ShortPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(final boolean hasNullSyntheticField, final boolean hasNullElementsSyntheticField, final boolean useDefaultAsNull) {
    	// Bits 1, 2 and 4 cover all eight slots; for example, hasNullSyntheticField and
    	// useDefaultAsNull set gives 1 + 4 = 5.
    	int idx = hasNullSyntheticField ? 1 : 0;
    	idx += hasNullElementsSyntheticField ? 2 : 0;
    	idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new ShortObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }
}
