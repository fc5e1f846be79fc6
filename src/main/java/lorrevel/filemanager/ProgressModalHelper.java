/*
 * Drives a progress overlay in an activity: getListener hands a file operation a listener whose
 * calls feed onProgressStart, onProgressUpdate and onProgressEnd, and these post their view
 * changes to the UI thread. The cancel button only sets a flag, and the listener turns that flag
 * into a VirtualFileOperationCancelledException on the next progress report. Updates are throttled
 * by time, and a suffix marker on the info text chooses how the size line and the bar are shown.
 */
package lorrevel.filemanager;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import lorrevel.vfile.VirtualFileOperationCancelledException;
import lorrevel.vfile.VirtualFileOperationProgressListener;

public class ProgressModalHelper {

	private static final long UPDATE_PROGRESS_DELAY_MSEC = 250;

	/**
	 * Time of the last shown update; zero lets the next update pass the throttle.
	 */
	private long lastProgressTime = 0;

    private Activity activity;

    private TextView txtProgressInfo;
    private TextView txtProgressSize;
    private View modalView;
    private ProgressBar barProgress;
    private Button btnCancel;

    /**
     * Set by the cancel button and cleared by onProgressStart; the listener reads it through
     * isCancelled.
     */
    private boolean operationIsCancelled;

    public ProgressModalHelper(Activity activity) {
        this.activity = activity;
        txtProgressInfo = activity.findViewById(R.id.progress_info);
        txtProgressSize = activity.findViewById(R.id.progress_size);
        modalView = activity.findViewById(R.id.progress_modal);
        barProgress = activity.findViewById(R.id.progress_value);
        btnCancel = activity.findViewById(R.id.btnProgressCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationIsCancelled = true;
            }
        });
    }

	/**
	 * Info text last shown; the one-argument updateProgress reuses it, and onProgressUpdate
	 * compares against it to detect changed text.
	 */
	String lastInfo;

		public VirtualFileOperationProgressListener getListener(final String initialInfo) {

			lastInfo = initialInfo;

			return new VirtualFileOperationProgressListener() {
				@Override
				public void onStart() {
					onProgressStart(initialInfo);
				}

				@Override
				public void onEnd() {
					onProgressEnd();
				}

				@Override
				public boolean isCancelled() {
					return operationIsCancelled;
				}

				@Override
				public void updateProgress(long progress, long total) throws VirtualFileOperationCancelledException {
					// Checking before each report turns a button press into an exception thrown to
					// whoever calls updateProgress.
					if(isCancelled())
						throw new VirtualFileOperationCancelledException();
					onProgressUpdate(lastInfo, progress, total);
				}

				@Override
				public void updateProgress(String info, long progress, long total) throws VirtualFileOperationCancelledException {
					if(isCancelled())
						throw new VirtualFileOperationCancelledException();
					onProgressUpdate(info, progress, total);
				}
			};
		}

    public void onProgressStart(final String info) {
    	// Resetting the time and the flag lets a new operation start uncancelled and show its
    	// first update at once.
    	lastProgressTime = 0;
        operationIsCancelled = false;
        onProgressUpdate(info, 0, 0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtProgressInfo.setText(info);
                txtProgressSize.setText("");
                modalView.setVisibility(View.VISIBLE);
                btnCancel.requestFocus();
            }
        });
    }

	/**
	 * Latest non-null info, used in place of an update that passes null.
	 */
	private String newestInfo;

    public void onProgressUpdate(final String newInfoProvided, final long progress, final long total) {

    	long t = System.currentTimeMillis();

    	if(newInfoProvided != null)
    		newestInfo = newInfoProvided;

    	String newInfo = (newInfoProvided == null) ? newestInfo : newInfoProvided;

		// changed text is shown at once, repeated text at most every UPDATE_PROGRESS_DELAY_MSEC
		final boolean isChangedInfo = !newInfo.equals(lastInfo);
		final boolean shouldUpdateInfo = isChangedInfo || (t - lastProgressTime > UPDATE_PROGRESS_DELAY_MSEC);

		if(!shouldUpdateInfo)
			return;

		lastProgressTime = t;

    	lastInfo = newInfo;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	long reportProgress = progress;
            	long reportTotal = total;
            	String progressInfo = newInfo;
                String progressSize;
                // The suffix picks the size format, e.g. "Copying {count}" with 3 and 10 shows "3
                // of 10".
                if(progressInfo.endsWith("{count}")) {
                	progressInfo = progressInfo.replace("{count}", "");
					progressSize = progress +" of "+total;
                } else
				if(progressInfo.endsWith("{countonly}")) {
					progressInfo = progressInfo.replace("{countonly}", "");
					progressSize = String.valueOf(total);
					// With only a count there is no real total, so the bar shows the count against
					// a rounded-up bound from getNearestTotal.
					reportTotal = getNearestTotal(total);
					reportProgress = total;
					Log.d("xxx", "log "+total+" "+reportProgress+" "+reportTotal);
				} else
				if(progressInfo.endsWith("{nocount}")) {
                	progressInfo = progressInfo.replace("{nocount}", "");
                	progressSize = "";
                } else {
					String sProgress = FileManagerUtils.size2human(progress, true);
					String sTotal = FileManagerUtils.size2human(total, true);
					progressSize = sProgress +" of "+sTotal;
                }
                txtProgressSize.setText(progressSize);
                txtProgressInfo.setText(progressInfo.trim());
                // the bar holds ints, so sizes past 2 GB are counted in KB
                if (reportTotal > Integer.MAX_VALUE) {
                	// For example, a 3 GB total of 3221225472 bytes becomes 3145728, which fits in
                	// an int.
                	reportProgress /= 1024;
                	reportTotal /= 1024;
                }
                barProgress.setMax((int)reportTotal);
                barProgress.setProgress((int)reportProgress);
            }
        });
    }

	private long getNearestTotal(long count) {
		return getNextUnit(count, 10);
	}

	// rounds up to the next step of the leading digit, e.g. 42 -> 50, 420 -> 500
	private long getNextUnit(long count, int unit) {
		if(count < unit)
			return (count/ (unit /10) + 1) * (unit /10);
		return getNextUnit(count, unit *10);
	}

	public void onProgressEnd() {
        // Only hides the overlay; the cancel flag stays as it is until the next onProgressStart.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                modalView.setVisibility(View.GONE);
            }
        });
    }

}
