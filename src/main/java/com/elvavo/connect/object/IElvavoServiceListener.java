/*
 * Declares the callbacks for the service lifecycle (start, reset, stop), account switches, errors
 * with a message, status and message arrivals per account, and an integer progress value.
 */
package com.elvavo.connect.object;

import com.elvavo.type.ElvavoError;

import java.util.Date;

/**
 * Lifecycle and status callbacks for the Elvavo service.
 */
public interface IElvavoServiceListener {
    void onServiceStarted();
    void onServiceReset();
    void onAccountChanged(final String jid);
    void onServiceStopped();
    void onServiceError(final ElvavoError error, final String message);
    void onStatusReceived(final String accountId, final Date serviceDate, final String message);
    void onMessageReceived(final String accountId);
    void onProgress(final int progress);
}
