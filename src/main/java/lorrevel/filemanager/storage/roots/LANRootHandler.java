/*
 * Lists the children of an SMB location through jCIFS as directory entries, starting from the
 * SmbFile that AuthManager resolves for the path. The constructor sets jCIFS NetBIOS retry and log
 * level system properties, which apply to the whole process. getStorage maps the LAN root and the
 * domain, server and share types to the LAN root, and getParentStorage places the LAN root under
 * the system root.
 */
package lorrevel.filemanager.storage.roots;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;

import lorrevel.filemanager.R;
import lorrevel.filemanager.storage.handlers.lan.AuthManager;
import lorrevel.vfile.VirtualFile;

public class LANRootHandler extends StorageHandler {

	public static final String ROOT_SHARED = "shared";
	public static final String ROOT_DOMAIN = "domain";
	public static final String ROOT_SERVER = "server";
	public static final String ROOT_SHARE = "share";

	public LANRootHandler() {
		System.setProperty("jcifs.netbios.retryCount","6");
		System.setProperty("jcifs.netbios.retryTimeout","5000");
		System.setProperty("jcifs.util.loglevel","10");
	}
	
	@Override
	public List<VirtualFile> list(VirtualFile path) throws IOException {
		List<VirtualFile> result = new ArrayList<>();
		SmbFile smb = AuthManager.access(path);
		// A null listing yields an empty list, while IO failures from access or listFiles
		// propagate to the caller.
		SmbFile[] domains = smb.listFiles();
		if (domains==null)
			return result;
		for (SmbFile domain : domains) {
			// Slashes are removed from the jCIFS name, and every child is typed as a domain
			// whatever level it sits at, with its canonical SMB path kept as the native path.
			VirtualFile file = new VirtualFile(ROOT_DOMAIN, null, domain.getName().replace("/", ""));
			file.setNativePath(domain.getCanonicalPath());
			file.setParent(path);
			file.setIconResourceId(R.drawable.ic_device_hub_white_36dp);
			file.setIsDirectory(true);
			result.add(file);
		}
		return result;
	}
	@Override
	public boolean canSort(VirtualFile path) {
		return true;
	}

	@Override
	public VirtualFile getParentStorage(VirtualFile path) {
		return path.isType(SystemRootHandler.ROOT_LAN) ? SystemRootHandler.getSysRoot():null;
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
		if (path.isType(SystemRootHandler.ROOT_LAN) || path.isType(ROOT_DOMAIN) || path.isType(ROOT_SERVER) || path.isType(ROOT_SHARE))
			return SystemRootHandler.getLanRoot();
		else 
			return null;
	}

}
