package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The abstract aspects of a schema component.
 */
public abstract class AbstractSchemaClass {

    // static
    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = AbstractSchemaClass.class.getName();

    /** The super classes of this class. */
    protected final List _superClasses = new ArrayList();

    /** The fields of this class. */
    protected final List _fields = new ArrayList();

    /** Map of this class's fields mapped by qualified field name. */
    protected final Map _fieldMap = new HashMap();

    protected String _name;
    protected int _storageLength;
    protected int _memoryLength;
    protected byte[] _defaultValue;
    protected String _auxiliaryInfo;
    protected long _auxiliaryObject;
    protected AbstractSchemaField _timestampField;

    /** The maximum length of any hierarchy from this class to the root. */
    private int _cachedInheritanceDepth = 0;

    public final String getName() {
        return _name;
    }

    public final byte[] getDefaultValue() {
        return _defaultValue;
    }

    public final int getStorageLength() {
        return _storageLength;
    }

    public final String getAuxiliaryInfo() {
        return _auxiliaryInfo;
    }

    public final long getAuxiliaryObject() {
        return _auxiliaryObject;
    }

    public final boolean isPrimitive() {
        return false;
    }

    public final int getMemoryLength() {
        return _memoryLength;
    }

    /**
     * Get the maximum number of levels from this class to the root.
     * A class without super classes has a depth of 1. The result is cached.
     */
    public int getInheritanceDepth() {
        // A depth of 0 means not yet computed. Once set, the depth is at least 1 and is never
        // recomputed, so super classes must be in place before the first call. Example: super
        // classes of depth 1 and 3 give 4.
        if (_cachedInheritanceDepth <= 0) {
            int superDepth = 0;

            final Iterator iter = _superClasses.iterator();
            while (iter.hasNext()) {
                final int val = ((AbstractSchemaClass) iter.next()).getInheritanceDepth();
                if (val > superDepth) {
                    superDepth = val;
                }
            }

            _cachedInheritanceDepth = superDepth + 1;
        }
        return _cachedInheritanceDepth;
    }

    /** Locate the field with the given name or null. The simple (not qualified) name of the field is assumed. */
    protected AbstractSchemaField findFieldByName(final String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findFieldByName", name);
        }

        AbstractSchemaField field = null;
        // The scan runs from the end and stops at the first hit, so when several fields share a
        // simple name the one placed last wins. name must not be null.
        for (int i = _fields.size() - 1; ((i >= 0) && (field == null)); i--) {
            final AbstractSchemaField next = (AbstractSchemaField) _fields.get(i);
            if ((next != null) && name.equals(next.getName())) {
                field = next;
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findFieldByName", field);
        }

        return field;
    }

    /** Locate the field with the given qualified name or null. */
    protected AbstractSchemaField getFieldByQualifiedName(final String name) {
        return (AbstractSchemaField) _fieldMap.get(name);
    }

    /**
     * Add the field, together with its synthetic and aggregate fields, to this class.
     * Throws a ModelException if a field with the same qualified name already exists.
     */
    protected boolean addField(final AbstractSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addField", field);
        }

        boolean added = false;

        // The owner is set before the qualified name is read. A non-inherited field's qualified
        // name comes from its own class, and setSchemaClass drops the cached name. The owner
        // changes even when the add then fails as a duplicate.
        field.setSchemaClass(this);

