package com.bralevo.odbms.fts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.core.jdo.Database;
import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.ConnectionProperties;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.StandIn;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.transcriber.TranscriberAdapters;
import com.bralevo.odbms.net.IndexDescriptionImpl;
import com.bralevo.odbms.net.RPC_CREATE_INDEX;
import com.bralevo.odbms.net.RPC_DELETE_INDEX;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.net.StreamedRPC;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.tools.AdminToolsTest;
import com.bralevo.odbms.tools.Comparedb;

import java.nio.channels.SocketChannel;

import org.junit.Test;

/**
 * Sessions on an FTS pair of databases on the database server stand-in.
 */
public class PairSessionTest {

    /**
     * This is the same user property StandIn uses, so pair sessions and admin objects connect as
     * the account that created the databases.
     */
    static final String USER = System.getProperty("user.name");

    DatastoreManager primary;
    DatastoreManager secondary;
    DatastoreManagerFactory pair;
    /**
     * The model, the class and its field are built per test instance, so each test defines its own
     * Person.
     */
    UserSchemaModel model = new UserSchemaModel();
    UserSchemaClass person = model.newClass("Person", null);
    UserSchemaField name = TranscriberAdapters.newField(person, "name", String.class, 1);

    /**
     * Two new databases, a pair factory on them, whose thread pool sends the secondary's half of
     * each change, and the class Person defined through it.
     */
    void newPair() throws Exception {
        primary = StandIn.newDatabase();
        secondary = StandIn.newDatabase();
        // Each newDatabase session comes back with an open transaction. Committing both here
        // leaves those sessions with nothing pending while the pair defines and writes.
        primary.commitTransaction();
        secondary.commitTransaction();
        ConnectionProperties properties = new ConnectionProperties();
        properties.setThreadPoolSize(2);
        pair = new DatastoreManagerFactory(info(), properties);
        // The index is added just before define, so the schema written to both databases includes
        // it. The first test checks this by trying to create the index again.
        person.newIndex(name, SchemaIndexType.INDEX);
        DatastoreManager dm = pair.getDatastoreManager();
        dm.beginTransaction();
        // define is called with true here, where the classes are new. extent calls it with false,
        // on a database that already holds them.
        dm.getSchemaEditor().define(model, true, 0);
        dm.commitTransaction();
        dm.close();
    }

    ConnectionInfo info() {
        // The primary's database, user and empty password come first, and the secondary's follow.
        // This reads the current primary and secondary fields, so it only works after newPair.
        return new ConnectionInfo(database(primary), USER, "", 16, null, database(secondary), USER, "", 0);
    }

    static Database database(DatastoreManager dm) {
        return dm.getPrimaryDatastoreInfo().getDatabase();
    }

    static ServerAdministration admin(DatastoreManager dm) {
        // This administers one database alone, which lets a test stop and start the secondary
        // behind the pair's back.
        return new ServerAdministration(new ConnectionInfo(database(dm), USER, ""));
    }

    /** A pair session writes people of the names and commits or, if not, closes. */
    DatastoreObject[] write(boolean commit, String... names) {
        DatastoreManager dm = pair.getDatastoreManager();
        dm.beginTransaction();
        DatastoreObject[] people = new DatastoreObject[names.length];
        for (int i = 0; i < names.length; i++) {
            // Both the class and the field are resolved through the pair session's primary
            // datastore info.
            people[i] = dm.getSchemaEditor().findClass("Person", dm.getPrimaryDatastoreInfo()).newInstance(dm);
            people[i].writeObject(name.getDatastoreSchemaField(dm.getPrimaryDatastoreInfo()), names[i]);
        }
        // All objects go out in one group write. With commit false, the session is closed with its
        // transaction still open; the test of a pair opened without its secondary uses this to
        // show that nothing is logged.
        dm.groupWriteObjects(people, (short) 0);
        if (commit) dm.commitTransaction();
        dm.close();
        // The returned objects keep their LOIDs, which are compared with the log's object list.
        return people;
    }

