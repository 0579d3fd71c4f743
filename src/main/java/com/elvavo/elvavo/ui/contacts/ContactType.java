package com.elvavo.elvavo.ui.contacts;

/**
 * The selection activity uses only ELVAVO and NATIVE. The user control options offer Remove only
 * for ELVAVO.
 */
public enum ContactType {

    ELVAVO, ELVAVO_CHAT, ELVAVO_GROUP_CHAT, NATIVE, SOCIAL

}
