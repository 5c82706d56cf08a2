/*
 * Checks DatabaseURLParser through parse, which flattens the Database it returns into
 * name@host:port so that the defaults show in one string. It covers each URL form, the name and
 * password taken from after #, and a RuntimeException naming the URL for an empty name or a bad
 * port.
 */
package com.bralevo.odbms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bralevo.core.jdo.Database;
import org.junit.Test;

public class DatabaseURLParserTest {

    private static String parse(String url) {
        Database db = DatabaseURLParser.parseURL(url);
        return db.getName() + "@" + db.getHost() + ":" + db.getPort();
    }

    @Test
    public void parsesEachFormWithItsDefaults() {
        // A bare name gets localhost and port 5019.
        assertEquals("demo@localhost:5019", parse("demo"));
        assertEquals("demo@host:6000", parse("bralevo:demo@host:6000#user:pw"));
        assertEquals("demo@localhost:7000", parse("bralevo:demo:7000"));
        // With a port both before and after the host, the one after the host, 6000, is kept.
        assertEquals("db@h:6000", parse("db:7000@h:6000"));
        // An empty host falls back to localhost.
        assertEquals("db@localhost:6000", parse("vds:db@:6000"));
        DatabaseURLParser.UsernamePasswordPair pair =
                DatabaseURLParser.parseUsernamePasswordPairFromURL("bralevo:demo@host:6000#user:p:w");
        assertEquals("user", pair.username);
        // Only the first colon after # splits the name from the password, so "p:w" stays whole.
        assertEquals("p:w", pair.password);
        pair = DatabaseURLParser.parseUsernamePasswordPairFromURL("demo#user");
        assertEquals("user", pair.username);
        // With no colon after the user name, the password is null.
        assertNull(pair.password);
    }

    @Test
    public void refusesAnEmptyNameAndABadPort() {
        for (String url : new String[] {"bralevo:@host", "demo@host:x", "demo:"}) {
            try {
                DatabaseURLParser.parseURL(url);
                fail(url);
            } catch (RuntimeException expected) {
                assertEquals(true, expected.getMessage().contains(url));
            }
        }
    }
}
