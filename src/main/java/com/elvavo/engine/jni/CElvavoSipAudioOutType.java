/*
 * Enum-like set of three audio output routes whose integers come from a counter, so they are 0, 1
 * and 2 in declaration order. swigToEnum maps an integer back to its constant.
 */
package com.elvavo.engine.jni;

public final class CElvavoSipAudioOutType {
	public static final CElvavoSipAudioOutType CElvavoSipAudioDefault = new CElvavoSipAudioOutType("CElvavoSipAudioDefault");
	public static final CElvavoSipAudioOutType CElvavoSipAudioSpeak = new CElvavoSipAudioOutType("CElvavoSipAudioSpeak");
	public static final CElvavoSipAudioOutType CMaaiisipAudioBlueTooth = new CElvavoSipAudioOutType("CMaaiisipAudioBlueTooth");
	
	public final int swigValue() {
		return swigValue;
	}
	
	public String toString() {
		return swigName;
	}
	
	/**
	 * Tries the value as an array index first, then scans every entry. For example, 1 returns
	 * CElvavoSipAudioSpeak directly, while 7 matches nothing and throws IllegalArgumentException.
	 */
	public static CElvavoSipAudioOutType swigToEnum(int swigValue) {
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
			return swigValues[swigValue];
		}
		for (int i = 0; i < swigValues.length; i++) {
			if (swigValues[i].swigValue == swigValue) {
				return swigValues[i];
			}
		}
		throw new IllegalArgumentException("No enum " + CElvavoSipAudioOutType.class + " with value " + swigValue);
	}
	
	private CElvavoSipAudioOutType(String swigName) {
		this.swigName = swigName;
		this.swigValue = swigNext++;
	}
	
	private CElvavoSipAudioOutType(String swigName, int swigValue) {
		this.swigName = swigName;
		this.swigValue = swigValue;
		swigNext = swigValue+1;
	}
	
	private CElvavoSipAudioOutType(String swigName, CElvavoSipAudioOutType swigEnum) {
		this.swigName = swigName;
		this.swigValue = swigEnum.swigValue;
		swigNext = this.swigValue+1;
	}
	
	/**
	 * This must stay below the constants. Static fields initialize in textual order, so if it were
	 * placed earlier the array would hold nulls.
	 */
	private static CElvavoSipAudioOutType[] swigValues = { CElvavoSipAudioDefault, CElvavoSipAudioSpeak, CMaaiisipAudioBlueTooth };
	private static int swigNext = 0;
	private final int swigValue;
	private final String swigName;
}
