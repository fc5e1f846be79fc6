/*
 * Exposes one cloud storage account as a virtual file system, passing each file operation to the
 * CloudStorage service picked by the handler's ServiceType. Folder listings go through a map of
 * CachedFolder entries keyed by folder URL. After each listing, a delayed task posted on the
 * Android Handler removes expired entries and reposts itself until the map is empty. exists()
 * reads from that same cache, while transfers, copies, moves, renames and deletes go straight to
 * the service. Access to the cache map is guarded by synchronizing on the map itself.
 */
package lorrevel.filemanager.storage.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorrevel.filemanager.CloudServices;
import lorrevel.filemanager.FileManagerUtils;
import lorrevel.filemanager.R;
import lorrevel.privcore.AndroidUtils;
import lorrevel.vfile.CachedFolder;
import lorrevel.vfile.ProgressableInputStream;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class CloudFileHandler implements VirtualFileHandler {

    private static final String LOGTAG = CloudFileHandler.class.getSimpleName();
    /**
     * Delay in milliseconds passed to postDelayed, so the cleaner runs about every 12 seconds
     * while entries remain.
     */
    private static final long CACHE_CLEANER_DELAY = 12000;

    /**
     * Folder URL to its last listing, filled by list() and pruned by the cleaner task; every read
     * and write synchronizes on this map.
     */
    private Map<String, CachedFolder> cachedFolders;
    /**
     * True from the moment a cleaner task is posted until a run finds the map empty, so list()
     * does not stack extra tasks.
     */
    private boolean cacheCleanerRunning;
    private Handler androidHandler;
    /**
     * While false, list() reloads the folder from the service on every call, although it still
     * stores the fresh listing in the map.
     */
    boolean useCaching = false;
    private ServiceType serviceType;
    private Context ctx;

    public enum ServiceType {
        DROPBOX, BOX, GOOGLE_DRIVE, ONE_DRIVE
    }

    public CloudFileHandler(Context ctx, ServiceType serviceType, Handler androidHandler) {
        this.cachedFolders = new HashMap<>();
        this.serviceType = serviceType;
        this.androidHandler = androidHandler;
        this.ctx = ctx;
    }

  @Override
    public List<VirtualFile> list(VirtualFile virtualFile) {
        String key = virtualFile.getUrl();
        synchronized (cachedFolders) {
            CachedFolder cachedFolder = cachedFolders.get(key);
            // A fresh listing is taken when caching is off, nothing is stored for this URL, or the
            // stored entry is no longer valid.
            if (!useCaching || cachedFolder == null || ! cachedFolder.isValid()) {
                Log.d(LOGTAG, "reading folder for " + key);
                // Passing null asks for direct children only, without descending into subfolders.
                cachedFolder = new CachedFolder(listTreeRecursive(virtualFile, null));
                cachedFolders.put(key, cachedFolder);
                Log.d(LOGTAG, "Added cache for "+key);
            } else {
                Log.d(LOGTAG, "Using cached folder for " + key);
            }
            // Non-forced, so this only posts a task if none is pending.
            scheduleFolderCacheCleaner(false);
            return cachedFolder.getList();
        }
    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) {
        List<VirtualFile> result = new ArrayList<>();
        listTreeRecursive(virtualFile, result);
        return result;
    }

    /**
     * With result null, only the folder's direct children are fetched and returned. With a list,
     * every entry is also appended depth-first, each folder before its contents; the returned list
     * still holds only this level.
     */
    private List<VirtualFile> listTreeRecursive(VirtualFile virtualFile, List<VirtualFile> result) {

        // For these two services, listing fails with a RuntimeException if no activity can open a
        // web URL.
        if (serviceType == ServiceType.GOOGLE_DRIVE || serviceType == ServiceType.DROPBOX) {
            // Google Drive and Dropbox need a browser to be available
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com"));
            if (!AndroidUtils.isCallable(ctx, intent)) {
                throw new RuntimeException(ctx.getString(R.string.browser_required));
            }
        }
        CloudStorage service = getService();
        String path = virtualFile.getPath();
        List<CloudMetaData> list = service.getChildren(path);
        List<VirtualFile> files = new ArrayList<>();
        for (CloudMetaData rf : list) {
            VirtualFile vf = new VirtualFile(virtualFile.getType(), null, rf.getPath());
            stat(vf, rf);
            if (vf.isDirectory()) {
                vf.setIconResourceId(R.drawable.ic_folder_white_36dp);
            }
            files.add(vf);
            if (result != null) {
                result.add(vf);
                if (vf.isDirectory()) {
                    listTreeRecursive(vf, result);
                }
            }
        }
        return files;
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {
        CloudMetaData rf = getService().getMetadata(virtualFile.getPath());
        stat(virtualFile, rf);
    }

    /**
     * Size is set only for files. The modified time is left as it was when the service reports
     * none.
     */
    private void stat(VirtualFile vf, CloudMetaData rf) {
        vf.setIsDirectory(rf.getFolder());
        if (!vf.isDirectory()) {
            vf.setSize(rf.getSize());
        }

        if (rf.getModifiedAt() != null) {
            vf.setModified(rf.getModifiedAt());
        }
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
        // The size is read first so the copy can report progress against it.
        stat(srcFile);
        long size = srcFile.getSize();

        String dstPath = srcFile.buildPathWith(dstFolder);
        Log.d(LOGTAG, "get on " + dstPath);
        // The destination file is created before the download starts, so a failed copy would
        // otherwise leave a partial file behind.
        FileOutputStream fos = new FileOutputStream(new File(dstPath));
        InputStream is = getService().download(srcFile.getPath());
        try {
            FileManagerUtils.copyFile(null, is, fos, progressListener, size);
        } catch (IOException e) {
            // Removes the partial file and rethrows the same exception to the caller.
            File f = new File(dstPath);
            f.delete();
            throw e;
        }
    }

    @Override
    public void put(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
        String dstPath = srcFile.buildPathWith(dstFolder);
        Log.d(LOGTAG, "put on " + dstPath);
        srcFile.stat();
        long size = srcFile.getSize();
        InputStream is = new FileInputStream(new File(srcFile.getPath()));
        // Wraps the local stream so progress is reported as the service reads it during the
        // upload.
        ProgressableInputStream pis = new ProgressableInputStream(is, progressListener, (int) size);
        try {
            getService().upload(dstPath, pis, size, true);
        } finally {
            // Only the local stream is closed here, whether or not the upload succeeds.
            is.close();
        }
    }

    @Override
    public void copyOrMove(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener, boolean move) {
        // The target path is the source name joined onto the destination folder, and the operation
        // runs entirely on the service side.
        String dstPath = srcFile.buildPathWith(dstFolder);
        if (move) {
            Log.d(LOGTAG, "move to " + dstPath);
            getService().move(srcFile.getPath(), dstPath);
        } else {
            Log.d(LOGTAG, "copy on " + dstPath);
            getService().copy(srcFile.getPath(), dstPath);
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
        CloudStorage s = getService();
        SpaceAllocation a = s.getAllocation();
        // Free space is the total minus the used amount. For example, a total of 15000 with 4000
        // used gives 11000.
        return a.getTotal() - a.getUsed();
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) {
        CloudStorage s = getService();
        SpaceAllocation a = s.getAllocation();
        return a.getTotal();
    }

    @Override
    public VirtualFile getStorage(VirtualFile virtualFile) {
        return null;
    }

    @Override
    public void mkdir(VirtualFile virtualFile) {
        getService().createFolder(virtualFile.getPath());
    }

    @Override
    public boolean delete(VirtualFile virtualFile) {
        getService().delete(virtualFile.getPath());
        return true;
    }

    @Override
    public boolean supportsInnerCopy() {
        return true;
    }

    @Override
    public boolean exists(VirtualFile virtualFile) {
        // Lookup is by name within the parent's cached listing, so this relies on list() having
        // just stored an entry for the parent's URL.
        VirtualFile parentDir = virtualFile.getParent();
        synchronized (cachedFolders) {
            list(parentDir); // forza l'esistenza della cache;
            // Taken while still holding the lock, so the cleaner task cannot remove the entry
            // between list() and this read.
            CachedFolder cachedFolder = cachedFolders.get(parentDir.getUrl());
            return cachedFolder.get(virtualFile.getName()) != null;
        }
    }

    @Override
    public void rename(VirtualFile virtualFile, String newName) {
        // The new file sits in the same parent folder under the new name, so the rename is done as
        // a move.
        VirtualFile vnew = new VirtualFile(virtualFile.getParent(), newName);
        getService().move(virtualFile.getPath(), vnew.getPath());
    }

    private CloudStorage getService() {
        // The service id is the enum position plus one, so DROPBOX maps to 1, BOX to 2,
        // GOOGLE_DRIVE to 3 and ONE_DRIVE to 4. Reordering the enum changes which service is used.
        return CloudServices.getInstance().getService(serviceType.ordinal() + 1);
    }

    @Override
    public boolean hasElements() {
        return true;
    }

    /**
     * A call with force false does nothing while a task is pending or the map is empty. Only the
     * task itself passes true, so that it can keep rescheduling itself.
     */
    public void scheduleFolderCacheCleaner(boolean force) {
        if (!force) {
            synchronized (cachedFolders) {
                if ((cacheCleanerRunning) || (cachedFolders.isEmpty())) {
                    Log.d(LOGTAG, "Skip cache cleaner. Running: "+cacheCleanerRunning+", empty: "+cachedFolders.isEmpty());
                    return;
                }
            }
        }
        cacheCleanerRunning = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (cachedFolders) {
                    Log.d(LOGTAG, "Checking cache " + cachedFolders.keySet());
                    Set<String> keys_to_remove = new HashSet<>();
                    for (Map.Entry<String, CachedFolder> e : cachedFolders.entrySet()) {
                        if (!e.getValue().isValid()) {
                            keys_to_remove.add(e.getKey());
                        }
                    }
                    Log.d(LOGTAG, "Clear cache for dirs " + keys_to_remove);
                    for (String k : keys_to_remove) {
                        cachedFolders.remove(k);
                    }
                    // Clearing the flag once nothing is cached lets the next list() call start a
                    // new cleaning cycle.
                    if (cachedFolders.isEmpty()) {
                        Log.d(LOGTAG, "Cache cleaner no longer needed");
                        cacheCleanerRunning = false;
                    } else {
                        // Entries remain, so another check is posted after the same delay.
                        scheduleFolderCacheCleaner(true);
                    }
                }
            }
        };
        Log.d(LOGTAG, "scheduleFolderCacheCleaner for " + cachedFolders.keySet());
        // The task runs on the thread of the supplied Handler.
        androidHandler.postDelayed(r, CACHE_CLEANER_DELAY);
    }
}
