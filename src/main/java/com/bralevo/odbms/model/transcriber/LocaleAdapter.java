/*
 * Hands out Locale transcribers for the two registered types, Locale and Locale[], creating each
 * on first request and reusing it afterwards. Each factory folds its boolean flags into a small
 * integer that indexes its own cache array, so each flag combination gets one instance.
 */
package com.bralevo.odbms.model.transcriber;

import java.util.Locale;

final class LocaleAdapter extends AbstractStringTranscriberAdapter {
    private LocaleTranscriber[] singletons = new LocaleTranscriber[4];

    private LocaleObjectArrayTranscriber[] objectArraySingletons = new LocaleObjectArrayTranscriber[8];

    LocaleAdapter() {
        super(new Class[] {
            Locale.class, Locale[].class
        });
    }

    public final Transcriber newObjectTranscriber(final boolean hasNullSyntheticField, final boolean useDefaultAsNull) {
    	// The slot is 1 for hasNullSyntheticField plus 2 for useDefaultAsNull, so 0 to 3 fit the
    	// four-slot cache; both flags set gives slot 3.
    	int idx = hasNullSyntheticField ? 1 : 0;
    	idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new LocaleTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(final boolean hasNullSyntheticField, final boolean hasNullElementsSyntheticField, final boolean useDefaultAsNull) {
    	int idx = hasNullSyntheticField ? 1 : 0;
    	idx += hasNullElementsSyntheticField ? 2 : 0;
    	idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new LocaleObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }
}
