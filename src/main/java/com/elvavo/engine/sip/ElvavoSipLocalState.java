/*
 * Lists the local states that SipEngine.getStateMap maps native engine states onto.
 */
package com.elvavo.engine.sip;

public enum ElvavoSipLocalState {
	HOLD, 
	TALKING, 
	COMING_IN_CALL, 
	CALLING, 
	REGIST, 
	REGISTING, 
	INIT, 
	UNINIT;
}
