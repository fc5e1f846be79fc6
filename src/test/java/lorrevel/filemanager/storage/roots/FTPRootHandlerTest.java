/*
 * Exercises FTPRootHandler on a bare Robolectric activity. One test parses server specs of the
 * form user/password@host and prints them back; the other saves servers, lists them after the add
 * entry in name order, and refuses a duplicate name.
 */
package lorrevel.filemanager.storage.roots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lorrevel.vfile.VirtualFile;

@RunWith(RobolectricTestRunner.class)
public class FTPRootHandlerTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own handler.
     */
    private final FTPRootHandler handler = new FTPRootHandler(Robolectric.buildActivity(Activity.class).get());

    @Test
    public void serverSpecsParseAndPrintBack() {
        // FTPServer is an inner class, hence handler.new; the user comes before "/", the password
        // after it, the host after "@".
        FTPRootHandler.FTPServer full = handler.new FTPServer("bob/pw@host");
        assertEquals("host", full.host);
        assertEquals("bob", full.user);
        assertEquals("pw", full.password);
        assertEquals("bob/pw@host", full.getLocation());
        FTPRootHandler.FTPServer userOnly = handler.new FTPServer("bob@host");
        assertNull(userOnly.password);
        assertEquals("bob@host", userOnly.getLocation());
        // A bare host has no user or password and prints back as just the host.
        assertEquals("host", handler.new FTPServer("host").getLocation());
        assertEquals(full, handler.new FTPServer("host", "bob", "pw"));
        assertFalse(full.equals(userOnly));
    }

    @Test
    public void serversAreSavedListedAfterTheAddEntryAndNamesStayUnique() throws Exception {
        handler.addFTPServer(null, "h2", null, null, "Zeta");
        // The password holds "@" and "/" yet survives intact, as it is passed as its own argument
        // rather than parsed from a spec.
        handler.addFTPServer(null, "h1", "u", "p@ss/word", "Alpha");
        List<String> names = new ArrayList<>();
        for (VirtualFile vf : handler.list(null))
            names.add(vf.getFriendlyName());
        assertEquals(List.of("Add new server...", "Alpha", "Zeta"), names);
        // knownServers is keyed by each listed entry's container; index 1 is Alpha because the add
        // entry comes first.
        FTPRootHandler.FTPServer alpha = handler.knownServers.get(handler.list(null).get(1).getContainer());
        assertEquals("h1", alpha.host);
        assertEquals("p@ss/word", alpha.password);
        assertTrue(FTPRootHandler.isAddServerEntry(handler.list(null).get(0)));
        try {
            // A second server named Alpha is refused even with a different host.
            handler.addFTPServer(null, "h3", null, null, "Alpha");
            fail();
        } catch (Exception e) {
            assertEquals("Server name already exists", e.getMessage());
        }
    }
}
