/*
 * Actions offered for a chat message bubble, each tied to a string resource. getLabel resolves
 * that resource through the given Context, so labels follow its current resources.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;

import com.elvavo.elvavo.R;

public enum ChatBubbleOption {
    Delete       (R.string.DELETE),
    Retry        (R.string.Retry),
    Copy         (R.string.MESSAGE_POPUP_COPY),
    Forward      (R.string.ss_forward),
    Store        (R.string.STORE_SHORTCUT),
    TopUp        (R.string.account_buy_credit),
    Cancel       (R.string.CANCEL);

    private int mLabelResId;

    ChatBubbleOption(int labelResId)
	{
        mLabelResId = labelResId;
	}

    public String getLabel(Context context)
    {
        return context.getString(mLabelResId);
    }
}
