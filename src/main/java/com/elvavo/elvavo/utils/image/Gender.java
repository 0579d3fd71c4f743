/*
 * Maps each gender to a fixed index and its drawable resources, with lookups by index or by name
 * that fall back to UNDEFINED; UNDEFINED has only an icon and uses -1 for indicator and button.
 */
package com.elvavo.elvavo.utils.image;

import com.elvavo.elvavo.R;

public enum Gender {
	MALE(0, R.drawable.default_theme_ico_elvavo_user_male, R.drawable.ind_male, R.drawable.btn_gender_male_on),
	FEMALE(1, R.drawable.default_theme_ico_elvavo_user_female, R.drawable.ind_female, R.drawable.btn_gender_female_on),
	UNDEFINED(2, R.drawable.default_theme_ico_elvavo_user, -1, -1);

	private Integer mIndex;
	private int mIcon;
	private int mButton;
	private int mIndicator;

	/**
	 * Indicator comes before button here, so the constants list their resources in the order icon,
	 * indicator, button.
	 */
	Gender(int index, int icon, int indicator, int button) {
		mIndex = index;
		mIcon = icon;
		mButton = button;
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

	public static Gender getGenderByIndex(Integer index) {
		if (index != null) {
			for (Gender value : Gender.values()) {
				// compareTo compares the Integer values, so a boxed index outside the
				// small-integer cache still matches.
				if (value.mIndex.compareTo(index) == 0) {
					return value;
				}
			}
		}
		return UNDEFINED;
	}

	public static Gender getGenderByName(String name) {

		if (name == null || name.isEmpty()) return UNDEFINED;

		for (Gender gender : Gender.values()) {
			// Uppercasing makes the match ignore case, so "female" yields FEMALE.
			if (gender.name().equals(name.toUpperCase()))
				return gender;
		}
		return UNDEFINED;
	}
}
