/*
 * Callback interface that receives a single M800Call through onCall.
 */
package com.elvavo.elvavo.call;

import com.m800.msme.api.M800Call;

public interface CallSessionListener {
    void onCall(M800Call call);
}
