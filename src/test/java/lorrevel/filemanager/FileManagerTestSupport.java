/*
 * Base of the UI tests: starts FileManagerActivity through Robolectric, waits until both panels
 * list the storages, and gives helpers to find entries, click them, answer dialogs and wait for
 * toasts. Because panels list on worker threads and post results to the main looper, each wait
 * idles that looper in a loop until its condition holds or 30 seconds pass. Dialogs left open are
 * cancelled after each test.
 */
package lorrevel.filemanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import lorrevel.vfile.VirtualFile;

/**
 * Starts FileManagerActivity as Android does and drives it as a user: list items, dialogs and
 * buttons, waiting for the panels' background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FileManagerTestSupport {
    /**
     * Panel numbers index LISTS and PATHS, so LEFT is 0 and RIGHT is 1.
     */
    protected static final int LEFT = 0, RIGHT = 1;
    private static final int[] LISTS = {R.id.lstPanelLeft, R.id.lstPanelRight};
    private static final int[] PATHS = {R.id.txtPathLeft, R.id.txtPathRight};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected ActivityController<FileManagerActivity> controller;
    protected FileManagerActivity activity;

    @Before
    public void startActivity() {
        // setup takes the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(FileManagerActivity.class).setup();
        activity = controller.get();
        // Both panels have listed the device root only once this entry appears in each.
        waitUntil(() -> indexOf(LEFT, "Local Filesystem") >= 0 && indexOf(RIGHT, "Local Filesystem") >= 0);
    }

    @After
    public void closeDialogs() {
        // Cancelling the latest dialog can leave an earlier one as the latest, so this repeats
        // until none is showing.
        while (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
            ShadowAlertDialog.getLatestAlertDialog().cancel();
    }

    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Posted UI work, such as a panel's onUIThread, runs only when the main looper is
            // idled, so each pass idles it before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected ListView list(int panel) {
        return activity.findViewById(LISTS[panel]);
    }

    protected String path(int panel) {
        return ((TextView) activity.findViewById(PATHS[panel])).getText().toString();
    }

    protected String storage(int panel) {
        return text(panel == LEFT ? R.id.txtStorageLeft : R.id.txtStorageRight);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int indexOf(int panel, String name) {
        ListView lst = list(panel);
        for (int i = 0; i < lst.getCount(); i++) {
            VirtualFile vf = (VirtualFile) lst.getItemAtPosition(i);
            // The parent entry is matched by "..", every other entry by its friendly name.
            if (vf.isParent() ? name.equals("..") : vf.getFriendlyName().equals(name))
                return i;
        }
        return -1;
    }

    protected boolean listed(int panel, String name) {
        return indexOf(panel, name) >= 0;
    }

    /**
     * Clicks the entry and, for a folder, waits until the panel shows the new path.
     */
    protected void click(int panel, String name) {
        // Storage and path are joined so a change in either ends the wait; entering "Cloud
        // services" changes the storage text even where the path text might stay the same.
        String before = storage(panel) + path(panel);
        int position = indexOf(panel, name);
        if (position < 0)
            fail(name + " not listed in " + before);
        VirtualFile vf = (VirtualFile) list(panel).getItemAtPosition(position);
        shadowOf(list(panel)).performItemClick(position);
        // Plain files do not change the panel, so there is nothing to wait for.
        if (vf.isDirectory() || vf.isParent())
            waitUntil(() -> !before.equals(storage(panel) + path(panel)));
    }

    protected void longClick(int panel, String name) {
        ListView lst = list(panel);
        int position = indexOf(panel, name);
        // The listener is called directly with a null view and the position as id, then the looper
        // runs what it posted.
        lst.getOnItemLongClickListener().onItemLongClick(lst, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens Local Filesystem and then each folder down to dir.
     */
    protected void browseTo(int panel, File dir) {
        // Goes up to the device root first, so the walk always starts from the same list.
        while (listed(panel, ".."))
            click(panel, "..");
        click(panel, "Local Filesystem");
        // The leading "/" is cut off so the split has no empty first part: "/tmp/x/dir" gives
        // "tmp", "x" and "dir".
        for (String name : dir.getAbsolutePath().substring(1).split("/"))
            click(panel, name);
    }

    protected AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected String dialogText() {
        // Waits until a dialog is actually showing, since it may come from background work.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /**
     * Picks the option with that label in the list dialog that is open.
     */
    protected void choose(String label) {
        // Fails the test when the open dialog does not offer the label.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(dialog()).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label + " not offered");
    }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the input dialog that is open and presses OK.
     */
    protected void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        // The text is set on the dialog's EditText before OK, so the dialog reads it on the press.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected void waitForToast(String text) {
        // Compares with the latest toast only, so an earlier toast with the same text also ends
        // the wait.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
