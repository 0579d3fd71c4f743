package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.factory.ConferenceExceptionFactory;
import com.m800.sdk.conference.internal.usecase.event.Interactor;
import com.m800.sdk.conference.internal.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Future;

/**
 * Base for the conference use cases. perform runs on the interactor's executor; its result or
 * failure is handed to the listener on the provider's main-thread executor. The one-argument
 * constructor uses the provider's thread pool, so perform may block.
 */
public abstract class ConferenceInteractor<Param, Result> implements Interactor<Param, Result> {

    private final String tag = getClass().getSimpleName();

    protected final Logger logger;
    protected final ConferenceExceptionFactory exceptionFactory;
    private final Executor executor;
    private final Executor resultExecutor;

    public ConferenceInteractor(InteractorDependenciesProvider provider) {
        this(provider.getExecutorService(), provider);
    }

    public ConferenceInteractor(Executor executor, InteractorDependenciesProvider provider) {
        this.executor = executor;
        this.resultExecutor = provider.getExecutor();
        this.logger = provider.getLogger();
        this.exceptionFactory = provider.getConferenceExceptionFactory();
    }

    @Override
    public Future<Result> execute(final Param param, final InteractorResultListener<Result> listener) {
        FutureTask<Result> task = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                try {
                    Result result = perform(param);
                    resultExecutor.execute(new InteractorSuccessTask<Result>(result, listener));
                    return result;
                } catch (M800ConferenceException e) {
                    logger.logException(tag, e);
                    resultExecutor.execute(new InteractorFailureTask(e, listener));
                    throw e;
                }
            }
        });
        executor.execute(task);
        return task;
    }

    protected abstract Result perform(Param param) throws M800ConferenceException;

    /**
     * Reports an error that does not fail the use case; it is logged only.
     */
    protected void logError(String tag, int code, int messageRes) {
        logger.logWithException(tag, "error " + code, exceptionFactory.createException(code, messageRes));
    }
}
