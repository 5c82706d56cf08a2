/*
 * Declares the contract by which a state reads and writes its primary fields through a single
 * DatastoreObject, and writes or deletes its secondary fields using caller-supplied lists.
 */
package com.bralevo.core.vds;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.model.DatastoreObject;

import java.util.List;

public interface VdsState {

    public void readPrimaryFieldsFromDSO(DatastoreObject dso);

    public void writePrimaryFieldsToDSO(DatastoreObject dso, DatastoreManager datastoreManager);

    /**
     * The caller supplies the new-object and dirty-object lists.
     */
    public void writeSecondaryFieldsToDSOList(DatastoreInfo datastoreInfo, DatastoreManager datastoreManager, DSOList dsoList, List newObjectsList, List dirtyObjectsList);

    public void deleteSecondaryFields(DatastoreInfo datastoreInfo, DatastoreManager datastoreManager, List deleteLoids, List retryToDeleteList, List deletors);
}
