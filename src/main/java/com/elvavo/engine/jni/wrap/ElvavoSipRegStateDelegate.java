/*
 * Receives registration, unregistration and candidate-gathering results from the native layer and
 * hands each one, tagged with a numeric event code, to the shared static listener registry.
 * Listener management here only delegates to that same registry.
 */
package com.elvavo.engine.jni.wrap;

import com.elvavo.engine.jni.CElvavoSipRegStateDelegate;
import com.elvavo.engine.jni.map_string_string;

/**
 * Forwards native registration and candidate-gathering callbacks to the listeners in
 * ElvavoSipCallBackCenter, passing each native map on as received.
 */
class ElvavoSipRegStateDelegate
		extends
		CElvavoSipRegStateDelegate
{
	private final static String TAG = IElvavoSipRegistStateListener.class.getCanonicalName();

	@Override
	public void sipRegOK(map_string_string object)
	{
		// Each of the six callbacks passes its own code, so listeners tell the events apart only
		// by that number.
		ElvavoSipCallBackCenter.notifyRegistListeners(16, object);
	}

	@Override
	public void sipRegFailed(map_string_string object)
	{
		ElvavoSipCallBackCenter.notifyRegistListeners(18, object);
	}

	@Override
	public void sipUnregOK(map_string_string object)
	{
		ElvavoSipCallBackCenter.notifyRegistListeners(17, object);
	}

	@Override
	public void sipUnregFailed(map_string_string object)
	{
		ElvavoSipCallBackCenter.notifyRegistListeners(19, object);
	}

	@Override
	public void gatherCandidateOK(map_string_string object)
	{
		ElvavoSipCallBackCenter.notifyRegistListeners(26, object);
	}

	@Override
	public void gatherCandidateFailed(map_string_string object)
	{
		ElvavoSipCallBackCenter.notifyRegistListeners(27, object);
	}

	/**
	 * Listeners live in ElvavoSipCallBackCenter, reached through static calls, not in this
	 * instance.
	 */
	public boolean addListener(IElvavoSipRegistStateListener listener)
	{
		return ElvavoSipCallBackCenter.addRegistListener(listener);
	}

	public boolean removeListener(IElvavoSipRegistStateListener listener)
	{
		return ElvavoSipCallBackCenter.removeRegistListener(listener);
	}

	public void clearListeners()
	{
		ElvavoSipCallBackCenter.clearRegistListeners();
	}
}