    /** The objects of the class in a new plain session on the database of dm. */
    DatastoreObject[] extent(DatastoreManager dm, String className) {
        // newSession commits dm's open transaction if there is one, then opens a plain, non-pair
        // session on the same database, so this reads one database alone.
        DatastoreManager session = StandIn.newSession(dm);
        session.getSchemaEditor().define(model, false, 0);
        session.getSchemaEditor().findClass(className, session.getPrimaryDatastoreInfo());
        // The query returns DatastoreLoid values, and each is read into a fresh DatastoreObject
        // without locks.
        Object[] loids = session.executeQuery(new DatastoreQuery(className), DataStoreLockMode.NOLOCK,
                DataStoreLockMode.NOLOCK, 0);
        DatastoreObject[] objs = new DatastoreObject[loids.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new DatastoreObject((DatastoreLoid) loids[i]);
            session.readObject(objs[i], DataStoreLockMode.NOLOCK, (short) 0);
            objs[i].setDatastoreInfo(session.getPrimaryDatastoreInfo());
        }
        return objs;
    }

    /** The secondary stopped, two people written on the primary alone. */
    DatastoreObject[] writeWithTheSecondaryDown() throws Exception {
        newPair();
        // After the stop, the pair session opened by write can only reach the primary.
        admin(secondary).stopDB(database(secondary).getName(), true, false, false);
        return write(true, "Ann", "Bob");
    }

    @Test
    public void aPairSessionWritesClassesIndexesAndObjectsToBothDatabases() throws Exception {
        newPair();
        write(true, "Ann");
        // Each database is read through its own plain session, so an object or index missing on
        // either side fails the loop.
        for (DatastoreManager dm : new DatastoreManager[] {primary, secondary}) {
            DatastoreObject[] people = extent(dm, "Person");
            assertEquals(1, people.length);
            DatastoreSchemaClass cls = people[0].getSchemaClass();
            assertEquals("Ann", people[0].readObject(cls.findField("name")));
            int mask = cls.findField("name").getIndex();
            // Creating the name index again over a raw connection draws 7034. The replay test gets
            // this same code for an index its log has already created, so the index reached this
            // database too.
            assertEquals(7034, StandIn.request(dm, sc -> new RPC_SCH_CRTIDX(sc, "name", cls.getLOID(), mask, null)));
        }
    }

    @Test
    public void withTheSecondaryDownThePrimaryLogsTheWritesInAnORepObj() throws Exception {
        DatastoreObject[] people = writeWithTheSecondaryDown();
        // One committed write of two people produces exactly one log object on the primary.
        DatastoreObject[] logs = extent(primary, "o_repobj");
        assertEquals(1, logs.length);
        DatastoreSchemaClass cls = logs[0].getSchemaClass();
        // The two arrays run in step, with one flag and one LOID per written object in writing
        // order. Both flags are false for these two writes.
        assertArrayEquals(new boolean[] {false, false}, logs[0].readDynamicTypeAsBooleanArray(cls.findField("rep_actionList")));
        assertArrayEquals(new long[] {people[0].getLOID(), people[1].getLOID()},
                logs[0].readDynamicTypeAsLongArray(cls.findField("rep_objList")));
        // Restarting the secondary by itself replays nothing. It stays empty until a pair session
        // begins, as the next test shows.
        admin(secondary).startDB(database(secondary).getName());
        assertEquals(0, extent(secondary, "Person").length);
    }

    @Test
    public void theNextSessionReplaysTheLogOnTheRestartedSecondary() throws Exception {
        writeWithTheSecondaryDown();
        admin(secondary).startDB(database(secondary).getName());
        // Beginning a transaction of a new pair session is enough: afterwards the secondary holds
        // both people and the primary's log is gone.
        pair.getDatastoreManager().beginTransaction();
        assertEquals(2, extent(secondary, "Person").length);
        assertEquals(0, extent(primary, "o_repobj").length);
    }

