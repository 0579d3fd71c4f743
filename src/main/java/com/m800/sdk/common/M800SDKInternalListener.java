/*
 * Base class for internal SDK event listeners; every callback is an empty default, so subclasses
 * override only what they need.
 */
package com.m800.sdk.common;

import android.os.Bundle;

public abstract class M800SDKInternalListener {

    public void onSignOut() {

    }

    public void onInitializedWithBundle(Bundle bundle) {

    }

    public void onError(String message) {

    }

    public void onAllocationUpdate() {

    }

    public void onCompleted() {

    }
}
