/*
 * Checks that a datastore schema class and a user schema class describe the same structure and,
 * only when they do, applies the user field resolution to the datastore fields. The public
 * synchronize() runs a recursive comparison over the class, its superclasses, its fields with
 * their base, synthetic and aggregate fields, and the class indexes. Every difference goes into
 * one shared mismatch collection. The private synchronize walk runs only if the top-level
 * comparison succeeded. A shared set of already compared datastore classes and fields stops
 * repeated or cyclic visits, and the constructor links the two classes before any comparison runs.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class synchronizes a user schema class with a Schema class.
 */
final class UserSchemaSynchronizer {

    /**
     * Read once at class load; every logging call below is guarded by it, so the argument arrays
     * and boxed values for the logger are only built when logging is on.
     */
    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = UserSchemaSynchronizer.class.getName();
    
    /** The Schema class. */
    private final DatastoreSchemaClassImpl _datastoreClass;
    
    /** The user Schema class. */
    private final UserSchemaClass _userClass;
    
    /**
     * Datastore classes and fields already visited by compare; a second visit returns true without
     * recording anything, which ends cycles through superclasses or base fields. It is never
     * cleared, so it lives as long as this synchronizer.
     */
    private final Set _comparedSet = new HashSet();
    
    /**
     * Collects every mismatch from all compare calls; synchronize() reports success exactly when
     * this is empty.
     */
    private final UserSchemaMismatchCollection _mismatches = new UserSchemaMismatchCollection();

