/*
 * Renames the selected entry within the source panel's current folder. run refuses non-writable
 * storage and asks for a new name. A non-empty name is trimmed and passed to doRename, which on a
 * background thread rejects a name that is already taken and otherwise calls renameTo. The
 * UI-thread step shows the error, or a toast and a panel refresh.
 */
package lorrevel.filemanager.operations;

import java.io.IOException;

import lorrevel.core.Callback;
import lorrevel.core.Utils;
import lorrevel.filemanager.FileManagerActivity;
import lorrevel.filemanager.FileManagerUtils;
import lorrevel.filemanager.FilesPanel;
import lorrevel.filemanager.ThreadedBackgroundTask;
import lorrevel.privcore.AndroidUtils;
import lorrevel.vfile.VirtualFile;

public class RenameOperation extends Operation {

	public RenameOperation(FileManagerActivity activity) {
		super(activity);
	}

	@Override
	public void run(final VirtualFile virtualFile,
			final FilesPanel srcPanel,
			FilesPanel dstPanel) {
		final VirtualFile srcStorage = srcPanel.getCurrentStorage();
		if (!srcStorage.canWrite())
			activity.showMessage("Cannot rename files or folders in "+srcStorage.getFriendlyName());
		else {
			AndroidUtils.showInputDialog(activity, "Rename to...", "",new Callback<String>() {
				@Override
				public void onResult(String newName) {
					// The emptiness check runs on the raw input, and the name is trimmed
					// afterwards, so "  b.txt " becomes "b.txt".
					if (Utils.isEmptyString(newName)) 
						activity.showMessage("Empty name");
					else
						doRename(virtualFile, srcPanel, newName.trim());
				}
			});
		}
	}

	protected void doRename(final VirtualFile srcFile, final FilesPanel srcPanel, final String newName) {
		// The new name is resolved against the panel's current folder.
		VirtualFile srcFolder = srcPanel.getCurrentFolder();
		// newFile is used only for the existence test; renameTo receives just the new name.
		final VirtualFile newFile = new VirtualFile(srcFolder, newName);
			
		FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
			private String errorMessage = null;
			
			@Override
			public void onBackground() {
				try {
					// An existing entry with the new name is reported rather than replaced:
					// renaming "a.txt" to "b.txt" when "b.txt" exists shows its path followed by
					// "already exists on" and the storage name.
					if (newFile.exists()) {
						final String storageName = srcPanel.getCurrentStorage().getFriendlyName();
						errorMessage = newFile.getPath() + " already exists on "+storageName;
					} 
					else {
						srcFile.renameTo(newName);
					}
				} catch (IOException e) {
					errorMessage = e.getMessage();
				}
			}
			
			@Override
			public void onUIThread() {
				if (errorMessage != null)
					activity.showMessage(errorMessage);
				else {
					String s = srcFile.isDirectory() ? "Folder renamed" : "File renamed"; 
					AndroidUtils.toast(activity, s);
					// The listing is refreshed only on success, so after a failure the panel keeps
					// its previous contents.
					srcPanel.refresh();
				}
			}
		});
	}	
}
