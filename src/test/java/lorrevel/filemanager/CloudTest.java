/*
 * Signs in to cloud services through a browser and checks copies to them, using Robolectric's
 * package manager and application shadows. signIn clicks a service, catches the browser intent it
 * starts, and answers with a redirect intent carrying a code and the state "state". The tests then
 * copy a local file to Dropbox, meet the overwrite prompt, check the sign-in state saved on stop,
 * show the browser-required message when no browser exists, and refuse a copy from Box to Dropbox.
 */
package lorrevel.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

public class CloudTest extends FileManagerTestSupport {

    /** Gives the device a browser that views http and https pages, as a real device has. */
    private void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // Without a browser that matches these filters, a sign-in shows the browser-required
        // message instead, as the Google Drive test checks.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Opens the service in the panel, answers its browser sign-in and waits for its root. */
    private void signIn(int panel, String service) {
        ShadowApplication app = shadowOf(activity.getApplication());
        app.clearNextStartedActivities(); // the permission request of the start
        shadowOf(list(panel)).performItemClick(indexOf(panel, service));
        waitUntil(() -> app.peekNextStartedActivity() != null);
        Intent signIn = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signIn.getAction());
        // The sign-in page must send the user back to the app's own redirect URI.
        assertEquals(activity.getString(R.string.cloud_redirect_uri),
                signIn.getData().getQueryParameter("redirect_uri"));
        // The redirect comes back as a new intent to the running activity, like a browser opening
        // the app's link; its state must match the one the services were made with.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("lorrevel.filemanager:/oauth2redirect?code=XYZ&state=state"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        waitUntil(() -> service.equals(storage(panel)));
        assertEquals("/", path(panel));
    }

    private void copy(int panel, String name) {
        click(panel, name);
        // A click on a file opens the file operations list dialog, where Copy is picked.
        assertEquals("File operations", String.valueOf(shadowOf(dialog()).getTitle()));
        choose("Copy");
    }

    @Test
    public void copiesALocalFileToDropboxAfterSigningInThroughTheBrowser() throws Exception {
        installBrowser();
        click(RIGHT, "Cloud services");
        signIn(RIGHT, "Dropbox");
        assertFalse(listed(RIGHT, "notes.txt"));

        File folder = tmp.newFolder("docs");
        Files.write(new File(folder, "notes.txt").toPath(), "hello cloud".getBytes());
        browseTo(LEFT, folder);
        copy(LEFT, "notes.txt");
        assertTrue(dialogText().contains("will be copied to"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Copy complete");
        waitUntil(() -> listed(RIGHT, "notes.txt"));
        // The test reads the copied file from the cloud/dropbox folder under the files directory
        // and expects the same text.
        assertEquals("hello cloud", new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "cloud/dropbox/notes.txt").toPath())));

        // Copying the same name again must ask before replacing, with the positive button labelled
        // Overwrite.
        copy(LEFT, "notes.txt");
        assertTrue(dialogText(), dialogText().contains("already exists"));
        assertEquals("Overwrite", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        controller.pause().stop();
        // Stopping the activity is expected to save the Dropbox sign-in state under the "dropbox"
        // key of the "cloud" preferences.
        assertEquals("XYZ", activity.getSharedPreferences("cloud", 0).getString("dropbox", null));
    }

    @Test
    public void googleDriveWithoutABrowserShowsBrowserRequired() {
        click(RIGHT, "Cloud services");
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        shadowOf(list(RIGHT)).performItemClick(indexOf(RIGHT, "Google Drive"));
        assertEquals(activity.getString(R.string.browser_required), dialogText());
        assertEquals("Cloud services", storage(RIGHT));
        assertTrue(listed(RIGHT, "Google Drive"));
        assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void refusesCopiesFromOneCloudServiceToAnother() throws Exception {
        installBrowser();
        // The file is written before the sign-in so that the Box root already lists it.
        File boxFile = new File(activity.getFilesDir(), "cloud/box/report.txt");
        assertTrue(boxFile.getParentFile().mkdirs());
        Files.write(boxFile.toPath(), "box data".getBytes());
        click(LEFT, "Cloud services");
        signIn(LEFT, "Box");
        click(RIGHT, "Cloud services");
        signIn(RIGHT, "Dropbox");

        copy(LEFT, "report.txt");
        // Both panels are on different cloud services, so the copy is refused with this message.
        assertEquals("Files cannot be copied from Box to Dropbox", dialogText());
    }
}
