package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.Transcriber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>UserSchemaField</code> represents a field in a schema ({@link UserSchema}) that is defined by a user.
 *
 * <br><br>Each schema field is related (implements a link) to its corresponding <code>DatastoreSchemaField</code>
 * which represents the field in a datastore. A <code>SchemaField</code> may
 * be linked to more than one <code>DatastoreSchemaField</code>, one for every open
 * {@link com.bralevo.odbms.DatastoreConnection}.
 */
public final class UserSchemaField extends AbstractSchemaField implements SchemaField {

    /** Class logger used for the schema model related events. */
    private static final Logger LOGGER = PackageHelper.getLogger();

    /** Used as Logger name and while creating log messages */
    private static final String LOGNAME = UserSchemaField.class.getName();

    /**
     * Indexed by DatastoreInfo.getConnectionIndex(), one slot per connection, null until
     * resolve(DatastoreInfo, DatastoreSchemaField) records a field. The table starts with one slot
     * and only ever grows.
     */
    private DatastoreSchemaField[] connectionIndex2datastoreSchemaField = new DatastoreSchemaField[1];

    /**
     * Bare instance that duplicate fills in field by field.
     */
    UserSchemaField() {
    }

    UserSchemaField(String name, SchemaClass domain, int cardinality) {
        super(name, domain, cardinality);
    }

    /**
     * Returns the user schema class to which this field is being added.
     *
     * @return the <code>UserSchemaClass</code> this field belongs to
     */
    public final UserSchemaClass getDeclaringSchemaClass() {
        return (UserSchemaClass)getDeclaringClass();
    }

