/*
 * Contract that ElvavoVoipService's binder offers to clients: access to its helpers and foreground
 * control.
 */
package com.qualador.service;

import android.app.Notification;

public interface IVoipServiceBinder {
	
	public VoipRegister getRegister();
	public SessionManager getSessionManager();
	public MediaEngine getMediaEngine(); 
	public void startForeground(int id, Notification notification);
	public void stopForeground(boolean removeNotification);
}
