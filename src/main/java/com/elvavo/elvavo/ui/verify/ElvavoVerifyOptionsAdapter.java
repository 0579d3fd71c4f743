/*
 * List adapter that shows one button per verification method and reports the chosen method through
 * a Callback. The method array is replaced by setVerifyOptions, which posts to the main thread, so
 * it can be called from any thread. getView builds each button's label from the method type and
 * its position, and attaches a click listener. Clicks go through a 500 ms throttle shared by all
 * buttons before they reach the callback, which must be set with setCallback or the clicks are
 * ignored.
 */
package com.elvavo.elvavo.ui.verify;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.management.messages.enums.ValidationType;

public class ElvavoVerifyOptionsAdapter extends BaseAdapter
{
    public interface Callback
    {
        void onSelect(ValidationType type);
    }

    private Context mContext;
    private ValidationType[] mValidationTypes = null;
    private Callback mCallback = null;
    /**
     * Time of the last accepted click in epoch milliseconds, shared by all rows; starting at 0
     * lets the first click through.
     */
    private long lastSelectOptionTime = 0;
    
    public ElvavoVerifyOptionsAdapter(Context context)
    {
        mContext = context;
    }

    public void setCallback(Callback callback)
    {
        mCallback = callback;
    }
    
    @Override
    public int getCount()
    {
        // A null array (before setVerifyOptions is called, or when null is passed) shows an empty
        // list.
        return mValidationTypes != null ? mValidationTypes.length : 0;
    }

    @Override
    public ValidationType getItem(int position)
    {
        // Out-of-range positions give null, which getView renders as a blank button with no
        // listener.
        return mValidationTypes != null && position >= 0 && position < mValidationTypes.length ? mValidationTypes[position]
                : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LinearLayout.inflate(mContext, R.layout.elvavo_verify_option_item, null);
            // Caches the button on the row view under R.id.button, so recycled rows skip the
            // lookup.
            convertView.setTag(R.id.button, convertView.findViewById(R.id.button));
        }

        Button optButton = (Button) convertView.getTag(R.id.button);
        String optButtonText = "";
        // With these defaults, a row with no type gets empty text and a null listener, which
        // clears any listener left over from a recycled row.
        View.OnClickListener onClickListener = null;
        
        ValidationType validationType = getItem(position);
        if (validationType != null)
        {
            onClickListener = new OnOptionsClickListener(validationType);
            // Types not handled below keep the empty label but still get a click listener.
            switch (validationType)
            {
                case SMS:
                    // The first option is labelled as the same way as before and every later one
                    // as another way; IVR follows the same rule.
                    if (position == 0)
                    {
                        optButtonText = String.format(mContext.getString(R.string.VALIDATION_SAME_WAY),
                                mContext.getString(R.string.ss_sms_calls));
                    }
                    else
                    {
                        optButtonText = String.format(mContext.getString(R.string.VALIDATION_OTHER_WAY),
                                mContext.getString(R.string.ss_sms_calls));
                    }
                    // When the config counts codes per request, the remaining count is appended,
                    // e.g. a count of 2 adds " (2)".
                    if (ConfigUtils.isVerifyCodeCountByRequest())
                    {
                        optButtonText += " (" + SettingUtil.getSmsVerifyRemainingCount() + ")";
                    }
                    break;
                case IVR:
                    if (position == 0)
                    {
                        optButtonText = String.format(mContext.getString(R.string.VALIDATION_SAME_WAY),
                                mContext.getString(R.string.ss_phone_call));
                    }
                    else
                    {
                        optButtonText = String.format(mContext.getString(R.string.VALIDATION_OTHER_WAY),
                                mContext.getString(R.string.ss_phone_call));
                    }
                    if (ConfigUtils.isVerifyCodeCountByRequest())
                    {
                        optButtonText += " (" + SettingUtil.getIvrVerifyRemainingCount() + ")";
                    }
                    break;
                case MT:
                    // MT has one fixed label whatever its position.
                    optButtonText = mContext.getString(R.string.ss_incoming_calls);
                    if (ConfigUtils.isVerifyCodeCountByRequest())
                    {
                        optButtonText += " (" + SettingUtil.getMtVerifyRemainingCount() + ")";
                    }
                    break;
            }
        }
        optButton.setText(optButtonText);
        optButton.setOnClickListener(onClickListener);

        return convertView;
    }

    public void setVerifyOptions(final ValidationType[] validationTypes)
    {
        // Posting to the main looper keeps the array swap and notifyDataSetChanged on the UI
        // thread, where the list reads the adapter.
        final Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
        	public void run () {
        		mValidationTypes = validationTypes;
        		notifyDataSetChanged();
        	}
        });
    }

    private class OnOptionsClickListener implements View.OnClickListener
    {
    	private ValidationType mValidationType = null;
    	
    	public OnOptionsClickListener(ValidationType type)
    	{
    		mValidationType = type;
    	}
    	
        @Override
        public void onClick(View v)
        {
            if (mValidationType != null && mCallback != null)
            {
            	long t = System.currentTimeMillis();
            	// Example: a click accepted at time t sets the last time to t; a click at t+300 is
            	// dropped (300 < 500), and one at t+500 passes. Because the time is shared by the
            	// whole adapter, a quick tap on a second option is dropped too.
            	if (t - lastSelectOptionTime >= 500)
            	{
                	lastSelectOptionTime = t;
                    mCallback.onSelect(mValidationType);
                }
            }
        }
    }
}
