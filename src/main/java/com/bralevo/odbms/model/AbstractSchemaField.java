package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.Transcriber;

import java.util.List;

/**
 * The basic attributes and operations of a schema field.
 */
public abstract class AbstractSchemaField {

    // static
    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();

    /** Suffixes used to identify synthetic names. */
    protected static final String NULL_SYNTHETIC_FIELD_NAME = "#null";
    protected static final String NULL_ELEMENTS_SYNTHETIC_FIELD_NAME = "#nulls";
    protected static final String CLASS_SYNTHETIC_FIELD_NAME = "#class";
    protected static final String BYTES_SYNTHETIC_FIELD_NAME = "#bytes";

    /**
     * The four suffixes map to synthetic types 1 to 4. A synthetic array has one slot per type, at
     * index type - 1.
     */
    public static final int MAX_NUM_SYNTHETIC_FIELDS = 4;

    protected static final String TIMESTAMP_FIELD_NAME = "o_ts_timestamp";

    /** Marker used to identify synthetic names. */
    protected static final char SYNTHETIC_MARKER = '#';

    /** Marker used to identify aggregate names. */
    protected static final char AGGREGATE_MARKER = '.';

    /**
     * Example: class "Order" and field "items" give "Order::items".
     */
    protected static final String QUALIFIED_NAME_SEPARATOR = "::";

    /** Flags used to determine the type of a field. */
    protected static final int TIMESTAMP_FIELD_TYPE = (1 << 0);
    /**
     * The flags are bits and can combine; "a.b#null" is both aggregate and synthetic. The
     * timestamp flag is set only for the exact name o_ts_timestamp.
     */
    protected static final int SYNTHETIC_FIELD_TYPE = (1 << 1);
    protected static final int AGGREGATE_FIELD_TYPE = (1 << 2);

    protected String _name;
    protected String _qualifiedName;
    protected int _cardinality;
    protected int _storageLength;
    protected int _memoryLength;
    protected String _auxiliaryInfo;
    protected long _auxiliaryObject;
    protected byte[] _initialValue;
    protected boolean _isAtomic;
    protected int _fieldType;
    protected int _nullValueTreatment = 5;

    /** The defining class for this field. */
    protected AbstractSchemaClass _class;

    /** The SchemaClass domain of which this field is an instance. */
    protected SchemaClass _domain;

    /** This field's initial definition. */
    protected AbstractSchemaField _baseField;

    /** Synthetic fields that are used to maintain state for complex attributes. */
    protected AbstractSchemaField[] _syntheticFields;

    /** Aggregate fields that are used to represent logical fields i.e. complex attributes. */
    protected List _aggregateFields;

    /** The Transcriber that handles this field's values. */
    protected Transcriber _transcriber;

    private static final String LOGNAME = AbstractSchemaField.class.getName();

    protected AbstractSchemaField() {
    }

