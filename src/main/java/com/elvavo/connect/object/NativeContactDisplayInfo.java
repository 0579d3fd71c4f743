/*
 * Holds a contact's photo with phone number and email lists; the getters hand out the live lists,
 * so callers fill them by adding to the returned objects.
 */
package com.elvavo.connect.object;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class NativeContactDisplayInfo {
	private Bitmap photo;
	private final List<String> phoneNumbers = new ArrayList<>();
	private final List<String> emailAddress = new ArrayList<>();

	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoto(final Bitmap photo) {
		this.photo = photo;
	}

	public List<String> getEmailAddress() {
		return emailAddress;
	}
}