        if (!_fieldMap.containsKey(field.getQualifiedName())) {
            final AbstractSchemaClass declaringClass = field.getDeclaringClass();

            _fieldMap.put(field.getQualifiedName(), field);

            // After setSchemaClass, a non-inherited field always has this class as its declaring
            // class, so only inherited fields reach the else branch.
            if (declaringClass == this) {
                // if the declaring class of this field is this class then it can be appended

                // special case for timestamp field which we put first
                if (field.isTimestampField()) {
                    // Inserting at 0 shifts every existing field and recomputes all offsets. An
                    // empty list can take a plain append.
                    if (_fields.isEmpty()) {
                        appendField(field);
                    } else {
                        insertField(0, field);
                    }
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Setting timestamp field [{0}]", field);
                    }
                    _timestampField = field;
                } else {
                    appendField(field);
                }
            } else {
                // if the declaring class of this field is not this class i.e.
                // it is being inherited then it needs to be inserted into the
                // correct super-class location
                final int pos = calculateFieldPos(field);
                // An inherited field takes the index of its base field in the declaring class, so
                // inherited fields line up with the super class layout. That index may lie past
                // the end; insertField pads with nulls in that case.
                insertField(pos, field);
            }

            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Added field [{0}] to class [{1}], there are now [{2}] fields", new Object[]{field.getQualifiedName(), _name, new Integer(_fields.size())});
            }

            // Synthetic and aggregate fields are added after their owner through this same method,
            // so the duplicate check and placement rules apply to them too. Empty slots in the
            // synthetic array are skipped.
            if (field._syntheticFields != null) {
                for (int i = 0; i < field._syntheticFields.length; i++) {
                    if (field._syntheticFields[i] != null) {
                        if (LOGGING) {
                            LOGGER.log(Level.FINEST, "Adding synthetic field [{0}]", field._syntheticFields[i]);
                        }
                        addField(field._syntheticFields[i]);
                    }
                }
            }

            if (field._aggregateFields != null) {
                final Iterator iter = field._aggregateFields.iterator();
                while (iter.hasNext()) {
                    final AbstractSchemaField aggregate = (AbstractSchemaField) iter.next();

                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Adding aggregate field [{0}]", aggregate);
                    }

                    // Synthetic aggregates are not added from the aggregate list.
                    if (!aggregate.isSyntheticField()) {
                        addField(aggregate);
                    }
                }
            }

            // Reached only on success. A duplicate throws, so this method never returns false.
            added = true;
        } else {
            throw PackageHelper.logException(LOGNAME, "addField", new ModelException("FIELD_ALREADY_EXISTS", new Object[]{field.getName(),toString()}));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addField", new Boolean(added));
        }

        return added;
    }

    /**
     * Find the insertion position in the fields array for the given field.
     * An inherited field takes the position of its base field in the declaring class.
     */
    protected int calculateFieldPos(final AbstractSchemaField field) {
        if (field.isInherited()) {
            final AbstractSchemaField baseField = field.getBaseField();
            final List declaringClassFieldList = ((AbstractSchemaClass) baseField.getSchemaClass())._fields;
            int pos = -1;

            for (int i = 0; i < declaringClassFieldList.size(); i++) {
                if (declaringClassFieldList.get(i) == baseField) {
                    pos = i;
                    break;
                }
            }

            if (pos == -1) {
                throw PackageHelper.logException(LOGNAME, "addField", new ModelException("FIELD_NOT_FOUND", new Object[]{field.getName(),toString()}));
            }

            return pos;
        } else {
            // find the field in this class
            int pos = -1;

            for (int i = 0; i < _fields.size(); i++) {
                if (_fields.get(i) == field) {
                    pos = i;
                    break;
                }
            }

            if (pos == -1) {
                throw PackageHelper.logException(LOGNAME, "addField", new ModelException("FIELD_NOT_FOUND", new Object[]{field.getName(),toString()}));
            }

            // now find the point where we need to insert into this class
            for (int i = pos + 1; i < _fields.size(); i++) {
                if (((AbstractSchemaField) _fields.get(i)).getDeclaringClass() != field.getDeclaringClass()) {
                    pos = _fields.size() - 1;
                    break;
                }
            }

            return pos;
        }
    }

    /** Remove the field from the description of the class. */
    protected boolean removeField(final AbstractSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeField", field);
        }

        boolean removed = false;

        // An unknown qualified name returns false without touching the list.
        if (_fieldMap.containsKey(field.getQualifiedName())) {
            _fields.remove(field);
            _fieldMap.remove(field.getQualifiedName());

            if (field.isTimestampField()) {
                _timestampField = null;
            }

            if (field._syntheticFields != null) {
                for (int i = 0; i < field._syntheticFields.length; i++) {
                    if (field._syntheticFields[i] != null) {
                        if (LOGGING) {
                            LOGGER.log(Level.FINEST, "Removing synthetic field [{0}]", field._syntheticFields[i]);
                        }
                        removeField(field._syntheticFields[i]);
                    }
                }
            }

            if (field._aggregateFields != null) {
                final Iterator iter = field._aggregateFields.iterator();
                while (iter.hasNext()) {
                    final AbstractSchemaField aggregate = (AbstractSchemaField) iter.next();

                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Removing aggregate field [{0}]", aggregate);
                    }

                    if (!aggregate.isSyntheticField()) {
                        removeField(aggregate);
                    }
                }
            }

            // Offsets are rebuilt after the nested removals. Each recursive call also recomputes
            // them, and the outermost call leaves the final layout.
            recalculateFieldOffsets();

            removed = true;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeField", new Boolean(removed));
        }

        return removed;
    }

    /** Get whether the given class is this class or derives from it. */
    protected boolean isAssignableFrom(final AbstractSchemaClass cls) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "isAssignableFrom", cls);
        }

        boolean result = false;

        if (this == cls) {
            result = true;
        } else {
            // A direct super class answers without recursion; otherwise the search goes
            // depth-first through each super class. cls must not be null unless it is this class.
            if (cls._superClasses.contains(this)) {
                return true;
            }

            final Iterator iter = cls._superClasses.iterator();
            while (iter.hasNext() && !result) {
                final AbstractSchemaClass superClass = (AbstractSchemaClass) iter.next();

                if (isAssignableFrom(superClass)) {
                    result = true;
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "isAssignableFrom", new Boolean(result));
        }
        return result;
    }

    /** Add a field at the end of the list of fields and calculate its offset in the flat memory image. */
    private void appendField(final AbstractSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "appendField", field);
        }

        // Only the new field's offset is computed. This relies on _memoryLength and _storageLength
        // holding the running totals of all earlier fields.
        _fields.add(_fields.size(), field);

        calculateFieldOffset(field);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "appendField");
        }
    }

    /** Insert a field at the specified position in the list of fields and recalculate the offsets in the in memory image. */
    protected void insertField(int pos, final AbstractSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "insertField", new Object[]{new Integer(pos),field});
        }

        // pad with null entries so the field can be placed at the requested position,
        // reusing a null placeholder if one is already there
        while (pos > _fields.size()) {
            _fields.add(null);
        }
        // A null placeholder at pos is replaced rather than pushed right, so later fields keep
        // their indices. A negative pos fails in List.add.
        if ((pos < (_fields.size())) && (_fields.get(pos) == null)) {
            _fields.remove(pos);
        }
        _fields.add(pos, field);

        // recalculate field offsets
        recalculateFieldOffsets();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "insertField");
        }
    }

    /** Recalculate the offsets for all the fields in this class. */
    public void recalculateFieldOffsets() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "recalculateFieldOffsets");
        }

        // The totals are reset and rebuilt in list order. Null placeholders take no space.
        _memoryLength = 0;
        _storageLength = 0;

        final Iterator iter = _fields.iterator();
        while (iter.hasNext()) {
            calculateFieldOffset((AbstractSchemaField) iter.next());
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "recalculateFieldOffsets");
        }
    }

    /** Calculate and set the offset of the field. */
    private void calculateFieldOffset(final AbstractSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "calculateFieldOffset", field);
        }

        if (field == null) {
            return;
        }

        // Memory offsets default to 4-byte alignment. Atomic fields of fixed cardinality align to
        // their domain's storage length, narrowed to a byte. The value from ByteUtil.align is
        // added as padding before the field.
        byte alignment = 4;
        if (field._isAtomic && (field._cardinality >= 0)) {
            alignment = (byte) field._domain.getStorageLength();
        }

        final int padding = ByteUtil.align(_memoryLength, alignment);
        _memoryLength += padding;

        setMemoryOffset(field, _memoryLength);
        _memoryLength += field.getMemoryLength();

        // Storage offsets are packed back to back with no padding, so the storage and memory
        // offsets of one field can differ.
        setStorageOffset(field, _storageLength);
        _storageLength += field.getStorageLength();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "calculateFieldOffset");
        }
    }

    /**
     * This hook has no effect here; offsets are recorded only where a subclass overrides it.
     */
    protected void setStorageOffset(final AbstractSchemaField field, final int offset) {
    }

    protected void setMemoryOffset(final AbstractSchemaField field, final int offset) {
    }

}
