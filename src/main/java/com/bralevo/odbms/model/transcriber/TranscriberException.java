package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.ModelException;

/**
 * Thrown when a value doesn't fit a field or a type is not supported.
 */
public class TranscriberException extends ModelException {

    public TranscriberException(String key, Object[] args) {
        super(key, args);
    }
}
