package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

/**
 * Base class for the adapters of date and time types, which have no primitive form.
 */
abstract class AbstractDateTimeTranscriberAdapter extends AbstractTranscriberAdapter {

    AbstractDateTimeTranscriberAdapter(Class[] types, PrimitiveSchemaClass domain) {
        super(types, domain);
    }

    final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new UnsupportedTypeTranscriber();
    }
}
