/*
 * Stand-in for the lorrevel.vfile library (the maker's virtual file system, not served by any
 * registry): only the members this project calls, written from its callers.
 */
package lorrevel.vfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A file or folder of any storage: a type, which picks the handler that does the work, a container
 * (an archive path, a server id, or null) and a path that always starts with "/".
 */
public class VirtualFile implements Cloneable {

    /**
     * Handlers by type, kept in registration order: storage and parent lookups ask them in it.
     */
    private static final Map<String, VirtualFileHandler> handlers = new LinkedHashMap<>();
    private static int iconResourceIdDefault;

    private final String type;
    private final String container;
    private final String path;
    private String friendlyName;
    private VirtualFile parent;
    private boolean isDirectory;
    private boolean canRead;
    private boolean canWrite;
    private boolean isStorage;
    private boolean isParent;
    private long size;
    private long modified;
    private int iconResourceId;
    private String mountPoint;
    private String nativePath;

    private interface HandlerCall<T> {
        T call(VirtualFileHandler handler) throws IOException;
    }

    public VirtualFile(String type, String container, String path) {
        this.type = type;
        this.container = container;
        this.path = normalizePath(path);
    }

    /**
     * The entry called name inside parentFolder, on the same storage.
     */
    public VirtualFile(VirtualFile parentFolder, String name) {
        this(parentFolder.type, parentFolder.container,
                parentFolder.path.equals("/") ? "/" + name : parentFolder.path + "/" + name);
        parent = parentFolder;
    }

    /**
     * From a "type://path" url, such as "local:///sdcard".
     */
    public VirtualFile(String url) {
        this(url.substring(0, url.indexOf("://")), null, url.substring(url.indexOf("://") + 3));
    }

