/*
 * Defines the callback pair through which an interactor reports a typed result or a conference
 * exception.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.internal.M800ConferenceException;

public interface InteractorResultListener<Result> {

    void onSuccess(Result result);

    void onFailure(M800ConferenceException exception);

}
