/*
 * Deletes one file or folder from the source panel after the user confirms. run refuses
 * non-writable storage, then asks with a "Yes, delete" / "Cancel" dialog. On confirmation doDelete
 * calls delete on a background thread. The UI-thread step shows the IOException text, or a toast
 * and a panel refresh; dstPanel is not used.
 */
package lorrevel.filemanager.operations;

import java.io.IOException;

import retrobox.utils.RetroBoxDialog;

import lorrevel.core.SimpleCallback;
import lorrevel.filemanager.FileManagerActivity;
import lorrevel.filemanager.FileManagerUtils;
import lorrevel.filemanager.FilesPanel;
import lorrevel.filemanager.ThreadedBackgroundTask;
import lorrevel.privcore.AndroidUtils;
import lorrevel.vfile.VirtualFile;

public class DeleteOperation extends Operation {

	public DeleteOperation(FileManagerActivity activity) {
		super(activity);
	}

	@Override
	public void run(final VirtualFile virtualFile,
			final FilesPanel srcPanel,
			FilesPanel dstPanel) {
		final VirtualFile srcStorage = srcPanel.getCurrentStorage();
		if (!srcStorage.canWrite())
			activity.showMessage("Cannot delete files or folders in "+srcStorage.getFriendlyName());
		else {
		    // The word "file" or "folder" comes from isDirectory and is placed before the quoted
		    // name in the question.
		    String fileOrFolder = getFileOrFolder(virtualFile);
		    String msg = "The " +fileOrFolder+ " \"" + virtualFile.getName() + "\" will be deleted";
			RetroBoxDialog.showAlertAsk(activity, 
					msg, 
					"Yes, delete", "Cancel", 
					new SimpleCallback() {
						@Override
						public void onResult() {
							doDelete(virtualFile, srcPanel);
						}
					});
		}
	}

	/**
	 * Protected, so subclasses and same-package code can call it directly without the writability
	 * check and dialog that run performs.
	 */
	protected void doDelete(final VirtualFile srcFile, final FilesPanel srcPanel) {
		FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
			private String errorMessage = null;

			@Override
			public void onBackground() {
				try {
					srcFile.delete();
				} catch (IOException e) {
					// Only an IOException is reported; the message text comes straight from the
					// exception.
					errorMessage = e.getMessage();
				}
			}

			@Override
			public void onUIThread() {
				if (errorMessage != null)
					activity.showMessage(errorMessage);
				else {
				    String fileOrFolder = getFileOrFolder(srcFile);
				    String msg = "The "+ fileOrFolder + " has been deleted";
					AndroidUtils.toast(activity, msg);
					// The listing is refreshed only on success, so after a failure the panel keeps
					// its previous contents.
					srcPanel.refresh();
				}
			}
		});
	}	

}
