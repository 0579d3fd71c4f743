package com.elvavo.management.messages.enums;

/**
 * Action requested on attributes. Only SET supplies values; DELETE and GET work from attribute
 * names.
 */
public enum AttributeAction {
    /**
     * Set attribute with given values
     */
    SET,

    /**
     * Delete attribute with given attribute names or the executioning attribute if the 'name' is not set
     */
    DELETE,

    /**
     * Getting attribute with given attribute names or the executioning attribute if the 'name' is not set
     */
    GET
}
