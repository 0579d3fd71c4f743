/*
 * Shows the progress of one store download in a progress bar, a percent label and a state icon,
 * and tells an optional listener when the download ends. Download callbacks from ProgressListener
 * post coded messages (201 total size, 202 bytes written, 203 finished, 204 failed) to
 * StoreProgressHandler, which runs them on the looper of the thread that built the listener.
 * bindViews can be called at any time: views are held weakly and the last percentage is kept, so
 * rebinding shows the current value. Progress messages are throttled so at most one waits in the
 * queue, and terminal callbacks drop any queued ones.
 */
package com.elvavo.elvavo.store.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.store.fragment.ui.BtnState;
import com.elvavo.elvavo.widget.MultiStateImageView;
import com.elvavo.store.ElvavoStoreDownloadError;

import java.lang.ref.WeakReference;

public class StorefrontProgressListener implements ProgressListener
{
	/**
	 * Callback for the code that owns the download; it is called from the handler thread after the
	 * bound views are updated or hidden.
	 */
	public interface ServerItemDownloadInterface
	{
		void onDownloadFinished();
		void onDownloadFailed(int errorCode);
	}

	private final static String logTag = StorefrontProgressListener.class.getSimpleName();

	/**
	 * Views are weak so this listener, which may outlive a screen, does not keep its views alive;
	 * each is null until bindViews runs.
	 */
	private WeakReference<ProgressBar> progressBar;
	private WeakReference<TextView> progressText;
	private WeakReference<MultiStateImageView> stateImageView;
	private ServerItemDownloadInterface downloadListener;
	/**
	 * Zero until message 201 has been handled, which makes computePercent return 0 before then.
	 */
	private volatile long totalSize = 0;
	/**
	 * Last computed percentage, 0 to 100, reused by bindViews when views are rebound.
	 */
	private int progress = 0;
	private StoreProgressHandler handler = new StoreProgressHandler(this);
	/**
	 * False while a 202 message is queued; updateProgress sets it back to true, so progress
	 * callbacks cannot flood the queue.
	 */
	private volatile boolean readyToUpdate = true;
	private long lastUpdateTime = 0;

	/**
	 * Static with a weak reference to the listener, so queued messages do not keep the listener
	 * alive; messages that arrive after it is collected are ignored.
	 */
	private static class StoreProgressHandler extends Handler
	{
		private final WeakReference<StorefrontProgressListener> listenerRef;

		StoreProgressHandler(StorefrontProgressListener listener)
		{
			listenerRef = new WeakReference<StorefrontProgressListener>(listener);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Log.d(StorefrontProgressListener.class.getCanonicalName(), "HandleMessage " + msg.what);
			StorefrontProgressListener listener = listenerRef.get();
			if (listener != null)
			{
				switch (msg.what)
				{
					case 201:
					{
						// The long was boxed in onStarted or onProgress; the field is cleared so
						// the recycled Message does not hold it.
						long value = (long) msg.obj;
						msg.obj = null;
						listener.setTotalSize(value);
						break;
					}
					case 202:
					{
						long percentage = (long) msg.obj;
						msg.obj = null;
						listener.updateProgress(percentage);
						break;
					}
					case 203:
					{
						listener.onTransferFinished();
						break;
					}
					case 204:
					{
						int errorCode = (int) msg.obj;
						msg.obj = null;
						listener.onTransferFailed(errorCode);
						break;
					}
				}
			}
		}
	}

	/**
	 * Shows both progress views and fills them with the stored percentage, so a view bound
	 * mid-download starts at the current value rather than at zero.
	 */
	public void bindViews(ProgressBar progressBar, TextView progressText, MultiStateImageView stateImageView)
	{
		Log.d(StorefrontProgressListener.logTag, "Binding progress Listener");
		this.progressBar = new WeakReference<ProgressBar>(progressBar);
		this.progressText = new WeakReference<TextView>(progressText);
		this.stateImageView = new WeakReference<MultiStateImageView>(stateImageView);

		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(100);
		progressBar.setProgress(progress);
		progressText.setVisibility(View.VISIBLE);
		progressText.setText(progress + "%");
	}

	public void setDownloadListener(ServerItemDownloadInterface listener)
	{
		downloadListener = listener;
	}

