/*
 * Stand-in for CloudRail's SDK class com.cloudrail.si.types.CloudMetaData. The cloud storage of
 * this stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si.types;

/**
 * Describes one file or folder of a cloud storage: its full path ("/dir/name"), whether
 * it is a folder, its size in bytes (0 for folders) and its modification time in milliseconds,
 * which is null when the service does not know it.
 */
public class CloudMetaData {

    private String path;
    private boolean folder;
    private long size;
    private Long modifiedAt;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
}
