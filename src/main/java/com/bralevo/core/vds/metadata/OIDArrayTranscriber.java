package com.bralevo.core.vds.metadata;

import com.bralevo.core.common.OID;
import com.bralevo.core.vds.VdsUntypedOID;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.transcriber.AssociationArrayTranscriber;

/**
 * Transcriber for arrays of references, read as an OID[] and written from an array of OIDs; a
 * null element is stored as LOID 0. The field has a #null field.
 */
public class OIDArrayTranscriber extends AssociationArrayTranscriber {

    public OIDArrayTranscriber() {
        super(true);
    }

    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        long[] loids = (long[]) super.readObject(obj, field);
        if (loids == null) return null;
        OID[] oids = new OID[loids.length];
        for (int i = 0; i < loids.length; i++) {
            oids[i] = loids[i] == 0 ? null : new VdsUntypedOID(loids[i]);
        }
        return oids;
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        Object[] oids = (Object[]) value;
        long[] loids = null;
        if (oids != null) {
            loids = new long[oids.length];
            for (int i = 0; i < loids.length; i++) {
                loids[i] = oids[i] == null ? 0 : ((OID) oids[i]).getLongPrimaryKey();
            }
        }
        super.writeObject(obj, field, loids);
    }
}
