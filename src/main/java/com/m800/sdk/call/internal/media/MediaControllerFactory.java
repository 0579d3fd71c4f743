/*
 * Builds the audio, video and per-call video controllers, each by passing its arguments straight
 * to that controller's constructor; the factory keeps no state of its own.
 */
package com.m800.sdk.call.internal.media;

import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.concurrent.Executor;

public class MediaControllerFactory {

    public AudioControllerImpl createAudioController(M800Audio audio, CallSessionStateManager sessionStateManager,
                                                     Executor executor, AudioDelegateImpl delegate, AbstractLogger logger){
        return new AudioControllerImpl(audio, sessionStateManager, executor, delegate, logger);
    }

    /**
     * Parameters are forwarded in the same order that the VideoController constructor declares
     * them.
     */
    public VideoController createVideoController(AbstractLogger logger, Executor executor, CallEngine engine,
                                                 CallSessionStateManager sessionStateManager){
        return new VideoController(logger, executor, engine, sessionStateManager);
    }

    public CallVideoControllerImpl createCallController(CallSessionStateManager sessionStateManager, Executor executor,
                                                        AbstractLogger logger, M800Call m800Call, VideoController videoController,
                                                        SurfaceViewProvider surfaceProvider){
        return new CallVideoControllerImpl(sessionStateManager, executor, logger, m800Call, videoController, surfaceProvider);
    }
}
