/*
 * Copies one file or folder into the destination panel's current folder in two background passes.
 * The first pass checks the request off the UI thread: the path must differ, the destination
 * storage must be writable, the storage pair must be supported, and the target must be tested for
 * existence. Its UI-thread half then either shows the error or asks the user to confirm, offering
 * "Overwrite" when the target exists. Confirming calls doCopy, which runs copyOrMove with move set
 * to false while a progress listener reports status, then refreshes the destination panel and
 * reports the outcome.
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
import lorrevel.vfile.VirtualFileOperationCancelledException;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class CopyOperation extends Operation {

	public CopyOperation(FileManagerActivity activity) {
		super(activity);
	}

	@Override
	public void run(final VirtualFile srcFile, 
			final FilesPanel srcPanel,
			final FilesPanel dstPanel) {
		final VirtualFile dstFolder = dstPanel.getCurrentFolder();
		// dstFile is built only to compare its URL with the source and to test whether the name is
		// already taken; the copy itself is given dstFolder.
		final VirtualFile dstFile = new VirtualFile(dstFolder, srcFile.getName());

		final VirtualFile srcStorage = srcPanel.getCurrentStorage();
		final VirtualFile dstStorage = dstPanel.getCurrentStorage();
		
		FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
			// Set by onBackground and read by onUIThread; a non-null value selects the error
			// message instead of the confirmation dialog.
			String errorMessage = null;
			private boolean destinationExists = false;
			
			@Override
			public void onBackground() {
				boolean copySupported = false;
				VirtualFileHandler srcHandler = srcFile.getHandler();
				VirtualFileHandler dstHandler = dstFolder.getHandler();
				
				String fileOrFolder = getFileOrFolder(srcFile);
		
				// Copying an entry onto itself, for example between two panels showing the same
				// folder, is rejected before any storage access.
				if (dstFile.getUrl().equals(srcFile.getUrl())) {
					errorMessage = "The "+fileOrFolder+" is the same";
					return;
				}
				
				// Assigns and tests in one step: a null from getCantModifyMessage means the
				// destination storage is writable, so the checks continue.
				if ((errorMessage = getCantModifyMessage(dstStorage)) != null) return;
				
				// A copy is allowed when both ends share a handler that supports inner copy, or
				// when either end is local storage; any other pair, such as two different
				// non-local storages, is refused.
				boolean canCopySameStorage = 
					srcHandler.equals(dstHandler) && srcHandler.supportsInnerCopy();
				if (canCopySameStorage || 
						srcStorage.isType("local") ||
						dstStorage.isType("local")) {
					copySupported = true;
				}
				if (!copySupported) {
					errorMessage = "Files cannot be copied from "+
						srcStorage.getFriendlyName()+
						" to "+dstStorage.getFriendlyName();
					return;
				}
				
				// An IOException leaves destinationExists false but sets errorMessage, so the UI
				// thread shows the error instead of the dialog.
				try {
					destinationExists = dstFile.exists();
				} catch (IOException e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			
			@Override
			public void onUIThread() {
				if (errorMessage != null)
					activity.showMessage(errorMessage);
				else {
					String fileOrFolder = getFileOrFolder(srcFile) + " \"" + srcFile.getName() +  "\"";
					String fullDestinationName = dstFolder.getPath() +  " on " +  dstStorage.getFriendlyName();
					String msg = "The "+fileOrFolder+" will be copied to\n"+fullDestinationName;
					String optYes = "Copy";
					String optNo = "Cancel";
					// Only the text and the confirm label change; confirming calls the same doCopy
					// either way, so replacing an existing target is left to copyOrMove.
					if (destinationExists) {
						msg = "The "+fileOrFolder+" already exists in "+fullDestinationName;
						optYes = "Overwrite";
					}
					RetroBoxDialog.showAlertAsk(activity, 
							msg, 
							optYes, optNo, 
							new SimpleCallback() {
								@Override
								public void onResult() {
									doCopy(srcFile, dstFolder, dstPanel);
								}
							});
					
				}
			}
		});
	}

	/**
	 * Runs only after the user confirms; it builds the progress text, then copies on a background
	 * thread.
	 */
	private void doCopy(final VirtualFile srcFile, final VirtualFile dstFolder, final FilesPanel dstPanel) {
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
		
		// When both suffixes match, for example both empty for a local-to-local copy, the source
		// suffix is dropped so the storage name appears once, after the destination path.
		final VirtualFileOperationProgressListener progressListener =
			getProgressListener(
					srcDevice.equals(dstDevice) ?
					"Copying \"" + srcFile.getName() + "\" to\n" + dstFolder.getPath() +
					dstDevice :
					"Copying \"" + srcFile.getName() + srcDevice + "\" to\n" + dstFolder.getPath() +
					dstDevice);

		FileManagerUtils.runOnBackground(activity, new ThreadedBackgroundTask() {
			String errorMessage = null;
			
			@Override
			public void onBackground() {
				progressListener.onStart();
				try {
					srcFile.copyOrMove(dstFolder, progressListener, false);
				} 
				catch (VirtualFileOperationCancelledException e) {
					errorMessage = "Copy has been cancelled";
				}
				catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				}
			}
			@Override
			public void onUIThread() {
				progressListener.onEnd();
				// The destination panel is refreshed even after a failure or cancellation, so any
				// partly copied content shows up.
				dstPanel.refresh();
				if (errorMessage != null) 
					activity.showMessage(errorMessage);
				else
					AndroidUtils.toast(activity, "Copy complete");
			}
		});
	}	
}
