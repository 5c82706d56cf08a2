package com.bralevo.odbms;

import java.io.Serializable;
import java.util.Properties;

/**
 * Connection properties that can be used when getting a connection to a data
 * store. 
 *
 */
public final class ConnectionProperties implements Serializable, Cloneable {
	
	public static final int DEFAULT_IDLE_TIMEOUT                             = 60000;
	/**
	 * Shared instance with public setters, so any change made to it is seen by every holder.
	 */
	public static final ConnectionProperties DEFAULT_PROPERTIES              = new ConnectionProperties();
	public static final int INFINITE_TIMEOUT                                 = -1;
	public static final int IMMEDIATE_TIMEOUT                                = 0;
	public static final String MAX_ACTIVE                                    = "MaxActive";
	public static final String ALLOCATION_WAIT                               = "MsWait";	
	public static final String IDLE_TIMEOUT                                  = "IdleTimeout";
	public static final String CONNECT_TIMEOUT                               = "ConnectTimeout";
    public static final String NETWORK_TIMEOUT                               = "NetworkTimeout";
	public static final String CONNECT_RETRY_COUNT                           = "ConnectRetryCount";
	public static final String CONNECT_RETRY_WAIT                            = "ConnectRetryWait";
	public static final String CORE_POOL_SIZE                                = "CorePoolSize";
	

	int  _maxActive = 10;												// Maximum concurrent opens
	int _maxWait = 0;														// Maximum wait time
	int _connectTimeout = 0;											// Maximum connect time
    int _networkTimeout = 0;                                            // Maximum network timeout
	int _connectRetryCount = 0;										// Number of times to retry a connect that failed
	int _connectRetryWait = 100;										// Time to wait between retries
    /**
     * Not read from Properties; it is set only through setThreadPoolSize.
     */
    private int threadPoolSize;
	private boolean suppressSchemaModificationDetection;
	int idleTimeout                         = DEFAULT_IDLE_TIMEOUT;
	int corePoolSize;
	
	/**
	 * Default properties:
	 * <P>
	 * maxActive 		= 10
	 * ConnectTimeout   = 0
	 * ConnectRetryCount = 0 	
	 * ConnectRetryWait = 100 
	 */
	
	public ConnectionProperties() {
	    // The core pool size starts equal to the max-active default of 10.
	    this.corePoolSize = _maxActive;
	}

	/**
	 * Reads the connection pooling parameters from the given properties.
	 */
	ConnectionProperties(Properties props) {
	    if(props != null) {
	        String oProp = props.getProperty(MAX_ACTIVE);

	        if(oProp != null) {
	            _maxActive = Integer.parseInt(oProp);

	            // Values below 1 are raised to 1.
	            if(_maxActive < 1) {
	                _maxActive = 1;
	            }
	        }

			oProp = props.getProperty(ALLOCATION_WAIT);

			if(oProp != null) {
				// -1 is the floor; for example, "-5" becomes -1, while "0" stays 0.
				_maxWait = Math.max(INFINITE_TIMEOUT, Integer.parseInt(oProp));
			}

	        oProp = props.getProperty(CONNECT_TIMEOUT);

	        if(oProp != null) {
	            // Math.max against the default makes it a floor. This and the next three values
	            // cannot go below their defaults; for example, a retry wait of "50" becomes 100.
	            _connectTimeout = Math.max(_connectTimeout,  Integer.parseInt(oProp));
	        }

            oProp = props.getProperty(NETWORK_TIMEOUT);

            if(oProp != null) {
                _networkTimeout = Math.max(_networkTimeout,  Integer.parseInt(oProp));
            }
			
	        oProp = props.getProperty(CONNECT_RETRY_COUNT);

			if(oProp != null) {
				_connectRetryCount = Math.max(_connectRetryCount, Integer.parseInt(oProp));
			}

			oProp = props.getProperty(CONNECT_RETRY_WAIT);

			if(oProp != null) {
				_connectRetryWait = Math.max(_connectRetryWait, Integer.parseInt(oProp));
			}

			// Must run after MaxActive is read, since it is clamped to it. For example, with
			// MaxActive=5, a CorePoolSize of 8 or 0 becomes 5.
			oProp = props.getProperty(CORE_POOL_SIZE);

			if(oProp != null) {
				this.corePoolSize = Integer.parseInt(oProp);

				if(this.corePoolSize < 1 || this.corePoolSize > this._maxActive) {
					this.corePoolSize = this._maxActive;
				}
			} else {
				this.corePoolSize = _maxActive;
			}

			oProp = props.getProperty(IDLE_TIMEOUT);

			if(oProp != null) {
				this.idleTimeout = Integer.parseInt(oProp);

				// Negative idle timeouts become 0.
				if(this.idleTimeout < 0) {
					this.idleTimeout = 0;
				}
			}
	    }
	}

	/**
	 * Get the the number of times to attempt to get a connection to the datastore
	 */
	public int getConnectRetryCount() {
		return(_connectRetryCount);
	}
	
	/**
	 * Get the the number of milliseconds to wait between retries of connection itself.
	 */
	public int getConnectRetryWait() {
		return(_connectRetryWait);
	}
	
	/**
	 * Get the maximum length of time in milliseconds to
	 * wait while making a connection to the data store.
	 * 
	 * @return maximum time
	 */
	public int getConnectTimeout() {
		return(_connectTimeout);
	}

