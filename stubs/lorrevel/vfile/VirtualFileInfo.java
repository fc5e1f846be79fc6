/*
 * Stand-in for the lorrevel.vfile library (the maker's virtual file system, not served by any
 * registry): only the members this project calls, written from its callers.
 */
package lorrevel.vfile;

/**
 * Total size in bytes and number of files and folders of a file or of everything below a folder.
 */
public class VirtualFileInfo {
    public long size;
    public long elements;
}
