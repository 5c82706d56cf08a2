/*
 * Supplies transcribers for Date and Date[] under the O_TIMESTAMP schema class through the
 * date-time adapter superclass. Two factories pack their flags into a bit index and lazily create
 * one transcriber per index, so each flag combination always yields the same instance. Single
 * values use two flags and four slots; arrays add the null-elements flag and use eight.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.util.Date;

final class DateAdapter extends AbstractDateTimeTranscriberAdapter {

    /**
     * Slots stay null until a flag combination is first requested.
     */
    private DateTranscriber[] singletons = new DateTranscriber[4];
    private DateObjectArrayTranscriber[] objectArraySingletons = new DateObjectArrayTranscriber[8];

    DateAdapter() {
        super(new Class[]{
                Date.class, Date[].class
        }, PrimitiveSchemaClass.O_TIMESTAMP);
    }

    final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // 0x01 marks hasNullSyntheticField and 0x02 marks useDefaultAsNull, so false,true gives
        // slot 2.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += useDefaultAsNull ? 0x02 : 0;
        if (singletons[idx] == null) singletons[idx] = new DateTranscriber(hasNullSyntheticField, useDefaultAsNull);
        return singletons[idx];
    }

    final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                                boolean useDefaultAsNull) {
        // useDefaultAsNull takes 0x04 here, so true,true,false gives 1 + 2 = 3.
        int idx = hasNullSyntheticField ? 0x01 : 0;
        idx += hasNullElementsSyntheticField ? 0x02 : 0;
        idx += useDefaultAsNull ? 0x04 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] =
                    new DateObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField,
                            useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
