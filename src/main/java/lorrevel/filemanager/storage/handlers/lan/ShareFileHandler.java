/*
 * Lists the top level of an SMB share as "shared" VirtualFiles and answers space and storage
 * queries for the share. Every operation first goes through AuthManager.access, which may block
 * for a login dialog. getStorage walks up from any nested entry to its share and returns the LAN
 * root with that share's read and write flags.
 */
package lorrevel.filemanager.storage.handlers.lan;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;

import lorrevel.filemanager.R;
import lorrevel.filemanager.storage.roots.StorageHandler;
import lorrevel.filemanager.storage.roots.SystemRootHandler;
import lorrevel.vfile.VirtualFile;

public class ShareFileHandler extends StorageHandler {

    private static final String LOGTAG = ShareFileHandler.class.getSimpleName();

    // log in to SHARE and list content
    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {

        List<VirtualFile> list = new ArrayList<VirtualFile>();
        SmbFile root = AuthManager.access(virtualFile);

        // Unlike the server and domain handlers, errors from listing a share propagate to the
        // caller.
        SmbFile[] sharedFiles = root.listFiles();

        if (sharedFiles != null) {
            for (SmbFile sharedFile : sharedFiles) {

                String name = sharedFile.getName().replace("/", "");

                // Child paths extend the share's virtual path, e.g. "nas/music" plus "a.mp3" gives
                // "nas/music/a.mp3"; the canonical path is kept separately for the SMB URL.
                VirtualFile vf = new VirtualFile("shared", null, virtualFile.getPath()+"/"+name);
                Log.d(LOGTAG, "from list "+sharedFile.getCanonicalPath());
                vf.setNativePath(sharedFile.getCanonicalPath());
                vf.setSize(sharedFile.length());
                vf.setIsDirectory(sharedFile.isDirectory());
                if (vf.isDirectory()) {
                    vf.setIconResourceId(R.drawable.ic_folder_white_36dp);
                }
                vf.setModified(sharedFile.getLastModified());
                vf.setParent(virtualFile);
                vf.setIsStorage(false);

                list.add(vf);
            }
        }

        return list;
    }

    @Override
    public boolean canSort(VirtualFile virtualFile) {
        return true;
    }

    @Override
    public boolean supportsInnerCopy() {
        return false;
    }

    @Override
    public VirtualFile getParentStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException {
        return null;
    }

    @Override
    public boolean hasElements() {
        return true;
    }

    @Override
    public long getFreeSpace(VirtualFile virtualFile) {
        long size = 0L;
        try {
            // Errors are only printed, so an unreachable share reports 0 free bytes.
            SmbFile share = AuthManager.access(virtualFile);
            size = share.getDiskFreeSpace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) throws IOException {
        SmbFile share = AuthManager.access(virtualFile);
        // The total is the length jcifs reports for the share URL itself.
        return share.length();
    }

    @Override
    public VirtualFile getStorage(VirtualFile virtualFile) {

        // Skips up through nested "shared" folders, e.g. from "nas/music/a/b" to the "nas/music"
        // share entry.
        while (virtualFile != null && virtualFile.isType("shared")) {
            virtualFile = virtualFile.getParent();
        }

        VirtualFile lanRoot = null;
        if (virtualFile != null && virtualFile.isType("share")) {
            // The LAN root takes the share's read and write flags, so rights follow the share that
            // was entered; anything that is not under a share gives null.
            lanRoot = SystemRootHandler.getLanRoot();
            lanRoot.setCanRead(virtualFile.canRead());
            lanRoot.setCanWrite(virtualFile.canWrite());
        }
        return lanRoot;
    }
}
