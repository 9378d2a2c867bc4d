/*
 * Checked exception that carries a NavMessage describing the problem, not a plain string message.
 */
package com.MideDor.getthere;

public class NavigationException extends Exception {
	
	private NavMessage mNavMessage;  // message describing the navigation problem

	public NavigationException(NavMessage navMessage) {
		mNavMessage = navMessage;
	}
	
	public NavMessage getNavMessage() {
		return mNavMessage;
	}

}
