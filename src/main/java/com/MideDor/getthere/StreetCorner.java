package com.MideDor.getthere;

import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Maps each street name at this corner to its angles. TreeSet keeps them sorted and drops a
 * repeated angle.
 */
public class StreetCorner extends HashMap<String, SortedSet<Double>> {

	protected static final double STREET_NAME_BEARING_EPSILON = 5.0;
	
	public void addStreetNameIfNotThere(String streetName) {
		SortedSet<Double> angles = get(streetName);
		if (angles==null)
			addStreetName(streetName);
	}
	
	/**
	 * Replaces any set already stored under that name, so its angles are lost;
	 * addStreetNameIfNotThere keeps them.
	 */
	public void addStreetName(String streetName) {
		put(streetName, new TreeSet<Double>());
	}

	public void addAngle(String streetName, double angle) {
		addStreetNameIfNotThere(streetName); // just in case
		getStreetAngles(streetName).add(angle);
	}
	
	public Set<String> getStreetNames() {
		return keySet();	// what a bargain!!
	}
	
	public SortedSet<Double> getStreetAngles(String streetName) {
		return get(streetName);
	}
	
	/*
	 * findStreetForSegment - Find the street having the angle whose reversed bearing
	 * is closest to zero.
	 */
	public String findStreetForSegment() {
		// firstTime lets the first angle win even if its difference is not below the 180 starting
		// value. Returns null when no street has any angle.
		boolean firstTime=true;
		double bestDifference=180.0;
		String bestStreetName=null;
		//
		for (String streetName : getStreetNames()) {
			for (double streetAngle : getStreetAngles(streetName)) {
				double reverseStreetAngle = Util.reverseBearing(streetAngle);
				double difference = Math.abs(reverseStreetAngle);
				if (firstTime || difference < bestDifference) {
					bestStreetName = streetName;
					bestDifference = difference;
					firstTime = false;
				}
			}
		}
		return bestStreetName;
	}	

	
	// Returns the street having an angle within STREET_NAME_BEARING_EPSILON
	// of the given angle, or null if there is none.
	public String findStreetForAngle(double angle) {
		// HashMap order is unspecified, so when several streets match, which one is returned isn't
		// fixed.
		for (String streetName : getStreetNames()) {
			for (double streetAngle : getStreetAngles(streetName)) {
				if (Math.abs(streetAngle-angle) < STREET_NAME_BEARING_EPSILON)
				return streetName;
			}
		}
		return null;
	}			
	
	/**
	 * Counts angles that could be fork tines, measured relative to angle. Each later fork angle is
	 * compared only with the first one. For example, -30 and +30 give 2, while -30 and -30 give 1
	 * + 1 - 2 = 0.
	 */
	public int getNumForkTines(double angle) {
		int numTines = 0;
		Double previousForkAngle = null;
		for (String streetName : getStreetNames()) {
			for (double streetAngle : getStreetAngles(streetName)) {
				double signedStreetAngle = Util.normalizeBearingSigned(streetAngle-angle);
				if (Navigation.isPossibleFork(signedStreetAngle)) {
					// Yes, it could be a fork
					if (previousForkAngle==null) {
						// This is the first, maybe only, possible fork angle.
						previousForkAngle = signedStreetAngle;
					} else {
						// This is a second (or more) possible fork angle
						if (previousForkAngle==signedStreetAngle) {
							// If the angles match, then this is not a fork;
							// drop both this tine and the earlier matching one.
							numTines -= 2;
						}
					}
					// and in either case, it's still a tine...
					numTines++;
				}
			}
		}
		return numTines;
	}
	
	public boolean isFork() {
		// A fork means exactly two tines measured from bearing 0.
		return getNumForkTines(0.0)==2;
	}
	
} // end public class StreetCorner extends HashMap<String, SortedSet<Double>> {
//
//**********************************************************************
