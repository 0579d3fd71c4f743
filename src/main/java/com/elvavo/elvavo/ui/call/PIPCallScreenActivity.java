/*
 * A call screen variant that, on back press, shrinks into picture-in-picture using the display's
 * own aspect ratio instead of running the default back handling. onCreate builds the PiP
 * parameters once. restoreCallSession checks that the call is live and the screen is interactive,
 * hides the controls, then enters PiP. The overridden setControlsVisible ignores every change
 * while in PiP.
 */
package com.elvavo.elvavo.ui.call;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Rational;
import android.view.Display;
import android.view.View;

import com.m800.sdk.call.IM800CallSession;
import com.elvavo.Log;

public class PIPCallScreenActivity extends CallScreenActivity implements View.OnClickListener
{
    private static final String TAG = "PIPCallScreenActivity";

    private PictureInPictureParams pipParams;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Set the aspect ratio of the PiP screen.
        Rational aspectRatio = new Rational(point.x, point.y);
        Log.debug(TAG, "aspectRatio : " + aspectRatio);
        builder.setAspectRatio(aspectRatio);

        pipParams = builder.build();
    }

    @Override
    protected void restoreCallSession()
    {
        if(callSession == null
                || callSession.getState() == IM800CallSession.State.Terminated
                || callSession.getState() == IM800CallSession.State.Destroyed)
            return;

        if(!initViews())
            return;

        if(pipParams == null)
            return;

        // The controls are hidden before entering PiP because, once PiP mode is on,
        // setControlsVisible returns without acting.
        setControlsVisible(false);
        enterPictureInPictureMode(pipParams);

        Log.debug(TAG, "start PIP mode");
    }

    @Override
    protected void onDialogDismissed()
    {
        setControlsVisible(true);
    }

    private boolean initViews()
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Returns false while the device is not interactive, so PiP is never started with the
        // screen off.
        if(!pm.isInteractive())
            return false;

        return true;
    }

    @Override
    protected void setControlsVisible(boolean visible)
    {
        if(isInPictureInPictureMode())
            return;

        super.setControlsVisible(visible);
    }

    @Override
    public void onBackPressed()
    {
        Log.debug(TAG, "onBackPressed");
        // Does not call super, so the default back handling never runs; back only tries to enter
        // PiP.
        restoreCallSession();
    }
}
