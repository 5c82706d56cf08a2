/*
 * Exercises the schema editor from end to end. Each test builds a UserSchemaModel, either with
 * people() or inline, and defines it with true on a database from StandIn.newDatabase, which
 * creates the classes. It then often defines the model again with false from a new session, which
 * either binds each user field to the datastore field already stored or throws
 * UserSchemaMismatchException. The helpers fields, offsets, define and codes turn model and
 * mismatch state into lists and strings the assertions compare. Other tests cover class extents,
 * rollback of a define, class removal over RPC, errors while building a model and lookups on
 * UserSchemaClass.
 */
package com.bralevo.odbms.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.StandIn;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_DELCLS;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapters;
import com.bralevo.odbms.model.transcriber.TranscriberException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SchemaEditorTest {

    /** Person (indexed name, age, born, friend, friends) and Employee, a Person embedding a Person. */
    static UserSchemaModel people() {
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass person = model.newClass("Person", null);
        // newField returns the field it adds, so the index can be declared on it in the same
        // expression.
        person.newIndex(TranscriberAdapters.newField(person, "name", String.class, 1), SchemaIndexType.INDEX);
        TranscriberAdapters.newField(person, "age", int.class, 0);
        TranscriberAdapters.newField(person, "born", Date.class, 1);
        // Both friend and friends refer back to Person itself, so the class references itself
        // before any define runs.
        person.newField("friend", person, 1, 0).setTranscriber(AssociationAdapter.getAdapter().newTranscriber(null, 1, false, false, true));
        person.newDynamicField("friends", person, 1, null).setTranscriber(AssociationAdapter.getAdapter().newTranscriber(null, -1, true, false, true));
        UserSchemaClass employee = model.newClass("Employee", null);
        employee.addSuperClass(person);
        employee.newAggregateField("home", person, 1);
        return model;
    }

    /**
     * Gathers every declared field of every class, in class order, by reading the package-visible
     * _fields list directly; the first test walks this list to check each field after binding.
     */
    static List fields(UserSchemaModel model) {
        List fields = new ArrayList();
        UserSchemaClass[] classes = model.getClasses();
        for (int i = 0; i < classes.length; i++) {
            fields.addAll(classes[i]._fields);
        }
        return fields;
    }

    /**
     * Storage offsets of all fields, in getAllFields order, so that the layout one session created
     * and the layout another session bound can be compared with assertArrayEquals.
     */
    private static int[] offsets(DatastoreSchemaClass cls) {
        DatastoreSchemaField[] fields = cls.getAllFields();
        int[] offsets = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            offsets[i] = fields[i].getStorageOffset();
        }
        return offsets;
    }

    @Test
    public void definesAModelOnAFreshDatastoreAndSynchronizesItInANewSession() throws Exception {
        UserSchemaModel model = people();
        DatastoreManager dm = StandIn.newDatabase();
        // Passing true creates the classes; define with false, as in the new session below,
        // expects them to exist already and binds to them.
        dm.getSchemaEditor().define(model, true, 0);
        DatastoreSchemaClass created = dm.getSchemaEditor().findClass("Employee", dm.getPrimaryDatastoreInfo());
        long person = created.getSuperClasses()[0].getLOID();
        // the index on name was created: a second one is refused
        assertEquals(7034, StandIn.request(dm, sc -> new RPC_SCH_CRTIDX(sc, "name", person, 1, null)));

        DatastoreManager session = StandIn.newSession(dm);
        // Binding in a second session must end in the same class LOIDs, index and layout that the
        // first session created.
        session.getSchemaEditor().define(model, false, 0);
        for (Iterator iter = fields(model).iterator(); iter.hasNext();) {
            UserSchemaField field = (UserSchemaField) iter.next();
            // assertSame requires the datastore field to hold the very transcriber object of the
            // user field, not an equal copy.
            assertSame(field.getTranscriber(), field.getDatastoreSchemaField(session.getPrimaryDatastoreInfo()).getTranscriber());
        }
        DatastoreSchemaClass employee = session.getSchemaEditor().findClass("Employee", session.getPrimaryDatastoreInfo());
        // Employee is the second class people() makes, and the bound datastore class must point
        // back to that exact UserSchemaClass.
        assertSame(model.getClasses()[1], employee.getUserSchemaClass());
        assertEquals(person, employee.getSuperClasses()[0].getLOID());
        // The name index made in the first session must be seen again here, and it must be the
        // only index.
        assertEquals(1, employee.getSuperClasses()[0].getClassIndexes().size());
        assertArrayEquals(offsets(created), offsets(employee));
        assertEquals(created.getStorageLength(), employee.getStorageLength());

        // the class record, as the server keeps it: superclass LOIDs at 0, then the name
        DatastoreObject record = new DatastoreObject(employee.getLOID());
        session.groupReadObjects(new DatastoreObject[]{record}, DataStoreLockMode.NOLOCK, (short) 0);
        // The name is read from offset 8, after the superclass slot at offset 0.
        assertArrayEquals(new long[]{person}, record.readDynamicTypeAsLongArray(0));
        assertEquals("Employee", record.readString(8, false));
    }

    @Test
    public void aClassExtentTakesInItsSubclassesUnlessTheyAreLeftOut() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        SchemaEditor editor = dm.getSchemaEditor();
        editor.define(people(), true, 0);
        DatastoreInfo info = dm.getPrimaryDatastoreInfo();
        // One direct Person and one Employee are written, so an extent with subclasses counts 2
        // and an extent without them counts 1.
        dm.groupWriteObjects(new DatastoreObject[]{editor.findClass("Person", info).newInstance(dm),
                editor.findClass("Employee", info).newInstance(dm)}, (short) 0);
        DatastoreQuery query = new DatastoreQuery("Person");
        assertEquals(2, dm.executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0).length);
        query.setSubClasses(false);
        assertEquals(1, dm.executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0).length);
    }

    @Test
    public void aRolledBackDefineLeavesNoClassBehind() throws Exception {
        UserSchemaModel model = new UserSchemaModel();
        TranscriberAdapters.newField(model.newClass("Person", null), "name", String.class, 1);
        DatastoreManager dm = StandIn.newDatabase();
        dm.getSchemaEditor().define(model, true, 0);
        // The rollback must undo the whole define; the define with true in the new session then
        // has to succeed, and a later session must find exactly the one Person written there.
        dm.rollbackTransaction();
        DatastoreManager session = StandIn.newSession(dm);
        session.getSchemaEditor().define(model, true, 0);
        DatastoreInfo info = session.getPrimaryDatastoreInfo();
        session.groupWriteObjects(new DatastoreObject[]{session.getSchemaEditor().findClass("Person", info).newInstance(session)}, (short) 0);
        DatastoreManager later = StandIn.newSession(session);
        assertEquals(1, later.executeQuery(new DatastoreQuery("Person"), DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0).length);
    }

    @Test
    public void aRemovedClassIsNotFound() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        dm.getSchemaEditor().define(people(), true, 0);
        assertTrue(dm.getSchemaEditor().findClass("Employee", dm.getPrimaryDatastoreInfo()) != null);
        long employee = dm.getSchemaEditor().findClass("Employee", dm.getPrimaryDatastoreInfo()).getLOID();
        // The delete request answers 0, and findClass gives null for the removed class straight
        // afterwards.
        assertEquals(0, StandIn.request(dm, sc -> new RPC_SCH_DELCLS(sc, "Employee", employee, null)));
        assertNull(dm.getSchemaEditor().findClass("Employee", dm.getPrimaryDatastoreInfo()));
    }

    /**
     * Runs a define with false that must fail, and returns its mismatches. The message must have
     * exactly one line more than the number of mismatches, and no unfilled placeholder such as {0}
     * may remain; (?s) lets the regex look across line breaks.
     */
    static List define(DatastoreManager dm, UserSchemaModel model) {
        try {
            dm.getSchemaEditor().define(model, false, 0);
            fail();
            return null;
        } catch (UserSchemaMismatchException e) {
            assertEquals(e.getMismatches().size() + 1, e.getMessage().split("\n").length);
            assertTrue(e.getMessage(), !e.getMessage().matches("(?s).*\\{\\d\\}.*"));
            return e.getMismatches();
        }
    }

    @Test
    public void aChangedModelGivesOneMismatchPerDifference() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass person = model.newClass("Person", null);
        TranscriberAdapters.newField(person, "name", String.class, 1);
        TranscriberAdapters.newField(person, "age", int.class, 0);
        dm.getSchemaEditor().define(model, true, 0);

        // The changed model turns age from int into long and adds nick, so the stored class and
        // the model no longer agree.
        UserSchemaModel changed = new UserSchemaModel();
        person = changed.newClass("Person", null);
        TranscriberAdapters.newField(person, "name", String.class, 1);
        TranscriberAdapters.newField(person, "age", long.class, 0);
        TranscriberAdapters.newField(person, "nick", String.class, 1);
        List mismatches = define(StandIn.newSession(dm), changed);
        // The four codes keep the order the editor reports them in; the texts below link them to
        // the storage length (13 stored against 26 in the model), to the domain of age (o_4b
        // against o_8b) and to the missing nick.
        assertEquals("[C6, F7, F10, C10]", codes(mismatches));
        String text = mismatches.toString();
        assertTrue(text, text.contains(":Person has storlen 13 in the datastore, but class Person has 26"));
        assertTrue(text, text.contains("has domain o_4b in the datastore, but field Person::age has o_8b"));
        assertTrue(text, text.contains("Field Person::nick of Person is missing in"));
    }

    /**
     * Labels each mismatch with C for a class mismatch or F for anything else, followed by its
     * code, for example "[C6, F7]".
     */
    static String codes(List mismatches) {
        List codes = new ArrayList();
        for (Iterator iter = mismatches.iterator(); iter.hasNext();) {
            SchemaMismatch mismatch = (SchemaMismatch) iter.next();
            codes.add((mismatch instanceof UserSchemaClassMismatch ? "C" : "F") + mismatch.getCode());
        }
        return codes.toString();
    }

    @Test
    public void superclassAndIndexDifferencesAreMismatches() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass person = model.newClass("Person", null);
        person.newIndex(TranscriberAdapters.newField(person, "name", String.class, 1), SchemaIndexType.INDEX);
        TranscriberAdapters.newField(person, "age", Integer.class, 1);
        model.newClass("Employee", null).addSuperClass(person);
        model.newClass("Other", null);
        dm.getSchemaEditor().define(model, true, 0);

        // The index moves from name to age and becomes unique, and Employee's superclass changes
        // from Person to Other.
        UserSchemaModel changed = new UserSchemaModel();
        person = changed.newClass("Person", null);
        TranscriberAdapters.newField(person, "name", String.class, 1);
        person.newIndex(TranscriberAdapters.newField(person, "age", Integer.class, 1), SchemaIndexType.UNIQUE_INDEX);
        changed.newClass("Employee", null).addSuperClass(changed.newClass("Other", null));
        List mismatches = define(StandIn.newSession(dm), changed);
        // All seven come from the index and superclass changes and are reported as class
        // mismatches, so every code has the C prefix.
        assertEquals("[C13, C13, C6, C7, C8, C9, C9]", codes(mismatches));
        assertTrue(mismatches.toString(), mismatches.toString().contains("Superclass Other of Employee is missing in"));
    }

    @Test
    public void refusesMissingClassesDuplicateFieldsAndUnsupportedTypes() throws Exception {
        try {
            // With false and no stored classes, define stops at the first class it cannot find.
            StandIn.newDatabase().getSchemaEditor().define(people(), false, 0);
            fail();
        } catch (ModelException e) {
            assertEquals("Class Person not found", e.getMessage());
        }
        UserSchemaClass cls = new UserSchemaModel().newClass("C", null);
        TranscriberAdapters.newField(cls, "a", int.class, 0);
        try {
            // A second field named a is refused even though its type differs.
            TranscriberAdapters.newField(cls, "a", long.class, 0);
            fail();
        } catch (ModelException e) {
            assertEquals("Field a already exists in class C", e.getMessage());
        }
        try {
            // newField itself rejects a Java type that has no transcriber, before any define runs.
            TranscriberAdapters.newField(cls, "b", Object.class, 0);
            fail();
        } catch (TranscriberException e) {
            assertEquals("Type java.lang.Object is not supported", e.getMessage());
        }
    }

    @Test
    public void findsNoFieldOfAnUnknownNameInAClassWithNullPlaceholders() {
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass point = model.newClass("Point", null);
        TranscriberAdapters.newField(point, "x", int.class, 0);
        UserSchemaClass base = model.newClass("Base", null);
        UserSchemaClass sub = model.newClass("Sub", null);
        sub.addSuperClass(base);
        base.newAggregateField("at", point, 0); // Sub gets at.x past its end
        // The search must get past those entries and give null for a name that no field has.
        assertNull(sub.findFieldByName("y"));
    }

    @Test
    public void hashesAnIndexWithoutAType() {
        UserSchemaClass cls = new UserSchemaModel().newClass("C", null);
        // The index has a null type, yet a HashSet must still find it, so its hashing has to cope
        // with that null.
        UserSchemaIndex index = cls.newIndex(TranscriberAdapters.newField(cls, "s", String.class, 0), null);
        assertTrue(new HashSet(cls.getClassIndexes()).contains(index));
    }
}
