package com.bralevo.odbms.model;

import com.bralevo.odbms.common.ExceptionCommon;

/**
 * Thrown when a schema model is used wrongly or doesn't fit a datastore. Its message is the
 * pattern of its key, in the messages of the exception's package, with the arguments put in.
 */
public class ModelException extends RuntimeException {

    private final String _key;
    private final Object[] _args;

    public ModelException(String key, Object[] args) {
        _key = key;
        _args = args;
    }

    public String getMessage() {
        return ExceptionCommon.getMessage(getClass(), _key, _args);
    }
}
