/*
 * Read-only, serializable view of a user's profile. It covers identity and name, contact and media
 * URLs, birthday, gender, status and a distance value.
 */
package com.m800.sdk.user;

import java.io.Serializable;

public interface IM800UserProfile extends Serializable {
    enum Gender {
        Male,
        Female,
        Undefined
    }

    String getBirthday();

    String getCoverImageURL();

    String getEmailAddress();

    Gender getGender();

    String getJID();

    String getName();

    String getProfileImageURL();

    double getDistance();

    String getStatus();

    String getVideoThumbnailURL();

    String getVideoURL();
}
