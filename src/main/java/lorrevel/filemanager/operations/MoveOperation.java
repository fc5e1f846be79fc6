/*
 * Moves one file or folder into the destination panel's current folder. Like the copy flow, a
 * first background pass validates the request, and its UI-thread half shows an error or a
 * Move/Overwrite confirmation. Here, though, both storages must be writable. Confirming calls
 * doMove, which runs copyOrMove with move set to true under a progress listener. Both panels are
 * refreshed when the move succeeds.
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
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class MoveOperation extends Operation {

	public MoveOperation(FileManagerActivity activity) {
		super(activity);
	}

	@Override
	public void run(final VirtualFile srcFile, 
			final FilesPanel srcPanel,
			final FilesPanel dstPanel) {
		final VirtualFile dstFolder = dstPanel.getCurrentFolder();
		final VirtualFile dstFile = new VirtualFile(dstFolder, srcFile.getName());

		final VirtualFile srcStorage = srcPanel.getCurrentStorage();
		final VirtualFile dstStorage = dstPanel.getCurrentStorage();
		
		// Computed once on the calling thread and reused in the background error texts and in the
		// dialog text.
		final String fileOrFolder = srcFile.isDirectory() ? "folder" : "file";
		FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
			String errorMessage = null;
			private boolean destinationExists = false;
			
			@Override
			public void onBackground() {
				boolean moveSupported = false;
				VirtualFileHandler srcHandler = srcFile.getHandler();
				VirtualFileHandler dstHandler = dstFolder.getHandler();
		
				// Moving an entry onto its own path, for example between two panels showing the
				// same folder, is rejected before any storage access.
				if (dstFile.getUrl().equals(srcFile.getUrl())) {
					errorMessage = "The "+fileOrFolder+" is the same";
					return;
				}
				
				// The destination is checked first, so when both storages are read-only the user
				// sees the destination message.
				if (!dstStorage.canWrite()) {
					errorMessage = "Cannot move "+fileOrFolder+" to "+dstStorage.getFriendlyName();
					return;
				}
				if (!srcStorage.canWrite()) {
					errorMessage = "Cannot move "+fileOrFolder+" from "+srcStorage.getFriendlyName();
					return;
				}

				// A move is allowed when both ends share a handler that supports inner copy, or
				// when either end is local storage; any other pair, such as two different
				// non-local storages, is refused.
				boolean canMoveSameStorage = 
					srcHandler.equals(dstHandler) && srcHandler.supportsInnerCopy();
				if (canMoveSameStorage || 
						srcStorage.isType("local") ||
						dstStorage.isType("local")) {
					moveSupported = true;
				}
				if (!moveSupported) {
					errorMessage = "Files or folders cannot be moved from "+
						srcStorage.getFriendlyName()+
						" to "+dstStorage.getFriendlyName();
					return;
				}
				
				try {
					destinationExists = dstFile.exists();
				} catch (IOException e) {
					// An IOException leaves destinationExists false but sets errorMessage, so the
					// UI thread shows the error instead of the dialog.
					errorMessage = e.getMessage();
				}
			}
			
			@Override
			public void onUIThread() {
				if (errorMessage != null)
					activity.showMessage(errorMessage);
				else {
					String msg = "The " + fileOrFolder + " " + srcFile.getName() +
						" will be moved to\n"+dstFolder.getPath()+" on "+dstStorage.getFriendlyName();
					
					String optYes = "Move";
					String optNo = "Cancel";
					
					// Only the text and the confirm label change; confirming calls the same doMove
					// either way, so replacing an existing target is left to copyOrMove.
					if (destinationExists) {
						msg = "The "+fileOrFolder+" "+srcFile.getName()+
							" already exists in " + dstFolder.getPath() + 
							" on "+dstStorage.getFriendlyName();
						optYes = "Overwrite";
					}
					RetroBoxDialog.showAlertAsk(activity, 
							msg, 
							optYes, optNo, 
							new SimpleCallback() {
								@Override
								public void onResult() {
									doMove(srcFile, dstFolder, srcPanel, dstPanel);
								}
							});
				}
			}
		});
	}

	private void doMove(final VirtualFile srcFile, final VirtualFile dstFolder, final FilesPanel srcPanel, final FilesPanel dstPanel) {
		// getStorageName returns null for local storage, so a local end gets an empty suffix and a
		// non-local end gets " on " plus its storage name.
		String srcDevice = getStorageName(srcFile);
		String dstDevice = getStorageName(dstFolder);
		
		if (srcDevice != null)
			srcDevice = " on " + srcDevice;
		else
			srcDevice = "";
		
		if (dstDevice != null)
			dstDevice = " on " + dstDevice;
		else
			dstDevice = "";

		// When both suffixes match, the source suffix is dropped so the storage name appears once;
		// for example, a local-to-local move reads just "Moving name to" plus the folder path.
		final VirtualFileOperationProgressListener progressListener =
			getProgressListener(srcDevice.equals(dstDevice) ?
					"Moving "+srcFile.getName()+" to\n" + dstFolder.getPath() + dstDevice :
					"Moving "+srcFile.getName()+srcDevice+" to\n" + dstFolder.getPath() + dstDevice);

		FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
			String errorMessage = null;

			@Override
			public void onBackground() {
				// onStart is called from the background thread, right before the transfer begins.
				progressListener.onStart();
				try {
					srcFile.copyOrMove(dstFolder, progressListener, true);
				} 
				catch (Exception e) {
					errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				}
			}
			@Override
			public void onUIThread() {
				progressListener.onEnd();
				// Panels are refreshed only on success, so after a failure both keep their
				// previous listings.
				if (errorMessage != null) 
					activity.showMessage(errorMessage);
				else {
					AndroidUtils.toast(activity, "Move complete");
					// Both panels are refreshed because the entry leaves the source listing and
					// appears in the destination listing.
					dstPanel.refresh();
					srcPanel.refresh();
				}
			}
		});
	}
	

}
