/*
 * Runs a request off the caller's thread and hands its outcome to a callback. execute wraps
 * performRequest in a FutureTask that is submitted to the scheduler; the result, or an
 * InteractorException, is then posted back through scheduler.execute to onSuccess or onError.
 * Subclasses supply performRequest and createError, and createError is used only when the
 * submission itself fails.
 */
package com.elvavo.connect;

import android.content.Context;

import com.elvavo.Log;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.utils.ElvavoScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * base class to interact with Elvavo service; results are delivered through the scheduler.
 *
 */
public abstract class ElvavoConnectInteractor<Params, Result, Error extends ElvavoConnectInteractor.InteractorException> {
	private static final String TAG = ElvavoConnectInteractor.class.getSimpleName();
	/**
	 * Read from the configuration in the constructor, so the configuration passed in must be
	 * non-null.
	 */
	protected Context context;
	protected ElvavoConnectConfiguration configuration;
	private ElvavoScheduler scheduler;
	
	protected abstract Result performRequest(Params params) throws Error;
	
	protected abstract Error createError(int errorCode, String message, Exception cause);
	
	public ElvavoConnectInteractor(ElvavoScheduler scheduler, ElvavoConnectConfiguration configuration) {
		this.scheduler = scheduler;
		this.configuration = configuration;
		this.context = configuration.getContext();
	}
	
	/**
	 * The returned future yields the result, or null after any failure, and it completes only when
	 * the scheduler runs the task.
	 */
	public Future<Result> execute(final Params params, final Callback<Result, Error> callback) {
		final Callable<Result> callable = new Callable<Result>() {
			
			@Override
			public Result call() {
				try {
					final Result result = performRequest(params);
					
					scheduler.execute(new Runnable() {
						
						@Override
						public void run() {
							callback.onSuccess(result);
						}
					});
					return result;
				} catch (final InteractorException exception) {
					scheduler.execute(new Runnable() {
						
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							callback.onError((Error) exception);
						}
					});
				}catch(Exception e){
				    // Any other exception is only logged, so neither callback method runs for it.
				    Log.error(TAG, "execute request error ", e);
				}
				return null;
			}
		};
		
		final FutureTask<Result> task = new FutureTask<Result>(callable);
		try {
			// This wrapper returns null; callers read the result from the returned task, not from
			// this submission.
			scheduler.submitCallable(new Callable<Result>() {
				@Override
				public Result call() {
					task.run();
					return null;
				}
			});
		}
		catch (final Exception e) {
			// If submission throws, the error reaches onError with code -1 through createError.
			scheduler.execute(new Runnable() {
				@Override
				public void run() {
					callback.onError(createError(-1, "failed to execute rqeuest.", e));
				}
			});
		}
		return task;
	}
	
	public interface Callback<Result, Error extends InteractorException> {
		void onSuccess(Result result);
		
		void onError(Error error);
	}
	
	public static class InteractorException extends Exception {
		private static final long serialVersionUID = 8530500369186961408L;
		
		public InteractorException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
