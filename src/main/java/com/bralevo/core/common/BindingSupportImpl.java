package com.bralevo.core.common;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;

/**
 * Makes the exceptions of the JDO binding, each the javax.jdo exception that matches its kind.
 */
public final class BindingSupportImpl {

    private static final BindingSupportImpl INSTANCE = new BindingSupportImpl();

    private BindingSupportImpl() {
    }

    public static BindingSupportImpl getInstance() {
        return INSTANCE;
    }

    public ExceptionWrapper illegalArgument(String msg) {
        return new ExceptionWrapper(new JDOUserException(msg));
    }

    /**
     * The cause is the nested exception of the JDODataStoreException.
     */
    public ExceptionWrapper datastore(String msg, Throwable cause) {
        return new ExceptionWrapper(new JDODataStoreException(msg, cause));
    }

    public ExceptionWrapper runtime(String msg) {
        return new ExceptionWrapper(new JDOException(msg));
    }

    public ExceptionWrapper invalidOperation(String msg) {
        return new ExceptionWrapper(new JDOUserException(msg));
    }

    public ExceptionWrapper invalidOperation(String msg, Throwable cause) {
        return new ExceptionWrapper(new JDOUserException(msg, cause));
    }

    /**
     * A fault of the binding itself.
     */
    public ExceptionWrapper internal(String msg) {
        return new ExceptionWrapper(new JDOFatalInternalException(msg));
    }

    public ExceptionWrapper internal(String msg, Throwable cause) {
        return new ExceptionWrapper(new JDOFatalInternalException(msg, cause));
    }

    public boolean isError(Throwable t) {
        return t instanceof Error;
    }

    /**
     * True for the exceptions this class makes.
     */
    public boolean isOwnException(Throwable t) {
        return t instanceof JDOException;
    }
}
