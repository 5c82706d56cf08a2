/*
 * Checks the command lines that three utility operations build from their constructor arguments,
 * by comparing the getCommand output with exact strings. It also checks the datastore error code
 * raised when addvol is given no volume name.
 */
package com.bralevo.odbms.admin.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DatastoreException;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;

public class UtilityOperationTest {

    @Test
    public void addvolCommandLine() {
        // A size of 2048 is written as -s 2048M. An empty path falls back to the volume name,
        // giving -p fat.
        assertEquals("addvol -n fat -p fat -s 2048M -e 8 -i -username bob -password pw",
                new AddDBDataVolume("fat", "", Long.valueOf(2048), Integer.valueOf(8), true, "bob", "pw").getCommand());
        // A null size and count omit -s and -e, false omits -i, and an empty password omits
        // -password.
        assertEquals("addvol -n fat -p vol/fat -username bob",
                new AddDBDataVolume("fat", "vol/fat", null, null, false, "bob", "").getCommand());
    }

    @Test
    public void addvolWithoutVolumeNameFailsWith7012() {
        try {
            // The null volume name is only refused when getCommand builds the line, not by the
            // constructor.
            new AddDBDataVolume(null, "p", null, null, false, "bob", "").getCommand();
            fail();
        } catch (DatastoreException e) {
            assertEquals(7012, e.getDatastoreErrorCode());
        }
    }

    @Test
    public void comparedbCommandLine() {
        Set classes = new LinkedHashSet();
        classes.add("A");
        classes.add("B");
        // The first three booleans select -value, -fullcompare and -advanced, in that order. The
        // classes follow -classes in the set's insertion order, and the target database always
        // comes last.
        assertEquals("comparedbsadvanced -value -advanced -classes A B -username bob -password pw other@h:5019",
                new CompareDB("other@h:5019", true, false, true, classes, "bob", "pw").getCommand());
        // An empty class set drops -classes entirely.
        assertEquals("comparedbsadvanced -fullcompare -username bob other",
                new CompareDB("other", false, true, false, new LinkedHashSet(), "bob", "").getCommand());
    }

    @Test
    public void removereplicaCommandLine() {
        assertEquals("removereplica -rmdir -f -noremove -username bob -password pw",
                new RemoveDBReplication(true, true, true, "bob", "pw").getCommand());
        // With every flag false and a null password, only -username remains.
        assertEquals("removereplica -username bob",
                new RemoveDBReplication(false, false, false, "bob", null).getCommand());
    }
}
