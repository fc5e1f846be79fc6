/*
 * Stand-in for the lorrevel.vfile library (the maker's virtual file system, not served by any
 * registry): only the members this project calls, written from its callers.
 */
package lorrevel.vfile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the bytes read so far to the listener, which throws once the user has cancelled.
 */
public class ProgressableInputStream extends FilterInputStream {
    private final VirtualFileOperationProgressListener listener;
    private final long total;
    private long progress = 0;

    public ProgressableInputStream(InputStream in, VirtualFileOperationProgressListener listener, long total) {
        super(in);
        this.listener = listener;
        this.total = total;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
            report(1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        if (n > 0)
            report(n);
        return n;
    }

    private void report(int n) throws IOException {
        progress += n;
        if (listener != null)
            listener.updateProgress(progress, total);
    }
}
