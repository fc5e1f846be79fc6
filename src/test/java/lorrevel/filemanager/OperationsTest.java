/*
 * Each test starts with src, holding a.txt, in the left panel and an empty dst in the right, then
 * picks operations from the long-click menu of a left entry; copies, moves and extractions land in
 * the right panel's folder. Assertions follow the whole path: the menu items offered, the
 * confirmation or error text, the toast, the refreshed listings and finally the files on disk. One
 * test registers a "local" handler whose copy always fails to see how the error is reported.
 * Another copies from a named pipe so the copy stays running while it is cancelled from the
 * progress panel.
 */
package lorrevel.filemanager;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lorrevel.filemanager.storage.handlers.LocalFileHandler;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileOperationProgressListener;

/**
 * The file operations, from the operations menu of the left panel to the right panel, on local
 * folders the test makes.
 */
public class OperationsTest extends FileManagerTestSupport {
    /**
     * Both come fresh from tmp for each test and are shown in the left and right panel
     * respectively.
     */
    private File src;
    private File dst;

    @Before
    public void openFolders() throws IOException {
        src = tmp.newFolder("src");
        dst = tmp.newFolder("dst");
        write(new File(src, "a.txt"), "hello");
        browseTo(LEFT, src);
        browseTo(RIGHT, dst);
    }

    /**
     * Writes the text as UTF-8, creating the file or replacing what it held.
     */
    static void write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Long-clicks the entry and returns the resulting dialog's items in display order; the menu is
     * left open so the caller can choose from it or cancel it.
     */
    private List<String> menu(String name) {
        longClick(LEFT, name);
        List<String> items = Arrays.asList(Arrays.stream(shadowOf(dialog()).getItems()).map(CharSequence::toString).toArray(String[]::new));
        return items;
    }

    /**
     * Opens the entry's menu and picks the named item in one step.
     */
    private void run(String name, String operation) {
        menu(name);
        choose(operation);
    }

