/*
 * Stand-in for CloudRail's SDK interface com.cloudrail.si.interfaces.CloudStorage. The cloud
 * storage of this stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si.interfaces;

import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.InputStream;
import java.util.List;

/**
 * A cloud storage service. Paths are absolute, such as "/dir/name", and "/" is the root folder.
 * Failures are RuntimeExceptions with a readable message, such as "File not found: /a/b". Every
 * storage call signs in first when the service has no token yet, so calls must be made on a
 * background thread.
 */
public interface CloudStorage {

    /**
     * Lists the direct children of a folder.
     */
    List<CloudMetaData> getChildren(String folderPath);

    CloudMetaData getMetadata(String path);

    /**
     * Opens the content of a file. The caller closes the stream.
     */
    InputStream download(String filePath);

    /**
     * Stores the content of stream as filePath, whose parent folder must exist. An existing file
     * is replaced only when overwrite is true. The stream is read to its end and closed.
     */
    void upload(String filePath, InputStream stream, long size, boolean overwrite);

    /**
     * Moves a file or a whole folder to destinationPath, which must not exist yet.
     */
    void move(String sourcePath, String destinationPath);

    /**
     * Copies a file or a whole folder to destinationPath, which must not exist yet.
     */
    void copy(String sourcePath, String destinationPath);

    void createFolder(String folderPath);

    /**
     * Deletes a file, or a folder with all its content.
     */
    void delete(String path);

    SpaceAllocation getAllocation();

    /**
     * Returns the sign-in state, so that loadAsString can restore it on a later start.
     */
    String saveAsString();

    void loadAsString(String savedState);
}
