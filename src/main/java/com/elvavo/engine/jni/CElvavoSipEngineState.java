/*
 * Enum-like set of nine engine states, from uninitialized through registration and call phases to
 * hold, each pairing a name with an integer. The first state's value is read from native code, and
 * the rest count upward from it. swigToEnum maps integers from native code back to constants.
 */
package com.elvavo.engine.jni;

public final class CElvavoSipEngineState {
	/**
	 * This constructor sets swigNext to the native value plus one. With native value v, INIT gets
	 * v+1, REG v+3 and HOLD v+8.
	 */
	public static final CElvavoSipEngineState CElvavoSipEngine_UN_INIT = new CElvavoSipEngineState("CElvavoSipEngine_UN_INIT", SipProjectJNI.CElvavoSipEngine_UN_INIT_get());
	public static final CElvavoSipEngineState CElvavoSipEngine_INIT = new CElvavoSipEngineState("CElvavoSipEngine_INIT");
	public static final CElvavoSipEngineState CElvavoSipEngine_REGING = new CElvavoSipEngineState("CElvavoSipEngine_REGING");
	public static final CElvavoSipEngineState CElvavoSipEngine_REG = new CElvavoSipEngineState("CElvavoSipEngine_REG");
	public static final CElvavoSipEngineState CElvavoSipEngine_CALLING = new CElvavoSipEngineState("CElvavoSipEngine_CALLING");
	public static final CElvavoSipEngineState CElvavoSipEngine_RINGING = new CElvavoSipEngineState("CElvavoSipEngine_RINGING");
	public static final CElvavoSipEngineState CElvavoSipEngine_CALLCOMING = new CElvavoSipEngineState("CElvavoSipEngine_CALLCOMING");
	public static final CElvavoSipEngineState CElvavoSipEngine_TALKING = new CElvavoSipEngineState("CElvavoSipEngine_TALKING");
	public static final CElvavoSipEngineState CElvavoSipEngine_HOLD = new CElvavoSipEngineState("CElvavoSipEngine_HOLD");
	
	public final int swigValue() {
		return swigValue;
	}
	
	public String toString() {
		return swigName;
	}
	
	/**
	 * The indexed fast path matches only when values equal their positions, which holds when v is
	 * 0. Otherwise the linear scan finds the constant. An integer outside v to v+8 throws
	 * IllegalArgumentException.
	 */
	public static CElvavoSipEngineState swigToEnum(int swigValue) {
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
			return swigValues[swigValue];
		}
		for (int i = 0; i < swigValues.length; i++) {
			if (swigValues[i].swigValue == swigValue) {
				return swigValues[i];
			}
		}
		throw new IllegalArgumentException("No enum " + CElvavoSipEngineState.class + " with value " + swigValue);
	}
	
	private CElvavoSipEngineState(String swigName) {
		this.swigName = swigName;
		this.swigValue = swigNext++;
	}
	
	private CElvavoSipEngineState(String swigName, int swigValue) {
		this.swigName = swigName;
		this.swigValue = swigValue;
		swigNext = swigValue+1;
	}
	
	private CElvavoSipEngineState(String swigName, CElvavoSipEngineState swigEnum) {
		this.swigName = swigName;
		this.swigValue = swigEnum.swigValue;
		swigNext = this.swigValue+1;
	}
	
	/**
	 * Listed in declaration order and placed after the constants, so static initialization fills
	 * it with built objects rather than nulls.
	 */
	private static CElvavoSipEngineState[] swigValues = { CElvavoSipEngine_UN_INIT, CElvavoSipEngine_INIT, CElvavoSipEngine_REGING, CElvavoSipEngine_REG, CElvavoSipEngine_CALLING, CElvavoSipEngine_RINGING, CElvavoSipEngine_CALLCOMING, CElvavoSipEngine_TALKING, CElvavoSipEngine_HOLD };
	private static int swigNext = 0;
	private final int swigValue;
	private final String swigName;
}
