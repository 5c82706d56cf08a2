/*
 * Scans the instances of persistent classes in a datastore for references to objects that no
 * longer exist and, unless run in read-only mode, rewrites the affected objects without those
 * references. main parses the flags, run loads the properties and options, and a storage manager
 * factory supplies the model metadata and a DatastoreManager connection. checkAndRepairClasses
 * queries each class's instances without locks and hands them to processBatch in slices of bSize,
 * each slice ending in a commit or a rollback. processBatch runs checkAndRepairDSO twice per
 * object: a check pass that only collects broken objects, then a repair pass that builds a fresh
 * copy of each, nulls dangling single refs, drops dangling collection elements, prunes map entries
 * and writes all copies in one group write. Collection and map fields held in a separate secondary
 * object go through checkAndRepairSecondaryField, which repairs that secondary object rather than
 * the owner.
 */
package com.bralevo.core.vds.tools.jdo;

import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.common.MapEntries;
import com.bralevo.core.common.OID;
import com.bralevo.core.common.config.ConfigInfo;
import com.bralevo.core.common.config.ConfigParser;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FieldMetaData;
import com.bralevo.core.metadata.MDStaticUtils;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.storagemanager.StorageManagerFactoryBuilder;
import com.bralevo.core.vds.TimestampedData;
import com.bralevo.core.vds.VdsStorageManagerFactory;
import com.bralevo.core.vds.metadata.VdsArrayField;
import com.bralevo.core.vds.tools.CommandLineParser;
import com.bralevo.core.vds.tools.Flag;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This tool looks for broken references and repairs them if necessary.
 * Fix is to remove broken ref field from the persistent object.
 *
 */
public class FixBrokenRefs {

    /**
     * Shared zero-length result returned by queryForDSOS when a class has no instances, so callers
     * can loop over it without a null check.
     */
    private static final DatastoreObject[] EMPTY_DSOS = new DatastoreObject[0];

    /**
     * Command line names of the options read in run; main registers each of them together with a
     * short alias.
     */
    private static final String ARG_INCLUDE = "-include";
    private static final String ARG_PROPS = "-properties";
    private static final String ARG_CP = "-classpath";
    private static final String ARG_BATCH_SIZE = "-batchsize";
    private static final String ARG_REMOVE_KEY_VALUE_PAIRS_FOR_MISSING_MAP_VALUES = "-removeKeyValuePairsForMissingMapValues";

    /**
     * check readObject options
     */
    private final short readObjectOptions = 0;

    /**
     * Starts as the system loader; setClassLoader wraps it so that domain classes and the
     * properties file can also be found on an extra classpath.
     */
    private ClassLoader classLoader = ClassLoader.getSystemClassLoader();

    /**
     * Keys are ClassMetaData, values are sets of FieldMetaData built by parseClassNames; an empty
     * set means every field of that class, and a null or empty map means every class.
     */
    private Map includes;
    /**
     * Parsed from the properties in run and handed to the storage manager factory builder in main.
     */
    private ConfigInfo config;
    /**
     * Raw value of the include option, kept until the model metadata exists in main, because
     * parseClassNames needs it to resolve names.
     */
    private String includesString;

    private static final int BATCH_SIZE_DEFAULT = 100;

    /**
     * Number of instances read, checked and committed per transaction; run rejects values of zero
     * or below.
     */
    private int bSize = BATCH_SIZE_DEFAULT;

    /**
     * Set by the remove-key-value-pairs option; when true, map entries whose value object is
     * missing are removed rather than kept with a null value.
     */
    private boolean removeBrokenMapValues = false;

    /**
     * Returns current user classloader
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Builds a FileURLClassLoader over the given classpath entries, passing the current loader
     * along, so each call stacks on the previous one.
     */
    public void setClassLoader(String[] classpaths)
            throws MalformedURLException {
        this.classLoader = new FileURLClassLoader(classpaths, classLoader);
    }

    public void setClassLoader(String classpath)
            throws MalformedURLException {
        this.classLoader = new FileURLClassLoader(classpath, classLoader);
    }


