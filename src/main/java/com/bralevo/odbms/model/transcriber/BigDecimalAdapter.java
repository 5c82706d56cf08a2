/*
 * Hands out BigDecimal and BigDecimal[] transcribers, caching one per combination of flags. Each
 * cache index is built by treating each boolean flag as one bit. A transcriber is created the
 * first time its combination is requested and reused after that.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigDecimal;

final class BigDecimalAdapter extends AbstractStringTranscriberAdapter {

    private BigDecimalTranscriber[] singletons;
    private BigDecimalObjectArrayTranscriber[] objectArraySingletons;

    BigDecimalAdapter() {
        super(new Class[] {BigDecimal.class, BigDecimal[].class});
        this.singletons = new BigDecimalTranscriber[4];
        this.objectArraySingletons = new BigDecimalObjectArrayTranscriber[8];
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Example: null field true and default-as-null true give 1 + 2 = 3, the last of 4 slots.
        int idx = (hasNullSyntheticField ? 1 : 0) + (useDefaultAsNull ? 2 : 0);
        if  (singletons[idx] == null) 
            singletons[idx] = new BigDecimalTranscriber(hasNullSyntheticField, useDefaultAsNull);
        return singletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // Example: false, true, true gives 0 + 2 + 4 = 6; three flags need 8 slots.
        int idx = (hasNullSyntheticField ? 1 : 0) + 
                (hasNullElementsSyntheticField ? 2 : 0) +
                (useDefaultAsNull ? 4 : 0);
        
        if  (objectArraySingletons[idx] == null) 
            objectArraySingletons[idx] =
                    new BigDecimalObjectArrayTranscriber(hasNullSyntheticField,
                            hasNullElementsSyntheticField, useDefaultAsNull);
        return objectArraySingletons[idx];
    }
}
