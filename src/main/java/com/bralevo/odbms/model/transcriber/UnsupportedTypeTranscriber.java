package com.bralevo.odbms.model.transcriber;

/**
 * The transcriber of a type no adapter supports: each of its operations throws
 * UnsupportedOperationException.
 */
final class UnsupportedTypeTranscriber extends AbstractTranscriber {

    UnsupportedTypeTranscriber() {
        super(false, false, false, -1);
    }
}
