/*
 * Stand-in for the persistence manager interface of the JDO runtime, which the project does not
 * hold. VdsUtils calls only the javax.jdo members.
 */
package com.bralevo.core.jdo;

import javax.jdo.PersistenceManager;

public interface BralevoPersistenceManager extends PersistenceManager {
}
