/*
 * Base class for interactors that react to conference events. perform overrides the
 * ConferenceInteractor hook and passes the event unchanged to handleEvent, which each subclass
 * implements. The two-argument constructor lets a subclass pick its executor; the one-argument
 * form uses the provider's general event executor.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.usecase.ConferenceInteractor;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

import java.util.concurrent.Executor;

public abstract class EventInteractor<Param extends ConferenceEvent, Result> extends ConferenceInteractor<Param, Result> {
    public EventInteractor(Executor executor, InteractorDependenciesProvider provider) {
        super(executor, provider);
    }

    public EventInteractor(InteractorDependenciesProvider provider) {
        super(provider.getEventExecutor(), provider);
    }

    @Override
    protected Result perform(Param event) throws M800ConferenceException {
        return handleEvent(event);
    }

    /**
     * Subclasses with a Void result return null; a thrown M800ConferenceException leaves perform
     * unchanged.
     */
    protected abstract Result handleEvent(Param event) throws M800ConferenceException;
}
