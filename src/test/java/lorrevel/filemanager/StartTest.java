/*
 * Checks the start state: both panels list the four storage roots with Local Filesystem first, and
 * write permission is requested. After opening Local Filesystem, answering the permission request
 * sends the left panel back to the root listing.
 */
package lorrevel.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;

public class StartTest extends FileManagerTestSupport {

    @Test
    public void bothPanelsListTheDeviceRootAndBrowseAgainOnThePermissionAnswer() {
        for (int panel : new int[] {LEFT, RIGHT}) {
            assertEquals(0, indexOf(panel, "Local Filesystem"));
            assertTrue(listed(panel, "Local Area Network"));
            assertTrue(listed(panel, "Cloud services"));
            assertTrue(listed(panel, "FTP Servers"));
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        click(LEFT, "Local Filesystem");
        // Granting the requested permission makes the left panel browse again, and it is back at
        // the root once Cloud services is listed.
        activity.onRequestPermissionsResult(2992, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> listed(LEFT, "Cloud services"));
    }
}
