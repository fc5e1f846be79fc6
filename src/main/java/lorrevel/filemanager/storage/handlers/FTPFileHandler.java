/*
 * Implements the VirtualFileHandler contract without touching any server. Listing returns null,
 * queries return false, null or zero, and transfers, mkdir, rename and stat return without effect,
 * so callers get no error for an operation that did nothing. listTree is the one method that
 * throws VirtualFileOperationNotSupportedException.
 */
package lorrevel.filemanager.storage.handlers;

import java.io.IOException;
import java.util.List;

import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationNotSupportedException;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class FTPFileHandler implements VirtualFileHandler {
    private static final String LOGTAG = FTPFileHandler.class.getSimpleName();

    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {
        // Callers receive null here, not an empty list.
        return null;
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile destFolder, VirtualFileOperationProgressListener progressListener) throws IOException {

    }

    @Override
    public void put(VirtualFile srcFile, VirtualFile destFolder, VirtualFileOperationProgressListener progressListener) throws IOException {

    }

    @Override
    public void mkdir(VirtualFile virtualFile) throws IOException {

    }

    @Override
    public boolean delete(VirtualFile virtualFile) throws IOException {
        return false;
    }

    @Override
    public boolean canSort(VirtualFile virtualFile) {
        return false;
    }

    @Override
    public VirtualFile getParentStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public long getFreeSpace(VirtualFile virtualFile) {
        // Free and total space are both reported as zero bytes, not as -1 the way DummyFileHandler
        // reports them.
        return 0;
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) throws IOException {
        return 0;
    }

    @Override
    public VirtualFile getStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public boolean supportsInnerCopy() {
        return false;
    }

    @Override
    public boolean hasElements() {
        return false;
    }

    @Override
    public void copyOrMove(VirtualFile srcFile, VirtualFile destFolder, VirtualFileOperationProgressListener progressListener, boolean move) throws IOException {

    }

    /**
     * Reports every file as absent, so any check before a transfer sees nothing on the server.
     */
    @Override
    public boolean exists(VirtualFile virtualFile) throws IOException {
        return false;
    }

    @Override
    public void rename(VirtualFile virtualFile, String newName) throws IOException {

    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException {
        // Throws, while the other operations in this class return without effect.
        throw new VirtualFileOperationNotSupportedException();
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {

    }
}
