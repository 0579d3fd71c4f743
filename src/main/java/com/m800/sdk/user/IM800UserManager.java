/*
 * Holds only the enum of user presence states.
 */
package com.m800.sdk.user;

public interface IM800UserManager {
    enum UserPresence {
        Online,
        Offline,
        Hidden
    }
}
