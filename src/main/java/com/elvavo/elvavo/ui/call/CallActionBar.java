/*
 * Renders a bar that sums up the current call: status text, a network-quality or call-ended icon,
 * an elapsed-time label and optionally the caller name; tapping it opens the call screen. The bar
 * links to one CallSession at a time in both directions, through session.setCallActionBar and
 * mCallSession. It picks up CallManager's session when attached to a window and releases it when
 * detached. invalidateUI redraws only when the call state differs from mCallStateCache, and the
 * last network code is kept so that each state change can reapply the network icon.
 */
package com.elvavo.elvavo.ui.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Call.M800CallDirection;
import com.m800.msme.api.M800Call.M800CallState;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.call.CallSession;
import com.elvavo.elvavo.call.NetworkStateEnum;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.DateUtil;

public class CallActionBar extends FrameLayout implements View.OnClickListener {
    private TextView mCallStatusText;
    private ImageView mCallStatusIcon;
    private TextView mCallStatusTime;
    private TextView mCallStatusName;

    private Animation mAnimation;
    private CallSession mCallSession;
    /**
     * -1 means no status text has been set yet; otherwise the id lets updateUILanguage reapply the
     * string.
     */
    private int mCallStatusTextResId = -1;

    /**
     * null forces the next invalidateUI to redraw, because no reported state equals null.
     */
    private M800CallState mCallStateCache = null;
    private long mNetworkStateCache = NetworkStateEnum.Undefined.getCode();
    /**
     * Turned on by the active call states and off by the ended ones, so that updateNetworkState
     * does not replace the call-ended icon.
     */
    private boolean mShowNetworkState = false;

    public CallActionBar(Context context) {
        super(context);
        Log.d("CallActionBar Constructor");

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added as the only child, so this
        // inflate does not apply the root's LayoutParams.
        View view = inflater.inflate(R.layout.call_actionbar, null);
        mCallStatusText = (TextView) view.findViewById(R.id.call_status);
        mCallStatusIcon = (ImageView) view.findViewById(R.id.call_status_icon);
        mCallStatusTime = (TextView) view.findViewById(R.id.call_status_time);
        mCallStatusName = (TextView) view.findViewById(R.id.call_status_name);

        addView(view);
        setOnClickListener(this);
    }

    /**
     * The name is shown only when requested and a session is attached; in every other case it is
     * GONE.
     */
    public void setShowCallStatusName(boolean show) {
        if (mCallStatusName != null) {
            CallSession callSession = mCallSession;
            if (show && callSession != null) {
                mCallStatusName.setText(callSession.getDisplayName());
                mCallStatusName.setVisibility(View.VISIBLE);
            } else {
                mCallStatusName.setVisibility(View.GONE);
            }
        }
    }

    public void setShowCallStatusText(int resId) {
        if (mCallStatusText != null) {
            mCallStatusTextResId = resId;
            mCallStatusText.setText(resId);
        }
    }

