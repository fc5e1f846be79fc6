/*
 * Lists the servers of an SMB domain entry as "server" VirtualFiles, reaching the domain through
 * AuthManager.access. Access and login errors propagate, while a failed listing yields an empty
 * list. The space and storage queries return fixed values.
 */
package lorrevel.filemanager.storage.handlers.lan;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;

import lorrevel.filemanager.R;
import lorrevel.filemanager.storage.roots.StorageHandler;
import lorrevel.vfile.VirtualFile;

public class DomainFileHandler extends StorageHandler {
    // DOMAIN LIST

    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {

        List<VirtualFile> list = new ArrayList<VirtualFile>();
        SmbFile domain = AuthManager.access(virtualFile);

        SmbFile[] servers = null;
        try {
            // Listing errors are only printed, so an unreachable or empty domain gives an empty
            // list rather than an exception.
            servers = domain.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (servers != null) {

            for (SmbFile server : servers) {

                // jcifs gives directory names a trailing "/", which is stripped for display.
                String name = server.getName().replace("/", "");

                VirtualFile vf = new VirtualFile("server", null, name);
                // The canonical path lets AuthManager.access use this URL directly when the server
                // is opened, instead of rebuilding it from the virtual path.
                vf.setNativePath(server.getCanonicalPath());
                vf.setParent(virtualFile);

                Log.d("LAN", server.getCanonicalPath());
                Log.d("LAN", server.getName());
                Log.d("LAN", server.getParent());
                Log.d("LAN", server.getPath());
                Log.d("LAN", server.getServer());

                vf.setIconResourceId(R.drawable.ic_devices_white_36dp);
                vf.setIsDirectory(true);
                // Each server is marked as a storage root and a directory, so it is opened as a
                // folder one level below the domain.
                vf.setIsStorage(true);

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
    public VirtualFile getParentStorage(VirtualFile virtualFile) {
        return null;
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
