/*
 * Maps BigInteger and BigInteger[] onto string-based transcribers and hands out one cached
 * transcriber for each combination of null-handling flags. Each factory packs its boolean flags
 * into a bit index. It creates the transcriber the first time that index is asked for and returns
 * the same instance after that. There is no primitive-array factory, because BigInteger has no
 * primitive form.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigInteger;

final class BigIntegerAdapter extends AbstractStringTranscriberAdapter {

    /**
     * Slots 0 to 3, one per flag combination; a slot stays null until first requested.
     */
    private BigIntegerTranscriber[] singletons = new BigIntegerTranscriber[4];
    private BigIntegerObjectArrayTranscriber[] objectArraySingletons = new BigIntegerObjectArrayTranscriber[8];

    BigIntegerAdapter() {
        super(new Class[]{
                BigInteger.class, BigInteger[].class,
        });
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Bit 0x01 is hasNullSyntheticField and 0x02 is useDefaultAsNull, so true,true gives 3,
        // the last of the four slots.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        if (singletons[idx] == null) singletons[idx] = new BigIntegerTranscriber(hasNullSyntheticField, useDefaultAsNull);
        return singletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                                       boolean useDefaultAsNull) {
        // Three flags give 0 to 7, matching the eight slots; only useDefaultAsNull set gives 4.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += hasNullElementsSyntheticField ? 0x02 : 0;
        idx += useDefaultAsNull ? 0x04 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] =
                    new BigIntegerObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField,
                            useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
