/*
 * Presents the entries of a 7z archive as VirtualFile objects, using the commons-compress
 * SevenZFile. Each method opens the container file afresh and closes it in finally. Listing stamps
 * every entry with the current clock time, while stat uses the entry's own last-modified date. get
 * walks entries one by one with getNextEntry. It then reads the positioned entry's data through a
 * small InputStream adapter over the same SevenZFile.
 */
package lorrevel.filemanager.storage.handlers;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import lorrevel.filemanager.FileManagerUtils;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class SevenZFileHandler extends CompressedFileHandler {

    public static final String ROOT_7Z = "7z";
    private static final String LOGTAG = SevenZFileHandler.class.getSimpleName();

    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {
        return listTree(virtualFile, false);
    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException {
        return listTree(virtualFile, true);
    }

    /**
     * When recursive is false, only entries accepted by isChild are kept; when true, every entry
     * is returned. Each entry is logged as it is found.
     */
    public List<VirtualFile> listTree(VirtualFile virtualFile, boolean recursive) throws IOException {
        List<VirtualFile> virtualFiles = new ArrayList<VirtualFile>();

        File container = virtualFile.getContainerFile();
        SevenZFile zFile = null;
        try {
            zFile = new SevenZFile(container);
            for(SevenZArchiveEntry entry : zFile.getEntries()) {

                String path = normalizeFileName(entry.getName());
                Log.d(LOGTAG,"found entry "+entry+" "+entry.getName());

                if (!recursive && !isChild(virtualFile,path)) continue;

                // The modified time given to each listed entry is the time of the listing, not a
                // value taken from the archive.
                long modifiedTime = (new Date()).getTime();
                VirtualFile vf = createInnerFile(virtualFile,
                        path,
                        entry.isDirectory(),
                        entry.getSize(),
                        modifiedTime);
                virtualFiles.add(vf);
            }
        } finally {
            if (zFile != null) zFile.close();
        }
        return virtualFiles;
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {
        // getEntry reopens the archive and scans all entries for an exact match on the normalized
        // name.
        SevenZArchiveEntry entry = getEntry(virtualFile);
        stat(virtualFile, entry);
    }

    private void stat(VirtualFile virtualFile,
                      SevenZArchiveEntry entry) {
        virtualFile.setIsDirectory(entry.isDirectory());
        // Size is set only for files; directories keep their previous size.
        if (!virtualFile.isDirectory()) {
            virtualFile.setSize(entry.getSize());
        }
        virtualFile.setModified(entry.getLastModifiedDate().getTime());
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {

        String dstPath = srcFile.buildPathWith(dstFolder);
        String srcPath = srcFile.getPath();
        // Done before the archive is opened, so a destination outside dstFolder creates no file.
        checkInsideFolder(dstPath, dstFolder);

        SevenZFile zFile = null;
        try {
            zFile = new SevenZFile(srcFile.getContainerFile());
            // getNextEntry advances sequentially and positions the SevenZFile on that entry, so
            // reads on zFile after a match return that entry's data.
            while (true) {
                SevenZArchiveEntry entry = zFile.getNextEntry();
                if (entry == null) break;
                String path = normalizeFileName(entry.getName());
                if (path.equals(srcPath)) {
                    OutputStream os = new FileOutputStream(new File(dstPath));
                    // copyFile needs an InputStream, so the adapter forwards reads to zFile. The
                    // adapter has no close of its own, and zFile is released by the finally block.
                    InputStream is = new SevenZipInputStream(zFile);
                    FileManagerUtils.copyFile(null, is, os, progressListener, entry.getSize());
                    return;
                }
            }
            // Reached only when the entries run out without a normalized name equal to srcPath.
            throw new IOException(srcPath + " was not found in " + srcFile.getUrl());
        } finally {
            if (zFile != null) {
                zFile.close();
            }
        }
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) throws IOException {
        // The result is the sum of each entry's getSize, which is the uncompressed size, not the
        // length of the archive file.
        long totalSize = 0;
        SevenZFile zFile = null;
        try {
            zFile = new SevenZFile(virtualFile.getContainerFile());
            for(SevenZArchiveEntry entry : zFile.getEntries()) {
                totalSize += entry.getSize();
            }
        } finally {
            if (zFile != null) {
                zFile.close();
            }
        }
        return totalSize;
    }

    @Override
    public boolean exists(VirtualFile virtualFile) throws IOException {
        return getEntry(virtualFile) != null;
    }

    /**
     * Returns the first entry whose normalized name equals the path, or null. The entry is handed
     * back after the archive is closed, and stat and exists use only its metadata.
     */
    public SevenZArchiveEntry getEntry(VirtualFile virtualFile) throws IOException {
        SevenZFile zFile = null;
        try {
            zFile = new SevenZFile(virtualFile.getContainerFile());
            String path = virtualFile.getPath();
            for(SevenZArchiveEntry entry : zFile.getEntries()) {
                String entryPath = normalizeFileName(entry.getName());
                if (path.equals(entryPath)) return entry;
            }
            return null;
        } finally {
            if (zFile != null) {
                zFile.close();
            }
        }
    }

    @Override
    protected String getRootType() {
        return ROOT_7Z;
    }

    /**
     * Same canonical-prefix test as in the other handlers. With base /data/out, a dstPath of
     * /data/out/sub/f passes, while /data/out/../f resolves to /data/f and throws.
     */
    private static void checkInsideFolder(String dstPath, VirtualFile dstFolder) throws IOException {
        String base = new File(dstFolder.getPath()).getCanonicalPath();
        String target = new File(dstPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("Destination outside of folder: " + dstPath);
        }
    }

    /**
     * Inner adapter that turns the current entry of a SevenZFile into an InputStream by forwarding
     * every read overload to it.
     */
    private class SevenZipInputStream extends InputStream {

        private SevenZFile file;

        public SevenZipInputStream(SevenZFile file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            return file.read();
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return file.read(buffer, byteOffset, byteCount);
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return file.read(buffer);
        }
    }
}
