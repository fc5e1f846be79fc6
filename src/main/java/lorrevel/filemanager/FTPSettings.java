package lorrevel.filemanager;

import android.view.View;
import android.widget.TextView;

import retrobox.utils.RetroBoxUtils;

import lorrevel.core.AndroidFonts;
import lorrevel.filemanager.storage.roots.FTPRootHandler;
import lorrevel.vfile.VirtualFile;

/**
 * Shows the FTP server settings panel, titled for adding a server when the opened entry is the
 * add-server entry. Building it only fills the title; the panel stays hidden until open() shows it
 * and focuses the name field.
 */
public class FTPSettings {
    private FileManagerActivity activity;
    private View settingsPanel;
    private TextView txtName;

    public FTPSettings(FileManagerActivity activity, final VirtualFile virtualFile, FilesPanel srcPanel) {
        this.activity = activity;
        settingsPanel = activity.findViewById(R.id.panelFTPSettings);
        AndroidFonts.setViewFontRecursive(settingsPanel, RetroBoxUtils.FONT_DEFAULT_M);
        boolean isNew = FTPRootHandler.isAddServerEntry(virtualFile);
        String title = "FTP Server Settings";
        if (isNew)
            title = "Add new FTP Server";
        TextView txtTitle = activity.findViewById(R.id.txtFTPSettingsTitle);
        txtTitle.setText(title);
        txtName = activity.findViewById(R.id.txtFTPName);
        txtName.requestFocus();
    }

    public void open() {
        settingsPanel.setVisibility(View.VISIBLE);
        txtName.requestFocus();
    }
}
