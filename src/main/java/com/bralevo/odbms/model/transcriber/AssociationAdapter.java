/*
 * Supplies association transcribers from one lazily created instance, choosing by cardinality.
 * Cardinality -1 returns one of the two shared array transcribers, picked by the null-field flag.
 * Cardinality 1 returns the shared single transcriber, and any other value returns a new
 * UnsupportedTypeTranscriber. The domain, null-elements and default-as-null arguments do not
 * affect the result.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

/**
 * Transcriber adapter for associations. Singleton.
 */
public final class AssociationAdapter implements SystemTranscriberAdapter {

    private static AssociationAdapter _singleton;

    private AssociationAdapter() {
    }

    public static SystemTranscriberAdapter getAdapter() {
        if (_singleton == null) {
            // The instance is created on the first call and reused after that.
            _singleton = new AssociationAdapter();
        }
        return _singleton;
    }

    public final Transcriber newTranscriber(DatastoreSchemaClass domain,
                                            int cardinality,
                                            boolean hasNullSyntheticField,
                                            boolean hasNullElementsSyntheticField,
                                            boolean useDefaultAsNull) {
        switch (cardinality) {
            case -1:
                // Only the null-field flag matters here; for example, (-1, true, ...) gives
                // singletonWithNullSyntheticField.
                return hasNullSyntheticField ?
                        AssociationArrayTranscriber.singletonWithNullSyntheticField
                        : AssociationArrayTranscriber.singleton;
            case 1:
                return AssociationTranscriber.singleton;
            default:
                return new UnsupportedTypeTranscriber();
        }
    }
}
