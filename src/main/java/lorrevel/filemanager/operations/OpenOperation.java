/*
 * Opens the selected entry in one of two ways. A file whose extension marks an archive is browsed
 * into, in the same panel, as the root of a container storage. Any other file is handed to Android
 * through an ACTION_VIEW intent, with a MIME type looked up from its extension, and a dialog
 * reports when no application can handle it. canOpen tells callers which entries qualify:
 * non-directory entries on local storage.
 */
package lorrevel.filemanager.operations;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import retrobox.utils.RetroBoxDialog;

import lorrevel.filemanager.FileManagerActivity;
import lorrevel.filemanager.FilesPanel;
import lorrevel.vfile.VirtualFile;

public class OpenOperation  extends Operation {
	private static final String LOGTAG = OpenOperation.class.getSimpleName();
	static final String[] OPENABLE_EXTENSIONS = {"apk"};
	/**
	 * CONTAINER_EXTENSIONS and CONTAINER_ROOTS are matched by position: the index found in the
	 * first picks the storage type at the same index in the second, so both arrays must keep the
	 * same order and length.
	 */
	static final String[] CONTAINER_EXTENSIONS = {"rar", "zip", "7z" };
	static final String[] CONTAINER_ROOTS = { "rar", "zip", "7z" };

	public OpenOperation(FileManagerActivity activity) {
		super(activity);
	}

	@Override
	public void run(final VirtualFile virtualFile,
			final FilesPanel srcPanel,
			final FilesPanel dstPanel) {
		// For "game.zip" the index is 1, so the panel browses VirtualFile("zip", path, "/"), the
		// root inside that archive.
		int ci = getContainerExtensionIndex(virtualFile);
		if (ci >= 0) {
			VirtualFile vf = new VirtualFile(CONTAINER_ROOTS[ci], virtualFile.getPath(), "/");
			srcPanel.browse(vf);
			return;
		}
		// The virtual path is used directly as a local filesystem path to build the file URI.
		File file = new File(virtualFile.getPath());
		// Lowercasing with Locale.US gives the same result on any device locale, so "GAME.APK"
		// becomes "apk".
		String ext = virtualFile.getExtension().toLowerCase(Locale.US);
		// MimeTypeMap returns null for extensions it does not know, in which case the intent
		// carries no type.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Log.d(LOGTAG, "Trying to open file ext "+ext+" as mime "+mime);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mime);

		try {
			activity.startActivityForResult(intent, 10); 
		} 
		catch (ActivityNotFoundException e) {
			String msg = "There is no application that can open this file";
			RetroBoxDialog.showAlert(activity,  msg);
		}
	}

	/**
	 * Returns the index of the first container extension the file has, or -1 when none match.
	 */
	private static int getContainerExtensionIndex(VirtualFile virtualFile) {
		for (int i=0; i < CONTAINER_EXTENSIONS.length; i++) {
			if (virtualFile.hasExtension(CONTAINER_EXTENSIONS[i]))
				return i;
		}
		return -1;
	}

	public static boolean canOpen(VirtualFile virtualFile) {
		return !virtualFile.isDirectory() &&  virtualFile.isType("local");
	}
}
