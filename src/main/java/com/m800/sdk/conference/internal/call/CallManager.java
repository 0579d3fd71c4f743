/*
 * The conference layer uses this class to drive the shared call engine through a Helper. It reads
 * the engine configuration and starts or releases the engine on the main thread, waiting up to ten
 * seconds for the start to be confirmed. It also registers itself as the engine user, so the
 * engine can ask whether any conference session is ready or talking. Most queries check the
 * Helper's initialized state first and return false or null until the engine manager is set up.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.M800SDKCallInternalAccessor;
import com.m800.sdk.call.internal.CallEngineUser;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CallManager implements CallEngineUser {

    private ConferenceSessionManager sessionManager;
    private M800SDKCallInternalAccessor accessor;
    private MainThreadExecutor mainThreadExecutor;
    /**
     * Isolates calls into the static engine manager so they can be swapped out, for example in
     * tests.
     */
    private Helper helper;

    public CallManager(M800SDKCallInternalAccessor accessor, MainThreadExecutor mainThreadExecutor, ConferenceSessionManager sessionManager, Helper helper) {
        this.accessor = accessor;
        this.mainThreadExecutor = mainThreadExecutor;
        this.sessionManager = sessionManager;
        this.helper = helper;
    }

    /**
     * Hands the engine the object it asks about readiness and activity; startEngine passes this
     * manager itself.
     */
    public void registerUser(CallEngineUser user) {
        accessor.getInternal().setEngineUser(user);
    }

    public boolean isIceEnabled() {
        // Before the session manager is initialized the engine counts as disabled; after that, the
        // ICE flag of the helper's configuration decides.
        if (!helper.isInitialized()) {
            return false;
        }

        M800CallEngineConfiguration helperConfiguration = helper.getConfiguration();
        return helperConfiguration.isIceEnabled();
    }

    /**
     * Returns null until the engine manager is initialized, so callers must handle null.
     */
    public M800CallEngineConfiguration getHelperConfiguration() {
        if (helper.isInitialized()) {
            return helper.getConfiguration();
        }
        return null;
    }

    /**
     * The accessor builds a new configuration, unlike the helper's current one; this also returns
     * null before initialization.
     */
    public M800CallEngineConfiguration getAccessorConfiguration() {
        if (helper.isInitialized()) {
            return accessor.getInternal().createEngineConfiguration();
        }
        return null;
    }

    // Blocks until the engine reports STARTED or the timeout elapses.
    public void startEngine(final M800CallEngineConfiguration configuration) throws CallException{
        final CountDownLatch latch = new CountDownLatch(1);

        M800CallEngineStateListener listener = new M800CallEngineStateListener() {
            @Override
            public void onEngineStateChanged(M800CallEngineState state) {
                if (state == M800CallEngineState.STARTED) {
                    latch.countDown();
                }
            }
        };

        // The listener is added before the engine is started, so a STARTED report cannot be
        // missed. The finally block removes it on every path, including the not-initialized throw.
        helper.addStateListener(listener);

        try {
            if (!helper.isInitialized()) {
                throw new CallException("M800CallSessionManager has not been initialized yet, cannot start call engine!");
            }

            // Registration and start are posted to the main thread while this thread waits on the
            // latch for the listener.
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    registerUser(CallManager.this);
                    helper.startEngine(configuration);
                }
            });

            try {
                // await returns false after 10000 ms, which is 10 seconds, without a STARTED
                // state; that becomes a timeout error.
                if(!latch.await(10000L, TimeUnit.MILLISECONDS)) {
                    throw new CallException("Timeout in starting call engine!!");
                }
            } catch (InterruptedException e) {
                // An interrupted wait is reported as a CallException that carries the interruption
                // as its cause.
                throw new CallException(e);
            }
        } finally {
            helper.removeStateListener(listener);
        }
    }

    /**
     * True only when the engine manager is initialized and reports an active call.
     */
    public boolean hasSession(){
        if(!helper.isInitialized()) {
            return false;
        }

        IM800CallSession session = helper.getSession();
        return session != null;
    }

    public void stopEngine() {
        // Release runs later on the main thread; this method returns before the engine has been
        // released.
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                accessor.getInternal().release();
            }
        });
    }

    @Override
    public boolean isReady() {
        // Ready means some conference session is active and has not ended; no sessions gives
        // false.
        for (ConferenceSessionInternal session : sessionManager.getSessions()) {
            if (session.isActive() && !session.isEnded()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isActive() {
        // True as soon as any conference session is in the Talking state; with no sessions the
        // result is false.
        for (ConferenceSessionInternal session : sessionManager.getSessions()) {
            if (session.getState() == IM800CallSession.State.Talking) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lets the manager work without depending on the static engine manager directly.
     */
    public interface Helper {
        void addStateListener(M800CallEngineStateListener listener);

        void removeStateListener(M800CallEngineStateListener listener);

        void startEngine(M800CallEngineConfiguration configuration);

        boolean isInitialized();

        IM800CallSession getSession();

        M800CallEngineConfiguration getConfiguration();
    }

    /**
     * Covers both failure paths of startEngine: a message for the not-initialized and timeout
     * cases, or a wrapped cause for an interruption.
     */
    public static class CallException extends Exception {

        public CallException(String msg) {
            super(msg);
        }

        public CallException(Throwable throwable) {
            super(throwable);
        }
    }
}
