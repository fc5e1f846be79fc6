/*
 * Main screen of a two-panel file manager that registers storage handlers, builds a left and a
 * right FilesPanel, and runs file operations between them. onCreate fills an operation map keyed
 * by short command strings and registers VirtualFile handlers by scheme name before onStart
 * browses either panel. Choosing an entry in a panel calls onOpen, which offers only the
 * operations allowed by the read and write access of the source panel's storage and the other
 * panel's storage, then runs the chosen Operation with both panels. A static flag for hidden files
 * lives in the activity's preferences, while per-host credentials live in a separate "auth"
 * preferences file. Every attempt to open the operation menu consumes one unit of an allowance
 * that prepareOperation enforces.
 */
package lorrevel.filemanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloudrail.si.CloudRail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrobox.utils.ListOption;
import retrobox.utils.RetroBoxDialog;
import retrobox.utils.RetroBoxUtils;

import lorrevel.core.AndroidFonts;
import lorrevel.core.Callback;
import lorrevel.core.SimpleCallback;
import lorrevel.core.content.KeyValue;
import lorrevel.filemanager.operations.CopyOperation;
import lorrevel.filemanager.operations.CreateFolderOperation;
import lorrevel.filemanager.operations.DeleteOperation;
import lorrevel.filemanager.operations.GetInfoOperation;
import lorrevel.filemanager.operations.MoveOperation;
import lorrevel.filemanager.operations.OpenOperation;
import lorrevel.filemanager.operations.Operation;
import lorrevel.filemanager.operations.RenameOperation;
import lorrevel.filemanager.storage.handlers.CloudFileHandler;
import lorrevel.filemanager.storage.handlers.FTPFileHandler;
import lorrevel.filemanager.storage.handlers.LocalFileHandler;
import lorrevel.filemanager.storage.handlers.RarFileHandler;
import lorrevel.filemanager.storage.handlers.SevenZFileHandler;
import lorrevel.filemanager.storage.handlers.ZipFileHandler;
import lorrevel.filemanager.storage.handlers.lan.DomainFileHandler;
import lorrevel.filemanager.storage.handlers.lan.ServerFileHandler;
import lorrevel.filemanager.storage.handlers.lan.ShareFileHandler;
import lorrevel.filemanager.storage.handlers.lan.SharedFileHandler;
import lorrevel.filemanager.storage.roots.CloudRootHandler;
import lorrevel.filemanager.storage.roots.FTPRootHandler;
import lorrevel.filemanager.storage.roots.LANRootHandler;
import lorrevel.filemanager.storage.roots.SystemRootHandler;
import lorrevel.privcore.AndroidUtils;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class FileManagerActivity extends Activity {
    /**
     * Set to the most recently created activity in onCreate; toast() dereferences it, so toast
     * must only be called after onCreate has run.
     */
    public static FileManagerActivity instance = null;
    /**
     * Request code passed to requestPermissions in onStart and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2992;
    /**
     * Incoming intents carrying this category are treated as authentication redirects and handed
     * to CloudRail.
     */
    private static final String BROWSABLE = "android.intent.category.BROWSABLE";

    /**
     * Static so that isShowHiddenFiles can be read without an activity reference; load() reads it
     * and save() persists it.
     */
    private static boolean showHiddenFiles = false;

    /**
     * Compared by AndroidUtils.checkSignature in onCreate; a mismatch marks the build as
     * development, which the help text then reports.
     */
    private static String SIGNATURE = "ab86fcf687b5a940d04c00e47bcfeb1d";
    /**
     * Each key is used twice: as the ListOption key in onOpen's dialog and as the lookup key into
     * the operations map, so the two must match.
     */
    private static final String OP_MKDIR = "mkdir";
    private static final String OP_MOVE = "mv";
    private static final String OP_COPY = "cp";
    private static final String OP_OPEN = "open";
    private static final String OP_REN = "ren";
    private static final String OP_DEL = "del";
    private static final String OP_INFO = "info";

    private ProgressModalHelper progressModalHelper;
    private FilesPanel panels[] = new FilesPanel[2];
    private boolean initialized = false;
    /**
     * Remaining operation allowance, set by checkForRetroX and decremented by each
     * prepareOperation call.
     */
    private int maxOperations;
    private boolean isRetroXInstalled;
    /**
     * Panel that had focus when the operation dialog opened, so focus can return there after the
     * dialog is cancelled or a message is dismissed.
     */
    private FilesPanel focusedPanel = null;
    private Map<String,Operation> operations = new HashMap<String,Operation>();
    /**
     * Replaced in onCreate by the result of the signature check.
     */
    private boolean isDevelopment = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // Default icon for virtual files that do not set one of their own.
        VirtualFile.setIconResourceIdDefault(R.drawable.ic_insert_drive_file_grey600_36dp);
        progressModalHelper = new ProgressModalHelper(this);

        operations.put(OP_OPEN, new OpenOperation(this));
        operations.put(OP_COPY, new CopyOperation(this));
        operations.put(OP_MOVE, new MoveOperation(this));
        operations.put(OP_MKDIR, new CreateFolderOperation(this));
        operations.put(OP_REN, new RenameOperation(this));
        operations.put(OP_DEL, new DeleteOperation(this));
        operations.put(OP_INFO, new GetInfoOperation(this));

        // Handlers are registered here so they are in place before onStart first asks the panels
        // to browse.
        initFileHandlers();

        CloudServices.getInstance().prepare(this);

        AndroidFonts.setViewFont(findViewById(R.id.txtMenuLabel), RetroBoxUtils.FONT_DEFAULT_M);
        int ids[] = new int[] {
                R.id.txtPathLeft,
                R.id.txtStorageLeft,
                R.id.txtPanelStatus1Left,
                R.id.txtPanelStatus2Left,

                R.id.txtPathRight,
                R.id.txtStorageRight,
                R.id.txtPanelStatus1Right,
                R.id.txtPanelStatus2Right
        };

        for (int id: ids) {
            View view = findViewById(id);
            AndroidFonts.setViewFont(view, RetroBoxUtils.FONT_DEFAULT_M);
        }

        // Six views per panel in a fixed order: path, storage label, storage icon, list, and two
        // status lines. The loop below reads them by offset, so both halves must keep this same
        // order.
        int[] viewsIds = new int[] {
                R.id.txtPathLeft,
                R.id.txtStorageLeft,
                R.id.imgStorageLeft,
                R.id.lstPanelLeft,

                R.id.txtPanelStatus1Left,
                R.id.txtPanelStatus2Left,

                R.id.txtPathRight,
                R.id.txtStorageRight,
                R.id.imgStorageRight,
                R.id.lstPanelRight,
                R.id.txtPanelStatus1Right,
                R.id.txtPanelStatus2Right
        };

        for (int i=0;i<2;i++) {
            // Copied into a final local so each panel's callback reports its own index to onOpen.
            final int panelIndex = i;
            // With twelve ids the offset is 0 for the left panel and 6 for the right, so
            // viewsIds[6 + 3] is lstPanelRight.
            int idx = i * (viewsIds.length/2);
            TextView txtPath = findViewById(viewsIds[idx]);
            TextView txtStorage = findViewById(viewsIds[idx +1]);
            ImageView imgStorage = findViewById(viewsIds[idx + 2]);
            ListView lst = findViewById(viewsIds[idx + 3]);
            TextView status1 = findViewById(viewsIds[idx + 4]);
            TextView status2 = findViewById(viewsIds[idx + 5]);

            panels[i] = new FilesPanel(this, lst,
                    txtStorage,
                    imgStorage,
                    txtPath,
                    status1,
                    status2, new Callback<VirtualFile>() {
                @Override
                public void onResult(VirtualFile file) {
                    onOpen(file, panelIndex);
                }
            });
        }

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction(v);
            }
        };
        // Shows the focused menu button's label in txtMenuLabel; the label is read from the tag
        // that the loop below sets.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    TextView txtLabel = findViewById(R.id.txtMenuLabel);
                    txtLabel.setText(v.getTag().toString());
                }
            }
        };
        String[] menuLabels = new String[] {
                getString(R.string.menu_label_help),
                getString(R.string.menu_label_settings),
                getString(R.string.menu_label_exit)
        };
        int[] menuButtons = new int[] { R.id.btnHelp, R.id.btnTVSettings, R.id.btnTVExit };
        // menuLabels and menuButtons are parallel arrays, so index iBtn pairs each button with its
        // label.
        for (int iBtn=0;iBtn<menuButtons.length;iBtn++) {
            View v = findViewById(menuButtons[iBtn]);
            v.setTag(menuLabels[iBtn]);
            v.setOnFocusChangeListener(focusListener);
            v.setOnClickListener(onClickListener);
        }
        load();

        isDevelopment = !AndroidUtils.checkSignature(FileManagerActivity.this, SIGNATURE);

        // Cleared so the following onStart runs the one-time startup: the allowance check,
        // browsing and the permission request.
        initialized = false;
        panels[0].requestFocus();
    }

    /**
     * Each menu button hides the menu before acting; views whose id is not listed are ignored.
     */
    protected void onAction(View v) {
        switch (v.getId()) {
            case R.id.btnTVExit:
                setMenuVisible(false);
                finish();
                break;
            case R.id.btnHelp:
                setMenuVisible(false);
                openHelp();
                break;
            case R.id.btnTVSettings:
                setMenuVisible(false);
                openSettings();
                break;
        }
    }

    /**
     * VirtualFile selects a handler by these scheme names. The four cloud handlers share a single
     * Handler created here, which binds to the thread running onCreate.
     */
    private void initFileHandlers() {
        VirtualFile.addHandler("sys", new SystemRootHandler());
        VirtualFile.addHandler("cloud", new CloudRootHandler());
        VirtualFile.addHandler("lan", new LANRootHandler());

        VirtualFile.addHandler("ftpservers", new FTPRootHandler(this));
        VirtualFile.addHandler("local", new LocalFileHandler(this));
        VirtualFile.addHandler("ftp", new FTPFileHandler());
        VirtualFile.addHandler("zip", new ZipFileHandler());
        VirtualFile.addHandler("7z", new SevenZFileHandler());
        VirtualFile.addHandler("domain", new DomainFileHandler());
        VirtualFile.addHandler("server", new ServerFileHandler());
        VirtualFile.addHandler("share", new ShareFileHandler());
        VirtualFile.addHandler("shared", new SharedFileHandler());
        VirtualFile.addHandler("rar", new RarFileHandler(this));

        Handler handler = new Handler();
        VirtualFile.addHandler("dropbox", new CloudFileHandler(this, CloudFileHandler.ServiceType.DROPBOX, handler));
        VirtualFile.addHandler("box", new CloudFileHandler(this, CloudFileHandler.ServiceType.BOX, handler));
        VirtualFile.addHandler("gdrive", new CloudFileHandler(this, CloudFileHandler.ServiceType.GOOGLE_DRIVE, handler));
        VirtualFile.addHandler("one", new CloudFileHandler(this, CloudFileHandler.ServiceType.ONE_DRIVE, handler));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!initialized) {
            initialized = true;
            // The allowance is set before browsing, so it is already in force by the time the user
            // can open a file.
            checkForRetroX();

            // Browsing starts even before write permission is granted; if a request is made,
            // onRequestPermissionsResult browses again.
            startBrowsing();

            int permissionCheck = ContextCompat.checkSelfPermission(FileManagerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Runs whether the user granted or denied access, reloading both panels so that
                // newly granted storage shows up.
                startBrowsing();
            } break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // getCategories returns null for an intent without categories, hence the null check before
        // contains.
        if (intent.getCategories() != null && intent.getCategories().contains(BROWSABLE)) {
            CloudRail.setAuthenticationResponse(intent);
        }
        super.onNewIntent(intent);

    }

    public static boolean isShowHiddenFiles() {
        return showHiddenFiles;
    }

    private void startBrowsing() {
        Log.d("FILES", "Request browse root");
        // Each panel is asked to browse with a null location, which the log line above labels as
        // the root.
        for (FilesPanel panel: panels)
            panel.browse(null);

    }

    public File getApplicationDataDir() {
        return new File(getApplicationInfo().dataDir);
    }

    /**
     * Looks for another app's preferences file in a sibling data directory, the parent of this
     * app's data directory. If it exists the allowance is Integer.MAX_VALUE, otherwise 10.
     */
    private void checkForRetroX() {
        // Without RetroX installed, the number of file operations is limited
        File f = getApplicationDataDir();
        File files_dir = f.getParentFile();
        File checkFile = new File(files_dir, "lorrevel.retrobox.v2/shared_prefs/lorrevel.retrobox.MainWindow.xml");
        maxOperations = checkFile.exists() ? Integer.MAX_VALUE : 10;
        isRetroXInstalled = checkFile.exists();
    }

    @Override
    protected void onStop() {
        // Persists cloud service state each time the activity leaves the foreground.
        CloudServices.getInstance().storePersistent();
        super.onStop();
    }

    protected void onOpen(VirtualFile file, int panelNo) {

        // The allowance is spent even if the user then cancels the dialog or no option applies.
        if (!prepareOperation())
            return;

        // Saved before the dialog takes focus so that onError and showMessage can hand focus back.
        focusedPanel = getFocusedPanel();

        FilesPanel srcPanel = panels[panelNo];
        // 1 - panelNo maps 0 to 1 and 1 to 0, so the other panel is always the destination.
        FilesPanel dstPanel = panels[1 - panelNo];

        // The add-server entry opens the FTP settings panel instead of the operation list.
        if (FTPRootHandler.isAddServerEntry(file)) {
            FTPSettings settings = new FTPSettings(FileManagerActivity.this, file, srcPanel);
            settings.open();
        } else {

            // Example: a non-parent file on read-only storage, with a writable other panel, gets
            // Open (when it is local and openable), Copy and Get Information, but no Move, Delete,
            // Rename or Create folder.
            List<ListOption> options = new ArrayList<>();
            boolean isParent = file.isParent();
            boolean srcCanWrite = srcPanel.getCurrentStorage().canWrite();
            boolean dstCanWrite = dstPanel.getCurrentStorage().canWrite();
            boolean srcCanRead = srcPanel.getCurrentStorage().canRead();

            if (!isParent && srcCanRead) {
                if (file.isType("local") && OpenOperation.canOpen(file)) {
                    options.add(new ListOption(OP_OPEN, "Open"));
                }
            }

            if (!isParent && srcCanRead && dstCanWrite) {
                options.add(new ListOption(OP_COPY, "Copy"));
            }

            if (!isParent && srcCanWrite && dstCanWrite) {
                options.add(new ListOption(OP_MOVE, "Move"));
            }

            if (srcCanWrite) {
                if (!isParent) {
                    options.add(new ListOption(OP_DEL, "Delete"));
                    options.add(new ListOption(OP_REN, "Rename..."));
                }
                // Offered even for the parent entry, because it acts on the current folder rather
                // than on the selected entry.
                options.add(new ListOption(OP_MKDIR, "Create folder..."));
            }

            if (!isParent && srcCanRead) {
                options.add(new ListOption(OP_INFO, "Get Information"));
            }

            // For example, the parent entry on read-only storage yields no options, so no dialog
            // is shown.
            if (options.size() == 0)
                return;

            RetroBoxDialog.showListDialog(FileManagerActivity.this,
                    file.isDirectory() ? "Folder operations" : "File operations",
                    options,
                    new Callback<KeyValue>() {
                        @Override
                        public void onResult(KeyValue result) {
                            String cmd = result.getKey();
                            // A key with no registered operation gives null, and nothing runs.
                            Operation operation = operations.get(cmd);
                            if (operation != null)
                                operation.run(file, srcPanel, dstPanel);
                        }

                        @Override
                        public void onError() {
                            // Returns focus to the panel saved before the dialog opened.
                            if (focusedPanel != null)
                                focusedPanel.requestFocus();
                        }
                    });
        }
    }

    public void showMessage(String message) {
        // Focus goes back to the saved panel once the alert is dismissed.
        RetroBoxDialog.showAlert(this, message, new SimpleCallback() {
            @Override
            public void onResult() {
                restoreFocusedPanel();
            }
        });
    }

    public VirtualFileOperationProgressListener getProgressListener(String operationLabel) {
        return progressModalHelper.getListener(operationLabel);
    }

    /**
     * Checks the left panel first; returns null when neither panel has focus, for example while a
     * menu button is focused.
     */
    private FilesPanel getFocusedPanel() {
        if (panels[0].isFocused())
            return panels[0];
        else if (panels[1].isFocused())
            return panels[1];
        return null;
    }

    private void restoreFocusedPanel() {
        if (focusedPanel != null)
            focusedPanel.requestFocus();
    }

    /**
     * The test uses the value before the decrement. Starting at 10, calls see 10 down to 0 and
     * succeed, so eleven pass; the twelfth sees -1 and shows the alert. Refused calls keep
     * decrementing.
     */
    public boolean prepareOperation() {
        if (maxOperations-- < 0) {
            String text = "This application is only available to RetroX users\n\n" +
                    "You must be a valid RetroX user to continue making file operations with this file manager\n\n" +
                    "http://appsite.example";
            RetroBoxDialog.showAlert(this, text);
            return false;
        }
        return true;
    }

    private void setMenuVisible(boolean visible) {
        View root = findViewById(R.id.main_menu);
        if (visible) {
            root.setVisibility(View.VISIBLE);
            // Focus moves to Help so key or remote navigation lands inside the menu.
            findViewById(R.id.btnHelp).requestFocus();
        } else {
            root.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {

        // Back is handled in priority order: an open dialog, then the FTP settings panel, then the
        // focused panel's own back handling, and finally toggling the menu.
        if (RetroBoxDialog.cancelDialog(this))
            return;

        View ftpSettings = findViewById(R.id.panelFTPSettings);
        if (ftpSettings.getVisibility() == View.VISIBLE) {
            ftpSettings.setVisibility(View.GONE);
            return;
        }

        FilesPanel panel = getFocusedPanel();
        if (panel != null && panel.onBackPressed())
            return;
        View root = findViewById(R.id.main_menu);
        // Toggles the menu: it opens if hidden and closes if visible.
        setMenuVisible(root.getVisibility() != View.VISIBLE);
    }

    private SharedPreferences getAuthPreferences() {
        // A separate "auth" file, kept apart from the activity preferences that hold the settings.
        return getSharedPreferences("auth", MODE_PRIVATE);
    }

    public String getUserFor(String host) {
        SharedPreferences prefs = getAuthPreferences();
        // Keys are the host followed by "_user" or "_pass"; a host with nothing saved gives empty
        // strings.
        return prefs.getString(host + "_user", "");
    }

    public String getPasswordFor(String host) {
        SharedPreferences prefs = getAuthPreferences();
        return prefs.getString(host + "_pass", "");
    }

    public void saveAuth(String host, String user, String pass) {
        SharedPreferences prefs = getAuthPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(host + "_user", user);
        editor.putString(host + "_pass", pass);
        // commit writes synchronously on the calling thread, so the values are stored before this
        // method returns.
        editor.commit();
    }

    public static void toast(final String message) {
        // Posts to the UI thread so background work can call it, using the most recently created
        // activity.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.toast(instance, message);
            }
        });
    }

    private void openHelp() {
        String text = getString(R.string.help);
        // The status placeholder becomes empty when the other app's preferences file was found at
        // startup.
        text = text.replace("{retrox_status}", isRetroXInstalled ? "" : getString(R.string.help_no_retrox));

        // Kept as the fallback when the package lookup below fails.
        String version = getString(R.string.version_unknown);
        try {
            PackageInfo pkginfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pkginfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionInfo = getString(R.string.version);
        versionInfo = versionInfo.replace("{name}", version);
        versionInfo = versionInfo.replace("{development}", isDevelopment ? "Development": "");
        // trim removes spaces left over when {development} is replaced by an empty string.
        text = text.replace("{version}", versionInfo.trim());
        RetroBoxDialog.showAlert(this, text);
    }

    /**
     * Lists a single option showing the current hidden-files state; after a toggle the dialog is
     * reopened so the updated state is visible.
     */
    private void openSettings() {
        List<ListOption> options = new ArrayList<ListOption>();
        options.add(new ListOption(KEY_SHOW_HIDDEN, getString(R.string.show_hidden_files),
                showHiddenFiles ? getString(R.string.enabled) : getString(R.string.disabled)
        ));

        RetroBoxDialog.showListDialog(this, getString(R.string.menu_label_settings), options,
                new Callback<KeyValue>() {
                    @Override
                    public void onResult(KeyValue result) {
                        if (result.getKey() == KEY_SHOW_HIDDEN) {
                            toggleHiddenFiles();
                            openSettings();
                        }
                    }
                });
    }

    private void toggleHiddenFiles() {
        // Saves the new value and refreshes both panels so hidden entries appear or disappear at
        // once.
        showHiddenFiles = !showHiddenFiles;
        save();
        for (FilesPanel panel: panels)
            panel.refresh();
    }

    /* SETTINGS */

    private final static String KEY_SHOW_HIDDEN = "show_hidden";


    private SharedPreferences getSharedPreferences() {
        // getPreferences is scoped to this activity, a different file from the "auth" preferences.
        return getPreferences(MODE_PRIVATE);
    }

    private void load() {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to false when nothing has been saved yet.
        showHiddenFiles = sp.getBoolean(KEY_SHOW_HIDDEN, false);
    }

    private void save() {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean(KEY_SHOW_HIDDEN, showHiddenFiles);
        edit.commit();
    }


}