    @Test
    public void operationsMenuOffersWhatTheStoragesAllow() {
        // A plain local file offers all seven operations, while ".." offers only Create folder.
        assertEquals(Arrays.asList("Open", "Copy", "Move", "Delete", "Rename...", "Create folder...", "Get Information"), menu("a.txt"));
        assertEquals("File operations", shadowOf(dialog()).getTitle().toString());
        dialog().cancel();
        assertEquals(Arrays.asList("Create folder..."), menu(".."));
        assertEquals("Folder operations", shadowOf(dialog()).getTitle().toString());
        dialog().cancel();

        // At the top level long-clicking a storage opens no menu, so the last dialog is the one
        // cancelled above.
        while (listed(LEFT, ".."))
            click(LEFT, "..");
        longClick(LEFT, "Local Filesystem");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void copyConfirmsOverwritesAndRefusesTheSameFile() throws IOException {
        run("a.txt", "Copy");
        // The confirmation names the right panel's folder as the destination on the line after
        // "will be copied to".
        assertTrue(dialogText().contains("will be copied to\n" + dst.getAbsolutePath()));
        press(BUTTON_POSITIVE);
        waitForToast("Copy complete");
        assertEquals("hello", read(new File(dst, "a.txt")));
        waitUntil(() -> listed(RIGHT, "a.txt"));

        // Copying again finds a.txt already in dst, so the confirmation warns and its positive
        // button reads Overwrite; the negative button leaves the file alone.
        run("a.txt", "Copy");
        assertTrue(dialogText().contains("already exists"));
        assertEquals("Overwrite", dialog().getButton(BUTTON_POSITIVE).getText().toString());
        press(BUTTON_NEGATIVE);

        // With both panels on src the copy would target the source itself and is refused before
        // any confirmation.
        browseTo(RIGHT, src);
        run("a.txt", "Copy");
        assertEquals("The file is the same", dialogText());
        dialog().dismiss();

        browseTo(RIGHT, dst);
        // The replacement handler's copyOrMove throws an IOException without a message, so the
        // error dialog shows just the exception's class name.
        VirtualFile.addHandler("local", new LocalFileHandler(activity) {
            @Override
            public void copyOrMove(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener listener, boolean move) throws IOException {
                throw new IOException();
            }
        });
        run("a.txt", "Copy");
        // The confirmation's text is read but not checked; only the error shown after pressing
        // matters here.
        dialogText();
        press(BUTTON_POSITIVE);
        assertEquals("java.io.IOException", dialogText());
    }

    @Test
    public void moveRemovesTheSourceAndRefreshesBothPanels() throws IOException {
        run("a.txt", "Move");
        assertTrue(dialogText().contains("will be moved to"));
        press(BUTTON_POSITIVE);
        waitForToast("Move complete");
        // A move must refresh both panels: the file appears on the right and disappears on the
        // left.
        waitUntil(() -> listed(RIGHT, "a.txt") && !listed(LEFT, "a.txt"));
        assertFalse(new File(src, "a.txt").exists());
        assertEquals("hello", read(new File(dst, "a.txt")));
    }

    @Test
    public void deleteRemovesAFolderWithItsContent() throws IOException {
        // The listing was made before sub existed, so the panel goes up and back into src to show
        // it.
        File sub = new File(src, "sub");
        sub.mkdir();
        write(new File(sub, "b.txt"), "b");
        click(LEFT, "..");
        click(LEFT, "src");
        run("sub", "Delete");
        // Delete works on a non-empty folder: sub still holds b.txt and is removed with it.
        assertEquals("The folder \"sub\" will be deleted", dialogText());
        press(BUTTON_POSITIVE);
        waitForToast("The folder has been deleted");
        waitUntil(() -> !listed(LEFT, "sub"));
        assertFalse(sub.exists());
    }

    @Test
    public void renameRefusesAnEmptyOrExistingName() throws IOException {
        // c.txt exists so that renaming to it collides; a name of one space is refused as empty.
        write(new File(src, "c.txt"), "c");
        run("a.txt", "Rename...");
        type(" ");
        assertEquals("Empty name", dialogText());
        dialog().dismiss();

        run("a.txt", "Rename...");
        type("c.txt");
        // The error gives the full path that is in the way followed by the storage's name.
        assertEquals(new File(src, "c.txt").getAbsolutePath() + " already exists on Local Filesystem", dialogText());
        dialog().dismiss();

        run("a.txt", "Rename...");
        type("b.txt");
        waitForToast("File renamed");
        waitUntil(() -> listed(LEFT, "b.txt") && !listed(LEFT, "a.txt"));
        assertEquals("hello", read(new File(src, "b.txt")));
    }

    @Test
    public void createFolderOpensTheNewFolderAndRefusesEmptyOrExistingNames() {
        run("..", "Create folder...");
        // Both an empty name and the name of an existing file are refused, since a.txt is a file
        // and not a folder.
        type("");
        assertEquals("Empty folder name", dialogText());
        dialog().dismiss();

        run("..", "Create folder...");
        type("a.txt");
        assertTrue(dialogText().endsWith("a.txt already exists on Local Filesystem"));
        dialog().dismiss();

        run("..", "Create folder...");
        type("new");
        waitForToast("Folder created");
        // After creating the folder the left panel opens it, so its path becomes src/new.
        waitUntil(() -> path(LEFT).equals(new File(src, "new").getAbsolutePath()));
        assertTrue(new File(src, "new").isDirectory());
    }

    @Test
    public void getInformationCountsTheContentOfAFolder() throws IOException {
        // sub holds b.txt (3 bytes) and deeper/c.txt (4 bytes), giving 7 bytes; the count of 3 is
        // deeper, b.txt and c.txt, so folders inside count but sub itself does not.
        File sub = new File(src, "sub");
        new File(sub, "deeper").mkdirs();
        write(new File(sub, "b.txt"), "abc");
        write(new File(sub, "deeper/c.txt"), "defg");
        click(LEFT, "..");
        click(LEFT, "src");
        run("sub", "Get Information");
        assertEquals(sub.getAbsolutePath() + "\non Local Filesystem\n\n7 bytes (7 bytes)\n3 files / folders", dialogText());
    }

    @Test
    public void openBrowsesArchivesAndHandsOtherFilesToAnApp() throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(src, "arc.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.txt"));
            zip.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        // arc.zip was written after src was listed, so the panel re-enters src to show it.
        click(LEFT, "..");
        click(LEFT, "src");
        // A plain file is handed on with an ACTION_VIEW intent carrying its file URI.
        run("a.txt", "Open");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(src, "a.txt")), intent.getData());

        // From here Robolectric only starts intents some activity can handle, so the second Open
        // finds no app and shows an error.
        shadowOf(activity.getApplication()).checkActivities(true);
        run("a.txt", "Open");
        assertEquals("There is no application that can open this file", dialogText());
        dialog().dismiss();

        // Opening a zip browses into it as a storage named after the archive; inside it only Copy
        // and Get Information are offered, and Copy extracts to dst.
        run("arc.zip", "Open");
        waitUntil(() -> storage(LEFT).equals("arc.zip"));
        assertEquals(Arrays.asList("Copy", "Get Information"), menu("inner.txt"));
        choose("Copy");
        assertTrue(dialogText().contains("will be copied to"));
        press(BUTTON_POSITIVE);
        waitForToast("Copy complete");
        assertEquals("zipped", read(new File(dst, "inner.txt")));
    }

    @Test
    public void progressPanelCancelStopsTheCopy() throws Exception {
        // Reading a named pipe blocks until a writer sends data, which keeps the copy running
        // while the progress panel is checked; mkfifo must exit with 0.
        File fifo = new File(src, "fifo");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getAbsolutePath()).start().waitFor());
        click(LEFT, "..");
        click(LEFT, "src");
        run("fifo", "Copy");
        dialogText();
        press(BUTTON_POSITIVE);
        View modal = activity.findViewById(R.id.progress_modal);
        // Opening the pipe for writing waits for the copy to open it for reading; the first 1024
        // bytes give the copy something to report as progress.
        try (OutputStream out = new FileOutputStream(fifo)) {
            out.write(new byte[1024]);
            out.flush();
            waitUntil(() -> modal.getVisibility() == View.VISIBLE && text(R.id.progress_info).startsWith("Copying \"fifo\""));
            activity.findViewById(R.id.btnProgressCancel).performClick();
            out.write(new byte[1024]);
        } catch (IOException e) {
            // the copy stopped reading
        }
        // A cancelled copy reports it, hides the progress panel and leaves no partial file in dst.
        assertEquals("Copy has been cancelled", dialogText());
        assertEquals(View.GONE, modal.getVisibility());
        assertFalse(new File(dst, "fifo").exists());
    }
}
