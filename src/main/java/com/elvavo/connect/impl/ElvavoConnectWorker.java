/*
 * Runs queued resend tasks on one background runner while a channel is connected. start records
 * the channel, resets both providers' delays, clears the queue and refills it from the store and
 * message providers, then submits the runner unless one is still active. The runner waits two
 * seconds, then takes tasks one at a time, runs each only while the current channel reports
 * connected, and pauses 100 ms between tasks. keepRunning updates mWorkerActive under the same
 * lock as start, so a runner that stops on disconnect lets the next start submit a new one.
 */
package com.elvavo.connect.impl;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.connect.task.ElvavoChannelTask;
import com.elvavo.connect.task.ElvavoMessageTaskProvider;
import com.elvavo.connect.task.ElvavoStoreTaskProvider;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Simple worker service to process internal background actions submitted by
 * SDK
 * 
 */
public class ElvavoConnectWorker {
	/**
	 * Created eagerly with the class, so getInstance needs no locking.
	 */
	private static final ElvavoConnectWorker INSTANCE = new ElvavoConnectWorker();
	protected final LinkedBlockingQueue<ElvavoChannelTask> mPendingTasks = new LinkedBlockingQueue<ElvavoChannelTask>();
	/**
	 * Volatile because start writes it under the lock while the runner thread reads it without the
	 * lock.
	 */
	private volatile ElvavoChannel mElvavoChannel = null;
	private Future<?> mWorkerFuture = null;
	private boolean mWorkerActive = false;

	private ElvavoConnectWorker() {
	}

	public static ElvavoConnectWorker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(final ElvavoChannel elvavoChannel) {
		final ElvavoChannel oldElvavoChannel = mElvavoChannel;

		if (oldElvavoChannel != null) {
			// Channels are matched by hashCode; an equal hash keeps the existing reference and
			// only logs.
			if (oldElvavoChannel.hashCode() == elvavoChannel.hashCode()) {
				Log.i("XMPP connection ready set to this handler");
			} else {
				Log.i("Replace the existing XMPP connection for handler");
				mElvavoChannel = elvavoChannel;
			}
		} else {
			Log.i("Initialize XMPP connection for handler.");
			mElvavoChannel = elvavoChannel;
		}

		resetAllProviderDelay();

		// Clearing first means each start rebuilds the queue from the providers alone.
		mPendingTasks.clear();
		loadPendingTasks();
		final Future<?> currentHandlerFuture = mWorkerFuture;

		// A new runner is submitted when none is marked active, none was ever submitted, or the
		// last one has finished.
		if (!mWorkerActive || currentHandlerFuture == null || currentHandlerFuture.isDone()) {
			mWorkerActive = true;
			mWorkerFuture = ElvavoServiceExecutor.submit(mWorkerRunner);
		}
	}

	private final Runnable mWorkerRunner = new Runnable() {

		@Override
		public void run() {
			try {
				// Short delay before processing starts
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("Interrupted before started", e);
				return;
			}

			ElvavoConnectWorker.this.run();
		}
	};

	private void run() {
		try {
			ElvavoChannelTask task = null;

			while (keepRunning()) {
				// Wait for the next task
				task = mPendingTasks.poll(Integer.MAX_VALUE, TimeUnit.DAYS);

				// Verify whether XMPP is still connected after getting
				// the task from the pool.
				final ElvavoChannel channel = mElvavoChannel;

				// Re-enqueue the task taken just now if XMPP is disconnected
				if (channel == null || !channel.isConnected()) {
					// The task is put back for later; the loop then re-checks keepRunning, which
					// sees the same disconnected state and ends the loop unless the channel
					// recovered in between.
					mPendingTasks.put(task);
					continue;
				}

				task.run();

				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Log.e("ElvavoConnect Handler interrupted. " + e.getMessage());
		} catch (Exception e) {
			Log.e("ElvavoConnect Handler, caught exception: " + e.toString());
		}

		Log.d("ElvavoConnect Handler stopped.");
	}

	private synchronized boolean keepRunning() {
		final ElvavoChannel channel = mElvavoChannel;
		// Recording the result here lets start see that the runner has stopped after a disconnect.
		mWorkerActive = channel != null && channel.isConnected();
		return mWorkerActive;
	}

	public synchronized void loadPendingTasks() {
		ElvavoStoreTaskProvider.getInstance().loadResendTasks(mPendingTasks);
		ElvavoMessageTaskProvider.getInstance().loadResendTasks(mPendingTasks);
	}

	public void resetAllProviderDelay() {
		Log.d("resetAllProviderDelay");
		ElvavoStoreTaskProvider.getInstance().resetDelay();
		ElvavoMessageTaskProvider.getInstance().resetDelay();
	}

	public int getNumberOfPendingTask() {
		return mPendingTasks.size();
	}
}
