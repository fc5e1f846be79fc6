package lorrevel.filemanager;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import lorrevel.vfile.VirtualFileOperationProgressListener;

/**
 * Helpers shared by the panels, the operations and the file handlers.
 */
public class FileManagerUtils {

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    /**
     * Runs onBackground on a worker thread, then onUIThread on the UI thread.
     */
    public static void runOnBackground(final Activity activity, final ThreadedBackgroundTask task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.onBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        task.onUIThread();
                    }
                });
            }
        }).start();
    }

    /**
     * 1536 gives "1.5 KB" with decimals and "2 KB" without.
     */
    public static String size2human(long bytes, boolean withDecimals) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0)
            return bytes + " " + UNITS[0];
        return String.format(Locale.US, withDecimals ? "%.1f %s" : "%.0f %s", size, UNITS[unit]);
    }

    /**
     * Copies in to out, reporting the bytes copied with the given info (null keeps the text shown),
     * so a cancel stops the copy, and closes both streams.
     */
    public static void copyFile(String info, InputStream in, OutputStream out,
            VirtualFileOperationProgressListener listener, long size) throws IOException {
        try {
            byte[] buffer = new byte[65536];
            long copied = 0;
            if (listener != null)
                listener.updateProgress(info, 0, size);
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                if (listener != null)
                    listener.updateProgress(info, copied, size);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
