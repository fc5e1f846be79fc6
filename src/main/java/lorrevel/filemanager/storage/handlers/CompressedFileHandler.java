/*
 * Serves as the read-only base for handlers that browse inside an archive. Subclasses supply the
 * root type string and the listing and reading operations. They build entries with the path
 * helpers here: normalizeFileName turns archive entry names into rooted paths, isChild picks the
 * direct children of a folder, and createInnerFile builds read-only entries tied to the archive
 * file. Every write operation throws VirtualFileOperationNotSupportedException. The storage root
 * is named after the archive, and the parent storage is the folder that holds it.
 */
package lorrevel.filemanager.storage.handlers;

import android.util.Log;

import java.io.IOException;

import lorrevel.filemanager.R;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationNotSupportedException;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public abstract class CompressedFileHandler implements VirtualFileHandler {
    private static final String LOGTAG = CompressedFileHandler.class.getSimpleName();

    protected abstract String getRootType();


    /**
     * True only for a direct child. With path "/a", "/a/b" gives remaining "b", so it is true.
     * "/a/b/c" leaves "b/c", which contains a slash, so it is false. "/a/" leaves an empty name,
     * so it is also false.
     */
    protected boolean isChild(VirtualFile virtualFile, String fileName) {
        boolean result = false;
        String path = virtualFile.getPath();
        Log.d(LOGTAG, "check child of " + path + " " + fileName);
        if ((path.length() <= fileName.length()) && (fileName.startsWith(path.endsWith("/") ? path : path + "/"))) {
            String remaining = fileName.substring(path.length());
            if (remaining.startsWith("/")) {
                remaining = remaining.substring(1);
            }
            Log.d(LOGTAG, "remaining " + remaining);
            if ((remaining.trim().length() > 0) && (!remaining.contains("/"))) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Converts backslashes to slashes, adds a leading slash and drops one trailing slash. For
     * example, "dir\sub\" becomes "/dir/sub", and a lone "/" becomes the empty string.
     */
    protected String normalizeFileName(String name) {
        name = name.replace("\\", "/");
        if (!name.startsWith("/")) name = "/" + name;
        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        return name;
    }

    protected VirtualFile createInnerFile(VirtualFile file, String name, boolean isDirectory, long size, long modified) {
        // The container is the archive's absolute path, which later lets getParentStorage find the
        // archive on local storage.
        VirtualFile vf = new VirtualFile(file.getType(), file.getContainerFile().getAbsolutePath(), name);
        vf.setIsDirectory(isDirectory);
        if (!isDirectory) {
            vf.setSize(size);
        } else {
            vf.setIconResourceId(R.drawable.ic_folder_white_36dp);
        }
        vf.setModified(modified);
        vf.setCanRead(true);
        vf.setCanWrite(false);

        return vf;
    }


    @Override
    final public void mkdir(VirtualFile file) throws IOException {
        throw new VirtualFileOperationNotSupportedException();

    }

    @Override
    final public boolean delete(VirtualFile file) throws IOException {
        throw new VirtualFileOperationNotSupportedException();
    }

    @Override
    public final boolean canSort(VirtualFile file) {
        return true;
    }

    @Override
    final public VirtualFile getParentStorage(VirtualFile file) {
        VirtualFile ret = null;

        // Only entries of this handler's root type resolve to the local folder that contains the
        // archive. Any other type gives null.
        if (file.isType(getRootType())) {
            VirtualFile realFile = new VirtualFile("local", null, file.getContainer());
            ret = realFile.getParent();
        }
        return ret;
    }

    @Override
    final public long getFreeSpace(VirtualFile file) {
        return 0;
    }

    @Override
    final public VirtualFile getStorage(VirtualFile file) {
        VirtualFile ret = null;
        String type = getRootType();
        if (file.isType(type)) {
            ret = VirtualFile.buildRoot(type, file.getContainerFile().getName(), R.drawable.ic_archive_white_36dp);
            ret.setCanRead(true);
        }
        return ret;
    }

    @Override
    final public void put(VirtualFile srcFile, VirtualFile destFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
        throw new VirtualFileOperationNotSupportedException();
    }

    @Override
    final public boolean supportsInnerCopy() {
        return false;
    }

    @Override
    final public void copyOrMove(VirtualFile srcFile, VirtualFile destFolder, VirtualFileOperationProgressListener progressListener, boolean move) throws IOException {
        throw new VirtualFileOperationNotSupportedException();
    }

    @Override
    final public void rename(VirtualFile virtualFile, String newName) throws IOException {
        throw new VirtualFileOperationNotSupportedException();
    }

    @Override
    final public boolean hasElements() {
        return true;
    }

}
