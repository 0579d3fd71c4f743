/*
 * Declares the fixed set of named client preferences as static instances. Creating each one
 * registers its key in ClientPreference's key map, so findByKey and applyAttributes can resolve
 * these keys only once this class has been initialized.
 */
package com.elvavo.connect.impl;

/**
 * Field initializers run in order when the class is first used. Until then, none of these keys are
 * registered.
 */
public class ClientPreferences {
    //User Personal Preferences
    public static final ClientPreference languagePreference =
            new ClientPreference("com.elvavo.personal.user.language.preference");

    //Privacy settings
    public static final ClientPreference.ExcludeSearch excludeSearchPhone =
            new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.direct.phone");
    /**
     * Each ExcludeSearch field holds a true/false value stored as text.
     */
    public static final ClientPreference.ExcludeSearch excludeSearchPin =
            new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.direct.pin");
    public static final ClientPreference.ExcludeSearch excludeSearchEmail =
            new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.direct.email");
    public static final ClientPreference.ExcludeSearch excludeSearchContacts =
            new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.contacts");
    public static final ClientPreference.ExcludeSearch excludeSearchLocation =
            new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.location");

    //Notification
    public static final ClientPreference.Notification welcomeNotification =
            new ClientPreference.Notification("com.elvavo.privacy.notification.welcome.setting");
    /**
     * Notification fields stage a NotificationType name such as BOTH or EMAIL.
     */
    public static final ClientPreference.Notification joinerNotification =
            new ClientPreference.Notification("com.elvavo.privacy.notification.joiner.setting");
    public static final ClientPreference.Notification callNotification =
            new ClientPreference.Notification("com.elvavo.privacy.notification.call.setting");
    public static final ClientPreference.Notification imNotification =
            new ClientPreference.Notification("com.elvavo.privacy.notification.im.setting");
    public static final ClientPreference.Notification voicemailNotification =
            new ClientPreference.Notification("com.elvavo.privacy.notification.voicemail.setting");
    public static final ClientPreference.Notification promotionalNotification =
            new ClientPreference.Notification("com.elvavo.privacy.notification.promotional.setting");

    //Signals
    public static final ClientPreference.ExcludeSearch lastSeenHidden =
            new ClientPreference.ExcludeSearch("com.elvavo.privacy.lastseen.hidden");
    /**
     * These two signal settings reuse ExcludeSearch only for its true/false storage and
     * setExcluded/isExcluded accessors.
     */
    public static final ClientPreference.ExcludeSearch displayedReceiptDisabled =
            new ClientPreference.ExcludeSearch("com.elvavo.privacy.displayed.receipt.disabled");
}
