/*
 * Stand-in for the proxy persistence manager of the JDO runtime, the one handed to users. It hands
 * getObjectId, getObjectById and makePersistent to the persistence manager behind it; the other
 * javax.jdo members, which VdsUtils does not call, are not supported.
 */
package com.bralevo.core.jdo;

import com.bralevo.core.common.OID;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import javax.jdo.Extent;
import javax.jdo.FetchGroup;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOQLTypedQuery;
import javax.jdo.ObjectState;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.spi.PersistenceCapable;

public class PMProxy implements BralevoPersistenceManager {

    private final BralevoPersistenceManagerImp pm;

    public PMProxy(BralevoPersistenceManagerImp pm) {
        this.pm = pm;
    }

    public BralevoPersistenceManagerImp getRealPM() {
        return pm;
    }

    /**
     * The id of a persistent object, else null.
     */
    public Object getObjectId(Object pc) {
        return pc instanceof PersistenceCapable ? pm.getInternalOID((PersistenceCapable) pc) : null;
    }

    /**
     * The object made persistent here with the LOID of oid, an OID; validate is not used.
     */
    public Object getObjectById(Object oid, boolean validate) {
        // This overload works while the one-argument getObjectById throws, although in JDO
        // getObjectById(oid) is the same as getObjectById(oid, true).
        return pm.getObjectById((OID) oid);
    }

    public <T> T makePersistent(T pc) {
        pm.makePersistent((PersistenceCapable) pc);
        return pc;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not supported by the stand-in");
    }

