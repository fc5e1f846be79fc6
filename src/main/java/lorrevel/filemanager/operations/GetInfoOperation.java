/*
 * Shows the path, storage name and size of the selected entry, plus the element count for folders.
 * When the selection is the parent entry, the panel's current folder is inspected instead. run
 * checks that the storage is readable and starts the progress listener. getInfo then runs on a
 * background thread with that listener. The UI-thread step ends the progress, then shows either
 * the error or a message built from the result.
 */
package lorrevel.filemanager.operations;

import java.io.IOException;

import lorrevel.filemanager.FileManagerActivity;
import lorrevel.filemanager.FileManagerUtils;
import lorrevel.filemanager.FilesPanel;
import lorrevel.filemanager.ThreadedBackgroundTask;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileInfo;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class GetInfoOperation extends Operation {

	public GetInfoOperation(FileManagerActivity activity) {
		super(activity);
	}

	@Override
	public void run(VirtualFile srcFile, final FilesPanel srcPanel, FilesPanel dstPanel) {
		// When the selected entry reports isParent, the information is gathered for the folder
		// being shown rather than for the entry itself.
		final VirtualFile file = srcFile.isParent() ? srcPanel.getCurrentFolder() : srcFile;

		final VirtualFile srcStorage = srcPanel.getCurrentStorage();
		if (!srcStorage.canRead())
			activity.showMessage("Cannot get info from "+srcStorage.getFriendlyName());
		else {
			final VirtualFileOperationProgressListener progressListener = getProgressListener("Getting info from "+file.getPath());
			// Started on the UI thread before the task is scheduled, and ended in onUIThread
			// whether or not getInfo failed.
			progressListener.onStart();
			FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
				private String errorMessage = null;
				private VirtualFileInfo elementInfo = null; 
				
				@Override
				public void onBackground() {
					try {
						elementInfo = file.getInfo(progressListener);
					} catch (IOException e) {
						errorMessage = e.getMessage();
					}

				}

				@Override
				public void onUIThread() {
					progressListener.onEnd();
					if (errorMessage != null)
						activity.showMessage(errorMessage);
					else {
						// For directories the total comes from getInfo; for files the file's own
						// getSize is used, and elementInfo is fetched but not read.
						long size = file.isDirectory() ? elementInfo.size : file.getSize();
						// For a 2048-byte folder with 3 elements, the text is the relative path,
						// "on" plus the storage name, the size2human form, "(2048 bytes)" and "3
						// files / folders".
						String info = 
							file.getRelativePath()+"\n"+
							"on "+file.getStorage().getFriendlyName()+"\n\n"+
							FileManagerUtils.size2human(size, true) + " (" + size + " bytes)\n";
	
						// Only exactly one element gets the singular text; zero still reads "0
						// files / folders".
						if (file.isDirectory())
							info += elementInfo.elements == 1 ? "1 file / folder" : 
								elementInfo.elements + " files / folders";
						
						activity.showMessage(info);
					}
				}
			});			
		}
	}


}
