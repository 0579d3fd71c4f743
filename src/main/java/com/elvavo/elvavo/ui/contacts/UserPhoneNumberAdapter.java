/*
 * Fills one list row per Info with a phone number, a badge icon and five action buttons (free
 * chat, free call, video call, SMS and out call), each found through its Function ids. getView
 * sets every part of a row on each call. It resets button icons, writes rate labels, overlays the
 * active call session's state, applies per-row flags and app configuration, hides disabled
 * buttons, inserts a matching call history entry into the stub, and wires click handlers to the
 * PhoneNumberButtonOnClickListener. The busy flag from setBusy is shared by display and click
 * handling. Button enabled state lives only in the views and is read back from the layouts.
 */
package com.elvavo.elvavo.ui.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.Log;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.utils.RateTableManager;

import java.util.List;

public class UserPhoneNumberAdapter extends BaseAdapter {

    /**
     * Per-row data supplied by the caller. outRates is read at index 0 for the out-call rate and
     * at index 2, where 1.0 switches the unit to seconds; smsRates is read at index 0. A null
     * array or a negative first value means no rate label.
     */
    public static class Info {
        public boolean callEnabled;
        public boolean freeCall;
        public boolean elvavoSms;
        public boolean elvavoOut;
        public boolean freeChat;

        public boolean blocked;
        public boolean hasBadge;
        public boolean verified;

        public String accountId;
        public String userId;
        public String phoneNumber;
        public String displayNumber;
        public float[] outRates;
        public float[] smsRates;
        public DBUserProfile userProfile;
    }

    private List<Info> infos;
    private final PhoneNumberButtonOnClickListener listener;

    private Context context;
    /**
     * While true, call buttons are drawn UNABLE and call clicks are ignored. Click listeners read
     * it at click time, but button icons change only on the next getView.
     */
    private boolean busy = false;
    /**
     * Single history entry shown under the row whose number or user id matches it; null shows
     * none.
     */
    private UserInfoCallHistory callHistory;

    public UserPhoneNumberAdapter(List<Info> infos,
                                  Context context,
                                  PhoneNumberButtonOnClickListener listener,
                                  UserInfoCallHistory callHistory) {
        this.context = context;
        this.infos = infos;
        this.listener = listener;
        this.callHistory = callHistory;
    }

    @Override
    public int getCount() {
        // A null list gives an empty adapter rather than an error.
        return infos == null ? 0 : infos.size();
    }

