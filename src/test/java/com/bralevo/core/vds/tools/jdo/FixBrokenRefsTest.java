/*
 * Tests the FixBrokenRefs tool end to end. Before each test a database of Holder and Item objects
 * is built in which several fields refer to the deleted Item b, and the connection settings are
 * written to a temporary properties file. Most tests run the tool in a separate JVM and check its
 * output and the stored state. Objects are written directly through DatastoreManager using
 * metadata built from the same properties, and state() reads them back as text so runs can be
 * compared. The last two tests exercise CommandLineParser and the metadata builder without
 * starting the tool.
 */
package com.bralevo.core.vds.tools.jdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.core.common.MapEntries;
import com.bralevo.core.common.OID;
import com.bralevo.core.common.config.ConfigParser;
import com.bralevo.core.metadata.FieldMetaData;
import com.bralevo.core.metadata.MDStaticUtils;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.storagemanager.StorageManagerFactoryBuilder;
import com.bralevo.core.vds.VdsStorageManagerFactory;
import com.bralevo.core.vds.VdsUntypedOID;
import com.bralevo.core.vds.tools.CommandLineParser;
import com.bralevo.core.vds.tools.Flag;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.StandIn;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOException;

import org.junit.Before;
import org.junit.Test;

public class FixBrokenRefsTest {

    /**
     * Class names in the form the metadata and the tool's output use.
     */
    static final String HOLDER = Holder.class.getName(), ITEM = Item.class.getName();

    private DatastoreManager dm;
    private DatastoreInfo info;
    private ModelMetaData md;
    /**
     * Written in fill and handed to the tool with -p; deleteOnExit removes it when the test JVM
     * ends.
     */
    private File props;
    /** Items a, b (deleted), c (next: b); h1 (refers to b everywhere) and h2 (all intact). */
    private long a, b, c, h1, h2;

