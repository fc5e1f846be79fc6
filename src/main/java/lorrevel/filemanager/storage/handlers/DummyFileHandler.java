/*
 * Implements every VirtualFileHandler method as a no-op. Queries return null, false or -1, and
 * void operations silently do nothing, with listTree as the single method that throws
 * VirtualFileOperationNotSupportedException.
 */
package lorrevel.filemanager.storage.handlers;

import java.io.IOException;
import java.util.List;

import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationNotSupportedException;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class DummyFileHandler implements VirtualFileHandler {
    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {

    }

    @Override
    public void put(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {

    }

    @Override
    public void mkdir(VirtualFile virtualFile) {

    }

    @Override
    public boolean delete(VirtualFile virtualFile) {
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
        // Reports -1 for unknown space, unlike the zero returned by the FTP and archive handlers.
        return -1;
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) {
        return -1;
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
    public boolean exists(VirtualFile virtualFile) {
        return false;
    }

    @Override
    public void rename(VirtualFile virtualFile, String newName) {

    }

    @Override
    public boolean hasElements() {
        return false;
    }

    @Override
    public void copyOrMove(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener, boolean move) throws IOException {

    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException {
        // Throws, unlike every other method here, which returns quietly.
        throw new VirtualFileOperationNotSupportedException();
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {

    }
}
