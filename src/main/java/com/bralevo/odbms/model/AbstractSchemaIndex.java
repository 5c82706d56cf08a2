package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base for schema indexes. It holds the name, the indexed class, the type and an ordered field
 * list, which subclasses set through the protected fields and setters. Equality and hashing use
 * all four.
 */
public abstract class AbstractSchemaIndex implements SchemaIndex {

    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = AbstractSchemaIndex.class.getName();
    
    /**
     * The name assigned to a particular index within the database. May be null.
     */
    protected String indexName;
    
    /**
     * The class on which this index is created.
     */
    protected SchemaClass indexedClass;
    
    /**
     * The SchemaIndexType that defines the type of index
     */
    protected SchemaIndexType indexType;
    
    /**
     * One or more instances of SchemaField representing the fields on which this
     * index is created.
     */
    private List indexedFields  = new ArrayList();
    
    /**
     * @return the name of the index, or null if it has none.
     */
    public String getIndexName() {
        return indexName;
    }
    
    /**
     * @see com.bralevo.odbms.model.SchemaIndex#getIndexType()
     * @return SchemaIndexType of the index.
     */
    public SchemaIndexType getIndexType() {
        return indexType;
    }

    /**
     * @see com.bralevo.odbms.model.SchemaIndex#getIndexedSchemaClass()
     * @return SchemaClass on which this index is defined.
     */
    public SchemaClass getIndexedSchemaClass() {
        return indexedClass;
    }

    /**
     * The List of SchemaFields encapsulating all the fields on which this 
     * index is defined.
     * @return List of SchemaFields on which this index is defined.
     * @see com.bralevo.odbms.model.SchemaIndex#getIndexedSchemaFields()
     */
    public List getIndexedSchemaFields() {
        // Returns the live backing list, not a copy. Changes made by the caller alter this index
        // and its equals and hashCode results.
        return indexedFields;
    }

    /**
     * This is the same as <code>getIndexedSchemaFields</code> but returns an
     * array of Strings of the qualified field names.
     */
    public String[] getQualifiedFieldNames() {
        // Slot i holds the qualified name of the i-th field in insertion order. An index without
        // fields gives an empty array.
        String[] fieldNames = new String[indexedFields.size()];
		Iterator iter = indexedFields.iterator();
        for(int i = 0; iter.hasNext(); i++) {
            SchemaField field = (SchemaField) iter.next();
            fieldNames[i] = field.getQualifiedName();
        }
        return fieldNames;
    }

	/**
	 * Same as getQualifiedFieldNames, but with the simple field names.
	 */
	public String[] getFieldNames() {
		String[] fieldNames = new String[indexedFields.size()];
        Iterator iter = indexedFields.iterator();
        for(int i = 0; iter.hasNext(); i++) {
            SchemaField field = (SchemaField) iter.next();
            fieldNames[i] = field.getName();
        }
        return fieldNames;
	}

	public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{name=");
        buffer.append(getIndexName() != null ? getIndexName() : "null");
        // The indexed class must already be set here. setFields(SchemaField[]) calls toString to
        // build its error message.
        buffer.append("; class=" + getIndexedSchemaClass().getName());
        buffer.append("; fields=[");
        Iterator fieldIterator = indexedFields.iterator();
        for(int i = 0; fieldIterator.hasNext(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            SchemaField field = (SchemaField) fieldIterator.next();
            buffer.append(field.getQualifiedName());
        }
        buffer.append("]");
        buffer.append("; type=" + getIndexType());
        buffer.append('}');
        return buffer.toString();
    }

    /**
	 * Adds the specified elements to this index
	 * @param fields
	 */
	protected void addFields(SchemaField[] fields) {
		addFields(Arrays.asList(fields));
	}

	/**
	 * Nothing checks for duplicates. A field added twice is listed twice and counts twice in
	 * equals.
	 */
	protected void addFields(Collection fields) {
		indexedFields.addAll(fields);
	}

	protected void setFields(Collection fields) {
		// Clearing first makes setFields replace the field list rather than append to it.
		indexedFields.clear();
		addFields(fields);
	}
	
    protected void setFields(SchemaField[] fields) {
    	// Only the array overload rejects an empty field list. setFields(Collection) accepts one.
    	if(fields.length == 0) {
    		throw PackageHelper.logException(LOGNAME, "setFields", new ModelException(
                    "FATAL_SCHEMA_INVALID", 
                    new Object[] {toString()}));
    	}
    	setFields(Arrays.asList(fields)); 
	}
	
  	/**
	 * Compares this object to the specified object.  The result is <code>true</code> 
	 * if and only if the argument is an <code>AbstractSchemaIndex</code>
	 * that has the same name, class, type and fields as this object.
	 *
	 * @param   obj   the object to compare this index against.
	 * @return  <code>true</code> if the indexes are equal;
	 *          <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
	    if(this == obj) {
	      return true;
	    }

	    if (obj instanceof AbstractSchemaIndex) {
	    	AbstractSchemaIndex another = (AbstractSchemaIndex)obj;
	    	boolean equal = true;
            if(indexName == null) {
            	if(another.indexName != null) {
            		equal = false;
            	}
            } else if(!indexName.equals(another.indexName)) {
				equal = false;
	    	}
            // The indexed class is compared without a null check, so it must be set on this index.
            if(equal && !indexedClass.equals(another.indexedClass)) {
				equal = false;
	    	}
            if(equal) {
	            if(indexType == null) {
	            	if(another.indexType != null) {
	            		equal = false;
	            	}
	            } else if(!indexType.equals(another.indexType)) {
					equal = false;
		    	}
            }
            if(equal) {
                // Order matters: the same fields in a different order make two indexes unequal.
                if(getIndexedSchemaFields().size() == another.getIndexedSchemaFields().size()) {
	                Iterator thisFieldsIterator = getIndexedSchemaFields().iterator();
	                Iterator anotherFieldsIterator = another.getIndexedSchemaFields().iterator();
					while(thisFieldsIterator.hasNext()) {
	                	if(!thisFieldsIterator.next().equals(anotherFieldsIterator.next())) {
							equal = false;
							break;
	                	}
	                }
                } else {
                	equal = false;
                }
            }
	      	return equal;
	    }
	    return false;
	}

	/**
	 * @return hash code value for this object.
	 */
	public int hashCode() {
		// Field hashes are summed, so the hash ignores order. Indexes that are equal still hash
		// alike.
		int hashCode = (getIndexName() != null ? getIndexName().hashCode() : 0);
		hashCode += getIndexedSchemaClass().hashCode();
		for(Iterator iter = getIndexedSchemaFields().iterator(); iter.hasNext(); ) {
			hashCode += iter.next().hashCode();
		}
		hashCode += (getIndexType() != null ? getIndexType().toString().hashCode() : 0);
		return hashCode;
	}
}
