/*
 * Gives the handlers of storage folders one shared behaviour: subclasses only supply the listing.
 * Every operation that reads content below a storage or changes it throws
 * VirtualFileOperationNotSupportedException, stat does nothing, and inner copies are not
 * supported.
 */
package lorrevel.filemanager.storage.roots;

import java.io.IOException;
import java.util.List;

import lorrevel.vfile.VirtualFile;
import lorrevel.vfile.VirtualFileHandler;
import lorrevel.vfile.VirtualFileOperationNotSupportedException;
import lorrevel.vfile.VirtualFileOperationProgressListener;

/**
 * Base of the handlers whose folders hold storages: they are listed, but nothing can be written
 * into them, so every write throws VirtualFileOperationNotSupportedException.
 */
public abstract class StorageHandler implements VirtualFileHandler {

	@Override
	public abstract List<VirtualFile> list(VirtualFile path) throws IOException;

	@Override
	public List<VirtualFile> listTree(VirtualFile path) throws IOException {
		// A tree listing is refused too, so a recursive copy or delete cannot start from a storage
		// folder.
		throw new VirtualFileOperationNotSupportedException();
	}

	@Override
	public void get(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
		throw new VirtualFileOperationNotSupportedException();
	}

	@Override
	public void put(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener) throws IOException {
		throw new VirtualFileOperationNotSupportedException();
	}

	@Override
	public void mkdir(VirtualFile path) throws IOException {
		throw new VirtualFileOperationNotSupportedException();
	}

	@Override
	public boolean delete(VirtualFile path) throws IOException {
		throw new VirtualFileOperationNotSupportedException();
	}

	@Override
	public boolean exists(VirtualFile path) throws IOException {
		// Even a lookup throws instead of answering false, so callers must not ask for existence
		// here.
		throw new VirtualFileOperationNotSupportedException();
	}

	@Override
	public void rename(VirtualFile path, String newName) throws IOException {
		throw new VirtualFileOperationNotSupportedException();
	}

	@Override
	public void copyOrMove(VirtualFile srcFile, VirtualFile dstFolder, VirtualFileOperationProgressListener progressListener, boolean move) throws IOException {
		throw new VirtualFileOperationNotSupportedException();
	}

	/**
	 * Storages carry their attributes from the listing, so there is nothing to read.
	 */
	@Override
	public void stat(VirtualFile path) throws IOException {
	}

	@Override
	public boolean supportsInnerCopy() {
		// False tells callers that copies cannot stay inside this handler.
		return false;
	}

	@Override
	public boolean hasElements() {
		return true;
	}
}
