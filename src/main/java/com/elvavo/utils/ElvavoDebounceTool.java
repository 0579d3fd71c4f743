/*
 * Debounces events handed to an Operation. push() runs the operation at once on the service
 * executor when execAsap is set and at least mThreshold ms have passed since the last run.
 * Otherwise it keeps only the newest event and schedules at most one delayed run, mThreshold ms
 * later, that processes whatever event is latest when it fires. pushNow() skips all of this and
 * processes on the caller's thread. mLatestEvent, mLastExecuted and mTimerWorking are shared
 * between callers and executor runnables.
 */
package com.elvavo.utils;

import com.google.common.base.Preconditions;
import com.elvavo.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ElvavoDebounceTool<T> {
    private long mThreshold = 0;
    private boolean mExecAsap = true;
    private T mLatestEvent = null;
    private long mLastExecuted = 0;
    private Operation<T> mOperation = null;
    private AtomicBoolean mTimerWorking = new AtomicBoolean(false);

    public ElvavoDebounceTool(long threshold, boolean execAsap, Operation<T> operation) {
        mThreshold = threshold;
        mExecAsap = execAsap;
        mLatestEvent = null;
        mOperation = operation;
    }

    public synchronized void push(final T newEvent) {
        Preconditions.checkNotNull(newEvent, "Cannot push null event");
        final long now = System.currentTimeMillis();

        // Example: threshold 500, last run stamped at 1000; a push at 1400 sees 400 < 500 and is
        // delayed, while a push at 1600 runs now. mLastExecuted starts at 0, so the first push
        // runs at once; with execAsap false every push is delayed.
        if (mExecAsap && now - mLastExecuted >= mThreshold) {
            processNow(newEvent);
            mTimerWorking.set(false);
        } else {
            // Delay exec and keep only the latest event
            if (mLatestEvent != null) {
                Log.d("LatestEvent - " + mLatestEvent + " will be replaced by " + newEvent);
            }
            mLatestEvent = newEvent;
            processDelayed();
        }
    }

    public synchronized void pushNow(final T newEvent) {
        Preconditions.checkNotNull(newEvent, "Cannot push null event");
        // Runs synchronously on the caller's thread, ignores the threshold and leaves
        // mLastExecuted and any pending latest event unchanged.
        mOperation.process(newEvent);
    }

    private void processNow(final T newEvent) {
        // With no operation the event is dropped and mLatestEvent is left as it was.
        if (mOperation != null) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    mOperation.process(newEvent);
                    // The timestamp is taken when the executor finishes the operation, not when
                    // the run was posted.
                    mLastExecuted = System.currentTimeMillis();
                }
            });
            mLatestEvent = null;
        }
    }

    private void processDelayed() {
        // Only one timer is pending at a time; later pushes just replace mLatestEvent, and the
        // pending run picks up the newest one.
        if (!mTimerWorking.get()) {
            boolean result = ElvavoServiceExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final T event;
                    // Reads and clears under the same lock push() holds, so a concurrent push is
                    // either taken by this run or sees the flag cleared and schedules a new timer.
                    synchronized (ElvavoDebounceTool.this) {
                        event = mLatestEvent;
                        mLatestEvent = null;
                        mTimerWorking.set(false);
                    }
                    if (event != null) {
                        mOperation.process(event);
                    }

                    mLastExecuted = System.currentTimeMillis();
                }
            }, mThreshold);

            // The flag is set only if posting succeeded, so after a failed post the next push
            // tries to schedule again.
            if (result) {
                mTimerWorking.set(true);
            }
        }
    }

    public T getLatestEvent() {
        return mLatestEvent;
    }

    public interface Operation<T> {
        public void process(T event);
    }
}
