/*
 * Covers the main menu that back opens once the panels have nothing to go back to: its help text,
 * the hidden-files setting, exit, and back closing the FTP settings panel instead. The last test
 * counts operation menus and expects the twelfth to be refused when the companion app is absent.
 */
package lorrevel.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

/**
 * Back when nothing else takes it, the main menu, the FTP settings panel and the operation limit.
 */
public class MainMenuTest extends FileManagerTestSupport {

    /**
     * Only VISIBLE counts, so an INVISIBLE or GONE menu both read as hidden.
     */
    private boolean menuVisible() {
        return activity.findViewById(R.id.main_menu).getVisibility() == View.VISIBLE;
    }

    @Test
    public void helpShowsVersionAndCompanionAppStatus() {
        // The panels start at their root listing, so this first back press already opens the menu.
        activity.onBackPressed();
        assertTrue(menuVisible());
        activity.findViewById(R.id.btnHelp).performClick();
        assertFalse(menuVisible());
        String help = dialogText();
        assertTrue(help.contains(activity.getString(R.string.help_no_retrox)));
        assertTrue(help.contains("Version 1.0 Development"));
        // No "{" is left, meaning every placeholder in the help text was filled in.
        assertFalse(help.contains("{"));
    }

    @Test
    public void settingsToggleHiddenFilesSavedAndApplied() throws IOException {
        File dir = tmp.newFolder("dir");
        new File(dir, ".hidden").createNewFile();
        new File(dir, "shown").createNewFile();
        browseTo(LEFT, dir);
        assertFalse(listed(LEFT, ".hidden"));

        // Back opens the menu only when no panel takes it, so the left panel first climbs out of
        // dir until ".." is no longer listed.
        while (listed(LEFT, ".."))
            click(LEFT, "..");
        activity.onBackPressed();
        activity.findViewById(R.id.btnTVSettings).performClick();
        // Choosing the item flips the setting at once: the dialog stays open with the item
        // relabelled, and show_hidden is already saved in the activity's private preferences.
        choose("Show hidden files: Disabled");
        assertEquals("Show hidden files: Enabled", org.robolectric.Shadows.shadowOf(dialog()).getItems()[0].toString());
        assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("show_hidden", false));
        dialog().cancel();

        // Browsing again re-lists dir with the new setting; the status counts .hidden and shown
        // but not the ".." entry, giving 2.
        browseTo(LEFT, dir);
        assertTrue(listed(LEFT, ".hidden"));
        assertEquals("2 elements", text(R.id.txtPanelStatus1Left));
    }

    @Test
    public void exitFinishesTheActivity() {
        activity.onBackPressed();
        activity.findViewById(R.id.btnTVExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addNewServerOpensTheFtpSettingsPanelAndBackClosesIt() {
        // The FTP root offers an add entry that opens the settings panel; back closes it to GONE
        // rather than leaving it merely invisible.
        click(LEFT, "FTP Servers");
        click(LEFT, "Add new server...");
        View settings = activity.findViewById(R.id.panelFTPSettings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals("Add new FTP Server", text(R.id.txtFTPSettingsTitle));
        activity.onBackPressed();
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void withoutTheCompanionAppTheTwelfthMenuIsRefused() {
        click(LEFT, "Local Filesystem");
        // Eleven long clicks each show the folder menu and are cancelled; the twelfth shows the
        // refusal text instead, so the limit is eleven menus.
        for (int i = 0; i < 11; i++) {
            longClick(LEFT, "..");
            assertEquals("Folder operations", String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getTitle()));
            dialog().cancel();
        }
        longClick(LEFT, "..");
        assertTrue(dialogText().startsWith("This application is only available to RetroX users"));
    }
}
