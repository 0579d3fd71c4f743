/*
 * Wraps a success callback as a Runnable, so any executor can deliver a result to a listener.
 */
package com.m800.sdk.conference.internal.usecase;

public class InteractorSuccessTask<Result> implements Runnable {

    private Result result;
    private InteractorResultListener<Result> resultListener;

    public InteractorSuccessTask(Result result,
            InteractorResultListener<Result> resultListener) {

        this.result = result;
        this.resultListener = resultListener;
    }

    @Override
    public void run() {
        // A null listener makes this a no-op, and the result is discarded.
        if (resultListener != null) {
            resultListener.onSuccess(result);
        }
    }
}