    /**
     * The directory or jar the class was loaded from, used to build class paths for the child JVM.
     */
    static String path(Class cls) throws Exception {
        return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Uses the configuration path of StorageManagerFactoryBuilder and returns its model metadata;
     * bad properties make it throw IllegalArgumentException or ClassNotFoundException, as the last
     * test checks.
     */
    static ModelMetaData build(Properties p) throws Exception {
        StorageManagerFactoryBuilder builder = new StorageManagerFactoryBuilder();
        builder.setConfig(new ConfigParser().parse(p));
        return ((VdsStorageManagerFactory) builder.createStorageManagerFactory()).getModelMetaData();
    }

    @Before
    public void fill() throws Exception {
        dm = StandIn.newDatabase();
        info = dm.getPrimaryDatastoreInfo();
        Properties p = new Properties();
        // The URL names the database and port just created, so the tool in the child JVM connects
        // to this same database.
        p.setProperty(ConfigParser.CONNECTION_URL, "bralevo:" + info.getDatabase().getName() + "@localhost:" + info.getDatabase().getPort());
        p.setProperty(ConfigParser.PERSISTENT_CLASSES, HOLDER + ", " + ITEM);
        props = File.createTempFile("fbr", ".properties");
        props.deleteOnExit();
        try (OutputStream out = new FileOutputStream(props)) {
            p.store(out, null);
        }
        md = build(p);
        // The schema must be defined before any object of these classes is written.
        dm.getSchemaEditor().define((UserSchemaModel) md.vdsModel, true, 0);
        a = write(ITEM, "a", null, null);
        b = write(ITEM, "b", null, null);
        // c's next points to b, and its tags field holds a holder object with the element values x
        // and y and no map values.
        c = write(ITEM, "c", b, holder(ITEM, "tags", new String[]{"x", "y"}, null));
        // h1's fields in order are name, count, ref = b, list [a, b], array [b, a], and map keys
        // [a, b, c] to values [b, a, c], so b appears in every reference field.
        h1 = write(HOLDER, "one", 7, b, holder(HOLDER, "list", oids(a, b), null), oids(b, a),
                holder(HOLDER, "map", oids(a, b, c), oids(b, a, c)));
        // h2 refers only to a and has no collections, so a repair must leave it unchanged.
        h2 = write(HOLDER, "two", 8, a, null, null, null);
        // b is marked deleted only after the others are written, which leaves every reference to
        // it dangling.
        DatastoreObject gone = new DatastoreObject(b);
        dm.readObject(gone, DataStoreLockMode.NOLOCK, (short) 0);
        gone.setIsDeleted(true);
        dm.groupWriteObjects(new DatastoreObject[]{gone}, (short) 0);
        // One commit at the end makes all writes visible to the tool's own session.
        dm.commitTransaction();
    }

    /** A new object of the class with the values of its fields in their order. */
    private long write(String cls, Object... values) {
        // Values line up with the class's persistent fields by index, so callers pass them in
        // field order; fields past values.length are not written.
        DatastoreObject obj = md.getClassMetaData(cls).storeClass.getInstance(dm, info, dm.getNewLoid(info), true);
        obj.allocate();
        for (int i = 0; i < values.length; i++) {
            obj.writeObject(md.getClassMetaData(cls).fields[i].storeField.schemaField.getDatastoreSchemaField(info), values[i]);
        }
        dm.groupWriteObjects(new DatastoreObject[]{obj}, (short) 0);
        return obj.getLOID();
    }

    /** The value of a collection or map field: an object of its holder class. */
    private DatastoreObject holder(String cls, String field, Object[] elements, Object[] values) {
        // The field's domain is the generated holder class of the collection or map.
        UserSchemaClass domain = (UserSchemaClass) md.getClassMetaData(cls).getFieldMetaData(field).storeField.schemaField.getDomain();
        DatastoreObject obj = dm.getSchemaEditor().findClass(domain.getName(), info).newAggregateInstance(dm);
        // Application index 0 holds the elements or map keys and index 1 the map values; with null
        // values index 1 stays unwritten, as for a List.
        obj.writeObject(domain.getFieldByApplicationIndex(0).getDatastoreSchemaField(info), elements);
        if (values != null) obj.writeObject(domain.getFieldByApplicationIndex(1).getDatastoreSchemaField(info), values);
        return obj;
    }

    /**
     * Wraps each LOID in a VdsUntypedOID, the form the collection and map values here are written
     * in.
     */
    static Object[] oids(long... loids) {
        Object[] oids = new Object[loids.length];
        for (int i = 0; i < loids.length; i++) oids[i] = new VdsUntypedOID(loids[i]);
        return oids;
    }

    /** The values of the object's fields as text, LOIDs as DatastoreLoid gives them. */
    private String state(long loid) {
        DatastoreObject obj = new DatastoreObject(loid);
        assertTrue(dm.readObject(obj, DataStoreLockMode.NOLOCK, (short) 0));
        FieldMetaData[] fields = md.getClassMetaData(obj.getSchemaClass().getName()).fields;
        List<String> values = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            // Categories below CATEGORY_COLLECTION are read as a plain field; the rest go through
            // readEmbeddedField, which yields MapEntries or an array.
            Object v = fields[i].category < MDStaticUtils.CATEGORY_COLLECTION ? obj.readObject(fields[i].storeField.schemaField.getDatastoreSchemaField(info))
                    : fields[i].storeField.readEmbeddedField(obj);
            // A map prints as keys=values, for example [a, c]=[null, c], with every LOID shown
            // through l().
            values.add(v instanceof MapEntries ? s(((MapEntries) v).keys) + "=" + s(((MapEntries) v).values)
                    : v instanceof Object[] ? s((Object[]) v)
                    : v instanceof Long ? l((Long) v) : String.valueOf(v));
        }
        return values.toString();
    }

    /** The elements, an OID as its LOID. */
    static String s(Object[] a) {
        List<String> l = new ArrayList<>();
        // OIDs print as their LOID string, so the original and repaired states compare as plain
        // text.
        for (Object o : a) l.add(o instanceof OID ? l(((OID) o).getLongPrimaryKey()) : String.valueOf(o));
        return l.toString();
    }

    /** Runs the tool in a JVM of its own on the main classes, and checks its exit status. */
    static String java(int status, String... args) throws Exception {
        // The child class path holds only the tool's classes and the JDO API, so the domain
        // classes must be passed with -cp, as fbr does.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                path(FixBrokenRefs.class) + File.pathSeparator + path(JDOException.class), FixBrokenRefs.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets each assert search one text, and the whole output shows
        // up when the status differs.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, status, p.waitFor());
        return out;
    }