	@Override
	public void onStarted(String url, long size)
	{
		// Only posts the size; totalSize is written later on the handler thread before any
		// following 202 message is handled, because the queue keeps their order.
		Message message = Message.obtain();
		message.what = 201;
		message.obj = size;
		handler.sendMessage(message);
	}

	@Override
	public void onProgress(long bytesWritten)
	{
		//update progress with interval of 60 ms
		if ((readyToUpdate && System.currentTimeMillis() - lastUpdateTime > 60)
			|| bytesWritten == totalSize)
		{
			readyToUpdate = false;
			lastUpdateTime = System.currentTimeMillis();
			Message message = Message.obtain();
			message.what = 202;
			message.obj = bytesWritten;
			handler.sendMessage(message);
		}
	}

	@Override
	public void onFailed(int status, String response, String errorCode)
	{
		// Drops progress updates still queued so they cannot change the views after the finished
		// state.
		handler.removeMessages(202);
		// The store downloader ends an installed download here, so this is the finished message.
		Message msg = handler.obtainMessage(203);
		handler.sendMessage(msg);
	}

	@Override
	public void onError(int statusCode, String description)
	{
		// Queued progress is dropped first so it cannot run after the failed or finished state.
		handler.removeMessages(202);

		Enum<?> error = ElvavoStoreDownloadError.fromCode(statusCode);

		Log.e("Download error: " + error + " - code: " + statusCode);

		if (ElvavoStoreDownloadError.DownloadAlready == error)
		{
			//If already downloaded, handle it as finished
			handler.sendEmptyMessage(203);
		}
		else
		{
			Message message = Message.obtain();
			message.what = 204;
			message.obj = statusCode;
			handler.sendMessage(message);
		}
	}

	/**
	 * Example: totalSize 2000 and bytesWritten 500 give 25; bytesWritten 0 gives 1 so a started
	 * download shows a nonzero value; totalSize 0 gives 0, which avoids a division by zero.
	 */
	private int computePercent(long bytesWritten)
	{
		int percentage = 0;
		if (totalSize != 0)
		{
			percentage = (int) ((bytesWritten / (double) totalSize) * 100);
			if (bytesWritten == 0)
			{
				percentage = 1;
			}

			Log.d("progress", " " + String.valueOf(percentage));
		}
		return percentage;
	}

	private void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	private void updateProgress(long bytesWritten)
	{
		progress = computePercent(bytesWritten);

		// Views may have been collected or never bound; the percentage is still stored for a later
		// bindViews.
		ProgressBar progressBar = this.progressBar == null ? null : this.progressBar.get();
		TextView progressText = this.progressText == null ? null : this.progressText.get();

		if (progressBar != null && progressText != null)
		{
			progressBar.setProgress(progress);
			progressText.setText(progress + "%");
		}
		// Opens the throttle in onProgress again once this update has been applied.
		readyToUpdate = true;
	}

	/**
	 * Runs for both message 203 paths: onFailed and an error code meaning the item is already
	 * downloaded.
	 */
	private void onTransferFinished()
	{
		Log.d("transferFinished");
		if (downloadListener != null)
		{
			downloadListener.onDownloadFinished();
		}

		ProgressBar progressBar = this.progressBar == null ? null : this.progressBar.get();
		TextView progressText = this.progressText == null ? null : this.progressText.get();
		MultiStateImageView stateImageView = this.stateImageView == null ? null : this.stateImageView.get();

		if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
		if (progressText != null) progressText.setVisibility(View.INVISIBLE);
		if (stateImageView != null) stateImageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike the finished path, the state icon stays visible and returns to the idle state so the
	 * user can start again.
	 */
	private void onTransferFailed(int errorCode)
	{
		Log.e("transferFailed with code: " + errorCode);

		if (downloadListener != null)
		{
			downloadListener.onDownloadFailed(errorCode);
		}

		ProgressBar progressBar = this.progressBar == null ? null : this.progressBar.get();
		TextView progressText = this.progressText == null ? null : this.progressText.get();
		MultiStateImageView stateImageView = this.stateImageView == null ? null : this.stateImageView.get();

		if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
		if (progressText != null) progressText.setVisibility(View.INVISIBLE);
		if (stateImageView != null)
		{
			stateImageView.setVisibility(View.VISIBLE);
			stateImageView.setToState(BtnState.IsDoingNothing);
		}
	}
}
