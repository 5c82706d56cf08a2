package com.bralevo.odbms.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.StandIn;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapters;
import com.bralevo.odbms.model.transcriber.TranscriberException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DatastoreObjectTest {

    /** Types and values, one field each. */
    static final Object[][] VALUES = {
        {boolean.class, true}, {Boolean.class, false}, {byte.class, (byte) -3}, {Byte.class, (byte) 4},
        {short.class, (short) -300}, {Short.class, (short) 301}, {char.class, 'x'}, {Character.class, '\u00e9'},
        {int.class, -70000}, {Integer.class, 70001}, {long.class, 1L << 40}, {Long.class, -5L},
        {float.class, 1.5f}, {Float.class, -2.25f}, {double.class, Math.PI}, {Double.class, -1e300},
        {boolean[].class, new boolean[]{true, false}}, {Boolean[].class, new Boolean[]{true, null}},
        {byte[].class, new byte[]{1, -2}}, {Byte[].class, new Byte[]{null, 5}},
        {short[].class, new short[]{-1, 2}}, {Short[].class, new Short[]{3, null}},
        {char[].class, "h\u00e9".toCharArray()}, {Character[].class, new Character[]{'a', null}},
        {int[].class, new int[]{7, -8}}, {Integer[].class, new Integer[]{null, 9}},
        {long[].class, new long[]{1L << 50, 0}}, {Long[].class, new Long[]{-1L, null}},
        {float[].class, new float[]{0.5f}}, {Float[].class, new Float[]{null, 1.25f}},
        {double[].class, new double[]{1e-9, 2}}, {Double[].class, new Double[]{3.5, null}},
        {String.class, "gr\u00f6\u00dfe"}, {String[].class, new String[]{"a", null, ""}},
        {Date.class, new Date(1234567890123L)}, {Date[].class, new Date[]{new Date(5), null}},
        {Locale.class, Locale.CANADA_FRENCH}, {Locale[].class, new Locale[]{null, Locale.US}},
        {BigDecimal.class, new BigDecimal("-12.50")}, {BigDecimal[].class, new BigDecimal[]{BigDecimal.TEN, null}},
        {BigInteger.class, BigInteger.TWO.pow(70)}, {BigInteger[].class, new BigInteger[]{null, BigInteger.ONE}},
        {TimeUnit.class, TimeUnit.HOURS},
    };

    /** A class of a field of each type of VALUES, a reference, references and an embedded Point. */
    static UserSchemaModel allTypes() {
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass point = model.newClass("Point", null);
        TranscriberAdapters.newField(point, "x", int.class, 0);
        TranscriberAdapters.newField(point, "label", String.class, 1);
        UserSchemaClass cls = model.newClass("AllTypes", null);
        for (int i = 0; i < VALUES.length; i++) {
            // The fields are reached later by application index i, the same as their row in
            // VALUES.
            TranscriberAdapters.newField(cls, "f" + i, (Class) VALUES[i][0], 3);
        }
        // ref holds a single Point reference, written as a long. refs is a dynamic field, written
        // as a long array.
        cls.newField("ref", point, 1, 0).setTranscriber(AssociationAdapter.getAdapter().newTranscriber(null, 1, false, false, true));
        cls.newDynamicField("refs", point, 1, null).setTranscriber(AssociationAdapter.getAdapter().newTranscriber(null, -1, true, false, true));
        // at embeds a Point by value, so it takes an aggregate instance and refuses any other
        // class.
        cls.newAggregateField("at", point, 1);
        return model;
    }

    private static DatastoreSchemaField field(UserSchemaModel model, int cls, int i, DatastoreManager dm) {
        // Class index 0 is Point and 1 is AllTypes, in creation order. The datastore field is
        // taken for the given session's primary info, so the second session uses fields resolved
        // there.
        return model.getClasses()[cls].getFieldByApplicationIndex(i).getDatastoreSchemaField(dm.getPrimaryDatastoreInfo());
    }

    @Test
    public void writesEveryValueTypeAndReadsItBackInANewSession() throws Exception {
        UserSchemaModel model = allTypes();
        DatastoreManager dm = StandIn.newDatabase();
        dm.getSchemaEditor().define(model, true, 0);
        DatastoreSchemaClass point = dm.getSchemaEditor().findClass("Point", dm.getPrimaryDatastoreInfo());
        // The embedded Point is built as an aggregate instance and filled before it is written
        // into at.
        DatastoreObject at = point.newAggregateInstance(dm);
        at.writeObject(field(model, 0, 0, dm), 3);
        at.writeObject(field(model, 0, 1, dm), "here");
        DatastoreObject values = dm.getSchemaEditor().findClass("AllTypes", dm.getPrimaryDatastoreInfo()).newInstance(dm);
        DatastoreObject nulls = dm.getSchemaEditor().findClass("AllTypes", dm.getPrimaryDatastoreInfo()).newInstance(dm);
        int n = VALUES.length;
        for (int i = 0; i < n; i++) {
            values.writeObject(field(model, 1, i, dm), VALUES[i][1]);
            // Primitive fields get no null in the nulls object, because a primitive field such as
            // f8 refuses null.
            if (!((Class) VALUES[i][0]).isPrimitive()) {
                nulls.writeObject(field(model, 1, i, dm), null);
            }
        }
        values.writeObject(field(model, 1, n, dm), 42L);
        values.writeObject(field(model, 1, n + 1, dm), new long[]{1, 2});
        values.writeObject(field(model, 1, n + 2, dm), at);
        // ref stays unwritten on nulls, while refs and at are set to null explicitly and checked
        // as null after reading.
        nulls.writeObject(field(model, 1, n + 1, dm), null);
        nulls.writeObject(field(model, 1, n + 2, dm), null);
        dm.groupWriteObjects(new DatastoreObject[]{values, nulls}, (short) 0);
        dm.commitTransaction();

        // The reads go through a session of a new factory, using new objects that carry only the
        // LOIDs.
        DatastoreManager session = StandIn.newSession(dm);
        session.getSchemaEditor().define(model, false, 0);
        DatastoreObject[] read = {new DatastoreObject(values.getLOID()), new DatastoreObject(nulls.getLOID())};
        // A null result from groupReadObjects is taken as success for both objects.
        assertNull(session.groupReadObjects(read, DataStoreLockMode.NOLOCK, (short) 0));
        for (int i = 0; i < n; i++) {
            Object value = read[0].readObject(field(model, 1, i, session));
            // deepEquals compares arrays element by element, null elements included, and
            // BigDecimal equality also demands the same scale, so -12.50 must keep its two
            // decimals.
            assertTrue(i + ": " + value, Objects.deepEquals(VALUES[i][1], value));
            if (!((Class) VALUES[i][0]).isPrimitive()) {
                assertNull(read[1].readObject(field(model, 1, i, session)));
            }
        }
        assertEquals(42L, read[0].readObject(field(model, 1, n, session)));
        assertArrayEquals(new long[]{1, 2}, (long[]) read[0].readObject(field(model, 1, n + 1, session)));
        assertNull(read[1].readObject(field(model, 1, n + 1, session)));
        // The embedded value comes back as a DatastoreObject, and its fields are read with Point's
        // field descriptors.
        DatastoreObject embedded = (DatastoreObject) read[0].readObject(field(model, 1, n + 2, session));
        assertEquals(3, embedded.readObject(field(model, 0, 0, session)));
        assertEquals("here", embedded.readObject(field(model, 0, 1, session)));
        assertNull(read[1].readObject(field(model, 1, n + 2, session)));
    }

    @Test
    public void refusesANullWhereNoneIsAllowedAndAValueOfAWrongType() throws Exception {
        UserSchemaModel model = allTypes();
        DatastoreManager dm = StandIn.newDatabase();
        dm.getSchemaEditor().define(model, true, 0);
        DatastoreObject obj = dm.getSchemaEditor().findClass("AllTypes", dm.getPrimaryDatastoreInfo()).newInstance(dm);
        try {
            // f8 is the primitive int field, which does not allow null.
            obj.writeObject(field(model, 1, 8, dm), null);
            fail();
        } catch (TranscriberException e) {
            assertEquals("Field f8 of domain o_4b[1] does not allow null", e.getMessage());
        }
        try {
            // f32 is the String field, so an Integer is refused.
            obj.writeObject(field(model, 1, 32, dm), 5);
            fail();
        } catch (TranscriberException e) {
            assertEquals("Field f32 of domain char[-1] cannot hold a value of java.lang.Integer", e.getMessage());
        }
        try {
            // at holds only Point, so the AllTypes object itself is refused.
            obj.writeObject(field(model, 1, VALUES.length + 2, dm), obj);
            fail();
        } catch (TranscriberException e) {
            assertEquals("Field at of domain Point[1] cannot hold a value of AllTypes", e.getMessage());
        }
    }

    @Test
    public void nullFieldsStartNullAndTheDefaultCanStandForNull() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass cls = model.newClass("C", null);
        TranscriberAdapters.newField(cls, "i", Integer.class, 1);
        TranscriberAdapters.newField(cls, "j", Integer.class, 4);
        TranscriberAdapters.newField(cls, "s", String.class, 4);
        TranscriberAdapters.newField(cls, "a", Integer[].class, 4);
        dm.getSchemaEditor().define(model, true, 0);
        DatastoreObject obj = dm.getSchemaEditor().findClass("C", dm.getPrimaryDatastoreInfo()).newInstance(dm);
        // i is made with argument 1 and is never written, yet it reads null rather than a default.
        assertNull(obj.readObject(field(model, 0, 0, dm)));
        for (int i = 1; i < 4; i++) {
            // Null is written only to j, s and a, the fields made with argument 4.
            obj.writeObject(field(model, 0, i, dm), null);
        }
        // For these fields the default stands in for null where the type has one: Integer reads 0
        // and Integer[] an empty array, while String still reads null.
        assertEquals(0, obj.readObject(field(model, 0, 1, dm)));
        assertNull(obj.readObject(field(model, 0, 2, dm)));
        assertArrayEquals(new Integer[0], (Integer[]) obj.readObject(field(model, 0, 3, dm)));
    }

    @Test
    public void recordsHoldVariableValuesInTheTailBehindTheirSlots() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass cls = model.newClass("C", null);
        TranscriberAdapters.newField(cls, "s", String.class, 5);
        TranscriberAdapters.newField(cls, "b", boolean.class, 0);
        TranscriberAdapters.newField(cls, "i", int.class, 0);
        dm.getSchemaEditor().define(model, true, 0);
        DatastoreSchemaField s = field(model, 0, 0, dm);
        DatastoreSchemaField i = field(model, 0, 2, dm);
        // The fixed record is 14 bytes. The slot of s holds the tail offset at 0 and the length at
        // 4, its synthetic field 1 sits at 8, and i sits at 10.
        assertEquals(14, s.getDeclaringSchemaClass().getStorageLength());
        assertEquals(0, s.getStorageOffset());
        assertEquals(8, ((DatastoreSchemaField) s.getSyntheticField(1)).getStorageOffset());
        assertEquals(10, i.getStorageOffset());

        DatastoreObject obj = dm.getSchemaEditor().findClass("C", dm.getPrimaryDatastoreInfo()).newInstance(dm);
        obj.writeObject(i, 7);
        obj.writeObject(s, "ab");
        // "ab" plus a terminating zero is placed at tail offset 14 with length 3, the zero
        // included.
        assertBytes(obj, 14, 3, 7, "ab\0");
        obj.writeObject(s, "x");
        // "x" needs 2 bytes, which fit in the 3 already held, so it is rewritten in place at 14
        // and the spare byte is zeroed.
        assertBytes(obj, 14, 2, 7, "x\0\0");
        obj.writeObject(s, "abcd");
        // "abcd" needs 5 bytes, more than the 3 held, so it is appended at 17 and the old 3 bytes
        // stay in the tail.
        assertBytes(obj, 17, 5, 7, "x\0\0abcd\0");
        obj.writeObject(s, null);
        // Writing null sets the offset and length to 0 but leaves the tail bytes untouched.
        assertBytes(obj, 0, 0, 7, "x\0\0abcd\0");

        DatastoreObject copy = new DatastoreObject(obj.getLOID());
        obj.writeObject(s, "yz");
        obj.preWriteCallback();
        // The copy receives only obj's bytes after preWriteCallback, with the class LOID and 1 as
        // given. It still reads "yz" and 7, so those bytes hold the whole record.
        copy.setData(obj.getSchemaClass().getLOID(), 1, obj.getBytes());
        copy.setDatastoreInfo(dm.getPrimaryDatastoreInfo());
        assertEquals("yz", copy.readObject(s));
        assertEquals(7, copy.readObject(i));
    }

    private static void assertBytes(DatastoreObject obj, int offset, int length, int i, String tail) {
        ByteBuffer bytes = obj.getBytes();
        // The limit is the 14 fixed bytes plus the tail, so for example the "abcd" step gives 14 +
        // 8 = 22.
        assertEquals(14 + tail.length(), bytes.limit());
        assertEquals(offset, bytes.getInt(0));
        assertEquals(length, bytes.getInt(4));
        assertEquals(i, bytes.getInt(10));
        byte[] rest = new byte[tail.length()];
        bytes.get(14, rest);
        // ISO_8859_1 maps each byte to one char, so the zero bytes compare as NUL characters in
        // the expected string.
        assertEquals(tail, new String(rest, java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
