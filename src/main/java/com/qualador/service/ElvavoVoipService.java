/*
 * Bound service that gives clients a binder exposing the VoIP helpers: registration, sessions and
 * media. All three share the singleton SIP engine and are created on each bind. On unbind the
 * helpers are cleared, and the engine's listeners and engine state are released.
 */
package com.qualador.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elvavo.Log;
import com.elvavo.engine.jni.wrap.ElvavoSipEngine;
import com.elvavo.engine.jni.wrap.SipEngine;

public class ElvavoVoipService extends Service {

	private VoipRegister mRegister = null;
	private SessionManager mSessionManager = null;
	private MediaEngine mMediaEngine = null;
	private SipEngine mSipEngine;

	private MyBinder mMyBinder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("ElvavoDevVoipService", ">>>>>>>>>  onBind");
		// Log levels above 6 pass false to SipEngine.logOpen, and every lower level passes true.
		if (Log.getLogLevel() > 6) {
			SipEngine.logOpen(false);
		} else {
			SipEngine.logOpen(true);
		}

		// When the engine is not initialized, the same binder is still returned. Its getters then
		// return null or whatever an earlier bind left.
		if (SipEngine.isEngineInitialized()) {
			mSipEngine = ElvavoSipEngine.getSingleton();
			mRegister = new VoipRegister(ElvavoVoipService.this,
					(ElvavoSipEngine) mSipEngine);

			mSessionManager = new SessionManager(mSipEngine);

			mMediaEngine = new MediaEngine(mSipEngine);

			return mMyBinder;
		}
		return mMyBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("ElvavoDevVoipService", ">>>>>>>>>  onUnbind");

		// Helpers are cleared before the engine is torn down, so they stop using it first.
		clear();

		if (mSipEngine != null) {
			mSipEngine.clearCallListeners();
			mSipEngine.clearRegistListeners();
			mSipEngine.sipClearElvavoSipEngine();
		}

		mSipEngine = null;
		return super.onUnbind(intent);
	}

	private void clear() {
		Log.i("ElvavoDevVoipService", "clear");
		if (mRegister != null) {
		}

		if (mSessionManager != null) {
			mSessionManager.clear();
		}
		if (mMediaEngine != null) {
			mMediaEngine.clear();
		}
	}

    protected SessionManager getSessionManager() {
        return mSessionManager;
    }

	/**
	 * Reads the service fields on every call, so clients always see the helpers from the latest
	 * bind.
	 */
	private class MyBinder extends Binder implements IVoipServiceBinder {

		@Override
		public VoipRegister getRegister() {
			return mRegister;
		}

		@Override
		public SessionManager getSessionManager() {
			return mSessionManager;
		}

		@Override
		public MediaEngine getMediaEngine() {
			return mMediaEngine;
		}

		@Override
		public void startForeground(int id, Notification notification) {
			ElvavoVoipService.this.startForeground(id, notification);
		}

		@Override
		public void stopForeground(boolean removeNotification) {
			ElvavoVoipService.this.stopForeground(removeNotification);
		}
	}

}
