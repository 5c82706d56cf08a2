/*
 * Runs Oscp in this JVM to read its printed lines and in a JVM of its own to read its exit status.
 * With -v, -l and -i it prints eleven lines, and line nine echoes BRALEVO_ROOT from the
 * environment.
 */
package com.bralevo.odbms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OscpTest {

    @Test
    public void printsVersionFiguresAndEnvironment() throws Exception {
        String out = ToolRunner.main(Oscp.class, "-v", "-l", "-i");
        String[] lines = out.split("\\R");
        assertEquals("8.0.2", lines[0]);
        assertEquals("8.0.2.16.1351", lines[1]);
        assertEquals("Bralevo Product Version: 8.0.2", lines[2]);
        assertEquals("BRALEVO_ROOT: " + System.getenv("BRALEVO_ROOT"), lines[8]);
        assertEquals(11, lines.length);
    }

    @Test
    public void unknownOptionExitsOneAndUnimplementedExitsMinusOne() throws Exception {
        ToolRunner invalid = ToolRunner.exec(Oscp.class, "-x");
        assertEquals(1, invalid.status);
        assertTrue(invalid.output.contains("Invalid Parameter -x"));
        ToolRunner notImplemented = ToolRunner.exec(Oscp.class, "-d");
        // An exit status of -1 reaches the parent as 255 on Unix-like systems, where only the low
        // eight bits of the status are kept.
        assertEquals(255, notImplemented.status);
        assertTrue(notImplemented.output.contains("-d not implemented"));
    }
}