    @Test
    public void aClassAddedAsTheSecondaryStopsIsReplayedThereWithItsObjects() throws Exception {
        newPair();
        UserSchemaModel pets = new UserSchemaModel();
        TranscriberAdapters.newField(pets.newClass("Pet", null), "name", String.class, 1);
        DatastoreManager dm = pair.getDatastoreManager();
        dm.beginTransaction();
        dm.getSchemaEditor().define(pets, true, 0);
        dm.groupWriteObjects(new DatastoreObject[] {
                dm.getSchemaEditor().findClass("Pet", dm.getPrimaryDatastoreInfo()).newInstance(dm)}, (short) 0);
        // The secondary is stopped after Pet is defined and written but before the commit. That
        // commit must therefore be logged with the new class and its object together.
        admin(secondary).stopDB(database(secondary).getName(), true, false, false);
        dm.commitTransaction();
        dm.close();
        admin(secondary).startDB(database(secondary).getName());
        pair.getDatastoreManager().beginTransaction();
        // Comparedb, run with value, full and advanced comparison, must report no differences.
        // This shows the replay left the secondary with the same classes and objects as the
        // primary.
        assertEquals("No differences between " + database(primary).getName() + " and " + database(secondary).getName(),
                AdminToolsTest.run(Comparedb.class, "-value", "-fullcompare", "-advanced",
                        database(primary).toString(), database(secondary).toString()));
    }

    @Test
    public void aPairOpenedWithoutItsSecondaryWorksOnThePrimaryAndLogsOnlyCommits() throws Exception {
        newPair();
        admin(secondary).stopDB(database(secondary).getName(), true, false, false);
        // The new pair factory is created while the secondary is down, and with null properties no
        // thread pool size is set.
        pair = new DatastoreManagerFactory(info(), null);
        // The uncommitted write of Ann leaves no log. The committed write of Bob leaves one log
        // and one Person, because Ann was never committed.
        write(false, "Ann");
        assertEquals(0, extent(primary, "o_repobj").length);
        write(true, "Bob");
        assertEquals(1, extent(primary, "o_repobj").length);
        assertEquals(1, extent(primary, "Person").length);
    }

    @Test
    public void bothDatabasesHoldingORepObjsIsANetworkPartition() throws Exception {
        newPair();
        ConnectionInfo info = info();
        // In the first round neither database holds a log when the factory opens. In the second
        // round only the primary does, and that round ends with both holding one.
        for (DatastoreManager dm : new DatastoreManager[] {primary, secondary}) {
            // only the primary holding them is no partition
            new DatastoreManagerFactory(info, null).close();
            DatastoreManager session = StandIn.newSession(dm);
            // o_repobj is found through a plain session, so its schema class already exists in
            // each database after newPair.
            DatastoreObject log = session.getSchemaEditor().findClass("o_repobj", session.getPrimaryDatastoreInfo())
                    .newInstance(session);
            session.groupWriteObjects(new DatastoreObject[] {log}, (short) 0);
            session.commitTransaction();
        }
        DatastoreManagerFactory plain = new DatastoreManagerFactory(new ConnectionInfo(database(primary), USER, ""), null);
        // Both ways of opening the pair, a new factory and connect on a plain factory, must fail
        // with the partition message.
        for (Runnable partitioned : new Runnable[] {() -> new DatastoreManagerFactory(info, null), () -> plain.connect(info, null)}) {
            try {
                partitioned.run();
                fail();
            } catch (DatastoreException e) {
                assertTrue(e.getMessage().startsWith("Network Partition Error on FTS["));
            }
        }
        // the refused pair is not among the factory's datastores
        assertEquals(1, plain.getAllDatastoreInfo().length);
        plain.close();
    }

