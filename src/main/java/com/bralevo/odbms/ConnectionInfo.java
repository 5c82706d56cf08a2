/*
 * Describes how to reach a data store: a primary database with user and password and, optionally,
 * a secondary database with its own credentials. Every constructor checks the primary database
 * name, user and password against MAX_NAME_LENGTH and rejects a negative batch size by throwing a
 * logged DatastoreException, then derives the coordinator name "name@host" and the connection
 * name. The boolean-taking getters pick primary or secondary values, and cloneMe rebuilds a copy
 * through the full constructor. After construction only the batch size, session name and
 * connection index can change.
 */
package com.bralevo.odbms;

import com.bralevo.core.jdo.Database;
import com.bralevo.odbms.common.Logger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Specifies the connection parameters for a data store. Two objects
 * are considered equal if their database, user name, password and
 * session name are equal.
 */

public final class ConnectionInfo implements Serializable, Cloneable {
	
	private static final boolean LOGGING = PackageHelper.isLogging();
	private static final Logger LOGGER = PackageHelper.getLogger();
	private static final String LOGNAME = ConnectionInfo.class.getName();

	public static final int DEFAULT_LOID_BATCH_SIZE = 1024;
	/**
	 * Upper bound in characters for the database name, user name and password; a length of exactly
	 * 255 is still accepted.
	 */
	public static final int MAX_NAME_LENGTH  = 255;
	
	private final String name;							//  unique name of this connection.
	private final String coordinatorName;				//  name@host of primary.
	private final Database database;					//  physical primary connection
	private final String userName;						//  user name for connection to primary
	private final String password;						//  primary user password
	
	private final Database secondaryDatabase;     // secondary physical primary connection
	private final String secondaryUserName;       // secondary user name for connection to primary
	private final String secondaryPassword;       // secondary primary user password

    private int loidBatchSize;
    private String sessionName;
    private int clientPID = 0;
    /**
     * Stays -1 until setConnectionIndex is called; cloneMe copies it by hand because no
     * constructor takes it.
     */
    private int connectionIndex = -1;


