/*
 * Runs contact syncing in the background: startFullSync stores the connection in a shared static
 * field and enqueues work, which onHandleWork later passes the full-sync flag to.
 */
package com.elvavo.elvavo.service

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

import com.elvavo.Log
import com.elvavo.connect.ElvavoConnectMassMarket

class ContactSyncService : JobIntentService() {

    override fun onCreate() {
        super.onCreate()

        Log.debug("ContactSyncService", "onCreate")
    }

    override fun onHandleWork(intent: Intent) {
        // Does nothing while the field is still null, and the flag is false if the extra is
        // missing.
        connectMassMarket?.syncContacts(intent.getBooleanExtra("action_full_sync", false))
    }

    companion object {

        private var connectMassMarket: ElvavoConnectMassMarket? = null

        @JvmStatic
        fun startFullSync(context: Context, connectMassMarket: ElvavoConnectMassMarket, isFullSync: Boolean) {
            // Set before enqueueing because onHandleWork reads it later; each call replaces the
            // earlier instance.
            ContactSyncService.connectMassMarket = connectMassMarket
            JobIntentService.enqueueWork(context, ContactSyncService::class.java, 1003,
                    Intent().putExtra("action_full_sync", isFullSync))
        }

    }

}
