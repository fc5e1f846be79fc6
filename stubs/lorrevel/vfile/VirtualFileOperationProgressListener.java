/*
 * Stand-in for the lorrevel.vfile library (the maker's virtual file system, not served by any
 * registry): only the members this project calls, written from its callers.
 */
package lorrevel.vfile;

/**
 * Receives the progress of a long operation. The update calls throw once the user has cancelled.
 */
public interface VirtualFileOperationProgressListener {

    void onStart();

    void onEnd();

    boolean isCancelled();

    void updateProgress(long progress, long total) throws VirtualFileOperationCancelledException;

    /**
     * A null info keeps the text shown last.
     */
    void updateProgress(String info, long progress, long total) throws VirtualFileOperationCancelledException;
}
