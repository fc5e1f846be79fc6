/*
 * Lists one folder in a ListView and keeps the panel's current folder, storage and parent in step
 * with what is shown. A call to browse lists the target on a worker thread into the task's own
 * fields, then on the UI thread either shows the error or replaces the entries, path, storage and
 * status texts all at once. The entries start with a ".." item made from the parent, and a click
 * on it browses the stored parent. Folder clicks browse, and other clicks and every long click go
 * to the open callback. refresh and onBackPressed reuse browse, so they also take effect only once
 * the background work is done.
 */
package lorrevel.filemanager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lorrevel.core.Callback;
import lorrevel.filemanager.storage.roots.SystemRootHandler;
import lorrevel.vfile.VirtualFile;

/**
 * One file panel: lists a folder with its parent entry first, shows the path, the storage and its
 * space, browses folders on click and hands files, and any entry on a long click, to the open
 * callback.
 */
public class FilesPanel {

    private final FileManagerActivity activity;
    private final ListView lst;
    private final TextView txtStorage;
    private final ImageView imgStorage;
    private final TextView txtPath;
    private final TextView status1;
    private final TextView status2;

    /**
     * Backing list of the adapter; it is changed only on the UI thread, in onUIThread, and the
     * click listeners index into it by position.
     */
    private final List<VirtualFile> entries = new ArrayList<>();
    private final ArrayAdapter<VirtualFile> adapter;

    /**
     * These three change together, only after a successful listing; before the first one they are
     * null.
     */
    private VirtualFile currentFolder;
    private VirtualFile currentStorage;
    private VirtualFile currentParent;

    public FilesPanel(FileManagerActivity activity, ListView lst, TextView txtStorage, ImageView imgStorage,
                      TextView txtPath, TextView status1, TextView status2, final Callback<VirtualFile> onOpen) {
        this.activity = activity;
        this.lst = lst;
        this.txtStorage = txtStorage;
        this.imgStorage = imgStorage;
        this.txtPath = txtPath;
        this.status1 = status1;
        this.status2 = status2;

        adapter = new ArrayAdapter<VirtualFile>(activity, R.layout.file_item, entries) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);
                // Parent entries show "..", and folders or entries with a negative size show no
                // size text.
                VirtualFile vf = getItem(position);
                ((ImageView) view.findViewById(R.id.imgFileIcon)).setImageResource(vf.getIconResourceId());
                ((TextView) view.findViewById(R.id.txtFileName)).setText(vf.isParent() ? ".." : vf.getFriendlyName());
                ((TextView) view.findViewById(R.id.txtFileSize)).setText(
                        vf.isDirectory() || vf.getSize() < 0 ? "" : FileManagerUtils.size2human(vf.getSize(), true));
                return view;
            }
        };
        lst.setAdapter(adapter);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A parent entry browses currentParent, the parent saved at listing time, not the
                // clicked entry itself.
                VirtualFile vf = entries.get(position);
                if (vf.isParent())
                    browse(currentParent);
                else if (vf.isDirectory())
                    browse(vf);
                else
                    onOpen.onResult(vf);
            }
        });
        lst.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns true so the long click is consumed and no plain click follows it.
                onOpen.onResult(entries.get(position));
                return true;
            }
        });
    }

    /**
     * Lists the folder in the background, null being the device root. On an error the panel stays
     * where it was and the message is shown.
     */
    public void browse(VirtualFile folder) {
        final VirtualFile target = folder == null ? SystemRootHandler.getSysRoot() : folder;
        FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
            // Filled on the worker thread and read in onUIThread, which runOnBackground posts only
            // after onBackground has returned.
            private String errorMessage = null;
            private final List<VirtualFile> files = new ArrayList<>();
            private VirtualFile storage;
            private VirtualFile parent;
            private long freeSpace = -1;
            private long totalSpace = -1;

            @Override
            public void onBackground() {
                try {
                    List<VirtualFile> list = target.list();
                    if (list != null) {
                        for (VirtualFile vf : list) {
                            // Names starting with "." are dropped unless hidden files are shown,
                            // so ".hidden" is left out by default.
                            if (FileManagerActivity.isShowHiddenFiles() || !vf.getName().startsWith("."))
                                files.add(vf);
                        }
                    }
                    // The handler decides whether sorting applies; otherwise the listing order is
                    // kept.
                    if (target.getHandler().canSort(target))
                        Collections.sort(files, FOLDERS_FIRST);
                    storage = target.getStorage();
                    parent = target.getParent();
                } catch (Exception e) {
                    // Some exceptions have no message, so their toString is shown instead.
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                    return;
                }
                // Space is read in its own try so that a failure here still shows the listing; the
                // values then stay at -1 and the space text is left empty.
                try {
                    freeSpace = target.getFreeSpace();
                    totalSpace = target.getTotalSpace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUIThread() {
                if (errorMessage != null) {
                    activity.showMessage(errorMessage);
                    return;
                }
                // Nothing is changed on error, so the panel stays on the folder it showed before.
                currentFolder = target;
                currentStorage = storage;
                currentParent = parent;
                entries.clear();
                // The device root has no parent, so it gets no ".." entry.
                if (parent != null)
                    entries.add(parent.asParentEntry());
                entries.addAll(files);
                adapter.notifyDataSetChanged();
                lst.setSelection(0);

                txtPath.setText(target.getPath());
                txtStorage.setText(storage != null ? storage.getFriendlyName() : "");
                imgStorage.setImageResource(storage != null ? storage.getIconResourceId() : 0);
                // Counts only the listed files, not the ".." entry; a folder with "sub", "b.txt"
                // and a hidden file shows "2 elements".
                status1.setText(files.size() == 1 ? "1 element" : files.size() + " elements");
                // Shown only when the total is known and above zero; a negative free space is
                // shown as 0.
                status2.setText(totalSpace > 0 ?
                        FileManagerUtils.size2human(Math.max(freeSpace, 0), true) + " free of " +
                        FileManagerUtils.size2human(totalSpace, true) : "");
            }
        });
    }

    /**
     * Folders sort before files, then by friendly name without regard to case; for "b.txt" and the
     * folder "sub", "sub" comes first.
     */
    private static final Comparator<VirtualFile> FOLDERS_FIRST = new Comparator<VirtualFile>() {
        @Override
        public int compare(VirtualFile a, VirtualFile b) {
            if (a.isDirectory() != b.isDirectory())
                return a.isDirectory() ? -1 : 1;
            return a.getFriendlyName().compareToIgnoreCase(b.getFriendlyName());
        }
    };

    /**
     * Before any listing currentFolder is null, so this lists the device root.
     */
    public void refresh() {
        browse(currentFolder);
    }

    public VirtualFile getCurrentFolder() {
        return currentFolder;
    }

    public VirtualFile getCurrentStorage() {
        return currentStorage;
    }

    public void requestFocus() {
        lst.requestFocus();
    }

    public boolean isFocused() {
        return lst.hasFocus();
    }

    /**
     * Goes up one level; false at the device root.
     */
    public boolean onBackPressed() {
        if (currentParent == null)
            return false;
        // The listing is asynchronous, so true means the move was started, not that it is
        // finished.
        browse(currentParent);
        return true;
    }
}
