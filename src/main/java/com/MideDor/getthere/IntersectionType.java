package com.MideDor.getthere;

/**
 * Kinds of intersections and other events that can be announced
 * along a route.
 *
 */
public enum IntersectionType {

	/**
	 * Nothing to announce.
	 */
	CF_NOTHING,
	
	/**
	 * An intersection.
	 */
	CF_INTERSECTION,
	
    /**
     * A turn at an intersection.
     */
	CF_TURN_AT_INTERSECTION,
	
	/**
	 * A turn at an intersection that isn't on the map.
	 */
	CF_TURN_AT_UNMAPPED_INTERSECTION,
	
	/**
	 * A turn along a named street.
	 */
	CF_TURN_ALONG_STREET,
	
	/**
	 * A turn along an unnamed street.
	 */
	CF_TURN_ALONG_UNNAMED_STREET,
	
	/**
	 * No turn at all, but street name changed.
	 */
	CF_NO_TURN_BUT_NAME_CHANGED,
	
	/**
	 * No turn at all, but street name changed at an intersection.
	 */
	CF_NAME_CHANGE_AT_INTERSECTION,
	
	/**
     * Go straight at a fork.
     */
	CF_GO_STRAIGHT_AT_FORK,
	
	/**
     * The destination.
     */
	CF_DESTINATION;
}
