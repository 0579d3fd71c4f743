/*
 * A request under the type name "FindUsersByLocationRequest" that carries a position as latitude
 * and longitude doubles and a radius as a float; the units are not fixed here.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("FindUsersByLocationRequest")
public class MUSSFindUsersByLocationRequest extends MUSSRequest {
	private static final long serialVersionUID = -2495309753737720217L;

	/**
	 * Primitives are never null, so a request whose position was never set carries 0.0, 0.0 and a
	 * radius of 0.
	 */
	private double currentLatitude;
	private double currentLongitude;
	private float requiredRadius;

	public double getCurrentLatitude() {
		return currentLatitude;
	}

	public void setCurrentLatitude(double currentLatitude) {
		this.currentLatitude = currentLatitude;
	}

	public double getCurrentLongitude() {
		return currentLongitude;
	}

	public void setCurrentLongitude(double currentLongitude) {
		this.currentLongitude = currentLongitude;
	}

	public float getRequiredRadius() {
		return requiredRadius;
	}

	public void setRequiredRadius(float requiredRadius) {
		this.requiredRadius = requiredRadius;
	}

	@Override
	public String toString() {
		return "MUSSFindUsersByLocationRequest{" +
				"currentLatitude=" + currentLatitude +
				", currentLongitude=" + currentLongitude +
				", requiredRadius=" + requiredRadius +
				'}';
	}
}
