package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.model.transcriber.AggregateTranscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A class of a user schema. The newXxxField methods make its fields, each with the synthetic
 * fields its nulls ask for: bit 1 the #null field, bit 2 the #nulls field of the elements; bit 4,
 * that the default value stands for null, is for the transcriber. A class takes the fields of a
 * superclass when the superclass is added, so a superclass is added once its fields are made.
 */
public final class UserSchemaClass extends AbstractSchemaClass implements SchemaClass {

    private final Object _userObject;

    private final List _subClasses = new ArrayList();

    /** The fields made by the application, in the order it made them. */
    private final List _applicationFields = new ArrayList();

    /** The UserSchemaIndexes of this class. */
    private final List _indexes = new ArrayList();

    UserSchemaClass(String name, Object userObject) {
        _name = name;
        _userObject = userObject;
    }

    /**
     * What the application keeps with the class, such as its metadata.
     */
    public Object getUserObject() {
        return _userObject;
    }

    /**
     * Adds the superclass and an inherited copy of each of its fields.
     */
    public void addSuperClass(UserSchemaClass superClass) {
        _superClasses.add(superClass);
        superClass._subClasses.add(this);
        for (Iterator iter = superClass._fields.iterator(); iter.hasNext();) {
            UserSchemaField field = (UserSchemaField) iter.next();
            // companions come with the copy of their owner
            if (!field.isSyntheticField() && !field.isAggregateField()) {
                addField(field.duplicate(null, true));
            }
        }
    }

    /**
     * A field of fixed cardinality, or of cardinality -1 (dynamic) or -2 (list).
     */
    public UserSchemaField newField(String name, SchemaClass domain, int cardinality, int nulls) {
        UserSchemaField field = new UserSchemaField(name, domain, cardinality);
        addField(field);
        if ((nulls & 1) != 0) {
            field.addSyntheticField(1);
        }
        if ((nulls & 2) != 0) {
            field.addSyntheticField(3);
        }
        _applicationFields.add(field);
        return field;
    }

    public UserSchemaField newDynamicField(String name, SchemaClass domain, int nulls, String auxiliaryInfo) {
        return newField(name, domain, -1, nulls).setAuxiliaryInfo(auxiliaryInfo);
    }

    public UserSchemaField newListField(String name, SchemaClass domain, int nulls, String auxiliaryInfo) {
        return newField(name, domain, -2, nulls).setAuxiliaryInfo(auxiliaryInfo);
    }

    /**
     * A field that embeds an instance of the domain: an aggregate field for each field of the
     * domain, read and written as a DatastoreObject of the domain's datastore class.
     */
    public UserSchemaField newAggregateField(String name, UserSchemaClass domain, int nulls) {
        UserSchemaField field = newField(name, domain, 1, nulls & 1);
        field.setTranscriber(new AggregateTranscriber(field.getSyntheticField(1) != null, (nulls & 4) != 0));
        for (Iterator iter = new ArrayList(domain._fields).iterator(); iter.hasNext();) {
            field.addAggregateField((UserSchemaField) iter.next());
        }
        return field;
    }

    /**
     * An index without name on the field.
     */
    public UserSchemaIndex newIndex(UserSchemaField field, SchemaIndexType type) {
        UserSchemaIndex index = new UserSchemaIndex(this, field, type);
        _indexes.add(index);
        return index;
    }

    public Collection getClassIndexes() {
        return _indexes;
    }

    /**
     * The field of the qualified name, or null.
     */
    public UserSchemaField getField(String qualifiedName) {
        return (UserSchemaField) getFieldByQualifiedName(qualifiedName);
    }

    /**
     * The index-th field the application made in this class.
     */
    public UserSchemaField getFieldByApplicationIndex(int index) {
        return (UserSchemaField) _applicationFields.get(index);
    }

    /**
     * An object of the class's datastore class with the LOID, without data bytes.
     */
    public DatastoreObject getInstance(DatastoreManager datastore, DatastoreInfo info, long loid, boolean isNew) {
        DatastoreSchemaClass cls = datastore.getSchemaEditor().findClass(_name, info);
        if (cls == null) {
            throw PackageHelper.logException(UserSchemaClass.class.getName(), "getInstance",
                new ModelException("CLASS_NOT_FOUND", new Object[]{_name}));
        }
        return cls.getInstance(datastore, loid, isNew);
    }

    public String toString() {
        return _name;
    }

    /**
     * Adds an inherited copy of the field to every subclass of the class, direct or not.
     */
    static void addFieldToSubClasses(UserSchemaClass cls, UserSchemaField field) {
        for (Iterator iter = cls._subClasses.iterator(); iter.hasNext();) {
            UserSchemaClass subClass = (UserSchemaClass) iter.next();
            subClass.addField(field.duplicate(null, true));
            addFieldToSubClasses(subClass, field);
        }
    }
}