	/**
	 * Get the maximum number of open connections.
	 */
	public int getMaxActive() {
		return(_maxActive);
	}

	/**
	 * Get the maximum length of time in milliseconds to
	 * wait to allocate a connection.
	 * 
	 * @return maximum time
	 */
	public int getMaxWait() {
		return(_maxWait);
	}
	
	/**
	 * Get the network timeout in milliseconds.
	 * 
	 * @return maximum time
	 */
	public int getNetworkTimeout() {
		return(_networkTimeout);
	}
	
	/**
	 * Set the the number of times to retry a connection
	 */
	public void setConnectRetryCount(int i) {
		// Setters store values as given, without the floors applied when reading Properties.
		_connectRetryCount = i;
	}
	
	/**
	 * Set the the number of milliseconds to wait between connection retries
	 */
	public void setConnectRetryWait(int i) {
		_connectRetryWait = i;
	}

	/**
	 * Set the maximum length of time in milliseconds to
	 * wait while making a connection to the data store.
	 */
	public void setConnectTimeout(int i) {
		_connectTimeout = i;
	}

	/**
	 * Set the maximum number of open connections; the core pool size
	 * is lowered to it if larger.
	 */
	public void setMaxActive(int maxActive) {
		this._maxActive = maxActive;
		
		// Only lowers the core size; raising maxActive leaves it unchanged.
		if(maxActive < this.corePoolSize) {
		    this.corePoolSize = maxActive;
		}
	}

	/**
	 * Set the maximum length of time in milliseconds to
	 * wait to allocate a connection.
	 * 
	 * @param i maximum time
	 */
	public void setMaxWait(int i) {
		_maxWait = i;
	}
	
	
	/**
	 * Set the network timeout in milliseconds.
	 * 
	 * @param i maximum network time
	 */
	public void setNetworkTimeout(int i) {
		_networkTimeout = i;
	}

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

	public boolean isSuppressSchemaModificationDetection() {
		return suppressSchemaModificationDetection;
	}

	public void setSuppressSchemaModificationDetection(boolean suppressSchemaModificationDetection) {
		this.suppressSchemaModificationDetection = suppressSchemaModificationDetection;
	}

	public int getIdleTimeout() {
		return(this.idleTimeout);
	}

	public void setIdleTimeout(int idleTimeout) {
	    this.idleTimeout = idleTimeout;
    }

    public int getCorePoolSize() {
        return this.corePoolSize;
    }
    
    public void setCorePoolSize(int corePoolSize) {
        // Caps the value at maxActive but applies no lower bound.
        if(corePoolSize > this._maxActive) {
            corePoolSize = this._maxActive;
        }
        
        this.corePoolSize = corePoolSize;
    }

	/**
	 * Omits the idle timeout, core and thread pool sizes and the schema flag, and ends with ", ".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

        buffer.append("[MaxActive=");
        buffer.append(_maxActive);
        buffer.append("], ");

		buffer.append("[MsWait=");
		buffer.append(_maxWait);
		buffer.append("], ");

        buffer.append("[ConnectTimeout=");
        buffer.append(_connectTimeout);
        buffer.append("], ");

        buffer.append("[NetworkTimeout=");
        buffer.append(_networkTimeout);
        buffer.append("], ");

        buffer.append("[ConnectRetryCount=");
		buffer.append(_connectRetryCount);
		buffer.append("], ");

		buffer.append("[ConnectRetryWait=");
		buffer.append(_connectRetryWait);
		buffer.append("], ");

		return(buffer.toString());
	}
	
	/**
	 * Copies field by field, so a new field must be added here and in equals.
	 */
	public ConnectionProperties cloneMe(){
	    ConnectionProperties cp = new ConnectionProperties();
	    cp._connectRetryCount = _connectRetryCount;
	    cp._connectRetryWait = _connectRetryWait;
	    cp._connectTimeout = _connectTimeout;
	    cp._maxActive = _maxActive;
		cp._maxWait = _maxWait;
        cp._networkTimeout = _networkTimeout;
        cp.threadPoolSize = threadPoolSize;
	    
	    cp.idleTimeout = this.idleTimeout;
	    cp.corePoolSize = this.corePoolSize;
	    
	    cp.suppressSchemaModificationDetection = this.suppressSchemaModificationDetection;
	    
		return(cp);
	}
	
	public boolean equals(Object o) {
	    if(this == o) {
	        return(true);
	    } if(o instanceof ConnectionProperties) {
	        ConnectionProperties cp = (ConnectionProperties) o;

           return(cp._connectRetryCount == this._connectRetryCount &&
                    cp._connectRetryWait == this._connectRetryWait &&
                    cp._connectTimeout == this._connectTimeout &&
                    cp._maxActive == this._maxActive &&
					cp._maxWait == this._maxWait &&
                    cp._networkTimeout == this._networkTimeout &&

					cp.idleTimeout == this.idleTimeout &&
		            cp.corePoolSize == this.corePoolSize &&

		            cp.suppressSchemaModificationDetection == this.suppressSchemaModificationDetection &&

                    cp.threadPoolSize ==  this.threadPoolSize);
        }

        return(false);
    }

	public int hashCode() {
	    // A constant hash stays consistent with equals, but every instance lands in the same hash
	    // bucket.
	    return(0);
    }
}