    /**
     * Setting the same resource id again re-reads the string in the current locale.
     */
    public void updateUILanguage() {
        if (mCallStatusText != null && mCallStatusTextResId != -1) {
            mCallStatusText.setText(mCallStatusTextResId);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d("onAttachedToWindow");
        super.onAttachedToWindow();

        // A bar that already has a session keeps it; otherwise it takes CallManager's current
        // session if there is one.
        if (mCallSession == null) {
            Log.d("CallActionBar", "Try to get any existing call");
            CallSession callSession = CallManager.getInstance().getCallSession();
            if (callSession != null) {
                attachToCallSession(callSession);
            } else {
                Log.e("CallActionBar", "No existing call! Why show CallActionBar? - Sam");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("onDetachedFromWindow");

        // Dropping the two-way link when detached stops the session from pointing at a view that
        // is off screen.
        resetCurrentCallSession();
    }

    public void attachToCallSession(CallSession callSession) {
        // The previous session's back-reference is cleared first, so only one session points at
        // this bar. The state cache is also nulled, which makes invalidateUI below redraw
        // completely.
        resetCurrentCallSession();

        synchronized (this) {
            callSession.setCallActionBar(this);
            mCallSession = callSession;
        }

        invalidateUI();
    }

    public void resetCurrentCallSession() {
        synchronized (this) {
            if (mCallSession != null) {
                mCallSession.setCallActionBar(null);
            }
            mCallSession = null;
        }

        mCallStateCache = null;
    }

    public void invalidateUI() {
        Log.d("CallActionBar", "invalidate UI");

        CallSession callSession = mCallSession;
        M800Call call = (callSession == null) ? null : callSession.getM800Call();
        if (call != null) {
            M800CallState callState = call.getState();
            Log.d("CallActionBar", "Call Status: " + mCallStateCache + " --> " + callState);

            // Update only when call state is changed
            if (callState != mCallStateCache) {
                switch (callState) {
                    case Answering:
                        mShowNetworkState = true;
                        mCallStatusTime.setVisibility(View.GONE);
                        mCallStatusTime.clearAnimation();

                        if (call.getDirection() == M800CallDirection.Incoming) {
                            setShowCallStatusText(R.string.ANSWERING);
                        } else if (call.getDirection() == M800CallDirection.Outgoing) {
                            setShowCallStatusText(R.string.CALLING);
                        }
                        break;

                    case Talking:
                        mCallStatusTime.clearAnimation();
                        mCallStatusTime.setVisibility(View.VISIBLE);
                        setShowCallStatusText(R.string.ONGOING_CALL);

                        mShowNetworkState = true;
                        break;

                    case LocalHeld:
                    case RemoteHeld:
                        mShowNetworkState = true;
                        mCallStatusTime.setVisibility(View.VISIBLE);
                        mCallStatusTime.clearAnimation();

                        setShowCallStatusText(R.string.HOLD_TXT);
                        break;

                    case Incoming:
                        mShowNetworkState = true;
                        mCallStatusTime.setVisibility(View.GONE);
                        mCallStatusTime.clearAnimation();

                        setShowCallStatusText(R.string.ss_incoming_calls);
                        break;

                    case Outgoing:
                        // While the session is reconnecting, an Outgoing state leaves the display
                        // as it is, although the cache below is still set to Outgoing.
                        if (!callSession.isReconnecting()) {
                            mShowNetworkState = true;
                            mCallStatusTime.setVisibility(View.GONE);
                            mCallStatusTime.clearAnimation();

                            setShowCallStatusText(R.string.CALLING);
                        }
                        break;

                    case Idle:
                        // Idle after talking has started is shown like Terminated; before that it
                        // looks like a pending incoming or outgoing call, chosen by direction.
                        if (callSession.hasTalkingBeenStarted()) {
                            mShowNetworkState = false;
                            // mShowNetworkState is already false, so updateNetworkState below
                            // leaves this icon and the text colour untouched.
                            mCallStatusIcon.setImageResource(R.drawable.icon_miss_incoming_call);
                            mCallStatusTime.setVisibility(View.VISIBLE);
                            initAnimation();
                            mCallStatusTime.startAnimation(mAnimation);
                            setShowCallStatusText(R.string.CALL_ENDED);

                        } else {
                            mShowNetworkState = true;
                            mCallStatusTime.setVisibility(View.GONE);
                            mCallStatusTime.clearAnimation();

                            if (call.getDirection() == M800CallDirection.Incoming) {
                                setShowCallStatusText(R.string.ss_incoming_calls);

                            } else if (call.getDirection() == M800CallDirection.Outgoing) {
                                setShowCallStatusText(R.string.CALLING);
                            }
                        }
                        break;

                    case Terminated:
                        mShowNetworkState = false;
                        mCallStatusIcon.setImageResource(R.drawable.icon_miss_incoming_call);
                        mCallStatusTime.setVisibility(View.VISIBLE);
                        initAnimation();
                        mCallStatusTime.startAnimation(mAnimation);

                        setShowCallStatusText(R.string.CALL_ENDED);

                        break;

                    default:
                        break;
                }

                // Update network signal after change call state
                updateNetworkState(mNetworkStateCache);
            } else if (mCallStateCache == M800CallState.Talking) {
                Log.d("CallActionBar", "Call State unchanged, do nothing ");
            }

            mCallStateCache = callState;

        } else {
            // Without a session or M800Call, the bar asks CallManager to clean up and stops
            // showing network state.
            CallManager.getInstance().cleanUpCall();
            mShowNetworkState = false;

            Log.d("CallActionBar", "Should not come to this case!!!");
            Log.e("CallActionBar", "No active call is found! Should this CallActionBar be hidden.");
        }
    }

    public void updateNetworkState(long networkStateCode) {
        // The code is stored even while hidden, so a later state change can display it.
        mNetworkStateCache = networkStateCode;

        if (mShowNetworkState) {
            NetworkStateEnum networkState = NetworkStateEnum.getByCode(networkStateCode);
            mCallStatusIcon.setImageResource(networkState.getIconResId());

            int color = getResources().getColor(networkState.getTextColorResId());
            mCallStatusText.setTextColor(color);
        }
    }

    public void onTimerTick() {
        if (mCallSession != null) {
            // Each tick reads the total elapsed time from BalanceUtils by call id instead of
            // counting ticks, so a missed tick does not skew the label.
            long callDuration = BalanceUtils.getCallTotalTimeInMs(CallManager.getCallId(mCallSession.getM800Call()));
            String startTimeText = DateUtil.formatMillisClock(callDuration);
            mCallStatusTime.setText(startTimeText);
        } else {
            Log.e("Cannot update CallActionBar, mCallSession is null");
        }
    }

    @Override
    public void onClick(View v) {
        // Click on CallActionBar to return to Call Screen
        if (CallManager.getInstance().getActiveCallId() != null) {
            CallManager.getInstance().startCallScreen();
        }
    }

    private void initAnimation() {
        // Built once and reused by both ended-state branches.
        if (mAnimation == null) {
            mAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    // Only the ends of the run set alpha: above 0.99 the label is fully shown,
                    // below 0.1 it is hidden, and frames in between set no alpha of their own. The
                    // result is a hard blink rather than a fade.
                    if (interpolatedTime > 0.99f) {
                        transformation.setTransformationType(Transformation.TYPE_ALPHA);
                        transformation.setAlpha(1.0f);
                    } else if (interpolatedTime < 0.1f) {
                        transformation.setTransformationType(Transformation.TYPE_ALPHA);
                        transformation.setAlpha(0.0f);
                    }
                }
            };

            // Each pass lasts 400 ms. With infinite REVERSE repeat the passes alternate between
            // running 0 to 1 and 1 to 0, so the label keeps blinking until clearAnimation is
            // called.
            mAnimation.setDuration(400);
            mAnimation.setRepeatCount(Animation.INFINITE);
            mAnimation.setRepeatMode(Animation.REVERSE);
        }
    }
}
