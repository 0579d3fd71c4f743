/*
 * Stand-in for classes of the Facebook Android SDK 3.x (com.facebook.android:facebook-android-sdk
 * 3.23.1), which cannot stand beside the 4.x SDK the app uses (both define com.facebook.*).
 * A Facebook user as a friend picker returns it.
 */
package com.facebook.model;

public interface GraphUser {
}
