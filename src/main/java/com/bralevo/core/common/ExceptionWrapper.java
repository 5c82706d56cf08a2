package com.bralevo.core.common;

/**
 * Carries an exception made by {@link BindingSupportImpl} to the point where it is thrown, as in
 * <code>throw BindingSupportImpl.getInstance().illegalArgument(msg).Throw()</code>.
 */
public final class ExceptionWrapper {

    private final RuntimeException exception;

    ExceptionWrapper(RuntimeException exception) {
        this.exception = exception;
    }

    public RuntimeException Throw() {
        return exception;
    }
}
