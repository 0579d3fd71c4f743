/*
 * Wraps a failure callback as a Runnable, so any executor can deliver the conference exception to
 * a result listener.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.internal.M800ConferenceException;

public class InteractorFailureTask implements Runnable {

    private M800ConferenceException exception;
    private InteractorResultListener<?> resultListener;

    public InteractorFailureTask(M800ConferenceException exception,
            InteractorResultListener<?> resultListener) {

        this.exception = exception;
        this.resultListener = resultListener;
    }

    @Override
    public void run() {
        // A null listener turns the task into a no-op, so the failure is dropped without error.
        if (resultListener != null) {
            resultListener.onFailure(exception);
        }
    }
}
