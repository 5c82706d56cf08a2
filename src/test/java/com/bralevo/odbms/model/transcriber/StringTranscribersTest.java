/*
 * Checks the string transcribers against a real datastore object and checks the bytes of a query
 * literal. The first test defines class C with a String field and a String[] field. For each field
 * it takes the transcriber StringAdapter gives for the matching type, writes null through it and
 * must read null back. The second test fixes the exact layout of a String[] literal that holds a
 * null element.
 */
package com.bralevo.odbms.model.transcriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.StandIn;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.nio.ByteBuffer;

import org.junit.Test;

public class StringTranscribersTest {

    @Test
    public void theAdapterGivesTheTranscriberOfTheFlagsAskedFor() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass cls = model.newClass("C", null);
        UserSchemaField[] fields = {TranscriberAdapters.newField(cls, "s", String.class, 1),
            TranscriberAdapters.newField(cls, "a", String[].class, 1)};
        dm.getSchemaEditor().define(model, true, 0);
        DatastoreObject obj = dm.getSchemaEditor().findClass("C", dm.getPrimaryDatastoreInfo()).newInstance(dm);
        StringAdapter adapter = new StringAdapter();
        for (int i = 0; i < fields.length; i++) {
            DatastoreSchemaField field = fields[i].getDatastoreSchemaField(dm.getPrimaryDatastoreInfo());
            // TYPES is indexed in the same order as the fields array, so each transcriber meets
            // the field of its own type.
            Transcriber transcriber = adapter.newTranscriber(adapter.TYPES[i], true, false, false);
            transcriber.writeObject(obj, field, null);
            assertNull(transcriber.readObject(obj, field));
        }
    }

    @Test
    public void aQueryLiteralOfStringsHoldsANullElement() {
        byte[] literal = new StringObjectArrayTranscriber(false, true, false).toQueryLiteral(new String[]{"ab", null}, true);
        // 19 bytes in all: the int 5, then 2 for the element count, then 3 for the length of "ab"
        // with its zero byte, then those bytes, then a length of 0 for the null element.
        assertArrayEquals(ByteBuffer.allocate(19).putInt(5).putInt(2).putInt(3).put("ab\0".getBytes()).putInt(0).array(), literal);
    }
}
