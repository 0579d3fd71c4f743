/*
 * Merges the manager's and the use-case interactors' dependency interfaces into one type for a
 * single provider to implement.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public interface ConferenceDependenciesProvider
        extends M800ConferenceManagerImpl.DependenciesProvider, InteractorDependenciesProvider {
}