    /**
     * This parses class names into existing class meta data
     *
     * @param list comma delimited list of class names, optionally followed
     *             by fields seperated by ":"
     * @param jmd  class meta data for the model
     *
     * @return Map where keys are class meta datas and values are sets
     *         of fields or empty sets of fields (if no specific fields
     *         specified for the class)
     */
    private static Map parseClassNames(String list, ModelMetaData jmd) {
        // Tokens are split on commas, then a class token is split on colons. For
        // "a.Foo,a.Bar:items:owner" the result maps Foo to an empty set (all fields) and Bar to
        // {items, owner}.
        Map classFields = new HashMap();
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int fieldIndex = token.indexOf(':');
            // No colon means the whole class is included; a plain token replaces any field set
            // built earlier for the same class, so "a.Foo:x,a.Foo" ends up checking all fields of
            // Foo.
            if (fieldIndex == -1) {
                ClassMetaData cmd = jmd.getClassMetaData(token);
                if (cmd == null) {
                    throw new RuntimeException("Class '" + token + "' not found in model");
                }
                classFields.put(cmd, new HashSet());
            } else {
                String cName = token.substring(0, fieldIndex);
                ClassMetaData cmd = jmd.getClassMetaData(cName);
                if (cmd == null) {
                    // Unknown names stop the tool at once; the message quotes the whole token,
                    // fields included.
                    throw new RuntimeException("Class '" + token + "' not found in model");
                }
                String fNames = token.substring(fieldIndex + 1);
                StringTokenizer ft = new StringTokenizer(fNames, ":");
                while (ft.hasMoreTokens()) {
                    String fN = ft.nextToken();
                    FieldMetaData fmd = cmd.getFieldMetaData(fN);
                    if (fmd == null) {
                        throw new RuntimeException("Field '" + fN + "' not found on class '" + cName + "'");
                    }
                    // Field tokens for a class repeated in the list are merged into the set
                    // already stored for it.
                    Set fSet = (Set) classFields.get(cmd);
                    if (fSet == null) {
                        fSet = new HashSet();
                        classFields.put(cmd, fSet);
                    }
                    fSet.add(fmd);
                }
            }
        }
        return classFields;
    }


    /**
     * Checks (and unless read-only, repairs) all instances of the included classes
     * of the user model in batches.
     */
    public void checkAndRepairClasses(UserSchemaModel userModel, boolean readOnly, DatastoreManager dm) {
        // Only the primary datastore is queried, so instances stored elsewhere are not visited.
        DatastoreInfo info = dm.getPrimaryDatastoreInfo();

        UserSchemaClass[] classes = userModel.getClasses();

        if (readOnly) {
            System.out.println("\n\n\nProcessing in 'read-only' mode\n\n\n");
        }
        for (int i = 0; i < classes.length; i++) {
            UserSchemaClass aClass = classes[i];
            // Schema classes without a ClassMetaData attached are not part of the mapped model and
            // are skipped.
            if (aClass.getUserObject() == null) continue;
            ClassMetaData cmd = (ClassMetaData) aClass.getUserObject();

            if (!toCheckClass(cmd)) continue;
            // Not to check non refs
            if (cmd.refFetchGroup == null) continue;

            // All instance ids of the class are loaded into memory before any batch starts; the
            // batches then walk this array.
            DatastoreObject[] mdsos = this.queryForDSOS(aClass, info, dm);

            System.out.println("\nProcessing " + mdsos.length + " instances of " + aClass + " as " + i + " of " + classes.length + " classes");
            // With 250 instances and bSize 100 the batches start at 0, 100 and 200, and the last
            // one holds the remaining 50.
            for (int currentIndex = 0; currentIndex < mdsos.length; currentIndex += bSize) {
                processBatch(dm, mdsos, readOnly, currentIndex, bSize);
            }
        }
    }

    /**
     * Queries the store and creates the DSO array. Does no locking
     * @param aClass
     * @param info
     * @param dm
     * @return
     */
    private DatastoreObject[] queryForDSOS(UserSchemaClass aClass, DatastoreInfo info, DatastoreManager dm) {
        // Subclasses are excluded because the outer loop visits every class of the model;
        // including them would process each subclass instance more than once.
        DatastoreQuery classQuery = new DatastoreQuery(aClass.getName());
        classQuery.setSubClasses(false);
        classQuery.setDatastores(info);

        // Ids are fetched without locks; the objects are read and read-locked batch by batch in
        // processBatch.
        Object[] objs = dm.executeQuery(classQuery, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        if (objs.length == 0) return EMPTY_DSOS;
        DatastoreObject[] mdsos = new DatastoreObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            mdsos[i] = new DatastoreObject((DatastoreLoid) objs[i]);
        }
        return mdsos;

    }

    private void processBatch(DatastoreManager dm, DatastoreObject[] objs, boolean readOnly, int startIndex, int batchAmount) {
        // A transaction left open by main or by an earlier batch is reused; every path below ends
        // it with a commit or a rollback.
        if(!dm.isTransactionActive())
        {
            dm.beginTransaction();
        }
        // Clamps the slice to what is left of the array, for example 50 when startIndex is 200 of
        // 250 and the batch amount is 100.
        int amountLeft = objs.length - startIndex;
        int actualAmount = amountLeft < batchAmount ? amountLeft : batchAmount;
        DatastoreObject[] mdsos = new DatastoreObject[actualAmount];
        System.arraycopy(objs,startIndex,mdsos,0,mdsos.length);
        Set brokenDsos = new HashSet();
        long st = System.currentTimeMillis();
        // Reads the whole slice in one round trip with read locks, so the objects keep their state
        // while they are checked and copied.
        dm.groupReadObjects(mdsos, DataStoreLockMode.RLOCK,readObjectOptions);
        for (int j = 0; j < mdsos.length; j++) {
            DatastoreObject datastoreObject = mdsos[j];
            // Check pass: only gathers objects with broken references into brokenDsos; the Set
            // keeps an object once even when several of its fields are broken.
            checkDSO(dm, datastoreObject, getClassMetaData(datastoreObject), brokenDsos);
        }
        // Repair runs only for objects the check pass flagged, and only outside read-only mode;
        // otherwise the transaction is rolled back because nothing was written.
        if (!readOnly && !brokenDsos.isEmpty()) {
            Set repairedDsos = new HashSet();
            Iterator iter = brokenDsos.iterator();
            while (iter.hasNext()) {
                DatastoreObject dso = (DatastoreObject) iter.next();
                // Repair pass: each flagged object yields a write-locked repaired copy in
                // repairedDsos; secondary objects owning collections or maps may be added too.
                repairDSO(dm, dso, getClassMetaData(dso), repairedDsos);
            }
            DatastoreObject[] repairedDsObjects = new DatastoreObject[repairedDsos.size()];
            repairedDsos.toArray(repairedDsObjects);
            for (int j = 0; j < repairedDsObjects.length; j++) {
                // Each repaired copy carries the timestamp of the object it was built from, so the
                // written version is one greater, for example 41 becomes 42.
                repairedDsObjects[j].setTimestamp(repairedDsObjects[j].getTimestamp()+1) ;
            }
            // All repaired copies of the batch are written and committed together, so a batch is
            // either fully written or not at all.
            dm.groupWriteObjects(repairedDsObjects, RPC_OBJ_GWRITE.NONE);
            dm.commitTransaction();
            //release last copies
            for (int j = 0; j < repairedDsObjects.length; j++) {
                // The repaired copies are released only after the commit, since the group write
                // still needs them.
                repairedDsObjects[j].release();
            }
        } else {
            dm.rollbackTransaction();
        }
        // The originals read for the batch are released whichever path was taken above.
        for (int j = 0; j < mdsos.length; j++) {
            DatastoreObject mdso = mdsos[j];
            mdso.release();
        }
        System.out.println("processed in "+ ((System.currentTimeMillis()-st)/1000) +" seconds");

    }

    private boolean toCheckClass(ClassMetaData cmd) {
        // With no include list every class is checked.
        if (includes == null || includes.isEmpty()) return true;
        if (includes.containsKey(cmd))
            return true;
        return false;
    }

    /**
     * A field is checked only if its class is included and either no field set exists for that
     * class, the set is empty, or it names this field.
     */
    private boolean toCheckField(FieldMetaData fmd) {
        if (toCheckClass(fmd.classMetaData)) {
            if (includes == null) return true;
            Set fields = (Set) includes.get(fmd.classMetaData);
            if (fields == null || fields.isEmpty()) return true;
            return fields.contains(fmd);
        }
        return false;
    }

    /**
     * This will check persistent object for broken references. It will
     * print out broken refs if found.
     * @param dsi the object that delegates to the database
     * @param dso the obect to check
     * @param cmd class meta data object linked to <tt>dso</tt>
     */
    public void checkDSO(DatastoreManager dsi, DatastoreObject dso, ClassMetaData cmd, Set brokenDso) {
        // Check mode: returns nothing; an object with a broken reference is added to brokenDso and
        // the reference is printed.
        checkAndRepairDSO(dsi, dso, cmd, brokenDso, false);
    }

    /**
     * This will repair persistent object for broken references. It will
     * repair if a broken ref is present.
     * @param dsi the object that delegates to the database
     * @param dso the obect to repair
     * @param cmd class meta data object linked to <tt>dso</tt>
     */
    public void repairDSO(DatastoreManager dsi, DatastoreObject dso, ClassMetaData cmd, Set repairedDsos) {
        // Repair mode: the repaired copy, not dso itself, ends up in repairedDsos, and only if a
        // field was actually changed and a write lock was obtained.
        checkAndRepairDSO(dsi, dso, cmd, repairedDsos, true);
    }

    /**
     * This will check/repair persistent object for broken references. It needs an extra set that will
     * contain repaired instances.
     * @param dsi the object that delegates to the database
     * @param dso the object to repair
     * @param cmd ClassMetaData for the class of <tt>dso</tt>
     * @param returnedDSOs a set containing repaired instances
     * @param doRepair if <b>true</b> the instance is repaired
     */
    public void checkAndRepairDSO(DatastoreManager dsi, DatastoreObject dso, ClassMetaData cmd, Set returnedDSOs, boolean doRepair) {
        // Objects whose schema class carries no ClassMetaData are ignored.
        if (cmd == null) {
            return;
        }
        boolean objectRepaired = false;
        DatastoreObject repairedDso = null;
        if (doRepair) {
            // In repair mode a fresh instance with the same LOID and datastore is built; every
            // field below is either copied from dso or replaced by its repaired value, so the copy
            // is a complete version of the object.
            repairedDso = cmd.storeClass.getInstance(dsi, dso.getDatastoreInfo(), dso.getLOID(), false);
            repairedDso.allocate();
            repairedDso.setDatastoreInfo(dso.getDatastoreInfo());
            // The timestamp is copied from the read object so that processBatch can increment it
            // from the stored value.
            repairedDso.setTimestamp(dso.getTimestamp());
        }

        /**
         * For every field loop through and check if the refs are still there
         */
        for (int i = 0; i < cmd.fields.length; i++) {
            boolean fieldRepaired = false;
            FieldMetaData fmd = cmd.fields[i];

            // Fields not selected by the include list are still copied into the repaired copy
            // below, because fieldRepaired stays false for them.
            if (toCheckField(fmd)) {
                if (fmd.secondaryField == true) {
                    // A secondary field stores in the owner only the LOID of a separate object
                    // holding the data; a null value means no such object exists and nothing is
                    // checked.
                    Object val = dso.readObject(fmd.storeField.getLoidField().storeField.schemaField.getDatastoreSchemaField(dso.getDatastoreInfo()));
                    if(val!=null) {
                        long loid = ((Long) val).longValue();
                        // The returned flag is true only when the secondary object itself is
                        // missing and the owner's field was nulled; repairs inside the secondary
                        // object are queued separately and leave the owner's field as read.
                        fieldRepaired = checkAndRepairSecondaryField(loid,fmd, dsi,dso,returnedDSOs, repairedDso);
                    }
                } else {
                    switch (fmd.category) {
                        case MDStaticUtils.CATEGORY_SIMPLE:
                            // Not a persistable object skipping
                        case 10:
                            break;
                        case MDStaticUtils.CATEGORY_REF:
                        case 6: {
                            // A LOID of 0 means the reference is unset, so there is nothing to
                            // resolve.
                            long loid = dso.readLOID(fmd.storeField.schemaField.getDatastoreSchemaField(dso.getDatastoreInfo()));
                            if (loid != 0) {
                                DatastoreObject refDso = new DatastoreObject(loid);
                                // The target is read without a lock; a false result is taken to
                                // mean the referenced object no longer exists.
                                if (!dsi.readObject(refDso, DataStoreLockMode.NOLOCK,readObjectOptions)) {
                                    if (doRepair) {
                                        // The broken single reference is cleared in the repaired
                                        // copy; the original object is left untouched.
                                        repairedDso.writeObject(fmd.storeField.schemaField.getDatastoreSchemaField(dso.getDatastoreInfo()), null);
                                        fieldRepaired = true;
                                    } else {
                                        System.out.println("# Found broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid) + " on instance " + DatastoreLoid.asString(dso.getLOID()));
                                        // In check mode the owner is collected once per broken
                                        // field, and the Set keeps one entry per object.
                                        returnedDSOs.add(dso);
                                    }
                                    refDso.release();
                                }
                            }
                            break;
                        }
                        case MDStaticUtils.CATEGORY_COLLECTION:
                        case MDStaticUtils.CATEGORY_ARRAY: {
                            // Only collections and arrays whose elements are persistent objects
                            // can hold dangling references.
                            if (!fmd.isElementTypePC())
                                break;
                            // For an embedded collection or array the stored field yields an OID
                            // array, which may contain nulls.
                            OID[] oids = (OID[]) fmd.storeField.readEmbeddedField(dso);

                            if (oids == null)
                                break;
                            fieldRepaired = checkAndRepairCollection(oids, dsi, dso, null, fmd, returnedDSOs, repairedDso);
                            break;
                        }
                        case MDStaticUtils.CATEGORY_MAP: {
                            // An embedded map yields parallel key and value arrays; any category
                            // without a branch here reaches the default case and aborts the run.
                            MapEntries me = (MapEntries) fmd.storeField.readEmbeddedField(dso);
                            if (me == null)
                                break;
                            fieldRepaired = checkAndRepairMap(me.keys, me.values, dsi, dso, null, fmd, returnedDSOs, repairedDso);
                            break;
                        }
                        default:
                            throw BindingSupportImpl.getInstance().internal("Unhandled category " + MDStaticUtils.toCategoryString(fmd.category)).Throw();
                    }
                }
            }
            if (doRepair) {
                if (!fieldRepaired) {
                    // Have to add unmanaged map fields
                    if ( !fmd.isLoidField) {
                        DatastoreSchemaField field = fmd.storeField.schemaField.getDatastoreSchemaField(dso.getDatastoreInfo());
                        repairedDso.writeObject(field, dso.readObject(field));
                    }
                } else {
                    objectRepaired = true;
                }
            }
        }
        if (doRepair) {
            if (objectRepaired) {
                // An object whose write lock cannot be taken is reported and left out of the batch
                // write. Its repair copy is then released here.
                if (getWriteLock(dso, dsi)) {
                    returnedDSOs.add(repairedDso);
                } else {
                    System.out.println("# Could not repair broken fields on instance " + DatastoreLoid.asString(dso.getLOID()) + " Could not obtain write lock!");
                    repairedDso.release();
                }
            } else {
                // Copies with no repaired field are never written, so their buffers are released
                // at once.
                repairedDso.release();
            }
        }
    }

    /**
     * FieldMetaData is secondary and has refs in a secondary object.
     *
     * @param loid
     * @param fmd
     * @param dsi
     * @param dso        the original DSO
     * @param returnedDSOs
     * @param repairedDso the repaired DSO for the owning object
     * @return
     */
    private boolean checkAndRepairSecondaryField(long loid, FieldMetaData fmd, DatastoreManager dsi, DatastoreObject dso, Set returnedDSOs, DatastoreObject repairedDso) {
        boolean fieldRepaired = false;
        // A null repairedDso means check mode; the same flag decides the lock mode and whether
        // anything is written.
        boolean doRepair = repairedDso!=null;

        //should obtain a lock?
        DataStoreLockMode lockMode = doRepair? DataStoreLockMode.RLOCK : DataStoreLockMode.NOLOCK;


        // A LOID of 0 means the secondary object was never created, so the method returns false.
        if (loid != 0) {
            switch (fmd.category) {
                case MDStaticUtils.CATEGORY_SIMPLE:
                    // not to check secodary fields
                case MDStaticUtils.CATEGORY_REF:
                // Single references in secondary fields are not inspected and are copied unchanged
                // by the caller.
                case 6: {
                    // TODO check these
                    break;
                }
                case MDStaticUtils.CATEGORY_COLLECTION:
                case MDStaticUtils.CATEGORY_ARRAY: {
                    if (!fmd.isElementTypePC())
                        break;
                    DatastoreObject secDso = new DatastoreObject(loid);
                    // A read lock is taken in repair mode so that the secondary object cannot
                    // change between reading its elements and writing the repaired copy.
                    if (dsi.readObject(secDso, lockMode,readObjectOptions)) {
                        TimestampedData data = fmd.storeField.readFromDSO(secDso);
                        // Elements are stored in the secondary object, so they are read from
                        // secDso rather than from the owner.
                        OID[] oids = (OID[]) data.data;

                        if (oids == null) {
                            secDso.release();
                            break;
                        }
                        DatastoreObject repairedSecDso=null;
                        if(doRepair) {
                            UserSchemaClass domain = (UserSchemaClass) fmd.storeField.schemaField.getDomain();
                            // The repaired secondary copy is built from the field's domain class
                            // with the same LOID and timestamp, mirroring how checkAndRepairDSO
                            // copies the owner.
                            repairedSecDso = domain.getInstance(dsi, secDso.getDatastoreInfo(), secDso.getLOID(), false);
                            repairedSecDso.allocate();
                            repairedSecDso.setDatastoreInfo(secDso.getDatastoreInfo());
                            repairedSecDso.setTimestamp(secDso.getTimestamp());
                        }
                        // Passing secDso as the secondary object makes checkAndRepairCollection
                        // write the surviving elements into repairedSecDso instead of the owner.
                        boolean repaired = checkAndRepairCollection(oids, dsi, dso, secDso, fmd, returnedDSOs, repairedSecDso);
                        if (doRepair) {
                            //if there are broken refs we need to write the fix
                            if (repaired) {
                                if (getWriteLock(secDso, dsi)) {
                                    // The repaired secondary object joins the batch's write set
                                    // alongside owner copies; processBatch increments its
                                    // timestamp and writes it with them.
                                    returnedDSOs.add(repairedSecDso);
                                } else {
                                    System.out.println("# Could not repair broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid) + " on instance " + DatastoreLoid.asString(dso.getLOID()) + " Could not obtain write lock!");
                                    repairedSecDso.release();
                                }
                            }else {
                                //just release the copy
                                repairedSecDso.release();
                            }
                        }
                        secDso.release();
                    } else {
                        // The secondary object itself is missing, so the owner's field that points
                        // to it is cleared in the owner's repaired copy, and this is the only case
                        // reported back as repaired.
                        if (doRepair) {
                            DatastoreSchemaField field = fmd.storeField.schemaField.getDatastoreSchemaField(dso.getDatastoreInfo());
                            repairedDso.writeObject(field, null);
                            fieldRepaired = true;
                        } else {
                            System.out.println("# Found broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid) + " on instance " + DatastoreLoid.asString(dso.getLOID()));
                            returnedDSOs.add(dso);
                        }
                        secDso.release();
                    }
                    break;
                }
                case MDStaticUtils.CATEGORY_MAP: {
                    DatastoreObject secDso = new DatastoreObject(loid);
                    if (dsi.readObject(secDso, lockMode,readObjectOptions)) {
                        TimestampedData tData = fmd.storeField.readFromDSO(secDso);
                        // A null TimestampedData is treated like an empty map and the secondary
                        // object is released unchanged.
                        MapEntries me = ((MapEntries) (tData != null ? tData.data: null));
                        if(me ==null) {
                            secDso.release();
                            break;
                        }
                        DatastoreObject repairedSecDso = null;
                        if(doRepair) {
                            UserSchemaClass domain = (UserSchemaClass) fmd.storeField.schemaField.getDomain();
                            // As with collections, the repaired copy of the map's secondary object
                            // starts from the same LOID, datastore and timestamp.
                            repairedSecDso = domain.getInstance(dsi, secDso.getDatastoreInfo(), secDso.getLOID(), false);
                            repairedSecDso.allocate();
                            repairedSecDso.setDatastoreInfo(secDso.getDatastoreInfo());
                            repairedSecDso.setTimestamp(secDso.getTimestamp());
                        }
                        // Keys and values are checked against the store; in repair mode the pruned
                        // arrays are written into repairedSecDso.
                        boolean repaired = checkAndRepairMap(me.keys, me.values, dsi, dso, secDso, fmd, returnedDSOs, repairedSecDso);
                        if (doRepair) {
                            //if there are broken refs we need to write the fix
                            if (repaired) {
                                if (getWriteLock(secDso, dsi)) {
                                    returnedDSOs.add(repairedSecDso);
                                } else {
                                    System.out.println("# Could not repair broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid) + " on instance " + DatastoreLoid.asString(dso.getLOID()) + " Could not obtain write lock!");
                                    repairedSecDso.release();
                                }
                            }else {
                                //just release the copy
                                repairedSecDso.release();
                            }
                        }
                        secDso.release();
                    } else {
                        if (doRepair) {
                            DatastoreSchemaField field = fmd.storeField.schemaField.getDatastoreSchemaField(dso.getDatastoreInfo());
                            // Missing secondary map object: the owner's field is cleared, marking
                            // the owner itself as repaired.
                            repairedDso.writeObject(field, null);
                            fieldRepaired = true;
                        } else {
                            System.out.println("# Found broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid) + " on instance " + DatastoreLoid.asString(dso.getLOID()));
                            returnedDSOs.add(dso);
                        }
                        secDso.release();
                    }
                    break;
                }
                default:
                    // Categories without a branch here stop the run with an internal error.
                    throw BindingSupportImpl.getInstance().internal("Unhandled category " + MDStaticUtils.toCategoryString(fmd.category)).Throw();
            }
        }
        return fieldRepaired;
    }

    /**
     * Loops through the map and checks if the values are there are correct. If doRepair is <b>true</b> it will
     * repair and write the fix.
     * @param keys array of keys
     * @param values array of values
     * @param dsi
     * @param owner
     * @param secObject owner of the map or null if it is this owner
     * @param fmd
     * @param brokenDsos
     * @param repairedDso
     * @return whether the field is repaired or not
     */
    private boolean checkAndRepairMap(Object keys[], Object[] values, DatastoreManager dsi, DatastoreObject owner, DatastoreObject secObject,
                                      FieldMetaData fmd, Set brokenDsos, DatastoreObject repairedDso) {

        boolean repaired = false;
        boolean doRepair = repairedDso !=null;
        // An empty or null map has nothing to resolve and leaves the field unrepaired.
        if(keys==null || keys.length==0)
            return repaired;

        // With no secondary object the map lives inside the owner, and secObject is pointed at the
        // owner only so messages name the right instance.
        boolean isEmbedded = secObject == null;
        if (isEmbedded) {
            secObject = owner;
        }
        DataStoreLockMode lockMode = doRepair? DataStoreLockMode.RLOCK : DataStoreLockMode.NOLOCK;

        GroupOperationResult keyGOpResult = null;
        OID[] keyOIDs =null;
        DatastoreObject[] keyDSOs ;
        // Keys are checked only when they are object ids; keys of other types cannot dangle, and
        // the empty array keeps the release loop below harmless.
        if (keys instanceof OID[]) {
            keyOIDs = (OID[]) keys;
            keyDSOs = new DatastoreObject[keys.length];
            for (int j = 0; j < keyDSOs.length; j++) {
                keyDSOs[j] = new DatastoreObject(keyOIDs[j].getLongPrimaryKey());
            }
            keyGOpResult = dsi.groupReadObjects(keyDSOs, lockMode, readObjectOptions);
        }else {
            keyDSOs = new DatastoreObject[0];
        }

        GroupOperationResult valueGOpResult=null;
        OID[] valueOIDs = null;
        DatastoreObject[] valueDSOs;
        if (values instanceof OID[]) {
            valueOIDs = (OID[]) values;
            List valueDataStoreObjs = new ArrayList();
            // Null values are left out of the group read, so valueDSOs can be shorter than values;
            // missing values are therefore matched by LOID, not by index.
            for (int i = 0; i < valueOIDs.length; i++) {
                OID value =  valueOIDs[i];
                if(value!=null) {
                    valueDataStoreObjs.add(new DatastoreObject(value.getLongPrimaryKey()));
                }
            }
            valueDSOs = new DatastoreObject[valueDataStoreObjs.size()];
            valueDataStoreObjs.toArray(valueDSOs);
            valueGOpResult = dsi.groupReadObjects(valueDSOs, lockMode, readObjectOptions);
        }else {
            valueDSOs = new DatastoreObject[0];
        }

        // Neither keys nor values are references, so nothing can be broken.
        if(keyGOpResult==null && valueGOpResult==null) {
            return false;
        }

        boolean doPrint = !doRepair;
        // getMissing returns the LOIDs the group reads could not find, printing them only in check
        // mode.
        Set missingKeys = getMissing(keyGOpResult, fmd, secObject, "key", doPrint);
        Set missingValues = getMissing(valueGOpResult, fmd, secObject, "value", doPrint);

        if (doRepair) {
            List repairedKeys = new ArrayList();
            List repairedVals = new ArrayList();
            // Example with keys k1,k2,k3 and values v1,v2,v3 where k2 and v3 are missing: by
            // default the result is keys k1,k3 with values v1,null; with removeBrokenMapValues or
            // a Hashtable field it is k1 with v1.
            for (int l = 0; l < keys.length; l++) {
                // skip if the key is missing
                if(keyOIDs==null || !missingKeys.contains(new Long(keyOIDs[l].getLongPrimaryKey()))) {
                    // Hashtable fields cannot hold null values, so for them an entry with a
                    // missing value is always removed, whatever removeBrokenMapValues says.
                    if (removeBrokenMapValues || Hashtable.class.equals(fmd.type)) {
                        // skip if the key or the value is missing
                        //Hastables do not support 'null' values
                        if (valueOIDs == null || valueOIDs[l] == null || missingValues.contains(new Long(valueOIDs[l].getLongPrimaryKey())) == false) {
                            repairedKeys.add(keys[l]);
                            repairedVals.add(values[l]);
                        }
                    }else {
                        repairedKeys.add(keys[l]);
                        if (valueOIDs != null && valueOIDs[l] != null && missingValues.contains(new Long(valueOIDs[l].getLongPrimaryKey()))) {
                            repairedVals.add(null);
                        }else {
                            repairedVals.add(values[l]);
                        }
                    }
                }
            }

            // An embedded map is a sub-object held in the owner's field: it is read from the
            // original, given the pruned arrays and stored into the owner's repaired copy.
            if (isEmbedded) {
                DatastoreSchemaField mapField = fmd.storeField.schemaField.getDatastoreSchemaField(owner.getDatastoreInfo());
                DatastoreObject mapDSO = (DatastoreObject) owner.readObject(mapField);
                writeMapField(fmd, mapDSO, repairedKeys.toArray(), repairedVals.toArray());
                repairedDso.writeObject(mapField, mapDSO);
            } else {
                // For a secondary map the repaired copy is the map object itself, so the arrays
                // are written into it directly.
                writeMapField(fmd, repairedDso, repairedKeys.toArray(), repairedVals.toArray());
            }
            repaired = true;
        } else {
            brokenDsos.add(owner);
        }

        //release
        for (int i = 0; i < keyDSOs.length; i++) {
            DatastoreObject dso =  keyDSOs[i];
            if(dso!=null)
                dso.release();
        }
        for (int i = 0; i < valueDSOs.length; i++) {
            DatastoreObject datastoreObject =  valueDSOs[i];
            if(datastoreObject!=null)
                datastoreObject.release();
        }

        return repaired;
    }

    /**
     * Keys and values are stored in the map's domain class as the fields at application index 0
     * and 1 respectively.
     */
    private void writeMapField(FieldMetaData fmd, DatastoreObject owner, Object[] keys, Object[] values) {
        UserSchemaClass domain = (UserSchemaClass) fmd.storeField.schemaField.getDomain();
        DatastoreSchemaField keyField = domain.getFieldByApplicationIndex(0).getDatastoreSchemaField(owner.getDatastoreInfo());
        DatastoreSchemaField valueField = domain.getFieldByApplicationIndex(1).getDatastoreSchemaField(owner.getDatastoreInfo());
        owner.writeObject(keyField, keys);
        owner.writeObject(valueField, values);
    }

    /**
     * Returns OIDs that are missing on the store. Prints if asked to
     * @param gOpResult
     * @param fmd
     * @param owner
     * @param token
     * @return
     */
    private static Set getMissing(GroupOperationResult gOpResult, FieldMetaData fmd, DatastoreObject owner, String token, boolean print) {
        // A null result means that side held no references, giving an empty set so that contains
        // checks always fail.
        Set missing = new HashSet();
        if (gOpResult != null) {
            StringBuffer sb = new StringBuffer("# Found broken " + token + "(s) in : " + fmd.getQName() + " : [");
            for (int l = 0; l < gOpResult.objectsNotFound.length; l++) {
                // LOIDs are boxed into Long so the caller can test them with contains on the same
                // Long type.
                missing.add(new Long(gOpResult.objectsNotFound[l]));
                sb.append(DatastoreLoid.asString(gOpResult.objectsNotFound[l])).append(", ");
            }
            sb.append("]");
            sb.append(" on instance ").append(DatastoreLoid.asString(owner.getLOID()));
            if (print) {
                System.out.println(sb.toString());
            }
        }
        return missing;
    }


    /**
     * @param oids            the oid array
     * @param dsi             the delegate
     * @param owner           the owner of the array field
     * @param secObject       secondary object owning a collection or array or null
     *                        if <b>owner</b>
     * @param fmd             field metatdata
     * @param brokenDso
     * @param repairedDso
     * @return whether the broken refs have been repair. <b>False</b> if no broken refs and <b>true</b> if fixed
     */
     private boolean checkAndRepairCollection(OID[] oids, DatastoreManager dsi, DatastoreObject owner, DatastoreObject secObject, FieldMetaData fmd,
                                             Set brokenDso, DatastoreObject repairedDso) {

        boolean fieldRepaired = false;
        // A null or empty element array has nothing to resolve, so the field is reported
        // unrepaired.
        if (oids == null || oids.length == 0) {
            return fieldRepaired;
        }

        // No secondary object means the elements belong to the owner's own field; secObject is
        // reused only for messages and datastore lookups.
        boolean embedded = secObject == null;
        if (embedded) {
            secObject = owner;
        }

        //filter nulls
        int size = 0;
        // Null elements are counted first so the arrays below are sized exactly; for [A, null, B]
        // size is 2 and loids holds A and B.
        for (int i = 0; i < oids.length; i++) {
            if (oids[i] != null) {
                 size++;
            }
        }

        long []loids = new long[size];
        OID[] oidsToProces = new OID[size];
        int pos = 0;
        for (int j = 0; j < oids.length; j++) {
            if (oids[j] != null) {
                loids[pos] = oids[j].getLongPrimaryKey();
                oidsToProces[pos] = oids[j];
                pos++;
            }
        }

        DatastoreObject[] dsos = new DatastoreObject[oidsToProces.length];
        for (int j = 0; j < oidsToProces.length; j++) {
            dsos[j] = new DatastoreObject(loids[j]);
        }
        // TODO maybe we should lock these objects even if they are not broken in the store?
        // Watch out though since this can cause deadlocks
        GroupOperationResult gops=null;
        // Elements are read-locked only in repair mode, matching the lock mode used by the other
        // check methods.
        DataStoreLockMode lockMode = repairedDso!=null ? DataStoreLockMode.RLOCK : DataStoreLockMode.NOLOCK;
        // When every element is null no group read is made, gops stays null and the field is left
        // as it was.
        if(dsos.length>0)
            gops = dsi.groupReadObjects(dsos, lockMode,readObjectOptions);

        if (gops != null) {
            StringBuffer sb = new StringBuffer("# Found broken ref(s) in : " + fmd.storeField + " : [");
            Set missing = new HashSet();
            for (int l = 0; l < gops.objectsNotFound.length; l++) {
                missing.add(new Long(gops.objectsNotFound[l]));
                sb.append(DatastoreLoid.asString(gops.objectsNotFound[l])).append(", ");
            }
            sb.append("]");
            sb.append(" on instance ").append(DatastoreLoid.asString(secObject.getLOID()));

            // Repair keeps only elements whose LOID was found; for [A, null, B] with B missing the
            // written array is [A], so null elements are dropped as well.
            if(repairedDso!=null){
                List intactOids = new ArrayList();
                for (int l = 0; l < dsos.length; l++) {
                    if(!missing.contains(new Long(loids[l]))){
                        intactOids.add(oidsToProces[l]);
                    }
                }
                OID[] toWriteOIDS = new OID[intactOids.size()];
                intactOids.toArray(toWriteOIDS);
                if(embedded) {
                    // An array field takes the OID array directly in the owner's repaired copy.
                    if(fmd.storeField instanceof VdsArrayField) {
                        repairedDso.writeObject(fmd.storeField.schemaField.getDatastoreSchemaField(owner.getDatastoreInfo()), toWriteOIDS);
                    } else {
                        // Other embedded collections are a sub-object held in the owner's field:
                        // its element list at application index 0 is replaced and the sub-object
                        // is stored into the repaired copy.
                        DatastoreSchemaField elementsField = ((UserSchemaClass) fmd.storeField.schemaField.getDomain()).getFieldByApplicationIndex(0).getDatastoreSchemaField(secObject.getDatastoreInfo());
                        DatastoreSchemaField collectionField = fmd.storeField.schemaField.getDatastoreSchemaField(owner.getDatastoreInfo());

                        DatastoreObject collectionFieldObject = (DatastoreObject) owner.readObject(collectionField);
                        collectionFieldObject.writeObject(elementsField, toWriteOIDS);
                        repairedDso.writeObject(collectionField, collectionFieldObject);
                    }
                }else {
                    // For a secondary collection the repaired copy is the secondary object itself,
                    // whose element list is at application index 0.
                    DatastoreSchemaField field = ((UserSchemaClass) fmd.storeField.schemaField.getDomain()).getFieldByApplicationIndex(0).getDatastoreSchemaField(secObject.getDatastoreInfo());
                    repairedDso.writeObject(field, toWriteOIDS);
                }
                fieldRepaired=true;
            } else {
                System.out.println(sb.toString());
                // Check mode prints the collected LOIDs and records the owner, not the secondary
                // object, as broken.
                brokenDso.add(owner);
            }
        }
        // Every placeholder created for the group read is released, found or not.
        for (int i = 0; i < dsos.length; i++) {
            DatastoreObject dso = dsos[i];
            dso.release();
        }
        return fieldRepaired;
    }


    /**
     * Will try to obtain a wLock on the instance
     * @param owner
     * @param dsi
     * @return
     */
    private boolean getWriteLock(DatastoreObject owner, DatastoreManager dsi) {
        try {
            // An object already write-locked in this transaction is not locked again.
            if(owner.getLockMode()!=DataStoreLockMode.WLOCK)
            {
                // TODO maybe we should timeout exception?
                dsi.lockObject(owner,DataStoreLockMode.WLOCK, (short) 2);
            }
            // Success only means lockObject returned without a DatastoreException; any such
            // exception is reported as failure so the caller can skip the repair.
            return true;
        } catch (DatastoreException e) {
           return false;
        }
    }


    private static ClassMetaData getClassMetaData(DatastoreObject dso) {
        // Metadata is found through the user schema class that the model attached to the object's
        // stored schema class.
        UserSchemaClass us = dso.getSchemaClass().getUserSchemaClass();
        return (ClassMetaData) us.getUserObject();
    }

    private static Properties loadProperties(String propertiesFileName, ClassLoader cl) throws IOException {
        Properties p = new Properties();
        // check if properties file exists in current directory
        File file = new File(propertiesFileName);
        String fileName = propertiesFileName;
        if (file.exists()) {
            fileName = file.getAbsolutePath();

            try (InputStream in = new FileInputStream(propertiesFileName)) {
                p.load(in);
            }
        } else {
            InputStream is = cl.getResourceAsStream(propertiesFileName);
            if (is == null) {
                // The error message lists every entry of java.class.path on its own line to show
                // where the resource was searched for.
                throw new RuntimeException(propertiesFileName + " not available in current classpath\r\n"
                        + splitString(System.getProperty("java.class.path"), File.pathSeparator));
            }
            try (is) {
                p.load(is);
            }
        }

        // System properties are applied last so they take precedence over values from the file.
        overrideBySystemProperty(p);
        return p;
    }

    /**
     * By convention -Dkey=value would overwrite the 'key' in properties file
     */
    private static void overrideBySystemProperty(Properties p) {
        Enumeration names = p.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            // Only keys already present in the file can be overridden; system properties with
            // other names are ignored.
            if (key == null || key.trim().length() == 0)
                continue;
            if (System.getProperty(key) != null) {
                p.setProperty(key, System.getProperty(key));
            }
        }
    }

    private static String splitString(String s, String separator) {
        // The separator is used as a regular expression by String.split; the result is one entry
        // per line, each ending in CRLF.
        String[] parts = s.split(separator);
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            tmp.append(parts[i]).append("\r\n");
        }
        return tmp.toString();
    }

    public void run(CommandLineParser clp) throws Exception {

        // classloader goes first
        if (clp.getFlag(ARG_CP).isSet()) {
            setClassLoader(clp.getFlag(ARG_CP).getValue());
        }
        String propertiesFileName =  clp.getFlag(ARG_PROPS).getValue();
        Properties pConfig = loadProperties(propertiesFileName, getClassLoader());

        ConfigParser parser = new ConfigParser();
        config = parser.parse(pConfig);
        // The include value is only stored here; it is resolved against the model in main once the
        // metadata exists.
        Flag incFlag = clp.getFlag(ARG_INCLUDE);
        if (incFlag != null) {
            includesString = incFlag.getValue();
        }
         Flag batchSizeFlag = clp.getFlag(ARG_BATCH_SIZE);
        if(batchSizeFlag.isSet()){
            // A value that is not a number fails with NumberFormatException; zero or negative
            // values are rejected below.
            bSize = Integer.parseInt(batchSizeFlag.getValue());
            if(bSize<=0) {
                throw new RuntimeException("The '"+ARG_BATCH_SIZE +"' param value must be greater than '0'");
            }
        }
        // The flag takes no value; being present on the command line is enough to switch map
        // pruning on.
        if(clp.isFlagPresent(ARG_REMOVE_KEY_VALUE_PAIRS_FOR_MISSING_MAP_VALUES)){
            removeBrokenMapValues=true;
        }
    }

    public static void main(String[] args) {
        CommandLineParser clp = new CommandLineParser();
        // Each Flag gets its command line names, settings passed through to CommandLineParser, a
        // default value and a help text.
        Flag[] flags = {
                new Flag(
                        new String[]{"-n"},
                        true, 2, false, null,
                        null,
                        "Run without fixing the data"
                ),
                new Flag(
                        new String[]{"-cp", ARG_CP},
                        true, Flag.VALUE, false, null,
                        null,
                        "Specifies classpath to load domain classes"
                ),
                new Flag(
                        new String[]{"-p", ARG_PROPS}, // cmdline name
                        false, Flag.VALUE, true, null,
                        "bralevo.properties", // default value
                        "Specifies jdo configuration file"
                ),
                new Flag(
                        new String[]{"-i", ARG_INCLUDE}, // cmdline name
                        true, Flag.VALUE, true, null,
                        null, // default value
                        "Specifies classes to include in the process list"
                ),
                new Flag(
                        new String[]{"-h", "-?", "-help"}, // cmdline name
                        true, 2, false, null,
                        null, // default value
                        "Prints this help message"
                ),
                new Flag(
                        new String[]{"-b", ARG_BATCH_SIZE}, // cmdline name
                        true, Flag.VALUE, false, null,
                        null, // default value
                        "The amount of instance of a specific type to process in a tx."
                ),
                new Flag(
                        new String[]{"-r", ARG_REMOVE_KEY_VALUE_PAIRS_FOR_MISSING_MAP_VALUES}, // cmdline name
                        true, 2, false, null,
                        null, // default value
                        "Specifies if key/value pairs for missing map values should be removed."
                )

        };
        clp.setFlags(flags);
        clp.setIgnoreCase(true);
        clp.setUsageCommand("Usage: " + FixBrokenRefs.class.getName() + " [options]");
        clp.setMinimumParamaterCount(1);
        clp.parse(args);
        // determine read-only mode
        boolean readOnly = false;
        // Read-only mode is chosen by looking for -n among the parsed parameters.
        if (clp.getParameters().contains("-n")) {
            readOnly = true;
        }

        try {
            FixBrokenRefs fb = new FixBrokenRefs();
            fb.run(clp);
            // The factory is built from the parsed configuration and the user class loader, with
            // full init turned off and the connection factory properties ignored.
            StorageManagerFactoryBuilder b = new StorageManagerFactoryBuilder();
            b.setConfig(fb.config);
            b.setLoader(fb.getClassLoader());
            b.setFullInit(false);
            b.setIgnoreConFactoryProperties(true);
            VdsStorageManagerFactory smf = (VdsStorageManagerFactory)
                    b.createStorageManagerFactory().getInnerStorageManagerFactory();
            ModelMetaData jmd = smf.getModelMetaData();
            UserSchemaModel userModel = (UserSchemaModel) jmd.vdsModel;
            // A single connection serves the whole run; processBatch reuses its transaction or
            // begins a new one for each batch.
            DatastoreManager dm = smf.getPool().getConnection();
            if(!dm.isTransactionActive())
            {
                dm.beginTransaction();
            }
            try {

                SchemaEditor schemaEditor = dm.getSchemaEditor();
                // The user schema model is defined through the connection's schema editor before
                // any class is queried.
                schemaEditor.define(userModel,false,0);
                if (fb.includesString != null) {
                    // Include names are resolved only now that the model metadata exists; an
                    // unknown class or field ends the run through the catch below.
                    fb.includes = parseClassNames(fb.includesString, jmd);
                }else {
                    // An empty map means every class and field of the model is checked.
                    fb.includes = new HashMap();
                }
                fb.checkAndRepairClasses(userModel, readOnly,dm);
            }finally {
                // The connection is closed even when checking or repairing throws.
                dm.close();
            }

        } catch (Exception e) {
            // Any failure is printed to standard output and the process exits with status 1.
            e.printStackTrace(System.out);
            System.exit(1);
        }

    }

}
