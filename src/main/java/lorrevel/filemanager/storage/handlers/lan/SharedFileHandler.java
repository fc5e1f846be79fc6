/*
 * Handles files and folders inside an SMB share: listing, stat, copy to and from local disk, copy
 * or move within SMB, mkdir, delete, rename and existence checks. Most operations resolve the
 * entry through AuthManager.access, which supplies stored credentials or prompts for new ones. The
 * private stat fills a VirtualFile from an SmbFile, and list uses it so each listed entry carries
 * its canonical URL for later calls. Copies go through FileManagerUtils.copyFile, and a failed
 * copy deletes the partly written target.
 */
package lorrevel.filemanager.storage.handlers.lan;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import lorrevel.filemanager.FileManagerUtils;
import lorrevel.filemanager.R;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationNotSupportedException;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class SharedFileHandler implements VirtualFileHandler {

    private static final String LOGTAG = SharedFileHandler.class.getSimpleName();

    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {

        List<VirtualFile> list = new ArrayList<VirtualFile>();
        SmbFile share = AuthManager.access(virtualFile);

        SmbFile[] sharedFiles = null;
        try {
            sharedFiles = share.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
            // Any listing failure, including a jcifs runtime error, becomes an IOException that
            // names the virtual path.
            throw new IOException("Cannot read folder " + virtualFile.getPath(), e);
        }

        if (sharedFiles != null) {
            for (SmbFile sharedFile : sharedFiles) {

                if (sharedFile.getName().startsWith(".")) {
                    // Checked on the raw jcifs name, so hidden folders, whose names end in "/",
                    // are skipped as well.
                    continue; // skip hidden files
                }

                String name = sharedFile.getName().replace("/", "");

                VirtualFile vf = new VirtualFile("shared", null, virtualFile.getPath()+"/"+name);
                stat(vf, sharedFile);
                if (vf.isDirectory()) {
                    vf.setIconResourceId(R.drawable.ic_folder_white_36dp);
                }

                vf.setParent(virtualFile);
                vf.setIsStorage(false);

                list.add(vf);
            }
        }

        return list;
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {
        SmbFile smbFile = AuthManager.access(virtualFile);
        stat(virtualFile, smbFile);
    }

    /**
     * Setting the native path to the canonical URL makes later AuthManager.access calls on this
     * entry use that URL rather than one rebuilt from the virtual path.
     */
    private void stat(VirtualFile vf, SmbFile file) throws SmbException {
        vf.setNativePath(file.getCanonicalPath());
        vf.setSize(file.length());
        vf.setIsDirectory(file.isDirectory());
        vf.setModified(file.getLastModified());
    }

    @Override
    public boolean canSort(VirtualFile virtualFile) {
        return true;
    }

    @Override
    public boolean supportsInnerCopy() {
        // True here, unlike the share and server handlers, so copies between two SMB folders can
        // go through copyOrMove.
        return true;
    }

    @Override
    public VirtualFile getParentStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException {
        throw new VirtualFileOperationNotSupportedException() ;
    }

    @Override
    public boolean hasElements() {
        return true;
    }

    @Override
    public long getFreeSpace(VirtualFile virtualFile) {
        // Delegates to the parent entry, since files inside a share have no space figure of their
        // own.
        return virtualFile.getParent().getFreeSpace();
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) throws IOException {
        return virtualFile.getParent().getTotalSpace();
    }

    @Override
    public VirtualFile getStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
        // SMB --> LOCAL DISK

        stat(srcFile);
        // stat runs first so the progress listener gets the real size before any bytes are copied.
        long size = srcFile.getSize();

        String dstPath = srcFile.buildPathWith(dstFolder);
        Log.d(LOGTAG, "get on "+dstPath);

        SmbFile smbFile = AuthManager.access(srcFile);
        InputStream is = smbFile.getInputStream();

        try {

            OutputStream os = new FileOutputStream(new File(dstPath));
            FileManagerUtils.copyFile(null, is, os, progressListener, size);

        } catch (IOException e) {
            File f = new File(dstPath);
            // A failed copy removes the partial local file and closes the SMB input stream before
            // the error is passed on.
            f.delete();
            is.close();
            throw e;
        }

    }

    @Override
    public void put(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener listener) throws IOException {
        // LOCAL DISK --> SMB

        String dstPath = dstFolder.getNativePath()+"/"+srcFile.getName();
        // The target URL is built from the folder's native path without AuthManager.access, so no
        // credential prompt happens during an upload.
        SmbFile smbFile = new SmbFile(dstPath);

        Log.d(LOGTAG, "put on "+dstPath);

        srcFile.stat();
        long size  = srcFile.getSize();

        // The local source is read from its virtual path, which for local files is taken to be a
        // real file-system path.
        InputStream is = new FileInputStream(new File(srcFile.getPath()));
        OutputStream os;
        try {
            os = smbFile.getOutputStream();
        } catch (IOException e) {
            // If the remote output cannot be opened, the local input is closed before the error is
            // rethrown.
            is.close();
            throw e;
        }

        try {
            FileManagerUtils.copyFile(null, is, os, listener, size);
        } catch (IOException e) {
            // A failed copy deletes the partly written remote file.
            smbFile.delete();
            throw e;
        }

    }

    @Override
    public void mkdir(VirtualFile virtualFile) throws IOException {
        SmbFile smbFile = AuthManager.access(virtualFile);
        smbFile.mkdir();
    }

    @Override
    public boolean delete(VirtualFile virtualFile) throws IOException {
        SmbFile smbFile = AuthManager.access(virtualFile);
        smbFile.delete();
        return true;
    }

    @Override
    public void copyOrMove(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener, boolean move) throws IOException {
        SmbFile src = AuthManager.access(srcFile);
        SmbFile dst = AuthManager.access(dstFolder);

        // The copy keeps the source's name inside the destination folder.
        SmbFile newFile = new SmbFile(dst, srcFile.getName());

        srcFile.stat();
        long size  = srcFile.getSize();

        InputStream is = src.getInputStream();
        OutputStream os;
        try {
            os = newFile.getOutputStream();
        } catch (IOException e) {
            is.close();
            throw e;
        }

        try {
            FileManagerUtils.copyFile(null, is, os, progressListener, size);
        } catch (IOException e) {
            newFile.delete();
            throw e;
        }

        if (move) {
            // The source is deleted only after copyFile returns without error, so a failed move
            // leaves the original in place.
            src.delete();
        }
    }

    @Override
    public boolean exists(VirtualFile virtualFile) throws IOException {
        SmbFile file = AuthManager.access(virtualFile);
        // access already called exists() once while checking the URL; this second call supplies
        // the result.
        return file.exists();
    }

    @Override
    public void rename(VirtualFile virtualFile, String newName) throws IOException {
        SmbFile file = AuthManager.access(virtualFile);

        // The new name is placed in the same parent folder, so rename cannot move an entry to
        // another folder.
        SmbFile newFile = new SmbFile(file.getParent()+"/"+newName);
        file.renameTo(newFile);
    }

}