    /**
     * Creates the synthetic field of the indicated type.
     *
     * @param type the synthetic field type, from 1 to 4
     * @return the synthetic field just created
     */
    public UserSchemaField addSyntheticField(int type) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSyntheticField", new Integer
                (type)); //NOI18N
        }
        // Four slots, one per synthetic type: type n goes to slot n - 1. The slot order must match
        // setSyntheticField: 0 "#null", 1 "#class", 2 "#nulls", 3 "#bytes".
        if (_syntheticFields == null) {
            _syntheticFields = new AbstractSchemaField[MAX_NUM_SYNTHETIC_FIELDS];
        }
        // type must be 1 to 4. Any other value adds nothing, and the final return then reads
        // outside the four slots and throws ArrayIndexOutOfBoundsException.
        switch (type) {
                case 1:
                    // Only this type gets cardinality 1 and an initial value; the other three are
                    // created with cardinality -1.
                    _syntheticFields[type - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, type),
                        PrimitiveSchemaClass.O_BOOL, 1);
                    // Each synthetic field is also added to the declaring class as a field of its
                    // own.
                    _class.addField(_syntheticFields[type - 1]);
                    ((UserSchemaField) _syntheticFields[type - 1])
                        .setInitialValue(new byte[]{1});
                    break;
                case 2:
                    _syntheticFields[type - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, type),
                        PrimitiveSchemaClass.CHAR, -1);
                    _class.addField(_syntheticFields[type - 1]);
                    break;
                case 3:
                    _syntheticFields[type - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, type),
                        PrimitiveSchemaClass.O_BOOL, -1);
                    _class.addField(_syntheticFields[type - 1]);
                    break;
                case 4:
                    _syntheticFields[type - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, type),
                        PrimitiveSchemaClass.O_1B, -1);
                    _class.addField(_syntheticFields[type - 1]);
                    break;
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSyntheticField"); //NOI18N
        }
        return (UserSchemaField)_syntheticFields[type - 1];
    }

    /**
     * Adds a copy of a field as an aggregate field of this field.
     * The copy is named <i>{@code <this.name>.<field.name>}</i>.
     * Synthetic, aggregate and timestamp fields are ignored.
     *
     * @param field user attribute
     * @see #addSyntheticField(int)
     */
    public void addAggregateField(UserSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addAggregateField", field); //NOI18N
        }
        // A field of any of these kinds is ignored without notice and nothing is added.
        if (!field.isSyntheticField() && !field.isAggregateField() &&
            !field.isTimestampField()) {
            // The copy's name takes this field's name and a dot as prefix, e.g. "city" under
            // "addr" becomes "addr.city". Its synthetic and nested aggregate copies get the same
            // prefix. Passing false makes the copy its own base field.
            UserSchemaField duplicate = field.duplicate(_name + AGGREGATE_MARKER, false);
            if (_aggregateFields == null) {
                _aggregateFields = new ArrayList();
            }
            _aggregateFields.add(duplicate);

            // the synthetic fields of the copy are aggregated as well
            if (duplicate._syntheticFields != null) {
                for (int i = 0; i < duplicate._syntheticFields.length; ++i) {
                    if (duplicate._syntheticFields[i] != null) {
                        _aggregateFields.add(
                            duplicate._syntheticFields[i]
                        );
                    }
                }
            }

            // The copy's nested aggregates move up into this field's list, so the list holds every
            // level flat. The array snapshot is taken before the clear, and the clear leaves the
            // copy with an empty list.
            List aggrFields = duplicate._aggregateFields != null ?
                duplicate._aggregateFields : new ArrayList();
            UserSchemaField[] af = (UserSchemaField[])aggrFields.
                toArray(new UserSchemaField[aggrFields.size()]);
            aggrFields.clear();
            // The copy and every non-synthetic nested copy join the declaring class and all its
            // subclasses. Synthetic copies are only listed in _aggregateFields.
            _class.addField(duplicate);
            UserSchemaClass.addFieldToSubClasses((UserSchemaClass)_class,
                duplicate);
            for (int i = 0; i < af.length; i++) {
                _aggregateFields.add(af[i]);
                if (!af[i].isSyntheticField()) {
                    _class.addField(af[i]);
                    UserSchemaClass.addFieldToSubClasses((UserSchemaClass)_class,
                        af[i]);
                }
            }

        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addAggregateField"); //NOI18N
        }
    }

    /**
     * Sets the transcriber for this field.
     *
     * @param transcriber the <code>Transcriber</code> to set
     * @return this field for method invocation chaining
     */
    public UserSchemaField setTranscriber(Transcriber transcriber) {
        _transcriber = transcriber;
        return this;
    }

    /**
     * Sets the auxiliary information for this field.
     *
     * @param auxiliaryInfo additional information for a field
     * @return this instance for method invocation chaining
     */
    public final UserSchemaField setAuxiliaryInfo(String auxiliaryInfo) {
        _auxiliaryInfo = auxiliaryInfo;
        return this;
    }

    /**
     * Sets the <i>id</i> of a datastore object containing the auxiliary data
     * for this field.
     *
     * @param oid <i>id</i> of a datastore object
     * @return this instance for method invocation chaining
     */
    public final UserSchemaField setAuxiliaryObject(long oid) {
        _auxiliaryObject = oid;
        return this;
    }

    /**
     * Sets the array of bytes to be used as the initial value for this field.
     *
     * @param value array of bytes representing the initial value
     * @return this instance for method invocation chaining
     */
    public final UserSchemaField setInitialValue(byte[] value) {
        internalSetInitialValue(value);
        return this;
    }

    /**
     * Finds the field in a datastore corresponding to this UserSchemaField.
     *
     * @param dm     the <code>DatastoreManager</code> of a datastore corresponding
     *               to the datastore field by resolving
     * @param dbinfo the information about the database to search
     * @return the corresponding <code>DatastoreSchemaField</code>
     */
    public DatastoreSchemaField resolve(DatastoreManager dm, DatastoreInfo dbinfo) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "resolve");
        }
        // The datastore class is looked up by the declaring class name and the field by qualified
        // name; either miss throws a logged ModelException. The result is not stored in the
        // per-connection table.
        DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_class._name, dbinfo);
        if (cls == null) {
            throw PackageHelper.logException(
                LOGNAME,
                "resolve",
                new ModelException("CLASS_NOT_FOUND", new Object[]{_class._name}));
        } else {
            DatastoreSchemaField field = cls.getField(getQualifiedName());
            if (field == null) {
                throw PackageHelper.logException(
                    LOGNAME,
                    "resolve",
                    new ModelException("FIELD_NOT_FOUND", new Object[]{_name}));
            } else {
                if (LOGGING) {
                    LOGGER.exiting(LOGNAME, "resolve", cls);
                }
                return field;
            }
        }
    }

    /**
     * Returns the string representation of this field.
     *
     * @return the string representation of this field
     */
    public String toString() {
        // A field without a qualified name shows its simple name.
        return (_qualifiedName == null) ? _name : _qualifiedName;
    }


    /**
     * Used to compare this field with the supplied object.
     *
     * @param o the object to test
     * @return <b>true</b> if <i>o</i> is a <code>UserSchemaField</code> instance
     * and has the same qualified name
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof UserSchemaField) {
            // Only the qualified name is compared; declaring class and domain play no part.
            return getQualifiedName().equals(
                ((UserSchemaField) o).getQualifiedName());
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Hashes the simple name only, so fields that share a simple name land in the same bucket
        // even when their qualified names differ.
        return _name.hashCode();
    }

    /**
     * Creates a new instance of <code>UserSchemaField</code> and sets to it all
     * the attributes of this field.
     *
     * @param prefix      the name prefix added to the field name
     * @param inheritBase <b>true</b> to copy the reference to the base field,
     *                    <b>false</b> to set the base field to the newly created field
     * @return the newly created <code>UserSchemaField</code>
     */
    UserSchemaField duplicate(String prefix, boolean inheritBase) {
        // The copy has no declaring class until the caller adds it to one, as addAggregateField
        // does.
        UserSchemaField nef = new UserSchemaField();
        nef.setName((prefix != null) ? prefix + _name : _name);
        nef._class = null;
        nef._domain = _domain;
        // false makes the copy its own base field; true keeps the original's base field.
        nef._baseField = inheritBase ? getBaseField() : nef;
        nef._cardinality = _cardinality;
        nef._storageLength = _storageLength;
        nef._memoryLength = _memoryLength;
        // The initial value array and the transcriber are shared with the original, not cloned.
        nef._initialValue = _initialValue;
        nef._auxiliaryInfo = _auxiliaryInfo;
        nef._auxiliaryObject = _auxiliaryObject;
        nef._nullValueTreatment = _nullValueTreatment;
        nef._transcriber = _transcriber;
        nef._isAtomic = _isAtomic;

        // Synthetic copies keep their slot index and get the same prefix and base-field rule. The
        // slot array is created only if the original has at least one synthetic field.
        if (_syntheticFields != null) {
            for (int i = 0; i < _syntheticFields.length; i++) {
                if (_syntheticFields[i] != null) {
                    if (nef._syntheticFields == null) {
                        nef._syntheticFields =
                            new AbstractSchemaField[MAX_NUM_SYNTHETIC_FIELDS];
                    }
                    nef._syntheticFields[i] =
                        ((UserSchemaField) _syntheticFields[i]).duplicate(prefix, inheritBase);
                }
            }
        }

        // aggregate fields are copied; their synthetic fields come with the copies
        if (_aggregateFields != null) {
            // Synthetic entries of the original list are skipped. Each duplicated aggregate
            // appends its own synthetic copies right after itself, which keeps the order and lists
            // none of them twice.
            for (Iterator iter = _aggregateFields.iterator(); iter.hasNext();) {
                UserSchemaField usf = (UserSchemaField) iter.next();
                if (!usf.isSyntheticField()) {
                    UserSchemaField aggregate =
                        usf.duplicate(prefix, inheritBase);

                    if (nef._aggregateFields == null) {
                        nef._aggregateFields = new ArrayList();
                    }
                    nef._aggregateFields.add(aggregate);

                    if (aggregate._syntheticFields != null) {
                        for (int i = 0; i < aggregate._syntheticFields.length; ++i) {
                            if (aggregate._syntheticFields[i] != null) {
                                nef._aggregateFields.add(aggregate._syntheticFields[i]);
                            }
                        }
                    }
                }


            }
        }

        return nef;

    }

    /**
     * Sets the specified synthetic field to this field's synthetic fields array.
     *
     * @param field synthetic <code>UserSchemaField</code>
     */
    void setSyntheticField(UserSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setSyntheticField", field); //NOI18N
        }
        // The name must contain '#'. The qualifier runs from the first '#' to the end, e.g.
        // "x#nulls" gives "#nulls". Without a '#', substring(-1) throws
        // StringIndexOutOfBoundsException.
        int n = field.getName().indexOf(SYNTHETIC_MARKER);
        String qualifier = field.getName().substring(n);
        if (_syntheticFields == null) _syntheticFields = new AbstractSchemaField[MAX_NUM_SYNTHETIC_FIELDS];
        // These slots match addSyntheticField, where type n fills slot n - 1. An unknown qualifier
        // changes no slot, though the array is still created.
        if (qualifier.equals(NULL_SYNTHETIC_FIELD_NAME)) {
            _syntheticFields[0] = field;
        } else if (qualifier.equals(NULL_ELEMENTS_SYNTHETIC_FIELD_NAME)) {
            _syntheticFields[2] = field;
        } else if (qualifier.equals(CLASS_SYNTHETIC_FIELD_NAME)) {
            _syntheticFields[1] = field;
        } else if (qualifier.equals(BYTES_SYNTHETIC_FIELD_NAME)) {
            _syntheticFields[3] = field;
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setSyntheticField"); //NOI18N
        }
    }

    /**
     * Adds the specified field to this field's aggregate fields.
     *
     * @param field aggregate <code>UserSchemaField</code>
     */
    void setAggregateField(UserSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setAggregateField", field); //NOI18N
        }
        if (_aggregateFields == null) _aggregateFields = new ArrayList();
        // Appended as given, with no check for a field already in the list.
        _aggregateFields.add(field);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setAggregateField"); //NOI18N
        }
    }


    public void resolve(DatastoreInfo dbinfo, DatastoreSchemaField dsf) {
        // Grows to exactly connection index + 1 and keeps earlier entries, e.g. length 1 and index
        // 3 give length 4. An existing entry for the same index is overwritten.
        if (dbinfo.getConnectionIndex() >= connectionIndex2datastoreSchemaField.length) {
            DatastoreSchemaField[] newVals = new DatastoreSchemaField[dbinfo.getConnectionIndex() + 1];
            System.arraycopy(connectionIndex2datastoreSchemaField, 0, newVals, 0, connectionIndex2datastoreSchemaField.length);
            connectionIndex2datastoreSchemaField = newVals;
        }
        connectionIndex2datastoreSchemaField[dbinfo.getConnectionIndex()] = dsf;
    }

    public boolean isResolved(DatastoreInfo dbinfo) {
        // An index past the table was never resolved, so the answer is false rather than an
        // exception.
        if (dbinfo.getConnectionIndex() >= connectionIndex2datastoreSchemaField.length) {
            return false;
        }
        return connectionIndex2datastoreSchemaField[dbinfo.getConnectionIndex()] != null;
    }

    public DatastoreSchemaField getDatastoreSchemaField(DatastoreInfo dbinfo) {
        // No bounds check, unlike isResolved. An index past the table throws
        // ArrayIndexOutOfBoundsException, and an unresolved index inside it returns null, so call
        // isResolved first.
        return connectionIndex2datastoreSchemaField[dbinfo.getConnectionIndex()];
    }


}
