/*
 * Provides String and String[] transcribers and, as a system adapter, also picks one from a
 * cardinality code. Single and array transcribers are cached per flag combination in two arrays,
 * indexed by bits 1 and 2 for singles and by bits 1, 2 and 4 for arrays.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

final class StringAdapter extends AbstractStringTranscriberAdapter implements SystemTranscriberAdapter {
	private StringTranscriber[] singletons = new StringTranscriber[4];

	private StringObjectArrayTranscriber[] objectArraySingletons = new StringObjectArrayTranscriber[8];

	StringAdapter() {
		super(new Class[] {
			String.class, String[].class
		});
	}

	public final Transcriber newTranscriber(final DatastoreSchemaClass domain, final int cardinality, final boolean hasNullSyntheticField, final boolean hasNullElementsSyntheticField, final boolean useDefaultAsNull) {
		// Cardinality -2 selects the array transcriber and -1 the single one, both taken from the
		// caches; any value without a case gets a fresh UnsupportedTypeTranscriber rather than an
		// exception. The domain argument is not used.
		switch(cardinality) {
		case -2:
			return newObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
		case -1:
			return newObjectTranscriber(hasNullSyntheticField, useDefaultAsNull);
		case 1:
			return new ByteTranscriber(hasNullSyntheticField, useDefaultAsNull);
		default:
			return new UnsupportedTypeTranscriber();
		}
	}

	public final Transcriber newObjectTranscriber(final boolean hasNullSyntheticField, final boolean useDefaultAsNull) {
		// Both flags set gives 1 + 2 = 3, the last of the four slots.
		int idx = hasNullSyntheticField ? 1 : 0;
		idx += useDefaultAsNull ? 2 : 0;
		if (singletons[idx] == null) {
			singletons[idx] = new StringTranscriber(hasNullSyntheticField, useDefaultAsNull);
		}
		return singletons[idx];
	}

	public final Transcriber newObjectArrayTranscriber(final boolean hasNullSyntheticField, final boolean hasNullElementsSyntheticField, final boolean useDefaultAsNull) {
		int idx = hasNullSyntheticField ? 1 : 0;
		idx += hasNullElementsSyntheticField ? 2 : 0;
		idx += useDefaultAsNull ? 4 : 0;
		if (objectArraySingletons[idx] == null) {
			objectArraySingletons[idx] = new StringObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
		}
		return objectArraySingletons[idx];
	}
}
