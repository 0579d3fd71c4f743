/*
 * Lists contact genders, each tied to a numeric index and to drawable ids for an avatar icon, an
 * indicator and a button; lookups by index or by name fall back to UNDEFINED.
 */
package com.elvavo.elvavo.utils.media.image;

import com.elvavo.elvavo.R;

public enum Gender {
    MALE(0, R.drawable.default_theme_ico_elvavo_user_male, R.drawable.btn_gender_male_on, R.drawable.btn_gender_male_on),
    FEMALE(1, R.drawable.default_theme_ico_elvavo_user_female, R.drawable.btn_gender_female_on, R.drawable.btn_gender_female_on),
    /**
     * UNDEFINED carries -1 instead of an indicator and a button id.
     */
    UNDEFINED(2, R.drawable.default_theme_ico_elvavo_user, -1, -1);
    
    private Integer mIndex;
    private int mIcon;
    private int mButton;
    private int mIndicator;

    /**
     * Arguments come in the order index, icon, indicator, button; MALE and FEMALE pass the same
     * drawable for the last two.
     */
    private Gender(int index, int icon, int indicator, int buttonIcon) {
        this.mIndex = index;
        this.mIcon = icon;
        mButton = buttonIcon;
        mIndicator = indicator;
    }

    public Integer getIndex() {
        return mIndex;
    }

    public int getIcon() {
    	return mIcon;
    }
    
    public int getIndicator() {
        return mIndicator;
    }
    
    public int getButton() {
        return mButton;
    }

    /**
     * Matches by value, so 1 gives FEMALE; null or an unknown index such as 7 gives UNDEFINED.
     */
    public static Gender fromIndex(Integer index) {
        if (index != null) {
            for (Gender g : Gender.values()) {
                if (g.mIndex.compareTo(index) == 0) {
                    return g;
                }
            }
        }
        return Gender.UNDEFINED;
    }
    
    /**
     * Case is ignored, so "female" is upper-cased and matches FEMALE; null, empty or unknown names
     * give UNDEFINED.
     */
    public static Gender fromName(String name) {
    	if (name != null && !name.isEmpty()) {
    		 for (Gender g : Gender.values()) {
                 if (g.name().equals(name.toUpperCase())) {
                     return g;
                 }
             }
    	}
    	return Gender.UNDEFINED;
    }
}
