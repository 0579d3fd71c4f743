/*
 * Declares no fields, so any body parsed into it yields an empty object.
 */
package com.m800.phoneverification.impl.responseblock;

public class NotifyResponse {
}