    /**
     * In JDO every PersistenceManager must answer isClosed and close; here both throw, so this
     * proxy can never be closed.
     */
    public boolean isClosed() { throw unsupported(); }
    public void close() { throw unsupported(); }
    public Transaction currentTransaction() { throw unsupported(); }
    public void evict(Object a) { throw unsupported(); }
    public void evictAll(Object... a) { throw unsupported(); }
    public void evictAll(Collection a) { throw unsupported(); }
    public void evictAll(boolean a, Class b) { throw unsupported(); }
    public void evictAll() { throw unsupported(); }
    public void refresh(Object a) { throw unsupported(); }
    public void refreshAll(Object... a) { throw unsupported(); }
    public void refreshAll(Collection a) { throw unsupported(); }
    public void refreshAll() { throw unsupported(); }
    public void refreshAll(JDOException a) { throw unsupported(); }
    public Query newQuery() { throw unsupported(); }
    public Query newQuery(Object a) { throw unsupported(); }
    public Query newQuery(String a) { throw unsupported(); }
    public Query newQuery(String a, Object b) { throw unsupported(); }
    public <T> Query<T> newQuery(Class<T> a) { throw unsupported(); }
    public <T> Query<T> newQuery(Extent<T> a) { throw unsupported(); }
    public <T> Query<T> newQuery(Class<T> a, Collection<T> b) { throw unsupported(); }
    public <T> Query<T> newQuery(Class<T> a, String b) { throw unsupported(); }
    public <T> Query<T> newQuery(Class<T> a, Collection<T> b, String c) { throw unsupported(); }
    public <T> Query<T> newQuery(Extent<T> a, String b) { throw unsupported(); }
    public <T> JDOQLTypedQuery<T> newJDOQLTypedQuery(Class<T> a) { throw unsupported(); }
    public <T> Query<T> newNamedQuery(Class<T> a, String b) { throw unsupported(); }
    public <T> Extent<T> getExtent(Class<T> a, boolean b) { throw unsupported(); }
    public <T> Extent<T> getExtent(Class<T> a) { throw unsupported(); }
    public <T> T getObjectById(Class<T> a, Object b) { throw unsupported(); }
    public Object getObjectById(Object a) { throw unsupported(); }
    public Object getTransactionalObjectId(Object a) { throw unsupported(); }
    public Object newObjectIdInstance(Class a, Object b) { throw unsupported(); }
    public Collection getObjectsById(Collection a, boolean b) { throw unsupported(); }
    public Collection getObjectsById(Collection a) { throw unsupported(); }
    public Object[] getObjectsById(boolean a, Object... b) { throw unsupported(); }
    public Object[] getObjectsById(Object... a) { throw unsupported(); }
    public <T> T[] makePersistentAll(T... a) { throw unsupported(); }
    public <T> Collection<T> makePersistentAll(Collection<T> a) { throw unsupported(); }
    public void deletePersistent(Object a) { throw unsupported(); }
    public void deletePersistentAll(Object... a) { throw unsupported(); }
    public void deletePersistentAll(Collection a) { throw unsupported(); }
    public void makeTransient(Object a) { throw unsupported(); }
    public void makeTransientAll(Object... a) { throw unsupported(); }
    public void makeTransientAll(Collection a) { throw unsupported(); }
    public void makeTransient(Object a, boolean b) { throw unsupported(); }
    public void makeTransientAll(boolean a, Object... b) { throw unsupported(); }
    public void makeTransientAll(Collection a, boolean b) { throw unsupported(); }
    public void makeTransactional(Object a) { throw unsupported(); }
    public void makeTransactionalAll(Object... a) { throw unsupported(); }
    public void makeTransactionalAll(Collection a) { throw unsupported(); }
    public void makeNontransactional(Object a) { throw unsupported(); }
    public void makeNontransactionalAll(Object... a) { throw unsupported(); }
    public void makeNontransactionalAll(Collection a) { throw unsupported(); }
    public void retrieve(Object a) { throw unsupported(); }
    public void retrieve(Object a, boolean b) { throw unsupported(); }
    public void retrieveAll(Collection a) { throw unsupported(); }
    public void retrieveAll(Collection a, boolean b) { throw unsupported(); }
    public void retrieveAll(Object... a) { throw unsupported(); }
    public void retrieveAll(boolean a, Object... b) { throw unsupported(); }
    public void setUserObject(Object a) { throw unsupported(); }
    public Object getUserObject() { throw unsupported(); }
    public PersistenceManagerFactory getPersistenceManagerFactory() { throw unsupported(); }
    public Class getObjectIdClass(Class a) { throw unsupported(); }
    public void setMultithreaded(boolean a) { throw unsupported(); }
    public boolean getMultithreaded() { throw unsupported(); }
    public void setIgnoreCache(boolean a) { throw unsupported(); }
    public boolean getIgnoreCache() { throw unsupported(); }
    public void setDatastoreReadTimeoutMillis(Integer a) { throw unsupported(); }
    public Integer getDatastoreReadTimeoutMillis() { throw unsupported(); }
    public void setDatastoreWriteTimeoutMillis(Integer a) { throw unsupported(); }
    public Integer getDatastoreWriteTimeoutMillis() { throw unsupported(); }
    public boolean getDetachAllOnCommit() { throw unsupported(); }
    public void setDetachAllOnCommit(boolean a) { throw unsupported(); }
    public boolean getCopyOnAttach() { throw unsupported(); }
    public void setCopyOnAttach(boolean a) { throw unsupported(); }
    public <T> T detachCopy(T a) { throw unsupported(); }
    public <T> Collection<T> detachCopyAll(Collection<T> a) { throw unsupported(); }
    public <T> T[] detachCopyAll(T... a) { throw unsupported(); }
    public Object putUserObject(Object a, Object b) { throw unsupported(); }
    public Object getUserObject(Object a) { throw unsupported(); }
    public Object removeUserObject(Object a) { throw unsupported(); }
    public void flush() { throw unsupported(); }
    public void checkConsistency() { throw unsupported(); }
    public FetchPlan getFetchPlan() { throw unsupported(); }
    public <T> T newInstance(Class<T> a) { throw unsupported(); }
    public Sequence getSequence(String a) { throw unsupported(); }
    public JDOConnection getDataStoreConnection() { throw unsupported(); }
    public void addInstanceLifecycleListener(InstanceLifecycleListener a, Class... b) { throw unsupported(); }
    public void removeInstanceLifecycleListener(InstanceLifecycleListener a) { throw unsupported(); }
    public Date getServerDate() { throw unsupported(); }
    public Set getManagedObjects() { throw unsupported(); }
    public Set getManagedObjects(EnumSet<ObjectState> a) { throw unsupported(); }
    public Set getManagedObjects(Class... a) { throw unsupported(); }
    public Set getManagedObjects(EnumSet<ObjectState> a, Class... b) { throw unsupported(); }
    public FetchGroup getFetchGroup(Class a, String b) { throw unsupported(); }
    public void setProperty(String a, Object b) { throw unsupported(); }
    public Map<String, Object> getProperties() { throw unsupported(); }
    public Set<String> getSupportedProperties() { throw unsupported(); }
}
