/*
 * Presents the entries of a RAR archive as VirtualFile objects, using the junrar library. Each
 * operation opens the container file again as a new Archive, reads its file headers, and closes
 * the archive before returning, so no archive state is kept between calls. Entry names pass
 * through normalizeFileName before they are compared with VirtualFile paths. The get method first
 * calls stat to learn the size used for progress. It then checks that the destination stays inside
 * the target folder and streams the matching entry to disk.
 */
package lorrevel.filemanager.storage.handlers;

import android.content.Context;
import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lorrevel.filemanager.FileManagerUtils;
import lorrevel.filemanager.R;
import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class RarFileHandler extends CompressedFileHandler {

    public static final String ROOT_RAR = "rar";
    private static final String LOGTAG = RarFileHandler.class.getSimpleName();
    /**
     * Used only to look up the localized error messages that get and stat throw.
     */
    private Context context;


    public RarFileHandler(Context context) {
        this.context = context;
    }

    @Override
    public List<VirtualFile> list(VirtualFile virtualFile) throws IOException {
        return listTree(virtualFile, false);
    }

    @Override
    public List<VirtualFile> listTree(VirtualFile virtualFile) throws IOException {
        return listTree(virtualFile, true);
    }

    /**
     * When recursive is false, only entries accepted by isChild for the given file are kept; when
     * true, every entry in the archive is returned whatever its depth.
     */
    public List<VirtualFile> listTree(VirtualFile virtualFile, boolean recursive) throws IOException {
        List<VirtualFile> virtualFiles = new ArrayList<VirtualFile>();

        List<FileHeader> fileHeaders = getFileList(virtualFile);
        for (FileHeader file : fileHeaders) {
            String path = normalizeFileName(file.getFileNameString());

            // The name is normalized first so that the isChild test and the stored path use the
            // same form as the paths the other methods compare against.
            if (!recursive && !isChild(virtualFile,path)) continue;

            VirtualFile vf = createInnerFile(virtualFile,
                    path,
                    file.isDirectory(),
                    file.getFullUnpackSize(),
                    file.getMTime().getTime());
            virtualFiles.add(vf);
        }
        return virtualFiles;
    }

    @Override
    public void stat(VirtualFile virtualFile) throws IOException {
        FileHeader fileHeader = getFileHeader(virtualFile);
        // getFileHeader returns null when no normalized entry name equals the path; that case
        // becomes an IOException with the {path} and {src} placeholders filled in.
        if (fileHeader == null)
            throw new IOException(context.getString(R.string.file_handler_rar_path_not_found)
                    .replace("{path}", virtualFile.getPath())
                    .replace("{src}", virtualFile.getUrl()));
        stat(virtualFile, fileHeader);
    }

    private void stat(VirtualFile virtualFile,
                      FileHeader fileHeader) {
        virtualFile.setIsDirectory(fileHeader.isDirectory());
        // Size is set only for files; a directory keeps whatever size the VirtualFile already
        // held.
        if (!virtualFile.isDirectory()) {
            virtualFile.setSize(fileHeader.getFullUnpackSize());
        }
        virtualFile.setModified(fileHeader.getMTime().getTime());
    }

    /**
     * The headers are returned after the archive has been closed in finally, and every caller in
     * this class reads only header fields from them. A RarException is wrapped so callers deal
     * with a single exception type.
     */
    private List<FileHeader> getFileList(VirtualFile virtualFile) throws IOException {
        Archive archive = null;
        try {
            archive = getArchive(virtualFile);
            return archive.getFileHeaders();
        } catch (RarException e) {
            throw new IOException("RAR error", e);
        } finally {
            if (archive != null) archive.close();
        }
    }

    private Archive getArchive(VirtualFile virtualFile) throws RarException, IOException {
        File container = virtualFile.getContainerFile();
        return new Archive(container);
    }

    @Override
    public long getTotalSpace(VirtualFile virtualFile) {
        // Reports the length of the archive's volume, not the sum of unpacked sizes; any failure
        // to open or read the archive yields 0 instead of an exception.
        try {
            Archive archive = null;
            try {
                archive = getArchive(virtualFile);
                return archive.getVolume().getLength();
            } finally {
                if (archive != null) archive.close();
            }
        } catch (IOException | RarException e) {
            return 0;
        }
    }

    @Override
    public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
        // stat throws when the entry is absent, so a missing source fails here before any
        // destination file is created.
        stat(srcFile); // load file information
        long size = srcFile.getSize();

        String dstPath = srcFile.buildPathWith(dstFolder);
        String srcPath = srcFile.getPath();
        Log.d(LOGTAG,"get "+srcPath+"on "+dstPath);
        // Runs before the output stream is opened, so a destination that resolves outside
        // dstFolder never gets a file written.
        checkInsideFolder(dstPath, dstFolder);

        Archive archive = null;
        try {
            archive = getArchive(srcFile);
            // The archive is opened again here, separately from the one stat used; headers are
            // scanned in order and the first whose normalized name equals srcPath is extracted.
            List<FileHeader> fileHeaders = archive.getFileHeaders();
            for (FileHeader fileHeader : fileHeaders) {

                String fileName = normalizeFileName(fileHeader.getFileNameString());
                if (fileName.equals(srcPath)) {
                    InputStream is = archive.getInputStream(fileHeader);
                    OutputStream os = new FileOutputStream(new File(dstPath));
                    // The size from stat is passed for progress reporting.
                    FileManagerUtils.copyFile(null,is,os, progressListener, size);
                    return;
                }
            }
            String msg = context.getString(R.string.file_handler_rar_path_not_found)
                    .replace("{path}", srcPath)
                    .replace("{src}", srcFile.getUrl());
            throw new IOException(msg);
        } catch (RarException e) {
            File f = new File(dstPath);
            f.delete();
            String msg = context.getString(R.string.file_handler_rar_failed);
            throw new IOException(msg, e);
        } finally {
            if (archive != null) archive.close();
        }
    }

    @Override
    public boolean exists(VirtualFile virtualFile) throws IOException {
        return getFileHeader(virtualFile) != null;
    }

    /**
     * Linear scan using exact string equality, so with duplicate names the first header wins; each
     * call reopens the archive through getFileList.
     */
    public FileHeader getFileHeader(VirtualFile virtualFile) throws IOException {
        List<FileHeader> fileList = getFileList(virtualFile);
        String path = virtualFile.getPath();
        for (FileHeader file : fileList) {
            String fileName = normalizeFileName(file.getFileNameString());
            if (path.equals(fileName)) return file;
        }
        return null;
    }

    @Override
    protected String getRootType() {
        return ROOT_RAR;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The base gets a trailing separator so that,
     * for example, base /sdcard/out does not accept /sdcard/outside/a. A dstPath of
     * /sdcard/out/../x becomes /sdcard/x, which fails the prefix test and throws. A target equal
     * to the base itself also fails, because it lacks the trailing separator.
     */
    private static void checkInsideFolder(String dstPath, VirtualFile dstFolder) throws IOException {
        String base = new File(dstFolder.getPath()).getCanonicalPath();
        String target = new File(dstPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("Destination outside of folder: " + dstPath);
        }
    }
}