    public ConnectionInfo(Database database, String user, String password) {
		this(database, user, password, DEFAULT_LOID_BATCH_SIZE);
	}
	
    
    public ConnectionInfo(Database database, String user, String password, int loidBatchSize) {
			this.database = database;
	        secondaryDatabase = null;
			secondaryUserName = null;
			secondaryPassword = null;

        // A null database or one whose name is longer than 255 characters is rejected; an empty
        // name passes.
        if (database == null || database.getName().length() > MAX_NAME_LENGTH) {
		    throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
		                             new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "database", database}));
        }  

        // A null user is allowed, but a given user must be 1 to 255 characters long, so "" is
        // rejected.
        if(user != null) {
			if((user.length() == 0) || (user.length() > MAX_NAME_LENGTH))
		    throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
		                             new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "user", user}));
		}
        
        // A password may be null or empty; only a length above 255 fails.
        if(password != null) {
            if (password.length() > MAX_NAME_LENGTH)
                throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                                         new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "password", password}));
        }
    
		if (loidBatchSize < 0) {
		    throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
		                             new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "loidBatchSize", new Integer(loidBatchSize)}));
        }

    	// For a database "sales" on host "db1" this gives "sales@db1", which also becomes the
    	// connection name because this constructor sets no secondary database.
    	this.coordinatorName = this.database.getName() + "@" + database.getHost();
    	this.name            = this.coordinatorName;
        
		this.userName    = user;
        this.password    = password;
		this.loidBatchSize = loidBatchSize;

     }

    /**
     * Full form that also takes a session name, a secondary database with its own credentials and
     * a client process id; only the primary-side arguments are checked, and the secondary ones are
     * stored as given.
     */
    public ConnectionInfo(Database primaryDB, String primaryUserName, String primaryPassword,
					   int loidBatchSize, String sessionName,
					   Database secondDB, String secondaryUserName, String secondaryPassword,
            		   int clientPID) {


        if (primaryDB == null || primaryDB.getName().length() > MAX_NAME_LENGTH) {
		    throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
		                             new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "database", primaryDB}));
        }

        if (primaryUserName != null && (primaryUserName.length() == 0 || primaryUserName.length() > MAX_NAME_LENGTH)) {
		    throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
		                             new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "user", primaryUserName}));
		}
		
		if (primaryPassword != null && primaryPassword.length() > MAX_NAME_LENGTH)
			throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
								 new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "password", primaryPassword}));
        if(loidBatchSize < 0) {
		    throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
		                             new DatastoreException("INVALID_CONNECTION_PARAMETER", new Object[] { "loidBatchSize", new Integer(loidBatchSize)}));
		}
		
		this.database            = primaryDB;
		this.secondaryDatabase   = secondDB;
		this.secondaryPassword   = secondaryPassword;
        this.coordinatorName     = this.database.getName() + "@" + database.getHost();
        
        // The connection name takes the FTS form only when a secondary database with a non-empty
        // name is supplied; primary "sales@db1" with secondary "sales" on "db2" gives
        // "FTS[sales@db1:sales@db2]".
        if((secondaryDatabase == null) || (secondaryDatabase.getName().length() <= 0)) {
            this.name = this.coordinatorName;
		}
        else {
        	this.name = "FTS[" + coordinatorName + ":" + this.secondaryDatabase.getName() + "@" + this.secondaryDatabase.getHost() + "]";
            }
        
		this.userName          = primaryUserName;
        this.secondaryUserName = secondaryUserName;
		this.password          = primaryPassword;
		this.loidBatchSize     = loidBatchSize;
		this.sessionName       = sessionName;
        this.clientPID         = clientPID;
	
    }

    public String getName() {
        return(name);
    }
    
	public String getCoordinatorName() {
		return(coordinatorName);
	}
	
    /**
     * Dereferences the secondary database, so it needs one to be present; call it only when
     * isFTS() returns true.
     */
    public String getPartnerName() {
        return(this.secondaryDatabase.getName() + "@" + this.secondaryDatabase.getHost());
    }
    
	/**
	 * True selects the primary value and false the secondary one, which is null for objects built
	 * by the three- or four-argument constructor; the password and user getters below follow the
	 * same rule.
	 */
	public Database getDatabase(boolean primary) {
		return(primary ? this.database : this.secondaryDatabase);
	}

	public String getPassword(boolean primary) {
		return(primary ? this.password : this.secondaryPassword);
	}

	public String getUserName(boolean primary) {
		return(primary ? this.userName : this.secondaryUserName);
	}

	public int getLoidBatchSize() {
        return(loidBatchSize);
    }

    /**
     * Stores the size as given, without the constructors' range check.
     */
    public void setLoidBatchSize(int size) {
        this.loidBatchSize = size;
    }

    /**
     * Gives the connection name, a colon and the primary user, e.g. "sales@db1:admin"; a null user
     * appears as "null".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(name);
        buffer.append(':');
        buffer.append(userName);
        return(buffer.toString());
    }

    public String getSessionName(){
        return sessionName;
    }
    public boolean equals(Object o) {
		boolean result = false;
		
		if(o instanceof ConnectionInfo){
			ConnectionInfo other = (ConnectionInfo)o;
			// Compares primary database, primary user, primary password and session name with
			// null-aware checks; the secondary side, batch size, client PID and connection index
			// do not take part.
			if(other.database.equals(database) && (other.userName == null ? userName == null : other.userName.equals(userName))){
				result = (other.password == null ? password == null : other.password.equals(this.password));
				result = result && (other.sessionName==null ? sessionName==null : other.sessionName.equals(sessionName));
			}
		}
		return(result);
	}
    /**
     * compare to ConnectionInfo except the session name
     * @param o
     * @return
     */
    public boolean equalsWithoutSessionName (Object o){
    	boolean result = false;
    	if(o instanceof ConnectionInfo){
    		ConnectionInfo other = (ConnectionInfo)o;
    		// Same checks as equals minus the session name, so two objects that differ only in
    		// session match here.
    		if(other.database.equals(database) && (other.userName == null ? userName == null : other.userName.equals(userName))){
    			result = (other.password == null ? password == null : other.password.equals(this.password));
    		}
    	}
    	return result;
    }

    public int hashCode() {
		// Mixes the database hash, its host and the primary user; password and session name are
		// left out.
		return(this.database.hashCode() ^ this.database.getHost().hashCode() ^ (this.userName == null ? 0 : this.userName.hashCode()));
    }
    
    public Object cloneMe(){
        // Going through the full constructor reruns the validation and recomputes the connection
        // name instead of copying it.
        ConnectionInfo c = new ConnectionInfo(database, userName, password, loidBatchSize, sessionName, secondaryDatabase, 
                                              secondaryUserName, secondaryPassword, clientPID);
        c.connectionIndex = this.connectionIndex;
        return c;
    }
    
    public void setSessionName(String name){
        sessionName = name;
    }

    
	/**
	 *	return true if confinfo is a FTS connection
	 */
	 
	public boolean isFTS() {
		// True whenever any secondary database was given, even one whose empty name left the
		// connection name in the plain form.
		return(this.secondaryDatabase != null);
	 }
	
	// resolve the canonical name of the local host, "localhost" if unknown
	public static String resolveCanonicalLocalhost() {
		String hostName = "localhost";


		try {
			// If the local host cannot be resolved, "localhost" is kept and a severe message is
			// logged only when package logging is on.
			InetAddress localAddress = InetAddress.getLocalHost();
			hostName = localAddress.getCanonicalHostName();
		} catch (UnknownHostException e) {
			if(LOGGING) {
				LOGGER.severe("Can't get localhost name");
			}
		}

		return hostName;
	}

	 /**
	  * get the process ID of the client
	  */
     public int getClientPID(){
         return clientPID;
     }

     public int getConnectionIndex() {
         return connectionIndex;
     }

     public void setConnectionIndex(int connectionIndex) {
         this.connectionIndex = connectionIndex;
     }
}
