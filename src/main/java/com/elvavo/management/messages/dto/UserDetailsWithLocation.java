/*
 * Extends UserDetails with a distance held as a double that defaults to 0.0; its toString prints
 * only that distance field.
 */
package com.elvavo.management.messages.dto;

public class UserDetailsWithLocation extends UserDetails {
	private static final long serialVersionUID = 1609580886258120048L;

	private double distance;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public String toString() {
		return "UserDetailsWithLocation{" +
				"distance=" + distance +
				'}';
	}
}
