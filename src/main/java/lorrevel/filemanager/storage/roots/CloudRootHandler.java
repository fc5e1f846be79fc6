/*
 * Lists a fixed set of cloud storage roots, building one VirtualFile per provider on the first
 * list call and caching them in a static array that every instance shares. Provider type, icon and
 * display name come from three arrays matched by index, and getStorage returns the cached root
 * whose type matches. getParentStorage maps any of these types to the cloud root.
 */
package lorrevel.filemanager.storage.roots;

import java.util.Arrays;
import java.util.List;

import lorrevel.filemanager.R;
import lorrevel.vfile.VirtualFile;

public class CloudRootHandler extends StorageHandler {
	public static final String ROOT_GDRIVE = "gdrive";
	public static final String ROOT_DROPBOX = "dropbox";
	public static final String ROOT_BOX = "box";
	public static final String ROOT_ONEDRIVE = "one";

	/**
	 * The three arrays are matched by position, so a new provider needs an entry at the same index
	 * in each.
	 */
	private static final String[] roots = new String[] { ROOT_BOX, ROOT_DROPBOX, ROOT_GDRIVE, ROOT_ONEDRIVE };
	private static final int rootIconIds[] = new int[] { R.drawable.ic_box, R.drawable.ic_dropbox,
			R.drawable.ic_google_drive, R.drawable.ic_onedrive };
	private static final String[] rootNames = new String[] { "Box", "Dropbox", "Google Drive", "One Drive" };
	private static VirtualFile[] storages = new VirtualFile[roots.length];

	@Override
	public List<VirtualFile> list(VirtualFile path) {
		// Only the first slot is checked because all slots are filled together; until list has run
		// once, getStorage returns null for every type.
		if (storages[0] == null) {
			for (int i = 0; i < roots.length; i++) {
				VirtualFile vf = VirtualFile.buildRoot(roots[i], rootNames[i], rootIconIds[i]);
				vf.setCanRead(true);
				vf.setCanWrite(true);
				storages[i] = vf;
			}
		}
		return Arrays.asList(storages);
	}

	@Override
	public boolean canSort(VirtualFile path) {
		return false;
	}

	@Override
	public VirtualFile getParentStorage(VirtualFile path) {
		for (String type : roots) {
			if (path.isType(type))
				return SystemRootHandler.getCloudRoot();
		}
		return null;
	}

	@Override
	public long getFreeSpace(VirtualFile path) {
		return -1;
	}

	@Override
	public long getTotalSpace(VirtualFile path) {
		return -1;
	}

	@Override
	public VirtualFile getStorage(VirtualFile path) {
		for (int i = 0; i < roots.length; i++) {
			if (path.isType(roots[i]))
				return storages[i];
		}
		return null;
	}
}
