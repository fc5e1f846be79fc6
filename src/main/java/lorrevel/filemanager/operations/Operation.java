/*
 * Base class for every file-manager command. It holds the activity, and subclasses implement run
 * with the selected entry and both panels. It also offers shared helpers for storage names,
 * progress listeners and message wording.
 */
package lorrevel.filemanager.operations;

import lorrevel.filemanager.FileManagerActivity;
import lorrevel.filemanager.FilesPanel;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public abstract class Operation {
	
	protected FileManagerActivity activity;
	
	public Operation(FileManagerActivity activity) {
		this.activity = activity;
	}

	public abstract void run(VirtualFile srcFile, 
			FilesPanel srcPanel, 
			FilesPanel dstPanel);
	
	/**
	 * Returns null for local storage, so callers can leave out the " on <storage>" suffix for
	 * local paths.
	 */
	protected String getStorageName(VirtualFile vf) {
		return vf.isType("local") ? null : vf.getStorage().getFriendlyName();
	}
	
	protected VirtualFileOperationProgressListener getProgressListener(String info) {
		return activity.getProgressListener(info);
	}
	
	protected String getFileOrFolder(VirtualFile virtualFile) {
		return virtualFile.isDirectory() ? "folder" : "file";
	}	
	
	/**
	 * Returns null when the storage is writable; callers treat any non-null value as the error to
	 * show.
	 */
	protected String getCantModifyMessage(VirtualFile storage) {
		return !storage.canWrite() ? "You cannot modify "+storage.getFriendlyName() : null;
	}

}
