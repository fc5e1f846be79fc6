/*
 * Stand-in for the maker's retrobox.utils library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package retrobox.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * A mounted file system.
 */
public class MountPoint {
    /**
     * File systems of removable drives (memory cards, USB sticks and disks).
     */
    private static final List<String> REMOVABLE_FILESYSTEMS =
            Arrays.asList("vfat", "exfat", "ntfs", "fuseblk", "sdfat", "texfat");

    private final File dir;
    private final String filesystem;

    public MountPoint(File dir, String filesystem) {
        this.dir = dir;
        this.filesystem = filesystem;
    }

    public File getDir() {
        return dir;
    }

    public String getFilesystem() {
        return filesystem;
    }

    /**
     * True for a removable drive whose folder can be listed.
     */
    public boolean isValid() {
        return REMOVABLE_FILESYSTEMS.contains(filesystem) && dir.listFiles() != null;
    }
}
