/*
 * Represents a stored index as an AbstractSchemaIndex with a datastore LOID and a flag for whether
 * the user schema model defines it. Both constructors fill the inherited name, class and type,
 * then replace the field list through setFields. The array form rejects an empty array with a
 * ModelException, while the List form accepts any size. The LOID is given at construction or
 * assigned once later, and toIndexDescription copies the index into an IndexDescription.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.IndexDescriptionImpl;

import java.util.Iterator;
import java.util.List;

/**
 * equals and hashCode are inherited, so two indexes with different LOIDs but the same name, class,
 * type and fields compare equal.
 */
public class DatastoreSchemaIndexImpl extends AbstractSchemaIndex implements DatastoreSchemaIndex {

	/**
	 * The LOID of this SchemaIndex instance. 0 until it has been assigned.
	 */
	private long loid;
	
	private boolean notDefinedInUserSchemaModel = false;
	
	public DatastoreSchemaIndexImpl(long loid, String indexName, DatastoreSchemaClass schemaClass, 
			DatastoreSchemaField[] schemaFields, SchemaIndexType type) {
		this.loid = loid;
        this.indexName = indexName;
		this.indexedClass = schemaClass;
        this.indexType = type;
		setFields(schemaFields);
	}
    
    /**
     * Elements of schemaFields must be DatastoreSchemaField instances, because toString and
     * toIndexDescription cast each one.
     */
    public DatastoreSchemaIndexImpl(long loid, String indexName, DatastoreSchemaClass schemaClass, 
    		List schemaFields, SchemaIndexType type) {
        this.loid = loid;
    	this.indexName = indexName;
        this.indexedClass = schemaClass;
        this.indexType = type;
        setFields(schemaFields);
    }
    
    public void setLoid(long loid) {
		// Zero counts as unassigned: an index built with loid 5 rejects setLoid, while one built
		// with 0 accepts exactly one call.
		if(this.loid != 0) {
			throw new RuntimeException("Loid can be set only once!");
		}
		this.loid = loid;
	}

	public long getLOID() {
		return this.loid;
	}
	
	public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{loid=" + DatastoreLoid.asString(loid));
        buffer.append("; name=");
        buffer.append(indexName != null ? indexName : "null");
        buffer.append("; class=" + indexedClass);
        buffer.append("; fields=[");
        Iterator fieldIterator = getIndexedSchemaFields().iterator();
        for(int i = 0; fieldIterator.hasNext(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            DatastoreSchemaField field = (DatastoreSchemaField) fieldIterator.next();
            buffer.append(field);
        }
        buffer.append("]");
        buffer.append("; type=" + indexType);
        buffer.append('}');
        return buffer.toString();
    }

	public IndexDescription toIndexDescription() {
		IndexDescriptionImpl indexDescription = new IndexDescriptionImpl();
		indexDescription.setIndexLoid(getLOID());
		indexDescription.setIndexName(indexName);
		indexDescription.setIndexedClassLoid(((DatastoreSchemaClass)getIndexedSchemaClass()).getLOID());
		indexDescription.setIndexMask(SchemaIndexType.encodeIndexFlags(indexType));
		// Fields are added in list order, one name and LOID pair each.
		Iterator fieldIterator = getIndexedSchemaFields().iterator();
		while(fieldIterator.hasNext()) {
			DatastoreSchemaField field = (DatastoreSchemaField) fieldIterator.next();
			indexDescription.addFieldDescription(field.getName(), field.getLOID());
		}
		return indexDescription;
	}

    public boolean isNotDefinedInUserSchemaModel() {
        return notDefinedInUserSchemaModel;
    }

    public void setNotDefinedInUserSchemaModel(boolean notDefinedInUserSchemaModel) {
        this.notDefinedInUserSchemaModel = notDefinedInUserSchemaModel;
    }
}
