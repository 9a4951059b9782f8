package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.Utils;

import java.io.Serializable;

/**
 * Wraps a speed and a multiplier, and their displayed form drives equality and hashing.
 */
public class SpeedValue implements Serializable {
	private static final long serialVersionUID = 1L;

	public SpeedValue() {
	}

	public SpeedValue(double speed, double multiplier) {
		this.speed = speed;
		this.multiplier = multiplier;
	}

	public SpeedValue(double speed) {
		this.speed = speed;
	}

	/**
	 * id defaults to 0 and multiplier to 1, so the one-argument constructor displays the speed
	 * unscaled.
	 */
	public int id = 0;
	public double speed;
	public double multiplier = 1;

	@Override
	public String toString() {
		// The product is truncated to int before Utils.roundSpeed, so speed 27.9 with multiplier 1
		// passes 27.
		return String.format("%d", Utils.roundSpeed((int)(speed*multiplier)));
	}




	@Override
	public int hashCode() {
		// Hashing the displayed string keeps hashCode in line with equals; id is ignored by both.
		return toString().hashCode();
	}

	/**
	 * Two values are equal when their displayed strings match, so 50 * 1 and 25 * 2 are equal and
	 * hashCode() matches for them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
		if (obj == null) {
            return false;
        }
		if (getClass() != obj.getClass()) {
            return false;
        }
		SpeedValue other = (SpeedValue) obj;
		if (this.toString().equals(other.toString())) {
            return true;
        }

		return false;
	}


}
