/*
 * Chat room error constants, each holding an int code, a description and sometimes a condition
 * string. M800ChatRoomUtils matches packet errors by condition first, then by description.
 */
package com.m800.sdk.chat;

/**
 * Chat Room Errors.
 */
public enum M800ChatRoomError {
    NO_ERROR(0x00, "No Error"),
    UNDEFINED(0x0a, "Error Undefined"),
    INVALID_PARAMETER(0x14, "Please check if the provided parameters is correct."),
    NETWORK_NOT_AVAILABLE(0x1E, "Please check if the connection is stable."),
    INVALID_REQUEST(0x28, "The request is invalid"),
    SDK_TIMEOUT(0x32, "SDK Operation timeout"),
    UNAUTHORIZED_USER(0x3C, "Please check if the user is already sign up."),
    BAD_REQUEST(0x46, "The request is not correct", "bad-request"),
    FORBIDDEN_REQUEST(0x46, "The request is forbidden", "forbidden"),
    INTERNAL_SERVER_ERROR(0x50, "Internal server error", "internal-server-error"),
    NOT_CONNECTED_SERVER(0x5A, "Server is disconnected."),

    MUC_ITEM_NOT_FOUND(0x80C, "The group 'the-group' does not exist"),

    /**
     * Shares its condition with FORBIDDEN_REQUEST, which is declared earlier, so a condition-only
     * match picks FORBIDDEN_REQUEST; this one wins only when the text equals its description
     * exactly.
     */
    ITEM_NOT_FOUND(0x64, "item not found", "forbidden"),

    ;

    private int code;
    /**
     * Stays null for constants built with the two-argument constructor, so those never match a
     * packet error's condition.
     */
    private String condition;
    private String description;

    private M800ChatRoomError(int code, String description){
        this.code = code;
        this.description = description;
    }

    private M800ChatRoomError(int code, String description, String condition){
        this.code = code;
        this.description = description;
        this.condition = condition;
    }

    public String getCondition() {
        return this.condition;
    }

    public String getDescription(){
        return description;
    }
}
