/*
 * Maps a store type to its in-app billing helper. Only GooglePlay builds one, using that type's
 * public key; every other type gets null.
 */
package com.elvavo.store;

import android.content.Context;

import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.store.utils.googleplay.GoogleIabHelper;

class InAppBillingHelperFactory {
    public static IInAppBillingHelper create(StoreType storeType, Context context) {
        switch (storeType) {
            case GooglePlay:
                return new GoogleIabHelper(context, StoreType.GooglePlay.getPublicKey());
        }
        return null;
    }
}
