/*
 * Stand-in for the Bralevo database server, which can't be had. It speaks the client's protocol
 * (see com.bralevo.odbms.net.RPC) on loopback and keeps its state in memory: databases with their
 * type, owner, mode, users, data volumes and replicas, and for each database its LOID counter,
 * class registry (with the system class o_repobj), indexes, objects, locks and the transactions
 * of its sessions, which hold their schema changes as they hold their objects. It answers every
 * request from that state and refuses what the server would.
 *
 * Start: java stubs/com/bralevo/stub/DatabaseServer.java [port]
 * The port defaults to BRALEVO_SERVICE_PORT, else 5019.
 */
package com.bralevo.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class DatabaseServer implements Runnable {

    static final int BLOCK = 1024;

    // Server error codes.
    static final int NO_SUCH_DATABASE = 7001;
    static final int DATABASE_EXISTS = 7002;
    static final int NOT_CREATED = 7003;
    static final int ALREADY_CREATED = 7004;
    static final int NOT_STARTED = 7005;
    static final int STARTED = 7006;
    static final int NO_SUCH_USER = 7007;
    static final int USER_EXISTS = 7008;
    static final int WRONG_PASSWORD = 7009;
    static final int NOT_AUTHORIZED = 7010;
    static final int VOLUME_EXISTS = 7011;
    static final int MISSING_ARGUMENT = 7012;
    static final int BAD_COMMAND = 7013;
    static final int UNSTARTABLE = 7014;
    static final int IN_USE = 7015;
    static final int NOT_A_REPLICA = 7016;
    static final int LOCK_CONFLICT = 7030;
    static final int NO_SUCH_CLASS = 7031;
    static final int CLASS_EXISTS = 7032;
    static final int NO_SUCH_OBJECT = 7033;
    static final int INDEX_EXISTS = 7034;
    static final int READ_ONLY = 7035;
    static final int NO_SUCH_INDEX = 7036;

    /** The LOID of the system class of class records; a record's slot at 0 lists its superclasses. */
    static final long CLASS_RECORD = 1;

    /**
     * The LOID of the system class o_repobj, in which a client's FTS pair logs what its secondary
     * database missed; the LOIDs of its six fields follow. System LOIDs have database id 0.
     */
    static final long REPOBJ_CLASS = 20;

    private final ServerSocket socket;
    private final Map<String, Db> databases = new TreeMap<>();
    private short nextDbid = 1;

    /**
     * Binds the port on loopback; port 0 takes a free one.
     */
    public DatabaseServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("BRALEVO_SERVICE_PORT");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : env != null ? Integer.parseInt(env) : 5019;
        DatabaseServer server = new DatabaseServer(port);
        System.out.println("Database server stand-in listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Serves connections until closed, each in a daemon thread.
     */
    public void run() {
        try {
            while (true) {
                Thread t = new Thread(new Session(socket.accept()));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    /**
     * Starts serving in a daemon thread.
     */
    public DatabaseServer start() {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        socket.close();
    }

    /** A request the server refuses, with its error code. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        String password;
        final boolean dba;
        final boolean readOnly;

        User(String password, boolean dba, boolean readOnly) {
            this.password = password;
            this.dba = dba;
            this.readOnly = readOnly;
        }
    }

    static final class Obj {
        final long classLoid;
        final int timestamp;
        final byte[] data;

        Obj(long classLoid, int timestamp, byte[] data) {
            this.classLoid = classLoid;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /** Marks an object deleted by a transaction. */
    static final Obj DELETED = new Obj(0, 0, null);

    static final class Db {
        final String name;
        final short dbid;
        final boolean personal;
        final String owner;
        boolean created;
        boolean started;
        String mode = "-m";
        final Map<String, User> users = new TreeMap<>();
        final Map<String, String> volumes = new LinkedHashMap<>();
        final Set<String> replicas = new TreeSet<>();
        long nextNumber = 1;
        final Map<String, Long> classes = new TreeMap<>();
        final Set<String> indexes = new TreeSet<>();
        final Map<Long, Obj> objects = new TreeMap<>();
        /** Per object, the lock each session holds on it: 1 read, 2 write. */
        final Map<Long, Map<Session, Integer>> locks = new HashMap<>();
        final Set<Session> sessions = new HashSet<>();

        Db(String name, short dbid, boolean personal, String owner) {
            this.name = name;
            this.dbid = dbid;
            this.personal = personal;
            this.owner = owner;
            clear();
        }

        /**
         * Drops the classes, indexes and objects, but for the catalog records of o_repobj, laid
         * out as the client's schema model reads them (DatastoreSchemaClassImpl and
         * DatastoreSchemaFieldImpl).
         */
        void clear() {
            objects.clear();
            classes.clear();
            indexes.clear();
            String[] names = {"rep_trId", "rep_repId", "rep_actionList", "rep_objList", "rep_indexAttrList",
                    "rep_indexTypeList"};
            ByteBuffer attributes = ByteBuffer.allocate(8 * names.length);
            for (int i = 0; i < names.length; i++) {
                long loid = REPOBJ_CLASS + 1 + i;
                // the transaction id is 8 bytes, the id an 8-byte int, the lists dynamic bytes
                ByteBuffer field = record(76, new int[]{0}, new byte[][]{(names[i] + "\0").getBytes()});
                field.putLong(8, loid).putLong(16, REPOBJ_CLASS).putLong(24, i == 1 ? 16 : 12)
                        .putInt(32, i == 0 ? 8 : i == 1 ? 1 : -1).putInt(36, 8).putInt(40, 8);
                objects.put(loid, new Obj(2, 1, field.array()));
                attributes.putLong(loid);
            }
            ByteBuffer cls = record(60, new int[]{8, 52}, new byte[][]{"o_repobj\0".getBytes(), attributes.array()});
            cls.putInt(20, 48).putInt(24, 48);
            objects.put(REPOBJ_CLASS, new Obj(CLASS_RECORD, 1, cls.array()));
            classes.put("o_repobj", REPOBJ_CLASS);
        }
    }

    /**
     * A catalog record: its fixed part, then the values of its variable slots, each slot holding
     * the offset and length of its value.
     */
    static ByteBuffer record(int length, int[] slots, byte[][] values) {
        int at = length;
        for (byte[] value : values) at += value.length;
        ByteBuffer record = ByteBuffer.allocate(at);
        at = length;
        for (int i = 0; i < slots.length; at += values[i++].length) {
            record.putInt(slots[i], at).putInt(slots[i] + 4, values[i].length).put(at, values[i]);
        }
        return record;
    }

    // ------------------------------------------------------------------ administration

    private Db database(String name) throws Refusal {
        Db db = databases.get(name);
        if (db == null) throw new Refusal(NO_SUCH_DATABASE, "Database " + name + " does not exist");
        return db;
    }

    /** The name in a database URL such as bralevo:name@host:port#user. */
    private static String nameOf(String url) {
        String name = url.replaceFirst("^(bralevo|vds):", "");
        for (char c : new char[]{'@', '#', ':'}) {
            if (name.indexOf(c) >= 0) name = name.substring(0, name.indexOf(c));
        }
        return name;
    }

    /** The value following the flag, null if the flag is absent. */
    private static String value(List<String> args, String flag) throws Refusal {
        int i = args.indexOf(flag);
        if (i < 0) return null;
        if (i + 1 >= args.size()) throw new Refusal(MISSING_ARGUMENT, flag + " needs a value");
        return args.get(i + 1);
    }

    private static void requireDba(Db db, String user, String password) throws Refusal {
        User u = db.users.get(user);
        if (u == null || !u.dba || !u.password.equals(password)) {
            throw new Refusal(NOT_AUTHORIZED, user + " is not a DBA of database " + db.name);
        }
    }

    private static void requireStopped(Db db, boolean force) throws Refusal {
        if (db.started && !force) throw new Refusal(STARTED, "Database " + db.name + " is started");
    }

    private void stop(Db db) throws IOException {
        db.started = false;
        for (Session s : new ArrayList<>(db.sessions)) {
            s.end();
            s.socket.close();
        }
    }

    /**
     * Runs a utility command line on the database and returns the reply text.
     */
    synchronized String utility(String dbName, String user, String password, String command)
            throws Refusal, IOException {
        List<String> args = new ArrayList<>(Arrays.asList(command.trim().split(" +")));
        String utility = args.remove(0);
        if (utility.equals("makedb")) {
            if (databases.containsKey(dbName)) throw new Refusal(DATABASE_EXISTS, "Database " + dbName + " exists");
            if (dbName.length() == 0) throw new Refusal(MISSING_ARGUMENT, "No database name");
            Db db = new Db(dbName, nextDbid++, args.lastIndexOf("-p") > args.lastIndexOf("-g"), user);
            db.users.put(user, new User(password, true, false));
            databases.put(dbName, db);
            return "Made " + (db.personal ? "personal" : "group") + " database " + dbName + " owned by " + user;
        }
        Db db = database(dbName);
        requireDba(db, user, password);
        switch (utility) {
            case "createdb":
                if (db.created && !args.contains("-i")) {
                    throw new Refusal(ALREADY_CREATED, "Database " + dbName + " is already created");
                }
                requireStopped(db, false);
                db.created = true;
                if (args.contains("-i")) db.clear();
                return "Created database " + dbName + (args.contains("-il") ? ", log volumes initialized" : "");
            case "startdb":
                if (!db.created) throw new Refusal(NOT_CREATED, "Database " + dbName + " is not created");
                if (db.mode.equals("-0")) throw new Refusal(UNSTARTABLE, "Database " + dbName + " is unstartable");
                requireStopped(db, false);
                db.started = true;
                return "Started database " + dbName;
            case "stopdb":
                if (!db.started) throw new Refusal(NOT_STARTED, "Database " + dbName + " is not started");
                if (!db.sessions.isEmpty() && !args.contains("-f")) {
                    throw new Refusal(IN_USE, "Database " + dbName + " has " + db.sessions.size() + " sessions");
                }
                stop(db);
                return "Stopped database " + dbName;
            case "removedb":
                requireStopped(db, args.contains("-f"));
                stop(db);
                databases.remove(dbName);
                for (Db other : databases.values()) other.replicas.remove(dbName);
                return "Removed database " + dbName + (args.contains("-rmdir") ? " and its directory" : "");
            case "dbuser":
                return dbuser(db, args);
            case "addvol": {
                String name = value(args, "-n");
                if (name == null) throw new Refusal(MISSING_ARGUMENT, "No volume name");
                if (db.volumes.containsKey(name)) throw new Refusal(VOLUME_EXISTS, "Volume " + name + " exists");
                String size = value(args, "-s");
                String extent = value(args, "-e");
                // addvol stores only a text description built from the path, size, extent and -i
                // flag. No volume space is made or initialized, and the size and extent are never
                // checked.
                db.volumes.put(name, value(args, "-p") + (size != null ? " " + size : "")
                        + (extent != null ? " extent " + extent : "") + (args.contains("-i") ? " initialized" : ""));
                return "Added volume " + name + " " + db.volumes.get(name) + " to database " + dbName;
            }
            case "dbinfo":
                db.mode = args.get(0);
                if (!Arrays.asList("-m", "-0", "-1", "-d", "-r").contains(db.mode)) {
                    throw new Refusal(BAD_COMMAND, "Unknown mode " + db.mode);
                }
                return "Mode of database " + dbName + " set to " + db.mode;
            case "comparedbsadvanced":
                return compare(db, database(nameOf(args.get(args.size() - 1))), args);
            case "createreplica":
                return createReplica(db, nameOf(args.get(args.size() - 1)), args, password);
            case "removereplica": {
                Db source = null;
                for (Db d : databases.values()) if (d.replicas.contains(dbName)) source = d;
                if (source == null) throw new Refusal(NOT_A_REPLICA, "Database " + dbName + " is no replica");
                if (!args.contains("-noremove")) {
                    requireStopped(db, args.contains("-f"));
                    stop(db);
                    databases.remove(dbName);
                }
                source.replicas.remove(dbName);
                return "Removed replica " + dbName + " of " + source.name;
            }
            default:
                throw new Refusal(BAD_COMMAND, "Unknown utility " + utility);
        }
    }

    private static String dbuser(Db db, List<String> args) throws Refusal {
        String name = value(args, "-n");
        if (name == null) throw new Refusal(MISSING_ARGUMENT, "No user name");
        User user = db.users.get(name);
        if (args.contains("-add")) {
            if (user != null) throw new Refusal(USER_EXISTS, "User " + name + " exists");
            String password = value(args, "-passwd");
            db.users.put(name, new User(password == null ? "" : password, "DBA".equals(value(args, "-role")),
                    "r".equals(value(args, "-m"))));
            return "Added user " + name + " to database " + db.name;
        }
        if (user == null) throw new Refusal(NO_SUCH_USER, "User " + name + " does not exist");
        if (args.contains("-delete")) {
            db.users.remove(name);
            return "Deleted user " + name + " from database " + db.name;
        }
        String old = value(args, "-opasswd");
        if (!user.password.equals(old == null ? "" : old)) {
            throw new Refusal(WRONG_PASSWORD, "Wrong password for user " + name);
        }
        String password = value(args, "-passwd");
        user.password = password == null ? "" : password;
        return "Changed password of user " + name;
    }

    private String createReplica(Db source, String name, List<String> args, String password)
            throws Refusal {
        Db replica = databases.get(name);
        if (args.contains("-nocreate")) {
            if (replica == null) throw new Refusal(NO_SUCH_DATABASE, "Database " + name + " does not exist");
        } else {
            if (replica != null) throw new Refusal(DATABASE_EXISTS, "Database " + name + " exists");
            replica = new Db(name, nextDbid++, source.personal, source.owner);
            replica.users.putAll(source.users);
            replica.created = true;
            databases.put(name, replica);
        }
        if (args.contains("-i")) replica.clear();
        int copied = 0;
        if (!args.contains("-nocopy")) {
            replica.classes.putAll(source.classes);
            replica.indexes.addAll(source.indexes);
            replica.objects.putAll(source.objects);
            replica.nextNumber = Math.max(replica.nextNumber, source.nextNumber);
            // The copy above is a single map copy of the source's objects. That copy also brings
            // over the o_repobj catalog records. The count skips every LOID whose top 16 bits are
            // zero, so those system records are not counted.
            for (Long l : source.objects.keySet()) if (l >>> 48 != 0) copied++;
        }
        source.replicas.add(name);
        String threads = value(args, "-threads");
        String batch = value(args, "-batchsize");
        // The -threads and -batchsize values are only echoed in the reply text. They have no
        // effect on how the copy above runs.
        return "Replica " + name + " of " + source.name + ": " + copied + " objects copied"
                + (threads != null ? " by " + threads + " threads" : "") + (batch != null ? " in batches of " + batch : "");
    }

    /**
     * Lists the differences between the two databases: the classes of only one, then per class
     * the object counts, with -value the objects of only one or of other data, and with -advanced
     * the class LOIDs and class records. Without -fullcompare only the first difference is given.
     */
    private static String compare(Db a, Db b, List<String> args) throws Refusal {
        List<String> diffs = new ArrayList<>();
        Set<String> names = new TreeSet<>(a.classes.keySet());
        names.addAll(b.classes.keySet());
        int from = args.indexOf("-classes");
        if (from >= 0) {
            names.retainAll(args.subList(from + 1, args.indexOf("-username")));
        }
        for (String c : names) {
            Long la = a.classes.get(c);
            Long lb = b.classes.get(c);
            if (la == null || lb == null) {
                diffs.add("class " + c + " only in " + (la == null ? b : a).name);
                continue;
            }
            if (args.contains("-advanced") && (!la.equals(lb) || !sameObject(a.objects.get(la), b.objects.get(lb)))) {
                diffs.add("class " + c + " is defined differently");
            }
            Map<Long, Obj> oa = extent(a, la);
            Map<Long, Obj> ob = extent(b, lb);
            if (oa.size() != ob.size()) {
                diffs.add("class " + c + ": " + oa.size() + " objects in " + a.name + ", " + ob.size() + " in " + b.name);
            }
            if (args.contains("-value")) {
                Set<Long> loids = new TreeSet<>(oa.keySet());
                loids.addAll(ob.keySet());
                for (Long l : loids) {
                    if (!oa.containsKey(l) || !ob.containsKey(l)) {
                        diffs.add("object " + loid(l) + " of " + c + " only in " + (oa.containsKey(l) ? a : b).name);
                    } else if (!sameObject(oa.get(l), ob.get(l))) {
                        diffs.add("object " + loid(l) + " of " + c + " differs");
                    }
                }
            }
        }
        if (diffs.isEmpty()) return "No differences between " + a.name + " and " + b.name;
        return String.join("\n", args.contains("-fullcompare") ? diffs : diffs.subList(0, 1));
    }

    private static boolean sameObject(Obj x, Obj y) {
        return x == y || x != null && y != null && Arrays.equals(x.data, y.data);
    }

    private static Map<Long, Obj> extent(Db db, long classLoid) {
        Map<Long, Obj> extent = new TreeMap<>();
        for (Map.Entry<Long, Obj> e : db.objects.entrySet()) {
            if (e.getValue().classLoid == classLoid) extent.put(e.getKey(), e.getValue());
        }
        return extent;
    }

    static String loid(long loid) {
        return (loid >>> 48) + "." + (loid & 0xFFFFFFFFFFFFL);
    }

    // ------------------------------------------------------------------ sessions

    /** One client connection: an administration request, or a session after login. */
    final class Session implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        Db db;
        boolean readOnly;
        /** This session's writes, not yet committed; DELETED for a deleted object. */
        final Map<Long, Obj> pending = new LinkedHashMap<>();
        /** Undoes this session's schema changes, not yet committed, the latest first. */
        final List<Runnable> undo = new ArrayList<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
        }

        public void run() {
            try {
                byte[] block = new byte[BLOCK];
                while (true) {
                    in.readFully(block);
                    if (!serve(ByteBuffer.wrap(block))) break;
                    out.flush();
                }
            } catch (EOFException | java.net.SocketException end) {
                // the client went away
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                synchronized (DatabaseServer.this) {
                    end();
                }
                try {
                    out.flush();
                    socket.close();
                } catch (IOException ignore) {
                    // already closed
                }
            }
        }

        /** Rolls back and leaves the database. */
        private void end() {
            rollback();
            if (db != null) db.sessions.remove(this);
            db = null;
        }

        /**
         * Serves one request; false once the session is over.
         */
        private boolean serve(ByteBuffer request) throws IOException {
            request.getInt();
            short function = request.getShort();
            request.getShort();
            long loid = request.getLong();
            int[] ints = new int[request.getInt()];
            for (int i = 0; i < ints.length; i++) ints[i] = request.getInt();
            int longs = request.getInt();
            request.position(request.position() + 8 * longs);
            synchronized (DatabaseServer.this) {
                try {
                    if (function == 3) {
                        String dbName = string(request);
                        String user = string(request);
                        String password = string(request);
                        String text = utility(dbName, user, password, string(request));
                        respond(0, 0, new int[0], null);
                        writeString(text);
                        return false;
                    }
                    if (function == 1) {
                        login(string(request), string(request), string(request));
                        respond(0, 0, new int[]{db.dbid}, null);
                        return true;
                    }
                    if (db == null) throw new Refusal(NOT_AUTHORIZED, "Not logged in");
                    switch (function) {
                        case 2:
                            end();
                            respond(0, 0, new int[0], null);
                            return false;
                        case 10:
                            respond(0, (long) db.dbid << 48 | db.nextNumber, new int[0], null);
                            db.nextNumber += ints[0];
                            return true;
                        case 11:
                            commit();
                            respond(0, 0, new int[0], null);
                            return true;
                        case 12:
                            rollback();
                            respond(0, 0, new int[0], null);
                            return true;
                        case 20:
                            query(string(request), ints[0] != 0, ints[2]);
                            return true;
                        case 21:
                            groupRead(ints[0], ints[1]);
                            return true;
                        case 22:
                            if (visible(loid) == null) throw new Refusal(NO_SUCH_OBJECT, "No object " + loid(loid));
                            lock(Arrays.asList(loid), ints[0]);
                            respond(0, 0, new int[0], null);
                            return true;
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                            schema(function, string(request), loid, ints);
                            return true;
                        case 37:
                        case 38: {
                            string(request);
                            String[] fields = new String[ints[1]];
                            for (int i = 0; i < fields.length; i++) fields[i] = string(request);
                            schema(function, String.join(",", fields), loid, ints);
                            return true;
                        }
                        case 68:
                            groupWrite(ints[0], ints[1], ints[2]);
                            return true;
                        default:
                            throw new Refusal(BAD_COMMAND, "Unknown function " + function);
                    }
                } catch (Refusal r) {
                    if (function == 68) {
                        out.writeInt(0);
                        out.writeInt(0);
                        out.writeInt(r.code);
                        out.writeInt(0);
                        errorStack(r);
                    } else {
                        respond(r.code, 0, new int[0], r);
                    }
                    return function != 3;
                }
            }
        }

        private void login(String dbName, String user, String password) throws Refusal {
            Db d = database(dbName);
            if (!d.created) throw new Refusal(NOT_CREATED, "Database " + dbName + " is not created");
            if (!d.started) throw new Refusal(NOT_STARTED, "Database " + dbName + " is not started");
            User u = d.users.get(user);
            if (u == null) throw new Refusal(NO_SUCH_USER, "User " + user + " is not known to " + dbName);
            if (!u.password.equals(password == null ? "" : password)) {
                throw new Refusal(WRONG_PASSWORD, "Wrong password for user " + user);
            }
            if ((d.mode.equals("-1") || d.mode.equals("-d")) && !u.dba) {
                throw new Refusal(NOT_AUTHORIZED, "Database " + dbName + " is for DBAs only");
            }
            if (d.mode.equals("-1") && !d.sessions.isEmpty()) {
                throw new Refusal(IN_USE, "Database " + dbName + " takes a single connection");
            }
            db = d;
            readOnly = u.readOnly || d.mode.equals("-r");
            d.sessions.add(this);
        }

        private Obj visible(long loid) {
            Obj o = pending.containsKey(loid) ? pending.get(loid) : db.objects.get(loid);
            return o == DELETED ? null : o;
        }

        /** Takes the lock on each object, or none if one conflicts with another session's lock. */
        private void lock(List<Long> loids, int mode) throws Refusal {
            if (mode == 0) return;
            for (Long l : loids) {
                Map<Session, Integer> holders = db.locks.get(l);
                for (Map.Entry<Session, Integer> h : holders == null ? new HashSet<Map.Entry<Session, Integer>>()
                        : holders.entrySet()) {
                    if (h.getKey() != this && (mode == 2 || h.getValue() == 2)) {
                        throw new Refusal(LOCK_CONFLICT, "Object " + loid(l) + " is locked by another session");
                    }
                }
            }
            for (Long l : loids) db.locks.computeIfAbsent(l, k -> new HashMap<>()).merge(this, mode, Math::max);
        }

        private void commit() {
            for (Map.Entry<Long, Obj> e : pending.entrySet()) {
                if (e.getValue() == DELETED) db.objects.remove(e.getKey());
                else db.objects.put(e.getKey(), e.getValue());
            }
            undo.clear();
            rollback();
        }

        private void rollback() {
            for (Runnable r : undo) r.run();
            undo.clear();
            pending.clear();
            if (db != null) {
                for (Iterator<Map<Session, Integer>> i = db.locks.values().iterator(); i.hasNext(); ) {
                    Map<Session, Integer> holders = i.next();
                    holders.remove(this);
                    if (holders.isEmpty()) i.remove();
                }
            }
        }

        /** The class and, if asked, its subclasses, which class records name as superclasses. */
        private Set<Long> classes(long classLoid, boolean subClasses) {
            Set<Long> result = new HashSet<>(Arrays.asList(classLoid));
            for (boolean grown = subClasses; grown; ) {
                grown = false;
                for (Long c : db.classes.values()) {
                    Obj record = visible(c);
                    if (record == null || record.classLoid != CLASS_RECORD || result.contains(c)) continue;
                    ByteBuffer data = ByteBuffer.wrap(record.data);
                    int offset = data.getInt(0);
                    for (int i = 0; i < data.getInt(4) / 8; i++) {
                        if (result.contains(data.getLong(offset + 8 * i))) grown = result.add(c);
                    }
                }
            }
            return result;
        }

        private void query(String className, boolean subClasses, int lock) throws Refusal, IOException {
            Long c = db.classes.get(className);
            if (c == null) throw new Refusal(NO_SUCH_CLASS, "No class " + className);
            Set<Long> classes = classes(c, subClasses);
            Set<Long> loids = new TreeSet<>(db.objects.keySet());
            loids.addAll(pending.keySet());
            List<Long> result = new ArrayList<>();
            for (Long l : loids) {
                Obj o = visible(l);
                if (o != null && classes.contains(o.classLoid)) result.add(l);
            }
            lock(result, lock);
            respond(0, 0, new int[]{result.size()}, null);
            for (Long l : result) out.writeLong(l);
        }

        private void groupRead(int count, int lock) throws Refusal, IOException {
            List<Long> found = new ArrayList<>();
            List<Long> missing = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                long l = in.readLong();
                (visible(l) != null ? found : missing).add(l);
            }
            lock(found, lock);
            respond(0, 0, new int[]{found.size(), missing.size()}, null);
            for (Long l : missing) out.writeLong(l);
            for (Long l : found) {
                Obj o = visible(l);
                out.writeLong(l);
                out.writeLong(o.classLoid);
                out.writeInt(o.timestamp);
                out.writeInt(o.data.length);
                out.write(o.data);
            }
        }

        private void schema(int function, String name, long loid, int[] ints) throws Refusal, IOException {
            Long registered = db.classes.get(name);
            if (function == 32) {
                if (registered != null) throw new Refusal(CLASS_EXISTS, "Class " + name + " exists");
                db.classes.put(name, loid);
                undo.add(0, () -> db.classes.remove(name));
            } else if (function == 33) {
                if (registered == null || registered != loid) throw new Refusal(NO_SUCH_CLASS, "No class " + name);
                Set<String> dropped = new TreeSet<>();
                for (String i : db.indexes) if (i.startsWith(loid + ":")) dropped.add(i);
                db.classes.remove(name);
                db.indexes.removeAll(dropped);
                undo.add(0, () -> {
                    db.classes.put(name, loid);
                    db.indexes.addAll(dropped);
                });
            } else if (function == 34 || function == 37) {
                if (!db.classes.containsValue(loid)) throw new Refusal(NO_SUCH_CLASS, "No class " + loid(loid));
                String index = loid + ":" + name + ":" + ints[0];
                if (!db.indexes.add(index)) throw new Refusal(INDEX_EXISTS, "Index exists");
                undo.add(0, () -> db.indexes.remove(index));
            } else if (function == 36 || function == 38) {
                String index = loid + ":" + name + ":" + ints[0];
                if (!db.indexes.remove(index)) throw new Refusal(NO_SUCH_INDEX, "No index " + name);
                undo.add(0, () -> db.indexes.add(index));
            }
            respond(0, function == 35 && registered != null ? registered : 0, new int[0], null);
        }

        /**
         * Reads the chunks of a group write, then applies it to this session's transaction. The
         * operation follows from the option bits: 0x200 check timestamps, 0x1000 delete, else write.
         */
        private void groupWrite(int count, int chunkSize, int options) throws Refusal, IOException {
            List<long[]> heads = new ArrayList<>();
            List<byte[]> bodies = new ArrayList<>();
            for (boolean last = false; !last; ) {
                byte[] chunk = new byte[chunkSize];
                in.readFully(chunk);
                ByteBuffer b = ByteBuffer.wrap(chunk);
                int n = b.getInt();
                chunkSize = b.getInt();
                b.getInt();
                last = b.get() != 0;
                b.position(16);
                for (int i = 0; i < n; i++) {
                    b.getInt();
                    byte[] body = new byte[b.getInt()];
                    long loid = b.getLong();
                    b.getInt();
                    long classLoid = b.getLong();
                    b.getLong();
                    int flags = b.getInt() >>> 24;
                    b.get(body);
                    heads.add(new long[]{loid, classLoid, flags});
                    bodies.add(body);
                }
            }
            boolean check = (options & 0x200) != 0;
            boolean compare = check || (options & 0x800) != 0;
            if (readOnly && !check) throw new Refusal(READ_ONLY, "The session is read-only");
            List<Long> failed = new ArrayList<>();
            List<Long> notFound = new ArrayList<>();
            List<Long> written = new ArrayList<>();
            for (int i = 0; i < heads.size(); i++) {
                long loid = heads.get(i)[0];
                int flags = (int) heads.get(i)[2];
                Obj old = visible(loid);
                boolean timestampOnly = check || (flags & 8) != 0 && compare;
                if (timestampOnly && (flags & 4) != 0 && old != null
                        && old.timestamp != ByteBuffer.wrap(bodies.get(i)).getInt()) {
                    failed.add(loid);
                } else if (old == null && (flags & 1) == 0 && !check) {
                    notFound.add(loid);
                } else if (!check) {
                    written.add(loid);
                }
            }
            lock(written, 2);
            for (int i = 0; i < heads.size(); i++) {
                long loid = heads.get(i)[0];
                if (!written.contains(loid)) continue;
                Obj old = visible(loid);
                pending.put(loid, ((int) heads.get(i)[2] & 8) != 0 ? DELETED
                        : new Obj(heads.get(i)[1], old == null ? 1 : old.timestamp + 1, bodies.get(i)));
            }
            boolean report = !failed.isEmpty() || !notFound.isEmpty();
            out.writeInt(report ? failed.size() + notFound.size() + 3 : 0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            if (report) {
                for (Long l : failed) out.writeLong(l);
                out.writeLong(0);
                for (Long l : notFound) out.writeLong(l);
                out.writeLong(0);
                out.writeLong(0);
            }
        }

        private String string(ByteBuffer b) {
            int length = b.getInt();
            if (length < 0) return null;
            byte[] bytes = new byte[length];
            b.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private void writeString(String s) throws IOException {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        /** Writes a response block, then the error stack of a refusal. */
        private void respond(int error, long loid, int[] ints, Refusal refusal) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(BLOCK);
            b.putInt(error).putInt(0).putLong(loid).putInt(ints.length);
            for (int i : ints) b.putInt(i);
            out.write(b.array());
            if (refusal != null) errorStack(refusal);
        }

        private void errorStack(Refusal refusal) throws IOException {
            out.writeInt(1);
            out.writeInt(refusal.code);
            writeString(refusal.getMessage());
        }
    }
}
