/*
 * Presents the entries of a ZIP archive as VirtualFile objects, using java.util.zip.ZipFile. Each
 * method opens the container file again and closes it in finally, so calls share no open state.
 * Entry names are normalized before being matched against VirtualFile paths. Listing and stat both
 * take timestamps from ZipEntry.getTime. get checks the destination first, then finds the entry by
 * name and copies the stream from ZipFile.getInputStream to a new file.
 */
package lorrevel.filemanager.storage.handlers;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lorrevel.filemanager.FileManagerUtils;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class ZipFileHandler extends CompressedFileHandler {

    public static final String ROOT_ZIP = "zip";
    private static final String LOGTAG = ZipFileHandler.class.getSimpleName();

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
     * in the archive is returned.
     */
    public List<VirtualFile> listTree(VirtualFile virtualFile, boolean recursive) throws IOException {
        List<VirtualFile> virtualFiles = new ArrayList<VirtualFile>();

        File container = virtualFile.getContainerFile();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(container);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String path = normalizeFileName(entry.getName());
                Log.d(LOGTAG,"found entry "+entry+" "+entry.getName());

                if (!recursive && !isChild(virtualFile,path)) continue;

                // ZipEntry.getSize and getTime return -1 when the archive does not record the
                // value, and that -1 is passed on unchanged.
                VirtualFile vf = createInnerFile(virtualFile,
                        path,
                        entry.isDirectory(),
                        entry.getSize(),
                        entry.getTime());
                virtualFiles.add(vf);
            }
        } finally {
            if (zipFile != null) zipFile.close();
        }
        return virtualFiles;
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {
        ZipEntry entry = getEntry(virtualFile);
        stat(virtualFile, entry);
    }

    /**
     * Size is set only for files; directories keep their previous size. The time comes from the
     * entry as in listing.
     */
    private void stat(VirtualFile virtualFile,
                      ZipEntry entry) {
        virtualFile.setIsDirectory(entry.isDirectory());
        if (!virtualFile.isDirectory()) {
            virtualFile.setSize(entry.getSize());
        }
        virtualFile.setModified(entry.getTime());
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {

        String dstPath = srcFile.buildPathWith(dstFolder);
        String srcPath = srcFile.getPath();
        // Checked before the archive is opened, so no file is created outside dstFolder.
        checkInsideFolder(dstPath, dstFolder);

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(srcFile.getContainerFile());
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            // Entries are scanned in the order the ZipFile enumerates them, and the first whose
            // normalized name equals srcPath is extracted.
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String path = normalizeFileName(entry.getName());
                if (path.equals(srcPath)) {
                    // Used only for progress reporting, and it may be -1 when the entry's size is
                    // unknown.
                    long size = entry.getSize();
                    InputStream is = zipFile.getInputStream(entry);
                    OutputStream os = new FileOutputStream(new File(dstPath));
                    FileManagerUtils.copyFile(null, is, os, progressListener, size);
                    return;
                }
            }
            // Reached when no entry matches; the message names the path and the archive URL.
            throw new IOException(srcPath + " was not found in " + srcFile.getUrl());
        } finally {
            if (zipFile != null) zipFile.close();
        }
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) throws IOException {
        // Adds up each entry's getSize, the uncompressed size, which is -1 for an entry whose size
        // is unknown; the result is not the archive's file length.
        long totalSize = 0;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(virtualFile.getContainerFile());
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                totalSize += entry.getSize();
            }
        } finally {
            if (zipFile != null) zipFile.close();
        }
        return totalSize;
    }

    @Override
    public boolean exists(VirtualFile virtualFile) throws IOException {
        return getEntry(virtualFile) != null;
    }

    /**
     * Returns the first entry whose normalized name equals the path, or null. The entry outlives
     * the closed ZipFile, and stat and exists read only its fields.
     */
    public ZipEntry getEntry(VirtualFile virtualFile) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(virtualFile.getContainerFile());
            String path = virtualFile.getPath();
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String entryPath = normalizeFileName(entry.getName());
                if (path.equals(entryPath)) return entry;
            }
            return null;
        } finally {
            if (zipFile != null) zipFile.close();
        }
    }

    @Override
    protected String getRootType() {
        return ROOT_ZIP;
    }

    /**
     * Same canonical-prefix test as the other handlers: with base /data/out, /data/out2/f is
     * rejected because the prefix compared is /data/out/ with its trailing separator.
     */
    private static void checkInsideFolder(String dstPath, VirtualFile dstFolder) throws IOException {
        String base = new File(dstFolder.getPath()).getCanonicalPath();
        String target = new File(dstPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("Destination outside of folder: " + dstPath);
        }
    }
}