    private static String normalizePath(String path) {
        if (path == null || path.isEmpty())
            return "/";
        if (!path.startsWith("/"))
            path = "/" + path;
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    public static void addHandler(String type, VirtualFileHandler handler) {
        handlers.put(type, handler);
    }

    public static void setIconResourceIdDefault(int iconResourceId) {
        iconResourceIdDefault = iconResourceId;
    }

    /**
     * A storage folder at "/" of the given type.
     */
    public static VirtualFile buildRoot(String type, String friendlyName, int iconResourceId) {
        VirtualFile vf = new VirtualFile(type, null, "/");
        vf.setFriendlyName(friendlyName);
        vf.setIconResourceId(iconResourceId);
        vf.setIsDirectory(true);
        return vf;
    }

    public VirtualFileHandler getHandler() {
        return handlers.get(type);
    }

    public String getType() {
        return type;
    }

    public boolean isType(String type) {
        return this.type.equals(type);
    }

    public String getContainer() {
        return container;
    }

    public File getContainerFile() {
        return new File(container);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * One string per type, container and path.
     */
    public String getUrl() {
        return type + "://" + (container == null ? "" : container + "!") + path;
    }

    public String getExtension() {
        String name = getName();
        int p = name.lastIndexOf('.');
        return p < 0 ? "" : name.substring(p + 1);
    }

    public boolean hasExtension(String extension) {
        return getExtension().equalsIgnoreCase(extension);
    }

    /**
     * The path of a file with this name inside dstFolder.
     */
    public String buildPathWith(VirtualFile dstFolder) {
        return new VirtualFile(dstFolder, getName()).getPath();
    }

    /**
     * The path below the mount point of the drive the file lies on, else the path.
     */
    public String getRelativePath() {
        String mount = mountPoint;
        if (mount == null) {
            VirtualFile storage = getStorage();
            mount = storage == null ? null : storage.mountPoint;
        }
        if (mount == null || !(path + "/").startsWith(mount + "/"))
            return path;
        return normalizePath(path.substring(mount.length()));
    }

    public String getFriendlyName() {
        return friendlyName != null ? friendlyName : getName();
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public boolean canRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public void setIsStorage(boolean isStorage) {
        this.isStorage = isStorage;
    }

    /**
     * True only for the entry a panel lists first to go up one level.
     */
    public boolean isParent() {
        return isParent;
    }

    /**
     * A copy of this folder that stands for it as the parent entry of a listing.
     */
    public VirtualFile asParentEntry() {
        try {
            VirtualFile vf = (VirtualFile) clone();
            vf.isParent = true;
            return vf;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getIconResourceId() {
        return iconResourceId != 0 ? iconResourceId : iconResourceIdDefault;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public String getNativePath() {
        return nativePath;
    }

    public void setNativePath(String nativePath) {
        this.nativePath = nativePath;
    }

    public void setParent(VirtualFile parent) {
        this.parent = parent;
    }

    /**
     * The parent set, else the folder one level up, and at "/" the storage that holds this one
     * (null at the top).
     */
    public VirtualFile getParent() {
        if (parent != null)
            return parent;
        if (!path.equals("/")) {
            VirtualFile vf = new VirtualFile(type, container, path.substring(0, path.lastIndexOf('/')));
            vf.setIsDirectory(true);
            return vf;
        }
        return askHandlers(handler -> handler.getParentStorage(this));
    }

    /**
     * The first storage a handler knows this file on, asking its own handler first.
     */
    public VirtualFile getStorage() {
        return askHandlers(handler -> handler.getStorage(this));
    }

    /**
     * The first non-null answer, from this file's own handler first, then the others in
     * registration order.
     */
    private VirtualFile askHandlers(Function<VirtualFileHandler, VirtualFile> question) {
        VirtualFileHandler own = getHandler();
        VirtualFile result = own == null ? null : question.apply(own);
        for (VirtualFileHandler handler : handlers.values()) {
            if (result == null && handler != own)
                result = question.apply(handler);
        }
        return result;
    }

    /**
     * Runs a handler call; a handler's unchecked failure reaches the caller as an IOException.
     */
    private <T> T call(HandlerCall<T> handlerCall) throws IOException {
        VirtualFileHandler handler = getHandler();
        if (handler == null)
            throw new VirtualFileOperationNotSupportedException();
        try {
            return handlerCall.call(handler);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    public List<VirtualFile> list() throws IOException {
        return call(h -> h.list(this));
    }

    public boolean exists() throws IOException {
        return call(h -> h.exists(this));
    }

    public void mkdir() throws IOException {
        call(h -> { h.mkdir(this); return null; });
    }

    public void delete() throws IOException {
        if (!call(h -> h.delete(this)))
            throw new IOException("Cannot delete " + path);
    }

    public void renameTo(String newName) throws IOException {
        call(h -> { h.rename(this, newName); return null; });
    }

    public void stat() throws IOException {
        call(h -> { h.stat(this); return null; });
    }

    public long getTotalSpace() throws IOException {
        return call(h -> h.getTotalSpace(this));
    }

    /**
     * -1 when unknown.
     */
    public long getFreeSpace() {
        try {
            return call(h -> h.getFreeSpace(this));
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Copies or moves this file or folder into dstFolder: inside one storage that copies by itself,
     * through the source handler's get into a local folder, through the destination handler's put
     * from a local file, and folders entry by entry.
     */
    public void copyOrMove(VirtualFile dstFolder, VirtualFileOperationProgressListener listener, boolean move) throws IOException {
        VirtualFileHandler srcHandler = getHandler();
        VirtualFileHandler dstHandler = dstFolder.getHandler();
        if (srcHandler == dstHandler && srcHandler.supportsInnerCopy()) {
            call(h -> { h.copyOrMove(this, dstFolder, listener, move); return null; });
            return;
        }
        if (isDirectory) {
            VirtualFile newFolder = new VirtualFile(dstFolder, getName());
            if (!newFolder.exists())
                newFolder.mkdir();
            for (VirtualFile child : list()) {
                child.copyOrMove(newFolder, listener, false);
            }
        } else if (dstFolder.isType("local")) {
            call(h -> { h.get(this, dstFolder, listener); return null; });
        } else if (isType("local")) {
            dstFolder.call(h -> { h.put(this, dstFolder, listener); return null; });
        } else {
            throw new VirtualFileOperationNotSupportedException();
        }
        if (move)
            delete();
    }

    /**
     * The size of a file, or the total size and number of everything below a folder, reporting the
     * running count.
     */
    public VirtualFileInfo getInfo(VirtualFileOperationProgressListener listener) throws IOException {
        VirtualFileInfo info = new VirtualFileInfo();
        if (!isDirectory) {
            info.size = Math.max(size, 0);
            info.elements = 1;
            return info;
        }
        List<VirtualFile> tree = null;
        try {
            tree = call(h -> h.listTree(this));
        } catch (VirtualFileOperationNotSupportedException e) {
            // counted folder by folder below
        }
        if (tree == null) {
            tree = new ArrayList<>();
            addTree(this, tree);
        }
        String prefix = path.equals("/") ? "/" : path + "/";
        for (VirtualFile vf : tree) {
            if (!vf.path.startsWith(prefix))
                continue;
            info.elements++;
            if (!vf.isDirectory && vf.size > 0)
                info.size += vf.size;
            if (listener != null)
                listener.updateProgress("Counting files and folders {countonly}", info.elements, info.elements);
        }
        return info;
    }

    private static void addTree(VirtualFile folder, List<VirtualFile> tree) throws IOException {
        for (VirtualFile vf : folder.list()) {
            tree.add(vf);
            if (vf.isDirectory)
                addTree(vf, tree);
        }
    }
}
