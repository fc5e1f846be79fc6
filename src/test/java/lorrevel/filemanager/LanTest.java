/*
 * Runs against a live SMB server whose shares are backed by folders under SHARES, so each test
 * writes its files straight into a share folder and deletes them in a finally block. The left
 * panel reaches the server through openServer, which each test must call first because it walks
 * from the start listing down to the server. One test copies a file from the public share into a
 * local folder shown in the right panel. The other logs in to the private share with a wrong
 * password and then the right one, checks that the login is saved and reused, and checks
 * AuthManager.access on a share that does not exist.
 */
package lorrevel.filemanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lorrevel.filemanager.storage.handlers.lan.AuthManager;
import lorrevel.vfile.VirtualFile;

/**
 * Browses the SMB server of scripts/start-smb.sh (NASBOX in WORKGROUP) through the left panel.
 */
public class LanTest extends FileManagerTestSupport {
    /**
     * Host folder whose subfolders public and private back the shares of the same names; files
     * written here show up on the server without going through the app.
     */
    private static final File SHARES = new File("/tmp/fm-smb/shares");

    @Test
    public void copiesAFileFromAFolderOfThePublicShareToALocalFolder() throws Exception {
        // The nanoTime suffix keeps the folder name unlikely to clash with an earlier run, which
        // matters because the next assertion fails if mkdir finds the folder already there.
        String name = "lan@test-" + System.nanoTime();
        File folder = new File(SHARES, "public/" + name);
        assertTrue(folder.mkdir());
        Files.write(new File(folder, "hello.txt").toPath(), "hello from NASBOX".getBytes(UTF_8));
        try {
            File local = tmp.newFolder("local");
            // The right panel is set to the local folder before browsing, so the Copy chosen in
            // the left panel writes into it, as the final assertion reads back.
            browseTo(RIGHT, local);
            openServer();
            // Share names ending in "$" must not appear in the server listing.
            for (int i = 0; i < list(LEFT).getCount(); i++)
                assertFalse(((VirtualFile) list(LEFT).getItemAtPosition(i)).getFriendlyName().endsWith("$"));
            click(LEFT, "public");
            click(LEFT, name);
            click(LEFT, "hello.txt");
            assertEquals("File operations", shadowOf(dialog()).getTitle().toString());
            choose("Copy");
            assertTrue(dialogText().startsWith("The file \"hello.txt\" will be copied to"));
            press(DialogInterface.BUTTON_POSITIVE);
            waitForToast("Copy complete");
            assertEquals("hello from NASBOX", new String(Files.readAllBytes(new File(local, "hello.txt").toPath()), UTF_8));
        } finally {
            // The file goes first because File.delete refuses a folder that still holds anything.
            new File(folder, "hello.txt").delete();
            folder.delete();
        }
    }

    @Test
    public void thePrivateShareAsksForTheLoginUntilItIsRightAndKeepsIt() throws Exception {
        File file = new File(SHARES, "private/lantest-" + System.nanoTime() + ".txt");
        Files.write(file.toPath(), "secret".getBytes(UTF_8));
        try {
            openServer();
            // Opening private with no saved login brings up the password prompt, whose text ends
            // with the share's smb URL.
            shadowOf(list(LEFT)).performItemClick(indexOf(LEFT, "private"));
            assertEquals("The requested path is password protected\n\nsmb://NASBOX/private", dialogText());
            // The first prompt is kept so the wait below can tell when a different prompt has
            // replaced it after the failed login.
            AlertDialog first = dialog();
            login("smbtest", "wr@ng/pw");
            waitUntil(() -> dialog() != first && dialog().isShowing());
            // After a refused login the new prompt starts with the server's error line, then
            // repeats the usual prompt text.
            String[] lines = dialogText().split("\n");
            assertEquals("Logon failure: unknown user name or bad password.", lines[0]);
            assertEquals("The requested path is password protected", lines[1]);
            login("smbtest", "secret123");
            // With the right login the listing arrives and the panel path is the server-relative
            // "/NASBOX/private", not the smb URL.
            waitUntil(() -> listed(LEFT, file.getName()));
            assertEquals("/NASBOX/private", path(LEFT));

            // Going up and back into private must reuse the saved login: no new dialog is created,
            // so dialog() is still the last prompt and it is closed.
            AlertDialog last = dialog();
            click(LEFT, "..");
            click(LEFT, "private");
            assertTrue(listed(LEFT, file.getName()));
            assertTrue(dialog() == last && !last.isShowing());
            // Logins are saved in the "auth" preferences under the share URL with "_user" and
            // "_pass" appended, the password as typed.
            SharedPreferences auth = activity.getSharedPreferences("auth", 0);
            assertEquals("smbtest", auth.getString("smb://NASBOX/private_user", null));
            assertEquals("secret123", auth.getString("smb://NASBOX/private_pass", null));

            // A saved login for a share that does not exist must not reach a prompt; access throws
            // an IOException naming the smb URL instead.
            activity.saveAuth("smb://NASBOX/gone", "smbtest", "secret123");
            VirtualFile gone = new VirtualFile("share", null, "/NASBOX/gone");
            gone.setIsDirectory(true);
            try {
                AuthManager.access(gone);
                fail();
            } catch (IOException e) {
                assertEquals("Cannot access NAS folder smb://NASBOX/gone", e.getMessage());
            }
        } finally {
            file.delete();
        }
    }

    /**
     * Asserting that "public" is listed confirms the server's share list has arrived before the
     * caller clicks in it.
     */
    private void openServer() {
        click(LEFT, "Local Area Network");
        click(LEFT, "WORKGROUP");
        click(LEFT, "NASBOX");
        assertTrue(listed(LEFT, "public"));
    }

    private void login(String user, String password) {
        // The prompt's view is a LinearLayout holding the user field first and the password field
        // second; the positive button submits both.
        LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
