/*
 * Stand-in for the maker's retrobox.utils library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package retrobox.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DriveUtils {

    /**
     * The mounted file systems, from /proc/mounts, by directory; empty when it can't be read.
     */
    public static Map<File, MountPoint> getMountsMap() {
        Map<File, MountPoint> mounts = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 3)
                    continue;
                // /proc/mounts writes a blank in a path as \040
                File dir = new File(fields[1].replace("\\040", " "));
                mounts.put(dir, new MountPoint(dir, fields[2]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mounts;
    }
}