    /** The tool on the test's database and domain classes. */
    private String fbr(int status, String... args) throws Exception {
        // -cp gives the tool the directory of Holder and Item, and -p gives it the properties file
        // written in fill.
        List<String> all = new ArrayList<>(Arrays.asList("-cp", path(Holder.class), "-p", props.getPath()));
        all.addAll(Arrays.asList(args));
        return java(status, all.toArray(new String[0]));
    }

    private String fbr(String... args) throws Exception {
        // Expects exit status 0.
        return fbr(0, args);
    }

    static String l(long loid) {
        return DatastoreLoid.asString(loid);
    }

    @Test
    public void readOnlyReportsEveryBrokenReferenceAndChangesNothing() throws Exception {
        // Snapshot taken before the dry run, to prove that -n writes nothing.
        String before = state(h1) + state(h2) + state(c);
        String out = fbr("-n");
        assertTrue(out, out.contains("Processing in 'read-only' mode"));
        String on = " on instance " + l(h1);
        // A plain reference field is reported as a broken field, with its name and the missing
        // LOID.
        assertTrue(out, out.contains("# Found broken field: ref " + l(b) + on));
        assertTrue(out, out.contains("# Found broken ref(s) in : list : [" + l(b) + ", ]" + on));
        assertTrue(out, out.contains("# Found broken ref(s) in : array : [" + l(b) + ", ]" + on));
        assertTrue(out, out.contains("# Found broken key(s) in : " + HOLDER + ".map : [" + l(b) + ", ]" + on));
        assertTrue(out, out.contains("# Found broken value(s) in : " + HOLDER + ".map : [" + l(b) + ", ]" + on));
        assertTrue(out, out.contains("# Found broken field: next " + l(b) + " on instance " + l(c)));
        // Splitting on the marker counts the reports: six in all, five on h1 and one on c.
        assertEquals(out, 6, out.split("# Found").length - 1);
        assertEquals(before, state(h1) + state(h2) + state(c));
    }

    @Test
    public void repairDropsTheBrokenReferencesOnly() throws Exception {
        String h2Before = state(h2);
        fbr();
        // ref becomes the null LOID and list and array keep only a. In the map, the pair with key
        // b goes and the value b in the pair (a, b) becomes null, so keys [a, b, c] and values [b,
        // a, c] turn into [a, c] and [null, c].
        assertEquals("[one, 7, " + l(0) + ", [" + l(a) + "], [" + l(a) + "], [" + l(a) + ", " + l(c) + "]=[null, " + l(c) + "]]", state(h1));
        assertEquals(h2Before, state(h2));
        // c's next becomes the null LOID, while tags holds strings and is left as it was.
        assertEquals("[c, " + l(0) + ", [x, y]]", state(c));
        // A second dry run finds nothing left to report.
        String out = fbr("-n");
        assertFalse(out, out.contains("# Found"));
    }

    @Test
    public void includesDropPairsWithMissingValuesAndBatchSize() throws Exception {
        // -i with Class:field limits the check to that one field, so only one report appears.
        String out = fbr("-n", "-i", HOLDER + ":ref");
        assertTrue(out, out.contains("# Found broken field: ref"));
        assertEquals(out, 1, out.split("# Found").length - 1);
        // -i with the class alone repairs Holder objects only, and -b 1 makes one batch per
        // object, so h1 and h2 each give a 'processed in' line.
        out = fbr("-r", "-i", HOLDER, "-b", "1");
        assertFalse(out, out.contains("instances of " + ITEM));
        assertEquals(out, 2, out.split("processed in").length - 1);
        // With -r the pair whose value is b is dropped too, not nulled, so only c to c remains of
        // the map.
        assertTrue(state(h1), state(h1).endsWith(", [" + l(c) + "]=[" + l(c) + "]]"));
        // Item was not included, so c still refers to b.
        assertEquals("[c, " + l(b) + ", [x, y]]", state(c));
    }

