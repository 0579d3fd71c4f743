/*
 * Loads the device's native address-book contacts using an Android Context.
 */
package com.m800.sdk.user.contact;

import android.content.Context;

import java.util.Collection;

public interface M800NativeAddressBookLoader {
    Collection<NativeAddressBookContact> load(Context context);
}
