package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

/**
 * Gives the transcriber of a datastore field by its domain and cardinality.
 */
public interface SystemTranscriberAdapter {

    Transcriber newTranscriber(DatastoreSchemaClass domain, int cardinality, boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull);
}
