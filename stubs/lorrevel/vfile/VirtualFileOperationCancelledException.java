/*
 * Stand-in for the lorrevel.vfile library (the maker's virtual file system, not served by any
 * registry): only the members this project calls, written from its callers.
 */
package lorrevel.vfile;

import java.io.IOException;

public class VirtualFileOperationCancelledException extends IOException {

    public VirtualFileOperationCancelledException() {
        super("Operation cancelled");
    }
}
