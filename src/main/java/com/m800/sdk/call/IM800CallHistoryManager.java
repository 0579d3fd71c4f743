/*
 * Empty call-history interface; it declares no methods of its own.
 */
package com.m800.sdk.call;

public interface IM800CallHistoryManager {
}
