/*
 * Maps numeric network quality codes to a status icon and a text colour. Codes 0 to 3 use the bar
 * content colour, and the P2P codes 11 to 13 reuse the same icons with the green colour.
 */
package com.elvavo.elvavo.call;

import com.elvavo.elvavo.R;

public enum NetworkStateEnum {
    Undefined(0, R.drawable.network_white, R.color.conf_bar_content_color),
    Good(1, R.drawable.network_good, R.color.conf_bar_content_color),
    Fair(2, R.drawable.network_ok, R.color.conf_bar_content_color),
    Bad(3, R.drawable.network_poor, R.color.conf_bar_content_color),
    //P2P Network
    P2P_Good(11, R.drawable.network_good, R.color.elvavo_green),
    P2P_Fair(12, R.drawable.network_ok, R.color.elvavo_green),
    P2P_Bad(13, R.drawable.network_poor, R.color.elvavo_green);

    private long mCode = -1;
    private int mIconResId = -1;
    private int mTextColorResId = -1;

    private NetworkStateEnum(long code, int iconResId, int textColorResId) {
        mCode = code;
        mIconResId = iconResId;
        mTextColorResId = textColorResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getTextColorResId() {
        return mTextColorResId;
    }

    public long getCode() {
        return mCode;
    }

    /**
     * Linear scan over all constants; any unmatched code, for example 5, falls back to Undefined.
     */
    public static NetworkStateEnum getByCode(long code) {
        for(NetworkStateEnum nse : NetworkStateEnum.values()) {
            if (nse.getCode() == code) {
                return nse;
            }
        }
        return Undefined;
    }
}
