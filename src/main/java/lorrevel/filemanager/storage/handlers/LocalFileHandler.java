/*
 * Carries out the file operations for local paths with java.io.File: listing, attribute reads,
 * folder creation, delete, rename, copy and move. Listings wrap each child in a VirtualFile under
 * the listed folder and fill in its attributes with the private stat. Copies and moves go through
 * copyOrMove, which refuses a copy of a folder into itself, tries a rename for a move, and
 * otherwise copies recursively and then deletes the source. Every single-file copy streams through
 * FileManagerUtils.copyFile, which passes progress to the listener.
 */
package lorrevel.filemanager.storage.handlers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lorrevel.filemanager.FileManagerUtils;
import lorrevel.filemanager.R;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationProgressListener;

/**
 * The device's own files, through java.io.File. Failures are IOExceptions with a message for the
 * user.
 */
public class LocalFileHandler implements VirtualFileHandler {

    /**
     * The context is not kept; the handler needs no state.
     */
    public LocalFileHandler(Context context) {
    }

    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {
        File[] files = new File(virtualFile.getPath()).listFiles();
        // listFiles gives null when the path is not a readable folder, for instance one deleted
        // after it was listed; the panel shows this message.
        if (files == null)
            throw new IOException("Cannot read folder " + virtualFile.getPath());
        List<VirtualFile> list = new ArrayList<>();
        for (File file : files) {
            VirtualFile vf = new VirtualFile(virtualFile, file.getName());
            stat(vf, file);
            list.add(vf);
        }
        return list;
    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException {
        List<VirtualFile> result = new ArrayList<>();
        // Each folder is added before its content, depth first, so a caller walking the result
        // meets a folder before its children.
        for (VirtualFile vf : list(virtualFile)) {
            result.add(vf);
            if (vf.isDirectory())
                result.addAll(listTree(vf));
        }
        return result;
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {
        File file = new File(virtualFile.getPath());
        if (!file.exists())
            throw new IOException(virtualFile.getPath() + " does not exist");
        stat(virtualFile, file);
    }

    private void stat(VirtualFile vf, File file) {
        vf.setIsDirectory(file.isDirectory());
        // Folders get size -1, which the panel shows as no size.
        vf.setSize(file.isDirectory() ? -1 : file.length());
        vf.setModified(file.lastModified());
        vf.setCanRead(file.canRead());
        vf.setCanWrite(file.canWrite());
        // Only folders get an icon here; files keep whatever icon the VirtualFile already has.
        if (vf.isDirectory())
            vf.setIconResourceId(R.drawable.ic_folder_white_36dp);
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
        // Both get and put are plain copies between local folders.
        copyOrMove(srcFile, dstFolder, progressListener, false);
    }

    @Override
    public void put(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
        copyOrMove(srcFile, dstFolder, progressListener, false);
    }

    @Override
    public void mkdir(VirtualFile virtualFile) throws IOException {
        // Creates one level only; it fails when the folder already exists or its parent is
        // missing.
        if (!new File(virtualFile.getPath()).mkdir())
            throw new IOException("Cannot create folder " + virtualFile.getPath());
    }

    /**
     * Folders go with their content.
     */
    @Override
    public boolean delete(VirtualFile virtualFile) throws IOException {
        delete(new File(virtualFile.getPath()));
        return true;
    }

    private void delete(File file) throws IOException {
        // Children go first because File.delete fails on a folder that is not empty; the first
        // failure stops the walk and leaves what was already deleted gone.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        if (!file.delete())
            throw new IOException("Cannot delete " + file.getAbsolutePath());
    }

    @Override
    public boolean exists(VirtualFile virtualFile) {
        return new File(virtualFile.getPath()).exists();
    }

    @Override
    public void rename(VirtualFile virtualFile, String newName) throws IOException {
        File file = new File(virtualFile.getPath());
        // The new name stays in the same parent folder.
        if (!file.renameTo(new File(file.getParentFile(), newName)))
            throw new IOException("Cannot rename " + virtualFile.getPath() + " to " + newName);
    }

    /**
     * A move is a rename where the file system allows it, else a copy and a delete. Folders go with
     * their content.
     */
    @Override
    public void copyOrMove(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener, boolean move) throws IOException {
        File src = new File(srcFile.getPath());
        File dst = new File(srcFile.buildPathWith(dstFolder));
        // The separator is appended so that only real subfolders count: copying /a/b into /a/bc is
        // allowed, but into /a/b/c it is not.
        if (dst.getCanonicalPath().startsWith(src.getCanonicalPath() + File.separator))
            throw new IOException("Cannot copy a folder into itself");
        // renameTo fails across file systems, and the copy and delete below then do the move.
        if (move && src.renameTo(dst))
            return;
        copy(src, dst, progressListener);
        // The source is deleted only after the whole copy has succeeded, since a failed copy
        // throws first.
        if (move)
            delete(src);
    }

    private void copy(File src, File dst, VirtualFileOperationProgressListener progressListener) throws IOException {
        if (src.isDirectory()) {
            // An existing destination folder is reused, so the copy merges into it.
            if (!dst.isDirectory() && !dst.mkdir())
                throw new IOException("Cannot create folder " + dst.getAbsolutePath());
            File[] children = src.listFiles();
            if (children == null)
                throw new IOException("Cannot read folder " + src.getAbsolutePath());
            for (File child : children)
                copy(child, new File(dst, child.getName()), progressListener);
        } else {
            try {
                // Progress is reported per file with that file's length, and a null info keeps the
                // text the listener shows.
                FileManagerUtils.copyFile(null, new FileInputStream(src), new FileOutputStream(dst), progressListener, src.length());
            } catch (IOException e) {
                // Removes the partly written file, so a cancelled or failed copy leaves nothing behind.
                dst.delete();
                throw e;
            }
        }
    }

    @Override
    public boolean canSort(VirtualFile virtualFile) {
        return true;
    }

    @Override
    public VirtualFile getParentStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public long getFreeSpace(VirtualFile virtualFile) {
        // File.getFreeSpace and getTotalSpace give 0 for a path that names no partition; the panel
        // then shows no space text.
        return new File(virtualFile.getPath()).getFreeSpace();
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) {
        return new File(virtualFile.getPath()).getTotalSpace();
    }

    @Override
    public VirtualFile getStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public boolean supportsInnerCopy() {
        return true;
    }

    @Override
    public boolean hasElements() {
        return true;
    }
}