    @Override
    public Object getItem(int position) {
        return infos == null ? null : infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        View view = null;
        final Info info = infos.get(position);
        View stub = null;
        // Recycled rows keep their old state, so everything below is set again on each call, not
        // only after inflation.
        if (convertView == null) {
            view = RelativeLayout.inflate(context, R.layout.profile_top_buttons_layout, null);
            stub = view.findViewById(R.id.call_history_viewStub);
        } else {
            view = convertView;
            stub = view.findViewById(R.id.call_history_viewStub);
        }

        TextView phoneNumber = ((TextView) view.findViewById(R.id.phone_number));
        ImageView verifiedImageView = (ImageView) view.findViewById(R.id.verified_account);
        View verifiedAccountLayout = view.findViewById(R.id.verified_account_layout);


        // Reset chat and SMS buttons
        setFunctionCallState(Function.FreeChat, view, CallState.IDLE);
        setFunctionCallState(Function.ElvavoSms, view, CallState.IDLE);

        // A missing array or a negative rate leaves the out-call label empty, and setFunctionText
        // hides an empty label.
        if (info.outRates == null || info.outRates[0] < 0) {
            setFunctionText(Function.ElvavoOut, view, "");
        } else {
            // Each returned element gets the unit suffix. The first is the main line, and a
            // second, if present, goes below it through formatApproximate, so elements A and B
            // become "A/min" and the approximate form of "B/min".
            String[] splitedBuyRate = RateTableManager.formatCreditAmounts(context, info.outRates[0]);

            String unit = "min";
            if (info.outRates[2] == 1.0F) {
                unit = "sec";
            }

            for (int j = 0; j < splitedBuyRate.length; j++) {
                splitedBuyRate[j] = String.format("%s/%s", splitedBuyRate[j], unit);
            }

            String buyRate = splitedBuyRate[0];

            if (splitedBuyRate.length > 1) {
                buyRate += "\n" + RateTableManager.formatApproximate(splitedBuyRate[1]);
            }

            setFunctionText(Function.ElvavoOut, view, buyRate);
        }

        if (info.smsRates == null || info.smsRates[0] < 0) {
            setFunctionText(Function.ElvavoSms, view, "");
        } else {
            String[] splitedMtRate = RateTableManager.formatCreditAmounts(context, info.smsRates[0]);
            String mtRate = splitedMtRate[0];

            if (splitedMtRate.length > 1) {
                mtRate += "\n" + RateTableManager.formatApproximate(splitedMtRate[1]);
            }

            setFunctionText(Function.ElvavoSms, view, mtRate);
        }
        
        // Video calling stays disabled unless debug mode is on; the later enable step applies the
        // same rule.
        if (ConfigUtils.isDebugModeEnabled()) {
            setFunctionCallState(Function.VideoCall, view, CallState.IDLE);
        } else {
            setFunctionEnabled(Function.VideoCall, view, false);
        }

        // Only a session in the Talking state changes the buttons; no session or any other state
        // takes the idle branch.
        IM800CallSession currentCall = M800CallSessionManager.getInstance().getActiveCall();
        if (currentCall != null && currentCall.getState() == IM800CallSession.State.Talking) {
            // For an off-net call, the row counts as in call when the session's remote number
            // equals this row's phone number normalized with the user's ISO country code.
            if (currentCall.getCallType() == IM800CallControl.CallType.Offnet) {

                String remoteNumber = currentCall.getRemoteNumber();
                String countryCode = ElvavoDatabase.User.getIsoCountryCode();
                String normalizedPhoneNumber = info.phoneNumber == null ? null :
                        PhoneUtil.normalizePhoneNumber(info.phoneNumber, countryCode);

                if (remoteNumber.equals(normalizedPhoneNumber)) {
                    setFunctionText(Function.ElvavoOut, view, context.getString(R.string.ONGOING_CALL));
                    setFunctionCallState(Function.ElvavoOut, view, CallState.IN_CALL);
                } else {
                    setFunctionCallState(Function.ElvavoOut, view, CallState.IDLE);
                }

                if (busy || CallHelper.isPhoneCallActive(context)) {
                    setFunctionCallState(Function.FreeCall, view, CallState.UNABLE);
                } else {
                    setFunctionCallState(Function.FreeCall, view, CallState.IDLE);
                }
            } else {
                // For an on-net call, the session media picks the video or the free call button.
                // The ongoing label goes on it only when the remote party is this row's user id
                // and the row has no account id.
                String remoteNumber = currentCall.getRemoteNumber();
                Function free = currentCall.getMedia().contains(IM800CallSession.Media.VIDEO)
                        ? Function.VideoCall : Function.FreeCall;
                if (remoteNumber != null && remoteNumber.equals(info.userId) && Strings.isNullOrEmpty(info.accountId)) {
                    setFunctionText(free, view, context.getString(R.string.ONGOING_CALL));
                }

                if (busy || CallHelper.isPhoneCallActive(context)) {
                    setFunctionCallState(free, view, CallState.UNABLE);
                } else {
                    setFunctionCallState(free, view, CallState.IN_CALL);
                }

                setFunctionCallState(Function.ElvavoOut, view, CallState.IDLE);
            }
        } else {
            setFunctionCallState(Function.ElvavoOut, view, CallState.IDLE);

            // With no talking session, free and video call both become UNABLE when busy or a phone
            // call is active; otherwise their labels are cleared and they go idle.
            if (busy || CallHelper.isPhoneCallActive(context)) {
                setFunctionCallState(Function.FreeCall, view, CallState.UNABLE);
                setFunctionCallState(Function.VideoCall, view, CallState.UNABLE);
            } else {
                // Set default value for free call
                setFunctionText(Function.FreeCall, view, "");
                setFunctionText(Function.VideoCall, view, "");

                setFunctionCallState(Function.FreeCall, view, CallState.IDLE);
                setFunctionCallState(Function.VideoCall, view, CallState.IDLE);
            }
        }

        String formattedPhoneNumber = PhoneUtil.formatPhoneNumber(info.displayNumber, true);
        phoneNumber.setText(formattedPhoneNumber == null ? "" : formattedPhoneNumber);

        // The badge shows only for a row with a user id, no account id and hasBadge set. Blocked
        // wins over verified, and with neither it stays INVISIBLE so the layout keeps its space.
        if (!Strings.isNullOrEmpty(info.userId) && Strings.isNullOrEmpty(info.accountId) && info.hasBadge) {
            verifiedImageView.setVisibility(View.VISIBLE);
            if (info.blocked) {
                verifiedImageView.setImageResource(R.drawable.ic_block_user);
            } else if (info.verified) {
                verifiedImageView.setImageResource(R.drawable.icon_verified);
            } else {
                verifiedImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            verifiedImageView.setVisibility(View.INVISIBLE);
        }

        // Enabled state must be set before updateFunctionButtons, which reads it back to decide
        // visibility.
        setFunctionEnabled(Function.FreeCall, view, info.freeCall);
        setFunctionEnabled(Function.VideoCall, view, info.freeCall && ConfigUtils.isDebugModeEnabled());
        setFunctionEnabled(Function.FreeChat, view, info.freeChat);
        setFunctionEnabled(Function.ElvavoOut, view, info.elvavoOut
                && ConfigUtils.isOffnetAudioCallEnabled());
        setFunctionEnabled(Function.ElvavoSms, view, info.elvavoSms && ConfigUtils.isElvavoSmsEnabled());

        updateFunctionButtons(view);

        // Rows that cannot call lose their rate labels, but an ongoing call label on the out-call
        // button is kept. getFunctionText returns empty text instead of null, so this comparison
        // never meets a null.
        if (!info.callEnabled) {
            if (!getFunctionText(Function.ElvavoOut, view).toString()
                    .equals(context.getString(R.string.ONGOING_CALL))) {
                setFunctionText(Function.ElvavoOut, view, "");
            }
            setFunctionText(Function.ElvavoSms, view, "");
        }

        // Cleared first so a recycled row never keeps another entry's history.
        if (stub instanceof ViewGroup) {
            ((ViewGroup) stub).removeAllViews();
        }
        if (callHistory != null) {
            // Email entries match on user id. Phone entries match on the normalized number or, for
            // a stored number without a plus sign, on that number with one added, so "123" matches
            // history "+123".
            if (callHistory.isEmailAddress()) {
                if (info.userId != null && info.userId.equals(callHistory.getEmailAddress())) {
                    bindCallHistory(stub);
                }
            } else {
                String countryCode = ElvavoDatabase.User.getIsoCountryCode();
                String normalizedPhoneNumber = info.phoneNumber == null ? null :
                        PhoneUtil.normalizePhoneNumber(info.phoneNumber, countryCode);
                String callHisPhoneNumber = callHistory.getDisplayNumber();
                if (TextUtils.equals(normalizedPhoneNumber, callHisPhoneNumber) ||
                        (info.phoneNumber != null && !info.phoneNumber.startsWith("+") && TextUtils.equals("+" + info.phoneNumber, callHisPhoneNumber))) {
                    bindCallHistory(stub);

                    // On a match the displayed number switches to the history entry's form.
                    String formattedPhone = PhoneUtil.formatPhoneNumber(callHisPhoneNumber, true);
                    phoneNumber.setText(formattedPhone == null ? "" : formattedPhone);
                }
            }
        }

        // The number and badge area collapses only when there is neither a badge nor a phone
        // number.
        if (!info.hasBadge && Strings.isNullOrEmpty(info.phoneNumber)) {
            verifiedAccountLayout.setVisibility(View.GONE);
        } else {
            verifiedAccountLayout.setVisibility(View.VISIBLE);
        }

        // Call clicks are dropped while busy or while CallHelper reports a call in progress; the
        // chat listeners below have no such guard.
        setFunctionClickListener(Function.FreeCall, view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy || CallHelper.isCallInProgress()) {
                    Log.debug("FreeCall need wait.");
                } else {
                    Log.debug("FreeCall.");
                    listener.onCallClicked(true, info.userId, info.phoneNumber);
                }
            }
        });

        setFunctionClickListener(Function.ElvavoOut, view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy || CallHelper.isCallInProgress()) {
                    Log.debug("ElvavoOut need wait.");
                } else {
                    Log.debug("ElvavoOut.");
                    listener.onCallClicked(false, info.userId, info.phoneNumber);
                }
            }
        });

        // Video calls are started with the user id only.
        setFunctionClickListener(Function.VideoCall, view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy || CallHelper.isCallInProgress()) {
                    Log.debug("FreeCall need wait.");
                } else {
                    Log.debug("FreeCall.");
                    listener.onVideoCallClicked(info.userId);
                }
            }
        });

        setFunctionClickListener(Function.FreeChat, view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChatClicked(true, info.userId, info.phoneNumber);
            }
        });

        setFunctionClickListener(Function.ElvavoSms, view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChatClicked(false, info.userId, info.phoneNumber);
            }
        });

        return view;
    }

    /**
     * Inflates the history layout into the stub when it is a ViewGroup; all later lookups search
     * the stub, so it must hold these views.
     */
    private void bindCallHistory(final View stub) {
        if (stub instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) stub);
            viewGroup.removeAllViews();
            ViewGroup.inflate(context, R.layout.call_history, viewGroup);
        }

        // A cost appears only for a phone-only entry that ended Normal, or ended Canceled after
        // some talk time.
        final boolean CANCELED_HAS_DURATION = callHistory.getResult() == CallResult.Canceled && callHistory.getDuration() > 0;

        if (callHistory.isPhoneOnly() && (callHistory.getResult() == CallResult.Normal || CANCELED_HAS_DURATION)) {
            ((TextView) stub.findViewById(R.id.user_call_history_cost)).setText(
                    getCallHistoryCostText(callHistory, context));
        }

        TextView title = (TextView) stub.findViewById(R.id.user_call_history_title);
        title.setText(UserInfoCallHistory.getCallTitle(
                ApplicationClass.getInstance().getApplicationContext(),
                callHistory.getDisplayNumber(),
                callHistory.isContact(),
                callHistory.isEmailAddress()));
        title.getPaint().setFakeBoldText(true);

        // The view with id user_call_history_time receives the clock time, and
        // user_call_history_day receives the day label.
        TextView dayLabel = (TextView) stub.findViewById(R.id.user_call_history_time);
        TextView time = (TextView) stub.findViewById(R.id.user_call_history_day);

        // A lastTime of 0 makes getDateLabel always return a label here.
        time.setText(UserInfoCallHistory.getDateLabel(
                ApplicationClass.getInstance().getApplicationContext(), 0, callHistory.getTime(), false));

        TextView statusLabel = (TextView) stub.findViewById(R.id.user_call_history_status);

        dayLabel.setText(UserInfoCallHistory.formatTime(callHistory.getTime(),
                ApplicationClass.getInstance().getApplicationContext()));

        statusLabel.setText(UserInfoCallHistory.getStatusText(callHistory.getDuration(),
                ApplicationClass.getInstance().getApplicationContext(),
                callHistory.getResult()));
    }

    /**
     * In minute mode the duration is rounded up to whole minutes: 61 seconds gives 2 with ss_mins,
     * 60 gives 1 with ss_min, and 0 gives 0 with ss_min. Otherwise the cost is formatted like the
     * rate labels, with any approximate part appended after a space.
     */
    private String getCallHistoryCostText(UserInfoCallHistory callHistory, Context context) {
        String cost;
        if (ConfigUtils.isCreditInMinEnabled()) {
            int minute = (int) Math.ceil(callHistory.getDuration() / 60.0);
            int use = R.string.ss_min;
            if (minute > 1) {
                use = R.string.ss_mins;
            }
            cost = minute + " " + context.getResources().getString(use);
        } else {
            String[] splitedBuyRate = RateTableManager.formatCreditAmounts(context,
                    (float) callHistory.getCost());
            cost = splitedBuyRate[0];

            if (splitedBuyRate.length >= 2) {
                cost += " " + RateTableManager.formatApproximate(splitedBuyRate[1]);
            }
        }
        return cost;
    }

    /**
     * Implemented by the caller; freeCall and freeChat separate on-net actions from off-net calls
     * and SMS.
     */
    public interface PhoneNumberButtonOnClickListener {
        void onCallClicked(boolean freeCall, String userId, String phoneNumber);
        void onVideoCallClicked(String userId);
        void onChatClicked(boolean freeChat, String userId, String phoneNumber);
    }

    private Function[] getFunctionButtons() {
        // Fixed order in which updateFunctionButtons visits the buttons.
        return new Function[]{Function.FreeChat, Function.FreeCall, Function.VideoCall, Function.ElvavoSms, Function.ElvavoOut};
    }

    private void updateFunctionButtons(View view) {
        // Rows without the button container are left unchanged.
        if (view == null || (ViewGroup) view.findViewById(R.id.func_btn_container) == null) return;

        Function[] functions = getFunctionButtons();
        for (Function function : functions) {
            View layout = getFunctionLayout(function, view);
            if (layout != null) {
                if (isFunctionEnabled(function, view)) {
                    layout.setVisibility(View.VISIBLE);
                } else {
                    // Disabled buttons become INVISIBLE, not GONE, so the other buttons keep their
                    // positions.
                    layout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private View getFunctionLayout(Function function, View parent) {
        // An id of -1 means the function has no such view, so null is returned; the button and
        // label lookups follow the same rule.
        int layoutId = function.getLayoutId();
        return (layoutId != -1 && parent != null) ? parent.findViewById(layoutId) : null;
    }

    private View getFunctionButton(Function function, View parent) {
        int buttonId = function.getButtonId();
        return (buttonId != -1 && parent != null) ? parent.findViewById(buttonId) : null;
    }

    private View getFunctionLabel(Function function, View parent) {
        int labelId = function.getLabelId();
        return (labelId != -1 && parent != null) ? parent.findViewById(labelId) : null;
    }

    private CharSequence getFunctionText(Function function, View parent) {
        CharSequence result = null;
        View view = getFunctionLabel(function, parent);
        if (view instanceof TextView) {
            result = ((TextView) view).getText();
        }

        // Returns empty text for a missing or non-text label, so callers can call toString on the
        // result.
        return result == null ? "" : result;
    }

    private void setFunctionClickListener(Function function, View parent, View.OnClickListener listener) {
        View button = getFunctionButton(function, parent);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    private void setFunctionCallState(Function function, View parent, CallState state) {
        View button = getFunctionButton(function, parent);
        // The drawable combines the state with the function's icon for that state; a button that
        // is not an ImageView is left as it is.
        int iconResId = function.getIconResId(state);
        if (button instanceof ImageView) {
            ((ImageView) button).setImageDrawable(ImageUtils.createCallStateDrawable(parent.getContext(), state, iconResId));
        }
    }

    private void setFunctionText(Function function, View parent, CharSequence text) {
        setFunctionTextWithColor(function, parent, text, -1);
    }

    private void setFunctionTextWithColor(Function function, View parent, CharSequence text, int color) {
        View view = getFunctionLabel(function, parent);
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            // A color of -1 keeps the current color, null text leaves the label untouched, and
            // empty text hides the label while keeping its space.
            if (color != -1) {
                textView.setTextColor(color);
            }
            if (text != null) {
                textView.setText(text);
                int visibility = (TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
                textView.setVisibility(visibility);
            }
        }
    }

    /**
     * Clickable and enabled always change together; a missing layout is ignored.
     */
    private void setFunctionEnabled(Function function, View parent, boolean enabled) {
        View layout = getFunctionLayout(function, parent);
        if (layout != null) {
            if (enabled) {
                layout.setClickable(true);
                layout.setEnabled(true);
            } else {
                layout.setClickable(false);
                layout.setEnabled(false);
            }
        }
    }

    private boolean isFunctionEnabled(Function function, View parent) {
        View layout = getFunctionLayout(function, parent);
        // A function without a layout counts as disabled.
        return layout != null ? layout.isEnabled() : false;
    }

    /**
     * Rows are not redrawn here; the new value reaches button icons only when getView runs again.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