    /** Replays the log on sc; the server's refusal reaches the caller. */
    static int refusal(ORepObj log, SocketChannel sc) {
        // The replay must throw a RuntimeException wrapping the server's DatastoreException, and
        // that exception's code is returned. A replay that returns normally makes fail throw.
        try {
            log.replay(null, sc);
            fail("refusal not reported");
            return 0;
        } catch (RuntimeException e) {
            return ((DatastoreException) e.getCause()).getDatastoreErrorCode();
        }
    }

    @Test
    public void replayedIndexCreationsAndRemovalsStopAtARefusalThatReachesTheCaller() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        // Account gets a fresh LOID, and its field LOIDs are taken as account + 1 and account + 2.
        // The log itself inserts the class.
        long account = dm.getNewLoid(null);
        IndexDescriptionImpl number = new IndexDescriptionImpl();
        number.setIndexedClassLoid(account);
        number.setIndexMask(1);
        number.addFieldDescription("number", account + 1);
        IndexDescriptionImpl compound = new IndexDescriptionImpl();
        compound.setIndexedClassLoid(account);
        compound.setIndexMask(1);
        compound.setIndexName("byOwner");
        compound.addFieldDescription("owner", account + 2);
        compound.addFieldDescription("number", account + 1);
        ORepObj log = new ORepObj();
        // Each entry is an RPC type with its arguments, replayed in the order added: the class
        // insertion first, then the single-field index, then the compound index.
        log.add(RPC_SCH_INSCLS.TYPE, new Object[] {"Account", new Long(account)});
        log.add(RPC_CREATE_INDEX.TYPE, new Object[] {number, Boolean.FALSE});
        log.add(RPC_CREATE_INDEX.TYPE, new Object[] {compound, Boolean.TRUE});
        // The lambda replays the log on the request's own channel and returns an index creation,
        // which StandIn.request executes and commits. Getting 7034 for number here, and for
        // compound in the next request, shows the replay created both indexes.
        assertEquals(7034, StandIn.request(dm, sc -> {
            log.replay(new StreamedRPC[0], sc);
            return new RPC_SCH_CRTIDX(sc, "number", account, 1, null);
        }));
        assertEquals(7034, StandIn.request(dm, sc -> {
            RPC_CREATE_INDEX again = new RPC_CREATE_INDEX(sc);
            again.initialize(compound, null);
            return again;
        }));
        // the first removal is refused, there being no such index, and the replay stops
        log.clear();
        log.add(RPC_DELETE_INDEX.TYPE, new Object[] {compound, Boolean.FALSE});
        log.add(RPC_DELETE_INDEX.TYPE, new Object[] {compound, Boolean.TRUE});
        log.add(RPC_DELETE_INDEX.TYPE, new Object[] {number, Boolean.FALSE});
        assertEquals(7034, StandIn.request(dm, sc -> {
            // The replay stops at the first refused removal, so the third entry never drops
            // number, and creating number still draws 7034.
            assertEquals(7036, refusal(log, sc));
            return new RPC_SCH_CRTIDX(sc, "number", account, 1, null);
        }));
        log.clear();
        log.add(RPC_DELETE_INDEX.TYPE, new Object[] {compound, Boolean.TRUE});
        log.add(RPC_DELETE_INDEX.TYPE, new Object[] {number, Boolean.FALSE});
        log.add(RPC_SCH_INSCLS.TYPE, new Object[] {"Account", new Long(account)});
        log.add(RPC_SCH_INSCLS.TYPE, new Object[] {"Later", new Long(account + 3)});
        // This time creating number draws 0, so both removals ran. The refusal 7032 therefore
        // falls on re-inserting Account, which the first log already inserted. The replay stops
        // there, so Later is never inserted and inserting it directly draws 0.
        assertEquals(0, StandIn.request(dm, sc -> {
            assertEquals(7032, refusal(log, sc));
            return new RPC_SCH_CRTIDX(sc, "number", account, 1, null);
        }));
        assertEquals(0, StandIn.request(dm, sc -> new RPC_SCH_INSCLS(sc, "Later", account + 3, null)));
    }
}
