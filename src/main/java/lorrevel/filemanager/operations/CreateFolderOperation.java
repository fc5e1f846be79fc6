/*
 * Creates a folder inside the current folder of the panel the command was issued on, after asking
 * the user for a name. run refuses non-writable storage, then shows an input dialog. A non-empty
 * name is trimmed and passed to doCreateFolder, which checks for an existing entry and calls mkdir
 * on a background thread. On success the panel browses into the new folder; otherwise the error
 * text is shown.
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

public class CreateFolderOperation extends Operation {

	public CreateFolderOperation(FileManagerActivity activity) {
		super(activity);
	}

	@Override
	public void run(VirtualFile virtualFile, final FilesPanel srcPanel, FilesPanel dstPanel) {
		final VirtualFile srcStorage = srcPanel.getCurrentStorage();
		if (!srcStorage.canWrite())
			activity.showMessage("Cannot create folder on " + srcStorage.getFriendlyName());
		else {
			AndroidUtils.showInputDialog(activity, "Folder name", "", new Callback<String>() {
				@Override
				public void onResult(String folderName) {
					// The emptiness check runs on the raw input, and the name is trimmed
					// afterwards, so "  data " creates "data".
					if (Utils.isEmptyString(folderName))
						activity.showMessage("Empty folder name");
					else
						doCreateFolder(srcPanel, folderName.trim());
				}
			});
		}
	}

	/**
	 * Receives the source panel from run; the new folder is placed in that panel's current folder.
	 */
	private void doCreateFolder(final FilesPanel dstPanel, String folderName) {
		final VirtualFile dstFolder = dstPanel.getCurrentFolder();
		final VirtualFile newFolder = new VirtualFile(dstFolder, folderName);

		FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
			private String errorMessage = null;

			@Override
			public void onBackground() {
				try {
					// An existing file or folder with the same name is reported rather than
					// replaced, and the message gives its full path and storage name.
					if (newFolder.exists()) {
						String storageName = dstPanel.getCurrentStorage().getFriendlyName();
						errorMessage = newFolder.getPath() + " already exists on " + storageName;
					} else {
						newFolder.mkdir();
					}
				} catch (IOException e) {
					// Only an IOException turns into an error message here.
					errorMessage = e.getMessage();
				}
			}

			@Override
			public void onUIThread() {
				if (errorMessage != null)
					activity.showMessage(errorMessage);
				else {
					AndroidUtils.toast(activity, "Folder created");
					// The panel browses into the new folder rather than refreshing the parent
					// listing.
					dstPanel.browse(newFolder);
				}
			}
		});
	}
}