    @Test
    public void refusesAMissingPropertiesFileABatchSizeOf0AndBadOptions() throws Exception {
        // Without the properties file on the class path and no -p, the tool exits with 1 and
        // prints the message and then the path of its classes, with CRLF line ends.
        String out = java(1, "-cp", "nowhere");
        assertTrue(out, out.contains("bralevo.properties not available in current classpath\r\n" + path(FixBrokenRefs.class) + "\r\n"));
        // A batch size of 0 is refused; the previous test shows that 1 is accepted.
        out = fbr(1, "-b", "0");
        assertTrue(out, out.contains("The '-batchsize' param value must be greater than '0'"));
        assertTrue(java(0, "-h").startsWith("Usage: " + FixBrokenRefs.class.getName() + " [options]"));
        assertTrue(java(1, "-x").startsWith("Unknown option -x"));
        assertTrue(java(1, "-p").startsWith("Option -p needs a value"));
        assertTrue(java(1).startsWith("Too few arguments"));
    }

    @Test
    public void theParserFindsFlagsInAnyCaseUnderTheirDeclaredNames() {
        CommandLineParser clp = new CommandLineParser();
        // -p is not given on the command line, yet getValue returns the bralevo.properties that
        // its Flag was built with.
        clp.setFlags(new Flag[]{new Flag(new String[]{"-n"}, true, 2, false, null, null, ""),
                new Flag(new String[]{"-cp", "-classpath"}, true, Flag.VALUE, false, null, null, ""),
                new Flag(new String[]{"-p"}, false, Flag.VALUE, true, null, "bralevo.properties", "")});
        clp.setIgnoreCase(true);
        // With ignore case set, -N and -CLASSPATH match; getParameters reports them in their
        // declared lower-case form, and getFlag finds the flag through its other name -cp.
        clp.parse(new String[]{"-N", "-CLASSPATH", "x"});
        assertEquals(Arrays.asList("-n", "-classpath", "x"), clp.getParameters());
        assertEquals("x", clp.getFlag("-cp").getValue());
        assertFalse(clp.isFlagPresent("-p"));
        assertEquals("bralevo.properties", clp.getFlag("-p").getValue());
    }

    @Test
    public void theBuilderMakesAFieldOfItsCategoryForEachPersistentField() throws Exception {
        List<String> fields = new ArrayList<>();
        // The expected list has no entries for the static created or the transient cache, so only
        // persistent fields get metadata, in declaration order.
        for (FieldMetaData f : md.getClassMetaData(HOLDER).fields) fields.add(f.name + ":" + f.category);
        for (FieldMetaData f : md.getClassMetaData(ITEM).fields) fields.add(f.name + ":" + f.category + f.isElementTypePC());
        assertEquals("[name:4, count:4, ref:5, list:7, array:8, map:9, name:4false, next:5false, tags:7false]", fields.toString());
        assertTrue(md.getClassMetaData(HOLDER).getFieldMetaData("list").isElementTypePC());
        // Item's refFetchGroup has the single entry next, and Holder's has four.
        assertEquals(ITEM + ".next", md.getClassMetaData(ITEM).refFetchGroup[0].getQName());
        assertEquals(1, md.getClassMetaData(ITEM).refFetchGroup.length);
        assertEquals(4, md.getClassMetaData(HOLDER).refFetchGroup.length);
        List<String> holders = new ArrayList<>();
        // Classes without a user object are the generated holders of collection and map fields,
        // named Class$field; Holder.array has no holder.
        for (UserSchemaClass cls : ((UserSchemaModel) md.vdsModel).getClasses()) if (cls.getUserObject() == null) holders.add(cls.getName());
        assertEquals("[" + HOLDER + "$list, " + HOLDER + "$map, " + ITEM + "$tags]", holders.toString());
        Properties p = new Properties();
        // Without persistentClasses the builder refuses with IllegalArgumentException.
        p.setProperty(ConfigParser.CONNECTION_URL, "bralevo:db");
        try {
            build(p);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Property bralevo.persistentClasses is missing", e.getMessage());
        }
        // An unknown class name fails with ClassNotFoundException, whose message is that name.
        p.setProperty(ConfigParser.PERSISTENT_CLASSES, HOLDER + ",Nowhere");
        try {
            build(p);
            fail();
        } catch (ClassNotFoundException e) {
            assertEquals("Nowhere", e.getMessage());
        }
    }
}
