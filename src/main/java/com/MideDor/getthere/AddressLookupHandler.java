package com.MideDor.getthere;

/**
 * This interface enables a client to make a request to convert an "amorphous" address
 * (like "1534 Main Road") into a latitude/longitude pair. 
 */

public interface AddressLookupHandler {
	
	// These are the two operations available to the interface 
	
	// An operation to be invoked when an address has been determined
	public void reportAddress( double latitude, double longitude, String roadName );
	// An operation to be invoked when we couldn't determine an address
	public void reportError();

}
