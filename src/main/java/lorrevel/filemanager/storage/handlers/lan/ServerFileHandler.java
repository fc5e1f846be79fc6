/*
 * Lists the shares offered by one SMB server as "share" VirtualFiles, after AuthManager.access has
 * checked or obtained credentials. Shares whose names end in "$" are left out. The copy, tree,
 * space and storage queries return fixed values, so only browsing into a share is supported at
 * this level.
 */
package lorrevel.filemanager.storage.handlers.lan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;

import lorrevel.filemanager.R;
import lorrevel.filemanager.storage.roots.StorageHandler;
import lorrevel.vfile.VirtualFile;

public class ServerFileHandler extends StorageHandler {

    // SERVER LIST

    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {

        List<VirtualFile> list = new ArrayList<VirtualFile>();
        SmbFile server = AuthManager.access(virtualFile);

        SmbFile[] shares = null;
        try {
            // A listing failure is swallowed and gives an empty list; only the access step can
            // raise an error to the caller.
            shares = server.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shares != null) {

            for (SmbFile share : shares) {

                String name = share.getName().replace("/", "");
                if (name.endsWith("$")) {
                    // Names ending in "$", such as "C$" or "IPC$", are the SMB convention for
                    // hidden shares.
                    continue; // skip hidden shares
                }

                // The server entry's name keeps its trailing slash, so server "nas/" and share
                // "music" give the path "nas/music".
                VirtualFile vf = new VirtualFile("share", null, server.getName()+name);
                vf.setNativePath(share.getCanonicalPath());
                vf.setParent(virtualFile);

                vf.setIconResourceId(R.drawable.ic_folder_shared_white_36dp);
                vf.setIsDirectory(true);
                // canRead and canWrite are asked of the server per share, so listing a server with
                // many shares makes extra requests.
                vf.setCanRead(share.canRead());
                vf.setCanWrite(share.canWrite());
                // Shares are not storage roots themselves; ShareFileHandler.getStorage maps them
                // to the LAN root.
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
        return false;
    }

    @Override
    public long getFreeSpace(VirtualFile virtualFile) {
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
}
