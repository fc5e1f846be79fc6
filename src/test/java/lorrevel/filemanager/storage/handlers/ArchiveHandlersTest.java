/*
 * Runs the zip, 7z and rar handlers on archives holding docs/note.txt and top.txt; the zip and 7z
 * ones are built by the tests and the rar one is copied from the test resources. checkArchive does
 * the same walk for each handler: list the root, list docs, test existence, extract note.txt into
 * a fresh local folder and read back the storage name. Further tests check the error for a missing
 * rar entry, the refusal of an entry that would extract outside its destination, and the path
 * rules of isChild and normalizeFileName.
 */
package lorrevel.filemanager.storage.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lorrevel.vfile.VirtualFile;

/**
 * The archive handlers on small archives holding docs/note.txt ("rar note") and top.txt ("top").
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveHandlersTest {
    /**
     * Gives each test its own folder, removed after the test, for archives and extraction targets.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] NOTE = "rar note".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TOP = "top".getBytes(StandardCharsets.UTF_8);

    /**
     * Each entry becomes its path, "/" for a directory and " writable" if it can be written;
     * sorting makes the handler's order irrelevant, and since no expected value has " writable",
     * every entry must be read-only.
     */
    private List<String> names(List<VirtualFile> files) {
        List<String> names = new ArrayList<>();
        for (VirtualFile vf : files)
            names.add(vf.getPath() + (vf.isDirectory() ? "/" : "") + (vf.canWrite() ? " writable" : ""));
        names.sort(null);
        return names;
    }

    /**
     * Lists the root and docs, extracts docs/note.txt into a local folder.
     */
    private void checkArchive(CompressedFileHandler handler, String type, File archive) throws IOException {
        // The archive's absolute path is the container and "/" the path inside it; the root must
        // list only top-level entries, not docs/note.txt.
        VirtualFile root = new VirtualFile(type, archive.getAbsolutePath(), "/");
        assertEquals(List.of("/docs/", "/top.txt"), names(handler.list(root)));
        VirtualFile docs = new VirtualFile(type, archive.getAbsolutePath(), "/docs");
        assertEquals(List.of("/docs/note.txt"), names(handler.list(docs)));
        VirtualFile note = new VirtualFile(docs, "note.txt");
        assertTrue(handler.exists(note));
        assertFalse(handler.exists(new VirtualFile(docs, "missing.txt")));

        File out = tmp.newFolder();
        handler.get(note, new VirtualFile("local://" + out.getAbsolutePath()), null);
        assertEquals("rar note", new String(Files.readAllBytes(new File(out, "note.txt").toPath()), StandardCharsets.UTF_8));
        // The storage's name is the archive's file name, such as "a.zip".
        assertEquals(archive.getName(), handler.getStorage(root).getFriendlyName());
    }

    @Test
    public void zipEntriesAreListedOneLevelAtATimeAndExtracted() throws IOException {
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder gets its own "docs/" entry ahead of the file inside it.
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("docs/note.txt"));
            out.write(NOTE);
            out.putNextEntry(new ZipEntry("top.txt"));
            out.write(TOP);
        }
        checkArchive(new ZipFileHandler(), "zip", zip);
    }

    @Test
    public void sevenZEntriesAreListedOneLevelAtATimeAndExtracted() throws IOException {
        File archive = tmp.newFile("a.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            // 7z marks the folder with setDirectory rather than a trailing slash.
            SevenZArchiveEntry dir = new SevenZArchiveEntry();
            dir.setName("docs");
            dir.setDirectory(true);
            out.putArchiveEntry(dir);
            out.closeArchiveEntry();
            // Both files go through the same loop; top.txt gets TOP and note.txt gets NOTE.
            for (String name : new String[] {"docs/note.txt", "top.txt"}) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(name.equals("top.txt") ? TOP : NOTE);
                out.closeArchiveEntry();
            }
        }
        checkArchive(new SevenZFileHandler(), "7z", archive);
    }

    @Test
    public void rarEntriesAreListedOneLevelAtATimeAndExtracted() throws IOException {
        File rar = tmp.newFile("small.rar");
        // The rar is read from the test classpath and copied to disk, since the handler works on a
        // file path.
        try (InputStream in = getClass().getResourceAsStream("/small.rar")) {
            Files.copy(in, rar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        RarFileHandler handler = new RarFileHandler(RuntimeEnvironment.getApplication());
        checkArchive(handler, "rar", rar);
        try {
            handler.get(new VirtualFile("rar", rar.getAbsolutePath(), "/docs/missing.txt"), new VirtualFile("local://" + tmp.getRoot()), null);
            fail();
        } catch (IOException e) {
            assertEquals("/docs/missing.txt was not found in rar://" + rar + "!/docs/missing.txt", e.getMessage());
        }
    }

    @Test
    public void extractionOutsideTheDestinationFolderIsRefused() throws IOException {
        File zip = tmp.newFile("b.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry named ".." would extract to the destination's parent, so get must throw
            // with the resolved path instead of writing.
            out.putNextEntry(new ZipEntry(".."));
        }
        File dst = tmp.newFolder("dst");
        try {
            new ZipFileHandler().get(new VirtualFile("zip", zip.getAbsolutePath(), "/.."), new VirtualFile("local://" + dst), null);
            fail();
        } catch (IOException e) {
            assertEquals("Destination outside of folder: " + dst + "/..", e.getMessage());
        }
    }

    @Test
    public void isChildAcceptsOnlyTheNextLevel() {
        // Only direct children of /docs qualify: a deeper entry, /docs itself, a sibling sharing
        // the prefix (/docsfoo.txt) and another folder are all rejected.
        CompressedFileHandler handler = new ZipFileHandler();
        VirtualFile docs = new VirtualFile("zip", "/a.zip", "/docs");
        assertTrue(handler.isChild(docs, "/docs/a.txt"));
        assertFalse(handler.isChild(docs, "/docs/sub/a.txt"));
        assertFalse(handler.isChild(docs, "/docs"));
        assertFalse(handler.isChild(docs, "/docsfoo.txt"));
        assertFalse(handler.isChild(docs, "/other/a.txt"));
        // Backslashes become slashes, a leading slash is added and the trailing one dropped, so
        // "dir\\sub\\" becomes "/dir/sub".
        assertEquals("/dir/sub", handler.normalizeFileName("dir\\sub\\"));
    }
}
