/*
 * Part of the stand-in for CloudRail's SDK package com.cloudrail.si.services; CloudRail's SDK has
 * no class of this name. The cloud storage of this stand-in is kept in a folder on this device.
 * This is not CloudRail's code.
 */
package com.cloudrail.si.services;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cloudrail.si.CloudRail;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The work shared by the four services: each keeps its files in the folder
 * files/cloud/&lt;name&gt; of the app, where "/" of the service is that folder. A service holds a
 * token that is null until it signs in; the first storage call without a token opens the
 * service's sign-in page in the browser and blocks until CloudRail.setAuthenticationResponse
 * receives the redirect, whose "code" parameter becomes the token.
 */
abstract class LocalCloudStorage implements CloudStorage {

    /**
     * How long a storage call waits for the sign-in redirect: 5 minutes.
     */
    private static final long SIGN_IN_TIMEOUT = 5 * 60 * 1000L;
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Context context;
    private final String serviceName;
    private final String signInAddress;
    private final String clientId;
    private final String redirectUri;
    private final String state;
    private final File root;
    /**
     * Held during a sign-in, so that concurrent calls of one service sign in only once.
     */
    private final Object signInLock = new Object();
    private volatile String token;

    /**
     * The client secret is accepted like the real services do, but this stand-in has no use for it.
     */
    LocalCloudStorage(Context context, String serviceName, String signInAddress, String clientId,
                      String clientSecret, String redirectUri, String state) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.serviceName = serviceName;
        this.signInAddress = signInAddress;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.state = state;
        String folderName = serviceName.toLowerCase(Locale.ROOT).replace(" ", "");
        this.root = new File(this.context.getFilesDir(), "cloud/" + folderName);
    }

    @Override
    public List<CloudMetaData> getChildren(String folderPath) {
        signIn();
        String path = normalize(folderPath);
        File folder = existing(path);
        if (!folder.isDirectory()) {
            throw new RuntimeException("Not a folder: " + path);
        }
        File[] files = folder.listFiles();
        if (files == null) {
            throw new RuntimeException("Cannot read folder: " + path);
        }
        Arrays.sort(files);
        List<CloudMetaData> children = new ArrayList<>();
        for (File file : files) {
            children.add(metadata(child(path, file.getName()), file));
        }
        return children;
    }

    @Override
    public CloudMetaData getMetadata(String path) {
        signIn();
        String normalized = normalize(path);
        return metadata(normalized, existing(normalized));
    }

    @Override
    public InputStream download(String filePath) {
        signIn();
        String path = normalize(filePath);
        File file = existing(path);
        if (file.isDirectory()) {
            throw new RuntimeException("Not a file: " + path);
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Cannot read file: " + path, e);
        }
    }

    @Override
    public void upload(String filePath, InputStream stream, long size, boolean overwrite) {
        try {
            signIn();
            String path = normalize(filePath);
            File target = newEntry(path);
            if (target.isDirectory()) {
                throw new RuntimeException("Folder already exists: " + path);
            }
            if (target.exists() && !overwrite) {
                throw new RuntimeException("File already exists: " + path);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                copyStream(stream, out);
            } catch (IOException e) {
                target.delete();
                throw new RuntimeException("Cannot write file: " + path
                        + " (" + e.getMessage() + ")", e);
            }
        } finally {
            closeQuietly(stream);
        }
    }

    @Override
    public void move(String sourcePath, String destinationPath) {
        signIn();
        String from = normalize(sourcePath);
        String to = normalize(destinationPath);
        File source = checkTransfer(from, to, "move");
        File target = fileOf(to);
        if (!source.renameTo(target)) {
            copyTree(source, target, to);
            if (!deleteTree(source)) {
                throw new RuntimeException("Cannot delete " + from + " after copying it to " + to);
            }
        }
    }

    @Override
    public void copy(String sourcePath, String destinationPath) {
        signIn();
        String from = normalize(sourcePath);
        String to = normalize(destinationPath);
        File source = checkTransfer(from, to, "copy");
        copyTree(source, fileOf(to), to);
    }

    @Override
    public void createFolder(String folderPath) {
        signIn();
        String path = normalize(folderPath);
        File folder = newEntry(path);
        if (folder.exists()) {
            throw new RuntimeException((folder.isDirectory() ? "Folder" : "File")
                    + " already exists: " + path);
        }
        if (!folder.mkdir()) {
            throw new RuntimeException("Cannot create folder: " + path);
        }
    }

    @Override
    public void delete(String path) {
        signIn();
        String normalized = normalize(path);
        File file = existing(normalized);
        if (file.equals(root)) {
            throw new RuntimeException("Cannot delete the root folder");
        }
        if (!deleteTree(file)) {
            throw new RuntimeException("Cannot delete: " + normalized);
        }
    }

    @Override
    public SpaceAllocation getAllocation() {
        signIn();
        ensureRoot();
        SpaceAllocation allocation = new SpaceAllocation();
        allocation.setUsed(sizeOf(root));
        allocation.setTotal(root.getTotalSpace());
        return allocation;
    }

    /**
     * Returns the token, or "" when the service has not signed in.
     */
    @Override
    public String saveAsString() {
        String current = token;
        return current == null ? "" : current;
    }

    /**
     * Restores a token returned by saveAsString; null or "" leaves the service signed out.
     */
    @Override
    public void loadAsString(String savedState) {
        token = (savedState == null || savedState.isEmpty()) ? null : savedState;
    }

    /**
     * Signs in when there is no token: posts the browser intent for the sign-in page to the main
     * thread and waits for the redirect. Throws when called on the main thread, since the wait
     * would block the browser from starting.
     */
    private void signIn() {
        if (token != null) {
            return;
        }
        synchronized (signInLock) {
            if (token != null) {
                return;
            }
            final Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null && Looper.myLooper() == mainLooper) {
                throw new RuntimeException("Sign-in to " + serviceName
                        + " cannot run on the main thread");
            }
            final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(signInUrl()));
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Runnable openSignIn = () -> new Handler(mainLooper).post(() -> {
                try {
                    context.startActivity(browser);
                } catch (ActivityNotFoundException e) {
                    // Without a browser, the sign-in is answered at once with an error redirect.
                    CloudRail.setAuthenticationResponse(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(redirectUri + "?error=no_browser")));
                }
            });
            Uri response;
            try {
                response = CloudRail.awaitAuthenticationResponse(redirectUri, openSignIn,
                        SIGN_IN_TIMEOUT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Sign-in to " + serviceName + " was interrupted");
            }
            if (response == null) {
                throw new RuntimeException("Sign-in to " + serviceName + " timed out after "
                        + SIGN_IN_TIMEOUT / 60000 + " minutes");
            }
            String code = queryParameter(response.toString(), "code");
            if (code == null || code.isEmpty()) {
                String error = queryParameter(response.toString(), "error");
                throw new RuntimeException("Sign-in failed: "
                        + (error != null ? error : "no code in " + response));
            }
            token = code;
        }
    }

    private String signInUrl() {
        return signInAddress
                + "?client_id=" + encode(clientId)
                + "&redirect_uri=" + encode(redirectUri)
                + "&state=" + encode(state)
                + "&response_type=code";
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    /**
     * Reads a parameter of the query of uri, decoded, or null when it is missing. This also works
     * for redirect URIs that Uri considers opaque.
     */
    private static String queryParameter(String uri, String name) {
        int start = uri.indexOf('?');
        if (start < 0) {
            return null;
        }
        int end = uri.indexOf('#', start);
        String query = end < 0 ? uri.substring(start + 1) : uri.substring(start + 1, end);
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            if (key.equals(name)) {
                return equals < 0 ? "" : Uri.decode(pair.substring(equals + 1).replace('+', ' '));
            }
        }
        return null;
    }

    /**
     * Turns a path into the form "/a/b", with "/" for the root; null and "" are the root too.
     * Rejects "..", so that every path stays inside the service's folder.
     */
    private static String normalize(String path) {
        StringBuilder normalized = new StringBuilder();
        if (path != null) {
            for (String part : path.split("/")) {
                if (part.isEmpty() || part.equals(".")) {
                    continue;
                }
                if (part.equals("..")) {
                    throw new RuntimeException("Invalid path: " + path);
                }
                normalized.append('/').append(part);
            }
        }
        return normalized.length() == 0 ? "/" : normalized.toString();
    }

    private static String child(String folderPath, String name) {
        return folderPath.equals("/") ? "/" + name : folderPath + "/" + name;
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private File fileOf(String normalizedPath) {
        return normalizedPath.equals("/") ? root : new File(root, normalizedPath.substring(1));
    }

    private void ensureRoot() {
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new RuntimeException("Cannot create the folder of " + serviceName + ": " + root);
        }
    }

    /**
     * Returns the file of an existing path, or throws "File not found".
     */
    private File existing(String normalizedPath) {
        ensureRoot();
        File file = fileOf(normalizedPath);
        if (!file.exists()) {
            throw new RuntimeException("File not found: " + normalizedPath);
        }
        return file;
    }

    /**
     * Returns the file for a path about to be created, after checking that it is not the root and
     * that its parent folder exists.
     */
    private File newEntry(String normalizedPath) {
        ensureRoot();
        if (normalizedPath.equals("/")) {
            throw new RuntimeException("Folder already exists: /");
        }
        String parentPath = parent(normalizedPath);
        if (!fileOf(parentPath).isDirectory()) {
            throw new RuntimeException("Folder not found: " + parentPath);
        }
        return fileOf(normalizedPath);
    }

    /**
     * Checks a move or copy from one path to another and returns the source file.
     */
    private File checkTransfer(String from, String to, String operation) {
        File source = existing(from);
        if (from.equals("/")) {
            throw new RuntimeException("Cannot " + operation + " the root folder");
        }
        File target = newEntry(to);
        if (target.exists()) {
            throw new RuntimeException("File already exists: " + to);
        }
        if (to.startsWith(from + "/")) {
            throw new RuntimeException("Cannot " + operation + " " + from + " into itself: " + to);
        }
        return source;
    }

    private static CloudMetaData metadata(String path, File file) {
        CloudMetaData metadata = new CloudMetaData();
        metadata.setPath(path);
        metadata.setFolder(file.isDirectory());
        metadata.setSize(file.isDirectory() ? 0 : file.length());
        long modified = file.lastModified();
        metadata.setModifiedAt(modified == 0 ? null : modified);
        return metadata;
    }

    /**
     * Copies a file or a folder with its content; a failed copy is removed before throwing.
     */
    private static void copyTree(File source, File target, String targetPath) {
        try {
            copyTreeOrFail(source, target);
        } catch (IOException e) {
            deleteTree(target);
            throw new RuntimeException("Cannot copy to " + targetPath
                    + " (" + e.getMessage() + ")", e);
        }
    }

    private static void copyTreeOrFail(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.mkdir()) {
                throw new IOException("cannot create folder " + target.getName());
            }
            File[] children = source.listFiles();
            if (children == null) {
                throw new IOException("cannot read folder " + source.getName());
            }
            for (File child : children) {
                copyTreeOrFail(child, new File(target, child.getName()));
            }
        } else {
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                copyStream(in, out);
            }
            target.setLastModified(source.lastModified());
        }
    }

    private static boolean deleteTree(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete() || !file.exists();
    }

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // The upload has already succeeded or failed; a failed close changes nothing.
        }
    }
}
