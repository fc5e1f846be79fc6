/*
 * Turns a VirtualFile into an SmbFile that has already been checked against the server, embedding
 * the credentials stored for its server and share in the smb URL. access loops: buildAuthPath
 * rebuilds the URL from stored credentials, and on an SmbAuthException requestAuth posts a login
 * dialog to the UI thread and polls until that dialog finishes, then the loop tries again. The two
 * volatile flags are shared between the polling worker thread and the dialog callbacks. Because
 * the wait only ends in a UI-thread callback, access must not be called from the UI thread.
 */
package lorrevel.filemanager.storage.handlers.lan;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

import retrobox.content.LoginInfo;
import retrobox.utils.RetroBoxDialog;

import lorrevel.core.Callback;
import lorrevel.core.UserVisibleException;
import lorrevel.core.Utils;
import lorrevel.filemanager.FileManagerActivity;
import lorrevel.vfile.VirtualFile;

public class AuthManager {

    private static final String LOGTAG = AuthManager.class.getSimpleName();

    /**
     * Set by requestAuth on the worker thread and cleared in the dialog's onFinally on the UI
     * thread; volatile so the polling loop sees the change.
     */
    private static volatile boolean waitingForAuth = false;
    private static volatile boolean authWasCancelled;

    private static String buildAuthPath(String path) {

        // Drops any "user:pass@" prefix already in the path, so only the stored credentials are
        // used. Only an "@" before the first "/" after the server's start ends such a prefix.
        int p = path.indexOf("@");
        int end = path.indexOf("/", "smb://".length());
        if (p >= 0 && (end < 0 || p < end)) {
            path = "smb://" + path.substring(p+1);
        }

        String user = getUserFor(path);
        String pass = getPassFor(path);

        // Credentials are embedded, URL-encoded, only when a user is stored. An empty password
        // still produces "user:@".
        if (!Utils.isEmptyString(user)) {
            path = path.replace("smb://", "");
            path = "smb://" + encode(user) + ":" + encode(pass) + "@" + path;
        }

        // log without the embedded credentials
        Log.d(LOGTAG, "Trying "+buildDisplayPath(path));
        return path;
    }

    private static String encode(String s) {
        try {
            // URLEncoder does form encoding, which turns a space into "+"; in URL user info a "+"
            // would be read literally, so it is rewritten as "%20". UTF-8 is a charset every Java
            // runtime must support, so the catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Strips the trailing slash and everything up to an "@" before the first "/", so credentials
     * never reach the log or the dialog.
     */
    private static String buildDisplayPath(String path){
        String s = path.replace("smb://", "");
        if (s.endsWith("/")) {
            s = s.substring(0, s.length()-1);
        }
        int p = s.indexOf("@");
        int end = s.indexOf("/");
        if (p >= 0 && (end < 0 || p < end)) {
            s = s.substring(p+1);
        }
        return "smb://"+s;
    }

    private static boolean requestAuth(String message, String path) {

        // Both flags are reset before the dialog is posted, so a dialog that finishes quickly
        // cannot have its outcome overwritten afterwards.
        authWasCancelled = false;
        waitingForAuth = true;

        requestAuthAsync(message, path);

        // block until the login dialog on the UI thread finishes
        while (waitingForAuth) {
            try {
                // Polling every two seconds means a retry can start up to two seconds after the
                // user closes the dialog.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // True unless onError ran; a dialog that finishes without either callback still counts as
        // a retry.
        return !authWasCancelled;
    }

    private static void requestAuthAsync(final String message, final String path) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                String user = getUserFor(path);
                requestAuthFor(message, path, user);
            }
        };

        FileManagerActivity.instance.runOnUiThread(task);
    }

    /**
     * The dialog is pre-filled with the stored user name and an empty password, and shows the path
     * without credentials.
     */
    protected static void requestAuthFor(final String message, final String path, String user) {
        String cleanPath = buildDisplayPath(path);

        String title = message;
        if (!Utils.isEmptyString(title)) {
            title = title +"\n";
        }
        title = title + "The requested path is password protected\n\n"+cleanPath;

        RetroBoxDialog.showLogin(FileManagerActivity.instance, title, user, "", "Connect", "Cancel", new Callback<LoginInfo>() {
            @Override
            public void onResult(LoginInfo loginInfo) {
                // Stores the entered login under the share's key, which the next buildAuthPath
                // call in access picks up.
                saveAuth(path, loginInfo.user, loginInfo.password);
            }

            @Override
            public void onError() {
                authWasCancelled = true;
            }

            @Override
            public void onFinally() {
                waitingForAuth = false;
            }
        });
    }

    private static String getShareFromPath(String path) {
        try {
            SmbFile smbFile = new SmbFile(path);
            path = "smb://"+smbFile.getServer()+"/"+smbFile.getShare();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return path;
    }

    private static String getUserFor(String path) {
        return FileManagerActivity.instance.getUserFor(getShareFromPath(path));
    }

    private static String getPassFor(String path) {
        return FileManagerActivity.instance.getPasswordFor(getShareFromPath(path));
    }

    private static void saveAuth(String path, String user, String password) {
        FileManagerActivity.instance.saveAuth(getShareFromPath(path), user, password);
    }



    /**
     * Synchronized so only one caller at a time can run the retry loop and the login dialog that
     * hangs off it.
     */
    synchronized
    public static SmbFile access(VirtualFile vf) throws IOException {

        String path = vf.getNativePath();
        if (path == null) {
            // Without a native path, the URL is rebuilt from the virtual path, which is taken to
            // start with "/".
            path = "smb:/"+vf.getPath();
        }

        if (vf.isDirectory() && !path.endsWith("/")) {
            // Adds the trailing slash that jcifs expects on directory URLs.
            path += "/";
        }


        boolean firstTry = true;

        while (true) {

            String authPath = buildAuthPath(path);

            try {

                SmbFile smbFile = new SmbFile(authPath);
                // exists() makes jcifs contact the server, so a credential failure shows up here
                // as SmbAuthException.
                smbFile.exists();

                if (smbFile.isDirectory()) {
                    smbFile.listFiles(); // always check if we can open folders
                }

                return smbFile;

            } catch (SmbAuthException se) {
                // The first prompt shows no error text; later prompts show the server's message,
                // since the credentials the user just typed were rejected.
                String message = firstTry ? "" : se.getMessage();
                boolean retry = requestAuth(message, path);

                firstTry = false;

                if (!retry) {
                    throw new UserVisibleException("Access cancelled by the user");
                }

            } catch (MalformedURLException e) {
                // Clears the stored credentials for the share, so the next attempt builds the URL
                // without them.
                saveAuth(path, "", "");
                throw new IOException("Cannot access NAS folder "+buildDisplayPath(authPath), e);
            } catch (Exception e) {
                // Messages use the display path, so the wrapped error text carries no embedded
                // credentials.
                throw new IOException("Cannot access NAS folder "+buildDisplayPath(authPath), e);
            }

        }

    }

}
