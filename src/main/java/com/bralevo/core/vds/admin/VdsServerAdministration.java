package com.bralevo.core.vds.admin;

import com.bralevo.admin.ServerAdministration;
import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.common.Utils;
import com.bralevo.core.jdo.Database;
import com.bralevo.core.vds.util.StringUtility;
import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.util.DatabaseURLParser;

/**
 * VdsServerAdministration implements {@link com.bralevo.admin.ServerAdministration}'s
 * database creation command.
 */
public class VdsServerAdministration extends ServerAdministration {

    com.bralevo.odbms.admin.ServerAdministration admin;

    /**
     * Constructor.
     *
     * The URL has the form bralevo:<database>@<host>#username:password,
     * the database part may be omitted.
     */
    public VdsServerAdministration(String dbURL) {
        // The dummy database name is allowed here because the server admin object is not bound to
        // one database; createDatabase supplies the name later.
        ConnectionInfo ci = parseURL(dbURL, true);
        admin = new com.bralevo.odbms.admin.ServerAdministration(ci);
    }

    @Override
    public void createDatabase(String databaseOrURL) {
        String dbname;
        if (Utils.isStringEmpty(databaseOrURL)) {
            throw BindingSupportImpl.getInstance().illegalArgument("Null or empty database name.").Throw();
        } else if (databaseOrURL.startsWith("bralevo:")) {
            // No dummy is added here, so the database name is taken from the URL itself.
            ConnectionInfo ci = parseURL(databaseOrURL, false);
            dbname = ci.getDatabase(true).getName();
        } else {
            dbname = databaseOrURL;
        }

        // check database name correct
        checkDatabaseName(dbname);

        // make database
        try {
            // makeDB runs before createDB, and if makeDB fails createDB is never attempted.
            admin.makeDB(dbname);
        } catch (DatastoreException e) {
            throw BindingSupportImpl.getInstance().datastore(e.toString(), e).Throw();
        }
        // create database
        try {
            admin.createDB(dbname);
        } catch (DatastoreException e) {
            throw BindingSupportImpl.getInstance().datastore(e.toString(), e).Throw();
        }

    }


    @Override
    public void destroy() {
        // After destroy, createDatabase dereferences a null admin and throws NullPointerException.
        admin = null;
    }

    /**
     * Parses the connection parameters from the given database URL.
     *
     * @param dbURL    url to parse
     * @param addDummy whether a dummy database name should be added to URLs without '@'
     * @return parsed connection info
     */
    private ConnectionInfo parseURL(String dbURL, boolean addDummy) {
        ConnectionInfo ci = null;
        if (Utils.isStringEmpty(dbURL)) {
            throw BindingSupportImpl.getInstance().illegalArgument("Null or empty URL").Throw();
        }
        String dbURLtoParse = dbURL;
        // for URLs without a database part we add a dummy database name
        // to satisfy the DatabaseURLParser.
        if (addDummy) {
            // A dummy database name is inserted only when the URL has no '@'. For example
            // "bralevo:host#u:p" becomes "bralevo:dummy@host#u:p", and a bare "host" becomes
            // "bralevo:dummy@host".
            if (dbURL.indexOf('@') < 0) {
                if (dbURL.startsWith("bralevo:")) {
                    String remURL = dbURL.substring("bralevo:".length());
                    dbURLtoParse = "bralevo:dummy@" + remURL;
                } else {
                    dbURLtoParse = "bralevo:dummy@" + dbURL;
                }
            }
        }

        Database db = null;
        if (dbURLtoParse != null) {
            db = DatabaseURLParser.parseURL(dbURLtoParse);
            DatabaseURLParser.UsernamePasswordPair usernamePasswordPair = DatabaseURLParser.parseUsernamePasswordPairFromURL(dbURLtoParse);
            ci = new ConnectionInfo(db, usernamePasswordPair.username, usernamePasswordPair.password);
        } else {
            throw BindingSupportImpl.getInstance()
                    .runtime("Invalid URL given, valid URL must be: bralevo:databasename@dhost:port#user:password")
                    .Throw();
        }
        return ci;
    }

    /**
     * Checks if the given database name has invalid name constructs like containing whitespaces or other not allowed characters
     *
     * @param dbName db name to check
     */
    private void checkDatabaseName(String dbName) {
        boolean invalid = false;
        invalid = invalid || dbName.indexOf("@") != -1;
        invalid = invalid || dbName.indexOf(":") != -1;
        invalid = invalid || dbName.indexOf(" ") != -1;
        invalid = invalid || !StringUtility.isASCII(dbName);
        // Names of 32 or more characters are rejected, so a valid name has at most 31 characters.
        invalid = invalid || dbName.length() >= 32;
        if (invalid) {
            throw BindingSupportImpl.getInstance()
                    .illegalArgument("The database name does either contain '@', ':', whitespaces, non ASCII characters or has more then 32 characters")
                    .Throw();
        }
    }

}
