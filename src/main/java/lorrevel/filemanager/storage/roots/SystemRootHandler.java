/*
 * Builds the top-level device view: the local filesystem root, one entry per valid mount point,
 * then the LAN, cloud and FTP servers roots. Mount points come from a static map filled when the
 * class loads and refreshed on each list call; getStorage and isMount look local paths up in it.
 * The static get*Root methods build a fresh root VirtualFile on each call and let the other
 * handlers name their parent and storage roots.
 */
package lorrevel.filemanager.storage.roots;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrobox.utils.DriveUtils;
import retrobox.utils.MountPoint;

import lorrevel.filemanager.R;
import lorrevel.vfile.VirtualFile;

public class SystemRootHandler extends StorageHandler {
	
	public static final String ROOT_LOCAL = "local";
	public static final String ROOT_CLOUD = "cloud";
	public static final String ROOT_LAN = "lan";
	public static final String ROOT_SYS = "sys";
	public static final String ROOT_FTPSERVERS = "ftpservers";

	private static final String[] roots = new String[] { 
		ROOT_LOCAL,
		ROOT_LAN,
		ROOT_CLOUD,
		ROOT_FTPSERVERS,
	};
	/**
	 * Shared by every instance and static helper, so it can be stale between list calls.
	 */
	private static Map<File, MountPoint> mounts = DriveUtils.getMountsMap();
		
	public static boolean isMount(VirtualFile vf) {
		MountPoint mp = getMount(vf);
		return mp != null;
	}

	private static MountPoint getMount(VirtualFile vf) {
		if (!vf.isType(ROOT_LOCAL))
			return null;
		// The key is a File built from the path, so only the mount directory itself matches, not
		// paths inside it.
		return mounts.get(new File(vf.getPath()));
	}
	
	private static VirtualFile getMountRoot(MountPoint mp) {
		File dir = mp.getDir();
		VirtualFile vf = new VirtualFile( ROOT_LOCAL+"://"+dir.getAbsolutePath());
		vf.setFriendlyName("Drive "+dir.getAbsolutePath() + " (" + mp.getFilesystem().toLowerCase(Locale.US)+")");
		vf.setIconResourceId(R.drawable.ic_sd_storage_white_36dp);
		vf.setSize(dir.getTotalSpace());
		vf.setIsDirectory(true);
		vf.setMountPoint(dir.getAbsolutePath());
		return vf;
	}
	
	@Override
	public List<VirtualFile> list(VirtualFile path) {
		mounts = DriveUtils.getMountsMap();
		List<VirtualFile> files = new ArrayList<>();

		// The local root's size is the total space of the /data partition.
		long size = new File("/data").getTotalSpace(); 
		VirtualFile vf = getLocalRoot();
		vf.setSize(size);
		files.add(vf);
		
		// Mounts whose isValid is false are left out, and the order follows the map's iteration.
		for (MountPoint mp : mounts.values()) {
			if (mp.isValid()) {
				vf = getMountRoot(mp);
				files.add(vf);
			}
		}
		
		files.add(getLanRoot());
		files.add(getCloudRoot());
		files.add(getFtpServersRoot());
		return files;
	}
	
	@Override
	public boolean canSort(VirtualFile path) {
		return false;
	}
	

	@Override
	public VirtualFile getParentStorage(VirtualFile path) {
		// ROOT_SYS is not in roots, so the system root itself has no parent.
		for (String type : roots) {
			if (path.isType(type))
				return getSysRoot();
		}
		return null;
	}

	@Override
	public VirtualFile getStorage(VirtualFile vf) {
		// A valid mount is checked first, so a mount directory resolves to its drive root rather
		// than the local filesystem root.
		MountPoint mp = getMount(vf);
		if (mp!=null && mp.isValid())
			return getMountRoot(mp);
		if (vf.isType(ROOT_SYS)) return getSysRoot();
		if (vf.isType(ROOT_CLOUD)) return getCloudRoot();
		if (vf.isType(ROOT_LAN)) return getLanRoot();
		if (vf.isType(ROOT_LOCAL)) return getLocalRoot();
		if (vf.isType(ROOT_FTPSERVERS)) return getFtpServersRoot();
		return null;
	}

	
	private static String buildDeviceName() {
		String man = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The manufacturer is dropped when the model already contains it, ignoring case;
		// manufacturer "Abc" with model "abc 5" gives "abc 5", then "Abc 5" once the first letter
		// is capitalised.
		if (model.toLowerCase(Locale.US).contains(man.toLowerCase(Locale.US)))
			man = "";
		String name = (man + " " + model).trim();
		return name.substring(0,1).toUpperCase(Locale.US) + name.substring(1);
	}

	public static VirtualFile getSysRoot() {
		return VirtualFile.buildRoot(ROOT_SYS, buildDeviceName() + " device", R.drawable.ic_devices_white_36dp);
	}
	public static VirtualFile getLocalRoot() {
		VirtualFile vf = VirtualFile.buildRoot(ROOT_LOCAL, "Local Filesystem", R.drawable.ic_storage_white_36dp);
		vf.setCanRead(true);
		vf.setCanWrite(true);
		return vf;
	}
	public static VirtualFile getCloudRoot() {
		return VirtualFile.buildRoot(ROOT_CLOUD, "Cloud services", R.drawable.ic_cloud_white_36dp);
	}
	public static VirtualFile getLanRoot() {
		return VirtualFile.buildRoot(ROOT_LAN, "Local Area Network", R.drawable.ic_device_hub_white_36dp);
	}
	public static VirtualFile getFtpServersRoot() {
		return VirtualFile.buildRoot(ROOT_FTPSERVERS, "FTP Servers", R.drawable.ic_ftp_white_36dp);
	}
	@Override
	public long getFreeSpace(VirtualFile path) {
		return -1;
	}
	@Override
	public long getTotalSpace(VirtualFile path) {
		return -1;
	}

}