    /**
     * Create an UserSchemaSynchronizer to synchronize a Schema class with a user
     * class. 
     */
    public UserSchemaSynchronizer(DatastoreSchemaClassImpl datastoreClass,
                                  UserSchemaClass userClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "UserSchemaSynchronizer", new Object[] {
                        datastoreClass, userClass
                    });
        }
        // Both references are kept for the public synchronize(), which starts the recursive
        // comparison from this pair.
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        // The link is made here, before and independent of any comparison, so the datastore class
        // points at the user class even if synchronize() later finds mismatches.
        _datastoreClass.setUserSchemaClass(userClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "UserSchemaSynchronizer");
        }
    }
    
    /**
     * Returns the live collection, not a copy, so it reflects everything recorded by all calls to
     * synchronize() so far.
     */
    public UserSchemaMismatchCollection getMismatches() {
        return _mismatches;
    }

    /**
     * Compare the datastore schema class with the user schema class and, if they
     * match, synchronize them. Returns true if no mismatches were found.
     */
    public boolean synchronize() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "synchronize");
        }
        // Field resolution is applied only when the whole tree compares equal. On a mismatch the
        // collection is filled and nothing is resolved. A second call finds the root already in
        // _comparedSet, so compare returns true and the synchronization walk runs again. The
        // returned value still counts mismatches recorded by earlier calls.
        if (compare(_datastoreClass, _userClass)) {
            synchronize(_datastoreClass, _userClass);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "synchronize", new Boolean(
                _mismatches.isEmpty()));
        }
        // The result comes from the collection rather than from compare, so mismatches recorded in
        // nested calls decide it too.
        return _mismatches.isEmpty();
    }

    /**
     * Synchronize a datastore class with a user schema class.
     */
    private void synchronize(DatastoreSchemaClassImpl datastoreClass, UserSchemaClass userClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "synchronize", new Object[] {
                        datastoreClass, userClass
                    });
        }
        if (LOGGING)
            LOGGER.log(Level.FINE, "Synchronizing superclasses");
        // Each datastore superclass is paired with the first user superclass of the same name and
        // synchronized recursively; superclasses with no name match are skipped here, since
        // compare has already reported them.
        Iterator iter = datastoreClass._superClasses.iterator();
        while (iter.hasNext()) {
            DatastoreSchemaClassImpl datastoreSuperClass = (DatastoreSchemaClassImpl)iter.next();
            boolean found = false;
            for (int i = 0; i < userClass._superClasses.size() && !found; i++) {
                UserSchemaClass userSuperClass = (UserSchemaClass)userClass._superClasses.get(i);
                if (equals(datastoreSuperClass._name, userSuperClass._name)) {
                    synchronize(datastoreSuperClass, userSuperClass);
                    found = true;
                }
            }
        }
        if (LOGGING)
            LOGGER.log(Level.FINE, "Synchronizing fields");
        // Every datastore field is visited here, including synthetic and aggregate ones that
        // compare skips at class level. The user counterpart is looked up by qualified name.
        iter = datastoreClass._fields.iterator();
        while (iter.hasNext()) {
            DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl)iter.next();
            UserSchemaField userField = userClass.getField(datastoreField.getQualifiedName());
            synchronize(datastoreField, userField);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "synchronize", 
                datastoreClass);
        }
    }

    /**
     * Resolves one user field against the datastore field and then shares its transcriber with the
     * datastore side.
     */
    private void synchronize(DatastoreSchemaFieldImpl datastoreField, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "synchronize", new Object[] {
                        datastoreField, userField
                    });
        }
        if (LOGGING)
            LOGGER.log(Level.FINE, "Synchronizing field [{0}]", userField);
            
        // The owning schema class of the datastore field must be a DatastoreSchemaClassImpl for
        // this cast; its schema model supplies the DatastoreInfo used for resolution.
        DatastoreInfo dbinfo = 
            ((DatastoreSchemaClassImpl)datastoreField.getSchemaClass()).getSchemaModel().getDatastoreInfo();
        // Resolution happens first so that the transcriber copied on the next line is the one the
        // user field holds after resolve has run.
        userField.resolve(dbinfo, datastoreField);
        // From here on the datastore field and the user field refer to the same transcriber
        // object.
        datastoreField._transcriber = userField._transcriber;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "synchronize", datastoreField);
        }
    }

    /**
     * Compare a Schema class and a user class, recording every mismatch found.
     */
    private boolean compare(DatastoreSchemaClassImpl datastoreClass, UserSchemaClass userClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "compare", new Object[] {datastoreClass, userClass});
        }
        boolean result = true;
        // Two nulls, or a class already compared, count as a match. Exactly one null yields false
        // without adding a mismatch entry.
        if (!_comparedSet.contains(datastoreClass) && !(datastoreClass == null && userClass == null)) {
            if (datastoreClass == null || userClass == null) {
                result = false;
            } else {
                if (LOGGING)
                    LOGGER.log(Level.FINE, "Comparing classes");
                // Marked before descending into superclasses and fields so that a cycle back to
                // this class returns true instead of recursing forever.
                _comparedSet.add(datastoreClass);
                if (!equals(datastoreClass._name, userClass._name)) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.NAME_MISMATCH,
                        datastoreClass, userClass, new Object[] {datastoreClass._name, userClass._name}));
                }

                // The datastore class must have the DEFINED_CLASS_FLAG bit set in its status; the
                // user class status is not consulted for this check.
                if ((datastoreClass.getStatus() & DatastoreSchemaClassImpl.DEFINED_CLASS_FLAG) == 0) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.STATUS_MISMATCH,
                        datastoreClass, userClass, new Object[]{
                            new Integer(datastoreClass.getStatus()),
                            new Integer(DatastoreSchemaClassImpl.DEFINED_CLASS_FLAG)}));
                }

                if (!equals(datastoreClass._auxiliaryInfo, userClass._auxiliaryInfo)) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.AUXINFO_MISMATCH,
                        datastoreClass, userClass, 
                        new Object[] {
                            datastoreClass._auxiliaryInfo, 
                            userClass._auxiliaryInfo
                        }));
                }

                // Both values are long, as the boxing below shows, so != compares numeric values.
                if (datastoreClass._auxiliaryObject != userClass._auxiliaryObject) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.AUXOBJ_MISMATCH,
                        datastoreClass, userClass, new Object[] {
                                new Long(datastoreClass._auxiliaryObject),
                                new Long(userClass._auxiliaryObject)}));
                }

                // Arrays.equals treats two null arrays as equal and one null array as different.
                if (!Arrays.equals(datastoreClass._defaultValue, userClass._defaultValue)) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.DEFVAL_MISMATCH,
                        datastoreClass, userClass, new Object[] {
                                datastoreClass._defaultValue,
                                userClass._defaultValue}));
                }

                if (datastoreClass._storageLength != userClass._storageLength) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.STORLEN_MISMATCH,
                        datastoreClass, userClass, new Object[] {
                                new Integer(datastoreClass._storageLength),
                                new Integer(userClass._storageLength)}));
                }

                if (LOGGING)
                    LOGGER.log(Level.FINE, "Comparing superclasses");
                // Superclasses are matched by name against a working copy of the user list; a
                // matched entry is removed so it cannot pair twice. For example, datastore supers
                // {A, B} and user supers {B, C}: A is reported as missing in the user class, B is
                // compared recursively, and C, left in the copy, is reported as missing in the
                // datastore class.
                Iterator iter = datastoreClass._superClasses.iterator();
                List superclasses = new ArrayList(userClass._superClasses);
                while (iter.hasNext()) {
                    DatastoreSchemaClassImpl datastoreSuperClass = (DatastoreSchemaClassImpl)iter.next();
                    boolean found = false;
                    for (int i = 0; i < superclasses.size() && !found; i++) {
                        UserSchemaClass userSuperClass = (UserSchemaClass)superclasses.get(i);
                        if (equals(datastoreSuperClass._name, userSuperClass._name)) {
                            superclasses.remove(i);
                            // A failed recursive comparison only sets the result here; the nested
                            // call has already recorded its own mismatches.
                            if (!compare(datastoreSuperClass, userSuperClass)) {
                                result = false;
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        result = false;
                        _mismatches.add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.USER_CLASS_MISSING_SUPERCLASS_MISMATCH,
                            datastoreClass, userClass, datastoreSuperClass));
                    }
                }
                // Whatever stays in the copy had no datastore superclass of the same name; each
                // gets its own mismatch.
                if (!superclasses.isEmpty()) {
                    for (int i = 0; i < superclasses.size(); i++) {
                        result = false;
                        _mismatches.add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH,
                            datastoreClass, userClass, superclasses.get(i)));
                    }
                }

                if (LOGGING)
                    LOGGER.log(Level.FINE, "Comparing fields");
                iter = datastoreClass._fields.iterator();
                // Working set of user fields not yet paired; datastore fields remove their match
                // from it, and whatever remains is a candidate for a datastore-missing mismatch.
                Set fields = new HashSet(userClass._fields);
                while (iter.hasNext()) {
                    DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl)iter.next();
                    // Synthetic and aggregate datastore fields are not compared here at class
                    // level; compare on their parent field handles them through its synthetic and
                    // aggregate checks.
                    if (!datastoreField.isSyntheticField() && 
                        !datastoreField.isAggregateField()) {
                        // Pairing uses the qualified name, not position, so field order in either
                        // class does not matter.
                        UserSchemaField userField = userClass.getField(datastoreField.getQualifiedName());
                        if (userField != null) {
                            fields.remove(userField);
                            if (!compare(datastoreField, userField)) {
                                result = false;
                            }
                        } else {
                            result = false;
                            _mismatches.add(new UserSchemaClassMismatch(
                                UserSchemaClassMismatch.USER_CLASS_MISSING_FIELD_MISMATCH,
                                datastoreClass, userClass, datastoreField));
                        }
                    }
                }
                if (!fields.isEmpty()) {
                    // Leftovers are reported by walking the user field list rather than the
                    // HashSet, so mismatches appear in the user class's field order. Synthetic and
                    // aggregate user fields are skipped, mirroring the datastore side.
                    ArrayList missingFields = new ArrayList(userClass._fields);
                    iter = missingFields.iterator();
                    while (iter.hasNext()) {
                        UserSchemaField userField = (UserSchemaField)iter.next();
                        if (fields.contains(userField) && 
                            !userField.isAggregateField() && 
                            !userField.isSyntheticField()) {
                            result = false;
                            _mismatches.add(new UserSchemaClassMismatch(
                                UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH,
                                datastoreClass, userClass, userField));
                        }
                    }
                }

                if (LOGGING)
                    LOGGER.log(Level.FINE, "Comparing indexes");
                // Indexes are compared last; compareIndexes records its own mismatches, and only
                // its boolean is folded in here.
                if (!compareIndexes(datastoreClass, userClass)) {
                    result = false;
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        }
        return result;
    }

    /**
     * Compare a Schema field and a user field.
     */
    private boolean compare(DatastoreSchemaFieldImpl datastoreField, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "compare", new Object[] {datastoreField, userField});
        }
        boolean result = true;
        // As for classes, two nulls or an already compared field count as a match, and exactly one
        // null yields false with nothing recorded.
        if (!_comparedSet.contains(datastoreField) && !(datastoreField == null && userField == null)) {
            if (datastoreField == null || userField == null) {
                result = false;
            } else {
                _comparedSet.add(datastoreField);

                if (!equals(datastoreField._name, userField._name)) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.NAME_MISMATCH,
                        datastoreField, userField, new Object[] {
                                datastoreField._name,
                                userField._name}));
                }

                // Fields with equal names still mismatch if they belong to differently named
                // classes.
                if (!equals(datastoreField._class._name, userField._class._name)) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.OWNING_CLASS_MISMATCH,
                        datastoreField, userField, new Object[] {
                                datastoreField._class._name,
                                userField._class._name}));
                }

                if (datastoreField._cardinality != userField._cardinality) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.REPFACTOR_MISMATCH,
                        datastoreField, userField, new Object[] {
                                new Integer(datastoreField._cardinality),
                                new Integer(userField._cardinality)}));
                }

                if (datastoreField._storageLength != userField._storageLength) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.STORLEN_MISMATCH,
                        datastoreField, userField, new Object[] {
                            new Integer(datastoreField._storageLength),
                            new Integer(userField._storageLength)}));
                }

                // The initial value is compared unless the datastore value is null and the field
                // name ends with NULL_SYNTHETIC_FIELD_NAME. Such a field with no datastore initial
                // value matches whatever the user field holds.
                if ((datastoreField._initialValue != null || !datastoreField._name.endsWith(AbstractSchemaField.NULL_SYNTHETIC_FIELD_NAME)) &&
                     !Arrays.equals(datastoreField._initialValue, userField._initialValue)) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.INITVAL_MISMATCH,
                        datastoreField, userField, new Object[] {
                            datastoreField._initialValue,
                            userField._initialValue}));
                }

                // The expected status is built only from the user field's inherited and atomic
                // properties; no other flag is set on the user side.
                int status = (userField.isInherited() ?
                              DatastoreSchemaFieldImpl.INHERITED_ATTRIBUTE_FLAG :
                              0);
                status |= (userField.isAtomic() ?
                           DatastoreSchemaFieldImpl.ATOMIC_ATTRIBUTE_FLAG :
                           0);
                // Only bits 8 to 15, under the 0xff00 mask, are compared. For example, a datastore
                // status of 0x0103 against an expected 0x0100 matches, because the low byte is
                // ignored.
                if ((datastoreField.getStatus() & 0xff00) != (status & 0xff00)) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.STATUS_MISMATCH,
                        datastoreField, userField, new Object[] {
                            new Integer(datastoreField.getStatus()),
                            new Integer(status)}));
                }
                
                // A CHAR-domain field with cardinality -1 or -2 counts as string-based for the
                // auxiliary-info rule below.
                boolean isStringBasedField = (datastoreField.getDomain() == PrimitiveSchemaClass.CHAR &&
                    ( datastoreField.getCardinality() == -1 ||
                      datastoreField.getCardinality() == -2 ));
                // For string-based fields whose datastore auxiliary info is null or empty,
                // auxiliary info is not compared at all, whatever the user side holds. Any other
                // field, including a string-based one with datastore info, must match exactly.
                if ((datastoreField._auxiliaryInfo == null || datastoreField._auxiliaryInfo.length() == 0 ) 
                    && isStringBasedField ) {
                    // string-based fields without datastore auxiliary info are not compared
                } else if (!equals(datastoreField._auxiliaryInfo, userField._auxiliaryInfo)) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.AUXINFO_MISMATCH,
                        datastoreField, userField, new Object[] {
                            datastoreField._auxiliaryInfo, userField._auxiliaryInfo}));
                }

                // Domains are compared by name only; both fields must have a non-null domain with
                // a non-null name here.
                if (!datastoreField._domain.getName().equals(userField._domain.getName())) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.DOMAIN_MISMATCH,
                        datastoreField, userField, new Object[] {
                                datastoreField._domain.getName(),
                                userField._domain.getName()}));
                }

                if (LOGGING)
                    LOGGER.log(Level.FINEST, "Comparing base field");
                // The base field is checked in three steps, and each step runs only if the one
                // before passed: its name, then its owning class name, then a recursive compare of
                // the pair. If a field is its own base field, it is already in _comparedSet and
                // the recursive call returns true.
                if (!datastoreField._baseField.getName().equals(
                    userField._baseField.getName())) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.ATTRID_MISMATCH,
                        datastoreField, userField, new Object[] {
                            datastoreField._baseField.getName(),
                            userField._baseField.getName()}));
                } else if (!datastoreField._baseField._class.getName().equals(
                    userField._baseField._class.getName())) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(
                        UserSchemaFieldMismatch.FIELD_INHERITANCE_MISMATCH,
                        datastoreField, userField, new Object[] {
                            datastoreField._baseField._class.getName(),
                            userField._baseField._class.getName()}));
                } else if (! compare((DatastoreSchemaFieldImpl)datastoreField._baseField,
                                     (UserSchemaField)userField._baseField) ) {
                    result = false;
                }

                if (LOGGING)
                    LOGGER.log(Level.FINEST, "Comparing synthetic fields");
                // A missing array on either side is treated as an array of
                // MAX_NUM_SYNTHETIC_FIELDS empty slots, so a side with no synthetic fields shows
                // up as empty slots, not as a null array.
                AbstractSchemaField[] dsSyntheticFields = 
                    (datastoreField._syntheticFields != null ?
                     datastoreField._syntheticFields : 
                     new AbstractSchemaField[AbstractSchemaField.MAX_NUM_SYNTHETIC_FIELDS]);
                AbstractSchemaField[] userSyntheticFields = 
                    (userField._syntheticFields != null ?
                     userField._syntheticFields : 
                     new AbstractSchemaField[AbstractSchemaField.MAX_NUM_SYNTHETIC_FIELDS]);
                // Slots are compared by position, and the loop length comes from the datastore
                // array, so the user array must be at least as long. Two empty slots are skipped;
                // one empty slot reports the other side's field as missing.
                for (int i = 0; i < dsSyntheticFields.length; i++) {
                    if (dsSyntheticFields[i] != null || userSyntheticFields[i] != null) {
                        if (dsSyntheticFields[i] == null && userSyntheticFields[i] != null) {
                            result = false;
                            _mismatches.add(new UserSchemaFieldMismatch(
                                UserSchemaFieldMismatch.DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                datastoreField, userField, userSyntheticFields[i]));
                        } else if (dsSyntheticFields[i] != null && userSyntheticFields[i] == null) {
                            result = false;
                            _mismatches.add(new UserSchemaFieldMismatch(
                                UserSchemaFieldMismatch.USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                datastoreField, userField, dsSyntheticFields[i]));
                        } else if (! compare((DatastoreSchemaFieldImpl)dsSyntheticFields[i], (UserSchemaField)userSyntheticFields[i])) {
                            result = false;
                            _mismatches.add(new UserSchemaFieldMismatch(
                                UserSchemaFieldMismatch.DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                datastoreField, userField, userSyntheticFields[i]));
                            _mismatches.add(new UserSchemaFieldMismatch(
                                UserSchemaFieldMismatch.USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                datastoreField, userField, dsSyntheticFields[i]));
                        }
                    }
                }

                if (LOGGING)
                    LOGGER.log(Level.FINEST, "Comparing aggregate fields");
                // Aggregate fields are matched by name against a working copy of the user list, as
                // superclasses are. A user entry, once matched, is removed, so two user aggregates
                // with the same name pair with two datastore aggregates, one each.
                List dsAggregateFields = 
                    (datastoreField._aggregateFields != null ? 
                     datastoreField._aggregateFields : 
                     new ArrayList());
                Iterator iter = dsAggregateFields.iterator();
                List fields = 
                    (userField._aggregateFields != null ?
                     new ArrayList(userField._aggregateFields) :
                     new ArrayList());
                while (iter.hasNext()) {
                    DatastoreSchemaFieldImpl datastoreAggregateField = (DatastoreSchemaFieldImpl)iter.next();
                    boolean found = false;
                    for (int i = 0; i < fields.size() && !found; i++) {
                        UserSchemaField userAggregateField = 
                            (UserSchemaField)fields.get(i);
                        if (equals(datastoreAggregateField._name, userAggregateField._name)) {
                            fields.remove(i);
                            if (!compare(datastoreAggregateField, userAggregateField)) {
                                result = false;
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        result = false;
                        _mismatches.add(new UserSchemaFieldMismatch(
                            UserSchemaFieldMismatch.USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH,
                            datastoreField, userField, datastoreAggregateField));
                    }
                }
                // User aggregates left unmatched have no datastore counterpart and are each
                // reported.
                if (!fields.isEmpty()) {
                    for (int i = 0; i < fields.size(); i++) {
                        result = false;
                        _mismatches.add(new UserSchemaFieldMismatch(
                            UserSchemaFieldMismatch.DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH,
                            datastoreField, userField, fields.get(i)));
                    }
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        }
        return result;
    }
    
    /**
     * Pairs each datastore index with a user index, then checks names. Each unmatched user index
     * and each unmatched datastore index is reported unless the datastore index is flagged as not
     * defined in the user model.
     */
    private boolean compareIndexes(DatastoreSchemaClassImpl datastoreClass, UserSchemaClass userClass) {
        boolean result = true;
        
        Collection datastoreIndexes = datastoreClass.getClassIndexes();
        // Working set of user indexes not yet paired; leftovers at the end are reported as missing
        // from the datastore.
        Set indexes = new HashSet(userClass.getClassIndexes());
        
        Iterator indexIter = datastoreIndexes.iterator();
        while (indexIter.hasNext()) {
            
            DatastoreSchemaIndex datastoreIndex = (DatastoreSchemaIndex)indexIter.next();
            
            boolean equal = false;
            UserSchemaIndex userIndex = null;
            
            // iterate to find the matching userIndex for this datastore index
            Iterator userIndexIterator = userClass.getClassIndexes().iterator();
            while (userIndexIterator.hasNext()) {
                UserSchemaIndex currentUserIndex = (UserSchemaIndex)userIndexIterator.next();
                // Structural equality is computed before the name test so that it stays available
                // after the loop; if the winner was found by name only, equal is false.
                equal = compare(datastoreIndex, currentUserIndex);
                boolean foundByName = false;
                // A datastore index without a name can only be paired structurally, because
                // foundByName stays false.
                if (datastoreIndex.getIndexName() != null) {
                    foundByName = datastoreIndex.getIndexName().equals(currentUserIndex.getIndexName());
                }
                if (equal || foundByName) {
                    userIndex = currentUserIndex;
                    break;
                }
            }
            
            if (userIndex != null) {
                indexes.remove(userIndex);
                // Name checks apply only when the user index is named. An unnamed user index can
                // only have been paired through structural equality, so it raises no mismatch.
                if (userIndex.getIndexName() != null) {
                    // A named user index paired with an unnamed datastore index can only have
                    // matched structurally; it is still reported as a name mismatch.
                    if (datastoreIndex.getIndexName() == null) {
                        // must have a datastore index name
                        result = false;
                        _mismatches.add(new UserSchemaClassMismatch(
                                                UserSchemaClassMismatch.INDEX_NAME_MISMATCH,
                                                datastoreClass,
                                                userClass,
                                                new Object[] {datastoreIndex, userIndex}));
                    } else {
                        
                        // check if the datastore index name equals the user one
                        if (!userIndex.getIndexName().equals(datastoreIndex.getIndexName())) {
                            // if index names do not match than expect an unexpected index name
                            result = false;
                            _mismatches.add(new UserSchemaClassMismatch(
                                                UserSchemaClassMismatch.INDEX_NAME_MISMATCH,
                                                datastoreClass,
                                                userClass,
                                                new Object[] {datastoreIndex, userIndex}));
                        } else if ( ! equal ) {
                            // datastore index name is the same but the datastore index has not the same properties, than expect difference
                            result = false;
                            _mismatches.add(new UserSchemaClassMismatch(
                                                UserSchemaClassMismatch.INDEX_MISMATCH,
                                                datastoreClass,
                                                userClass,
                                                new Object[] {datastoreIndex, userIndex}));
                        }
                    }
                }
            } else {
                // did not find a matching user index for this datastore index
                if (((DatastoreSchemaIndexImpl)datastoreIndex).isNotDefinedInUserSchemaModel()) {
                    continue;
                }
                
                result = false;
                // No user index matched by structure or name; the null second element marks the
                // missing user side.
                _mismatches.add(new UserSchemaClassMismatch(
                                        UserSchemaClassMismatch.INDEX_MISMATCH,
                                        datastoreClass,
                                        userClass,
                                        new Object[] {datastoreIndex, null}));
            }
        }
        
        // Each leftover user index is reported with a null datastore side, mirroring the entry
        // above.
        if (!indexes.isEmpty()) {
            // this means that there are more user schema indexes than intersected
            // with the datastore indexes
            result = false;
            Iterator missingIndexesIterator = indexes.iterator();
            while (missingIndexesIterator.hasNext()) {
                UserSchemaIndex userIndex = (UserSchemaIndex)missingIndexesIterator.next();
                _mismatches.add(new UserSchemaClassMismatch(
                                        UserSchemaClassMismatch.INDEX_MISMATCH,
                                        datastoreClass,
                                        userClass,
                                        new Object[] {null, userIndex}));
            }
        }
        
        return result;
    }
    
    /**
     * Two indexes are equal when type, indexed class name and number of indexed fields all match,
     * and their fields have equal qualified names position by position. Field order matters, so
     * indexes on (a, b) and (b, a) differ.
     */
    private boolean compare(DatastoreSchemaIndex datastoreIndex, UserSchemaIndex userIndex) {
        boolean result = datastoreIndex.getIndexType().equals(userIndex.getIndexType()) &&
                datastoreIndex.getIndexedSchemaClass().getName().equals(userIndex.getIndexedSchemaClass().getName()) &&
                datastoreIndex.getIndexedSchemaFields().size() == userIndex.getIndexedSchemaFields().size();
        
        if (result) {
            Iterator datastoreIterator = datastoreIndex.getIndexedSchemaFields().iterator();
            Iterator userIterator = userIndex.getIndexedSchemaFields().iterator();
            
            while (datastoreIterator.hasNext()) {
                SchemaField datastoreIndexField = (SchemaField)datastoreIterator.next();
                // The earlier size check guarantees the user iterator has an element for every
                // datastore one.
                SchemaField userIndexField = (SchemaField)userIterator.next();
                
                if (!datastoreIndexField.getQualifiedName().equals(userIndexField.getQualifiedName())) {
                    return false;
                }
            }
        }
        return result;
    }
    
    //======================================================================
    // Static methods
    //======================================================================
    
    /**
     * Check if 2 objects are equal.
     */
    static final boolean equals(Object lhs, Object rhs) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "equals", new Object[] { lhs, rhs });
        boolean result = (lhs == null ? rhs == null : lhs.equals(rhs));
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "equals", new Boolean(result));
        return result;
    }
    
    /**
     * Check if 2 long arrays are equal.
     */
    static final boolean equals(long[] lhs, long[] rhs) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "equals", new Object[] {
                        PackageHelper.asString(lhs), PackageHelper.asString(rhs)
                    });
        boolean result = ((lhs == null && rhs == null) ||
                          (lhs != null && rhs != null && Arrays.equals(lhs, rhs)));
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "equals", new Boolean(result));
        return result;
    }

}