    /**
     * Construct a field with the given name to hold values of the specified domain.
     * @param name         The name of the field.
     * @param domain       The instance domain of the field.
     * @param cardinality  The cardinality of the field.
     */
    protected AbstractSchemaField(final String name, final SchemaClass domain, final int cardinality) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "AbstractSchemaField", new Object[]{name,domain,new Integer(cardinality)});
        }

        // setName derives the type flags, so the name alone decides timestamp, synthetic and
        // aggregate status.
        setName(name);
        _domain = domain;
        // A field is its own base until setBaseField is called, which makes isInherited false.
        _baseField = this;
        _cardinality = cardinality;
        // domain must not be null.
        _isAtomic = _domain.isPrimitive();

        // For storage, atomic fields take the domain storage length per element, associations take
        // 8 bytes per element, and a negative cardinality takes one 8-byte slot. Example: an
        // atomic domain of length 4 with cardinality 3 gives 12; cardinality 0 gives 0.
        if (_cardinality >= 0) {
            if (_isAtomic) {
                _storageLength = _domain.getStorageLength() * _cardinality;
            } else {
                _storageLength = 8 * _cardinality;
            }
        } else {
            _storageLength = 8;
        }

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Storage length for field is [{0}]", new Integer(_storageLength));
        }

        // In memory, atomic fields match their storage length, while associations take 4 bytes per
        // element, or 4 for a negative cardinality. Example: an association of cardinality 2
        // stores 16 bytes and holds 8 in memory.
        if (_cardinality >= 0) {
            if (_isAtomic) {
                _memoryLength = _storageLength;
            } else {
                _memoryLength = 4 * _cardinality;
            }
        } else {
            _memoryLength = 4;
        }

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Memory length for field is [{0}]", new Integer(_memoryLength));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "AbstractSchemaField");
        }
    }

    /** Get the name of the field. */
    public final String getName() {
        return _name;
    }

    /** Get the qualified name of the field. */
    public final String getQualifiedName() {
        // The qualified name is computed lazily and cached. setName, setBaseField and
        // setSchemaClass clear it, because it depends on the name and the declaring class. The
        // declaring class must be set by the first call.
        if (_qualifiedName == null) {
            _qualifiedName = getQualifiedName(getDeclaringClass().getName(), _name).intern();
        }
        return _qualifiedName;
    }

    /** Get the instance domain for the field. Even if the field holds a collection this gives the element domain. */
    public final SchemaClass getDomain() {
        return _domain;
    }

    /** Get the schema class that owns this field. */
    public final SchemaClass getSchemaClass() {
        return (SchemaClass) _class;
    }

    /** Get the cardinality of the field. */
    public final int getCardinality() {
        return _cardinality;
    }

    /** Get the length of the field data stored in the database. */
    public final int getStorageLength() {
        return _storageLength;
    }

    /** Get the value that is initially assigned to a managed state object when the field is created. */
    public final byte[] getInitialValue() {
        return _initialValue;
    }

    public final String getAuxiliaryInfo() {
        return _auxiliaryInfo;
    }

    public final long getAuxiliaryObject() {
        return _auxiliaryObject;
    }

    /** Get how null values are treated for this field. */
    public final int getNullValueTreatment() {
        return _nullValueTreatment;
    }

    /** Get the synthetic field of the given (1-based) type, or null if this field has no synthetic fields. */
    public final SchemaField getSyntheticField(final int type) {
        if (_syntheticFields == null) {
            return null;
        }
        // type must be 1 to 4; other values throw ArrayIndexOutOfBoundsException, and a valid slot
        // may still hold null.
        return (SchemaField) _syntheticFields[type - 1];
    }

    /** Get the aggregate fields of this aggregation. This field should be a logical field. */
    public final SchemaField[] getAggregateFields() {
        // This returns an empty array, never null, and each call builds a new array.
        if (_aggregateFields == null) {
            return new SchemaField[0];
        }

        return (SchemaField[]) _aggregateFields.toArray(new SchemaField[_aggregateFields.size()]);
    }

    /** Get the transcriber used by this field. */
    public final Transcriber getTranscriber() {
        return _transcriber;
    }

    public final boolean isAtomic() {
        return _isAtomic;
    }

    public final boolean isAssociation() {
        return !_isAtomic;
    }

    public final boolean isInherited() {
        // Only the no-argument constructor leaves the base field null, so it must be set before
        // this is asked.
        if (_baseField == null) {
            throw new AssertionError();
        }

        return (_baseField != this);
    }

    public final boolean isAggregation() {
        // This is true when the field owns aggregate parts; isAggregateField instead tests whether
        // the field's own name marks it as such a part.
        return ((_aggregateFields != null) && (_aggregateFields.size() > 0));
    }

    public final boolean isSyntheticField() {
        return ((_fieldType & SYNTHETIC_FIELD_TYPE) != 0);
    }

    public final boolean isAggregateField() {
        return ((_fieldType & AGGREGATE_FIELD_TYPE) != 0);
    }

    public final boolean isTimestampField() {
        return ((_fieldType & TIMESTAMP_FIELD_TYPE) != 0);
    }

    protected void setName(final String name) {
        _name = name;

        // The flags are rebuilt from scratch. name must not be null.
        _fieldType = 0;

        // determine the field type from the name
        if (isTimestampName(_name)) {
            _fieldType |= TIMESTAMP_FIELD_TYPE;
        }
        if (isSyntheticName(_name)) {
            _fieldType |= SYNTHETIC_FIELD_TYPE;
        }
        if (isAggregateName(_name)) {
            _fieldType |= AGGREGATE_FIELD_TYPE;
        }

        // clear qualified name so it is retrieved the next time it is used
        _qualifiedName = null;
    }

    protected void setDomain(final SchemaClass domain) {
        _domain = domain;
    }

    /** Get the initial definition of this field. If this field is not inherited then this method returns itself. */
    public final AbstractSchemaField getBaseField() {
        return _baseField;
    }

    /** Set the initial declaration of this field, and of its synthetic and aggregate fields. */
    protected void setBaseField(final AbstractSchemaField baseField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setBaseField", new Object[]{this,baseField});
        }

        _baseField = baseField;

        for (int i = 0; i < MAX_NUM_SYNTHETIC_FIELDS; i++) {
            // Each synthetic slot pairs with the same slot of the base field, and aggregates pair
            // by list position. The base must have a synthetic array wherever this field has
            // entries and at least as many aggregates, and aggregates must be
            // DatastoreSchemaFieldImpl.
            if ((_syntheticFields != null) && (_syntheticFields[i] != null)) {
                _syntheticFields[i].setBaseField(baseField._syntheticFields[i]);
            }
        }

        if (_aggregateFields != null) {
            for (int i = 0; i < _aggregateFields.size(); i++) {
                final DatastoreSchemaFieldImpl aggregate = (DatastoreSchemaFieldImpl) _aggregateFields.get(i);
                final DatastoreSchemaFieldImpl aggregateBaseField = (DatastoreSchemaFieldImpl) baseField._aggregateFields.get(i);

                aggregate.setBaseField(aggregateBaseField);
            }
        }

        // clear qualified name so it is retrieved the next time it is used
        _qualifiedName = null;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setBaseField");
        }
    }

    protected void setSchemaClass(final AbstractSchemaClass cls) {
        _class = cls;

        // clear qualified name so it is retrieved the next time it is used
        _qualifiedName = null;
    }

    public final int getMemoryLength() {
        return _memoryLength;
    }

    protected void setMemoryLength(final int length) {
        _memoryLength = length;
    }

    /** Set how null values are treated for this field. */
    public void setNullValueTreatment(final int flag) {
        _nullValueTreatment = flag;
    }

    protected final AbstractSchemaClass getDeclaringClass() {
        // The base field's class is used, so an inherited copy reports the class that first
        // declared it.
        return _baseField._class;
    }

    /** Get the name of the field which owns this synthetic field. */
    protected final String getQualifiedNameOfSyntheticOwner() {
        if (isSyntheticField()) {
            // Example: "items#nulls" declared in "Order" gives "Order::items".
            return getQualifiedName(getDeclaringClass().getName(), getNameOfSyntheticOwner(_name));
        } else {
            return null;
        }
    }

    /** Get the name of the field of which this field is an aggregate. */
    protected final String getQualifiedNameOfAggregateOwner() {
        if (isAggregateField()) {
            return getQualifiedName(getDeclaringClass().getName(), getNameOfAggregateOwner(_name));
        } else {
            return null;
        }
    }

    /** Get the synthetic suffix of a synthetic field name or null if the given name is not a synthetic name. */
    protected static String getSyntheticSuffix(final String name) {
        if (isSyntheticName(name)) {
            final int idx = name.indexOf(SYNTHETIC_MARKER);
            // The suffix runs from the first marker, so "items#nulls" gives "#nulls".
            return name.substring(idx);
        }
        return null;
    }
    
    /** Get the synthetic type for a synthetic field name or -1 if the given name is not a synthetic name. */
    protected static int getSyntheticType(final String name) {
        if (isSyntheticName(name)) {
            final String suffix = getSyntheticSuffix(name);
            // Suffixes are matched with equals, so "#null" and "#nulls" stay distinct. The numbers
            // agree with getNameForSyntheticField.
            if (suffix.equals(NULL_SYNTHETIC_FIELD_NAME)) {
                return 1;
            } else if (suffix.equals(NULL_ELEMENTS_SYNTHETIC_FIELD_NAME)) {
                return 3;
            } else if (suffix.equals(CLASS_SYNTHETIC_FIELD_NAME)) {
                return 2;
            } else if (suffix.equals(BYTES_SYNTHETIC_FIELD_NAME)) {
                return 4;
            }
        }
        return -1;
    }

    /** Get the aggregate field name or null if the given name is not an aggregate name. */
    protected static String getAggregateName(final String name) {
        if (isAggregateName(name)) {
            final int idx = name.indexOf(AGGREGATE_MARKER);
            // This takes everything after the first '.', so "addr.city" gives "city" and "a.b.c"
            // gives "b.c".
            return name.substring(idx + 1);
        }
        return null;
    }
    
    /** Get the qualified field name for the class and field names. */
    protected static String getQualifiedName(final String className, final String fieldName) {
        return className + QUALIFIED_NAME_SEPARATOR + fieldName;
    }

    protected static String getNameOfAggregateOwner(final String name) {
        if (isAggregateName(name)) {
            final int idx = name.indexOf(AGGREGATE_MARKER);
            // This takes everything before the first '.', so "a.b.c" gives "a".
            return name.substring(0, idx);
        }
        return null;
    }

    protected static String getNameOfSyntheticOwner(final String name) {
        if (isSyntheticName(name)) {
            final int idx = name.indexOf(SYNTHETIC_MARKER);
            return name.substring(0, idx);
        }
        return null;
    }
    
    protected static boolean isTimestampName(final String name) {
        if (name.equals(TIMESTAMP_FIELD_NAME)) {
            return true;
        }
        return false;
    }

    /** Get whether the given name is an aggregate name. */
    protected static boolean isAggregateName(final String name) {
        if (name.indexOf(AGGREGATE_MARKER) != -1) {
            return true;
        }
        return false;
    }

    /** Get whether the given name is a synthetic name. */
    protected static boolean isSyntheticName(final String name) {
        if (name.indexOf(SYNTHETIC_MARKER) != -1) {
            return true;
        }
        return false;
    }

    /** Get the name of the field for the aggregate field under which it is stored in the schema. */
    protected static String getNameForAggregateField(final String owningFieldName, final String aggregateFieldName) {
        return owningFieldName + AGGREGATE_MARKER + aggregateFieldName;
    }

    /** Get the name of a synthetic field under which it is stored in the schema. */
    protected static String getNameForSyntheticField(final String owningFieldName, final int type) {
        final String name;

        switch (type) {
            case 1:
                name = owningFieldName + NULL_SYNTHETIC_FIELD_NAME;
                break;
            case 2:
                name = owningFieldName + CLASS_SYNTHETIC_FIELD_NAME;
                break;
            case 3:
                name = owningFieldName + NULL_ELEMENTS_SYNTHETIC_FIELD_NAME;
                break;
            case 4:
                name = owningFieldName + BYTES_SYNTHETIC_FIELD_NAME;
                break;
            // Types outside 1 to 4 give null.
            default:
                return null;
        }

        return name;
    }

    // shared instance for the initial value {1}
    private static final byte[] ONE = new byte[]{1};

    protected void internalSetInitialValue(byte val[]) {
        if (val == null) {
            _initialValue = val;
        } else if (val.length == 1 && val[0] == ONE[0]) {
            _initialValue = ONE;
        } else {
            _initialValue = val;
        }
    }

}
