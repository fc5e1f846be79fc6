/*
 * Drives the panels over a real temporary folder: lists it, goes into a subfolder and back through
 * the ".." entry and the back key, and checks that a folder that cannot be read leaves the panel
 * on its old path with the error shown.
 */
package lorrevel.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

public class BrowseTest extends FileManagerTestSupport {

    @Test
    public void panelsBrowseFoldersAndGoUpThroughTheParentEntryOrBack() throws IOException {
        File dir = tmp.newFolder("dir");
        new File(dir, "sub").mkdir();
        OperationsTest.write(new File(dir, "b.txt"), "12345");
        new File(dir, ".hidden").createNewFile();
        browseTo(RIGHT, dir);

        assertEquals(dir.getAbsolutePath(), path(RIGHT));
        assertEquals("Local Filesystem", storage(RIGHT));
        assertEquals(0, indexOf(RIGHT, ".."));
        assertEquals(1, indexOf(RIGHT, "sub"));
        assertEquals(2, indexOf(RIGHT, "b.txt"));
        assertFalse(listed(RIGHT, ".hidden"));
        // "sub" and "b.txt" are counted; ".." and the hidden file are not.
        assertEquals("2 elements", text(R.id.txtPanelStatus1Right));
        assertTrue(text(R.id.txtPanelStatus2Right).contains(" free of "));

        click(RIGHT, "sub");
        click(RIGHT, "..");
        assertEquals(dir.getAbsolutePath(), path(RIGHT));

        // The right list gets focus first so that the back press goes to the right panel.
        list(RIGHT).requestFocus();
        activity.onBackPressed();
        waitUntil(() -> path(RIGHT).equals(dir.getParent()));
        assertEquals(dir.getParent(), path(RIGHT));
    }

    @Test
    public void aFolderThatCannotBeReadKeepsThePanelWhereItWas() throws IOException {
        File dir = tmp.newFolder("dir");
        browseTo(LEFT, tmp.getRoot());
        // The folder is removed after it was listed, so its entry is still there but listing it
        // fails.
        dir.delete();
        // A plain item click is used because click would wait for a path change that never comes.
        org.robolectric.Shadows.shadowOf(list(LEFT)).performItemClick(indexOf(LEFT, "dir"));
        assertEquals("Cannot read folder " + dir.getAbsolutePath(), dialogText());
        assertEquals(tmp.getRoot().getAbsolutePath(), path(LEFT));
    }
}
