/*
 * Stand-in for the lorrevel.vfile library (the maker's virtual file system, not served by any
 * registry): only the members this project calls, written from its callers.
 */
package lorrevel.vfile;

import java.io.IOException;
import java.util.List;

/**
 * The storage behind one type of VirtualFile.
 */
public interface VirtualFileHandler {

    List<VirtualFile> list(VirtualFile virtualFile) throws IOException;

    List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException;

    /**
     * Copies srcFile, which this handler holds, into a local folder.
     */
    void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException;

    /**
     * Copies a local srcFile into dstFolder, which this handler holds.
     */
    void put(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException;

    void mkdir(VirtualFile virtualFile) throws IOException;

    boolean delete(VirtualFile virtualFile) throws IOException;

    boolean exists(VirtualFile virtualFile) throws IOException;

    void rename(VirtualFile virtualFile, String newName) throws IOException;

    /**
     * Copies or moves srcFile into dstFolder when both lie in this handler's storage.
     */
    void copyOrMove(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener, boolean move) throws IOException;

    /**
     * Reads directory flag, size and modification time into the file.
     */
    void stat(VirtualFile virtualFile) throws IOException;

    long getTotalSpace(VirtualFile virtualFile) throws IOException;

    long getFreeSpace(VirtualFile virtualFile);

    boolean canSort(VirtualFile virtualFile);

    /**
     * The folder or storage above a root of this handler's types, or null when it doesn't know.
     */
    VirtualFile getParentStorage(VirtualFile virtualFile);

    /**
     * The storage the file lies on, or null when this handler doesn't know.
     */
    VirtualFile getStorage(VirtualFile virtualFile);

    boolean supportsInnerCopy();

    boolean hasElements();
}
