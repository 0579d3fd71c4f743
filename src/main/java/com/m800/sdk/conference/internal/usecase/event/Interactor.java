/*
 * execute takes a parameter and a result listener and returns a Future of the result.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.usecase.InteractorResultListener;

import java.util.concurrent.Future;

public interface Interactor<Param, Result> {
    Future<Result> execute(Param param, InteractorResultListener<Result> listener);
}
