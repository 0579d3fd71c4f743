/*
 * Maps each dial-pad key to the text it sends as a DTMF tone and the raw sound resource played for
 * it.
 */
package com.elvavo.elvavo.call;

import com.elvavo.elvavo.R;

public enum  DTMFEnum {
    KEY_0("0", R.raw.dtmf_0),
    KEY_1("1", R.raw.dtmf_1),
    KEY_2("2", R.raw.dtmf_2),
    KEY_3("3", R.raw.dtmf_3),
    KEY_4("4", R.raw.dtmf_4),
    KEY_5("5", R.raw.dtmf_5),
    KEY_6("6", R.raw.dtmf_6),
    KEY_7("7", R.raw.dtmf_7),
    KEY_8("8", R.raw.dtmf_8),
    KEY_9("9", R.raw.dtmf_9),
    KEY_star("*", R.raw.dtmf_star),
    KEY_hash("#", R.raw.dtmf_hash);

    private String mDTMF;

    /**
     * The -1 default is always replaced, since the only constructor sets this field.
     */
    private int mSoundResourceId = -1;

    private DTMFEnum(String dtmf, int sound) {
        this.mDTMF = dtmf;
        this.mSoundResourceId = sound;
    }

    public String getDTMF() {
        return mDTMF;
    }

    public int getSoundId() {
        return mSoundResourceId;
    }
}
