package com.MideDor.getthere;

import android.os.Bundle;
import android.util.Log;

import com.MideDor.routing.RouteCandidate;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds a pedestrian route from MapQuest in two requests: a route summary whose maneuvers give
 * the street names, then the full route shape whose points become the segment ends.
 */
public class MapQuestRouteGenerator implements RouteGenerator {

	protected static final String routeURL1 = "http://open.mapquestapi.com/directions/v2/route?key=YOUR_MAPQUEST_API_KEY&routeType=pedestrian&avoids=Unpaved";
	protected static final String shapeURL1 = "http://open.mapquestapi.com/directions/v2/routeShape?sessionId=";
	protected static final String shapeURL2 = "&key=YOUR_MAPQUEST_API_KEY&fullShape=true";
	protected static final String addressURL1 = "http://open.mapquestapi.com/geocoding/v1/address?key=YOUR_MAPQUEST_API_KEY";
	private static final String TAG = "GT";

	public static final String PARAM_REVERSE_GEOCODE = "reverseGeocode";
	
	@Override
	public void generateRoute(Navigation nav, Point start, Point end, 
											RouteCandidate endpointHints, Bundle parameters,
											ProgressUpdater progressUpdater, DidUserCancel cp, 
											RoutingResultsHandler rrh) {
		String routeSummaryURL = routeURL1;
		// The reverse-geocode flag comes from the caller's parameters. initDefaultParams turns it
		// on, and a failed request retries once with it off.
		routeSummaryURL += "&doReverseGeocode=" + parameters.getBoolean(PARAM_REVERSE_GEOCODE);
		routeSummaryURL += "&from=" + start.getLatitude() + "," + start.getLongitude();
		routeSummaryURL += "&to=" + end.getLatitude() + "," + end.getLongitude();
		String response = performHttpRequest(routeSummaryURL);
		if ( response == null || response == "" ) {
			rrh.routingResults(null, R.string.couldNotInvokeRouter);
			return;
		}
		try {
			JSONTokener jt = new JSONTokener(response);
			Object jv = jt.nextValue();
			if ( ! ( jv instanceof JSONObject )) {
				throw new JSONException("MapQuest could not be parsed to a JSONObject");
			}
			JSONObject mapQuestResult = ((JSONObject) jv);
			JSONObject routeObject = mapQuestResult.getJSONObject("route");
			
			// Check status code
			JSONObject infoObject = mapQuestResult.getJSONObject("info");
			int statusCode = infoObject.getInt("statuscode");
			if ( statusCode != 0 ) {
				// The retry uses a fresh Bundle holding only the flag set to false. A second
				// failure therefore takes the else branch, so this recursion runs at most once.
				// endpointHints is not passed on.
				if ( parameters.getBoolean(PARAM_REVERSE_GEOCODE) == true ) {
					// Try again without reverse geocode
					Bundle parms = new Bundle();
					parms.putBoolean(PARAM_REVERSE_GEOCODE, false);
					generateRoute(nav, start, end, null, parms, progressUpdater, cp, rrh);
				} else {
					rrh.routingResults(null, R.string.noRouteBetweenThesePoints); // routing failed
				}
				return;
			}
			
			// Get the route shape
			String shapeURL = shapeURL1 + routeObject.getString("sessionId") + shapeURL2;
			String shapeResult = performHttpRequest(shapeURL);
			jv = ( shapeResult == null ) ? null : new JSONTokener(shapeResult).nextValue();
			if ( ! ( jv instanceof JSONObject )) {
				throw new JSONException("MapQuest route shape could not be parsed to a JSONObject");
			}
			JSONObject shapeObject = (JSONObject) jv;
			JSONObject routeObject2 = shapeObject.getJSONObject("route");
			JSONObject shapeObject2 = routeObject2.getJSONObject("shape");
			
			// Create of geographic points & maneuver points
			JSONArray shapeArray = shapeObject2.getJSONArray("shapePoints");
			JSONArray maneuverArray = shapeObject2.getJSONArray("maneuverIndexes");
			int shapeArrayIndex = 0;
			// Example: shapePoints [lat0,lng0,lat1,lng1,lat2,lng2] has length 6 and gives 3
			// points. A stray odd value at the end is dropped by the integer division.
			int numGeoPoints = shapeArray.length() / 2; // array length is divided by 2 because a JSONArray can only take a 1-D
			// array, so we put lat and lng into the same array, encoding lat and long in alternating fashion, e.g., lat1, lng1, lat2, lng2, etc.
			if ( numGeoPoints == 0 ) {
				throw new JSONException("Not enough points to generate a route");
			}
			Route route = new Route();
			Point[] geoPoints = new Point[numGeoPoints];
			for ( int i = 0 ; i < numGeoPoints ; i++ ) {
				double lat = shapeArray.getDouble(shapeArrayIndex++);
				double lng = shapeArray.getDouble(shapeArrayIndex++);
				geoPoints[i] = new Point(0, lat, lng);  // osmNode = 0 for each geographic point, because none of them knows its OSm node identification
			}
			// Each maneuver below adds only the points after its own maneuver index, so the first
			// point is added here and nowhere else.
			route.add(geoPoints[0]);   // start at the very beginning (we later add only the segment ends)
			// route includes all geographic points from zero to numGeoPoints-1 (including final dest), one for each segment end.
			
			JSONArray legsArray = routeObject.getJSONArray("legs");
			int numLegs = legsArray.length();
			String streetName = null;  // name of the current street on which the route follows
			boolean isLastManeuver = false;
			for ( int legNumber = 0 ; legNumber < numLegs ; legNumber++ ) {
				JSONObject legObject = legsArray.getJSONObject(legNumber);
				JSONArray manArray = legObject.getJSONArray("maneuvers");
				int numManeuvers = manArray.length();
				for ( int maneuverNumber = 0 ; maneuverNumber < numManeuvers ; maneuverNumber++ ) {
					// maneuverNumber restarts at zero for each leg and also indexes
					// maneuverIndexes. isLastManeuver marks the final maneuver of each leg.
					isLastManeuver = ( maneuverNumber == numManeuvers-1 );
					JSONObject maneuverObject = manArray.getJSONObject(maneuverNumber);
					JSONObject location = maneuverObject.getJSONObject("startPoint");
					int maneuverType = maneuverObject.getInt("turnType");
					double latitude = location.getDouble("lat");
					double longitude = location.getDouble("lng");
					String narrative = maneuverObject.getString("narrative");
					JSONArray streetsObject = maneuverObject.getJSONArray("streets");
					int numStreets = streetsObject.length();
					// An empty street list clears the name to "" so segments don't inherit the
					// previous street. The exception is a leg's last maneuver, which keeps the
					// prior name.
					if ( numStreets == 0 && ! isLastManeuver ) {
						streetName = "";
					}
					// If no listed name ends in a street word, the last listed name is used,
					// unnormalized.
					for ( int si = 0 ; si < numStreets ; si++ ) {
						String streetName2 = streetsObject.getString(si);
						streetName = streetName2;
						if ( hasStreetWord(streetName2) ) {
							streetName2 = normalizeStreetName(streetName2);
							streetName = streetName2;
							break;  // use first street name that has a street word for the maneuver (won't always be first name)
						}
					}
						
					if ( ! isLastManeuver ) {
						// get the points for which this maneuver applies (up to but not including next maneuver index- 1
						int maneuverPointIndex = maneuverArray.getInt(maneuverNumber);
						// nextManeuverPointIndex can be for next maneuver or for the very end of route
						int nextManeuverPointIndex = maneuverArray.getInt(maneuverNumber+1)-1;
						for ( int j = (maneuverPointIndex+1) ; j <= nextManeuverPointIndex ; j++ ) {
							route.add(geoPoints[j]);
							route.getLastSegment().setStreetName(streetName); // may be "". force all segment street names.
						}
					} else {
						// the last point always has the same street name as before.
						route.add(geoPoints[numGeoPoints-1]);
						route.getLastSegment().setStreetName(streetName);
					}
				}  // for numManeuvers
			}  // for numLegs	

			// Code 0 goes with a route. Failures pass a null route with a string resource id, or 0
			// after a parse error.
			rrh.routingResults(route, 0);

		} catch (JSONException ex) {
			Log.e(TAG, "Error parsing MapQuest route" + ex);
			// Parse failures report a null route with code 0, unlike the string-resource errors
			// above.
			rrh.routingResults(null, 0);
		}
	}
	
	@Override
	public void initDefaultParams(Bundle parameters) {
		parameters.putBoolean(PARAM_REVERSE_GEOCODE, true);
	}
	
	/**
	 * Fetches the URL and returns the body with line breaks dropped and each line prefixed by a
	 * space, so "a\nb" becomes " a b". On any exception it closes the stream, disconnects and
	 * returns null.
	 */
	public static String performHttpRequest(String methodURL) {
	    HttpURLConnection urlConnection = null;
	    InputStream in = null;
        try {
            URL url = new URL(methodURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
            InputStreamReader isr = new InputStreamReader(in);
		    LineNumberReader lnr = new LineNumberReader(isr);
		    String result = "";
	        for (;;) {
	            String line = lnr.readLine(); 
	            if ( line == null ) {
	            	break;
	            }
	            // The added spaces sit between JSON tokens, so parsing is unaffected.
	            result += " " + line;
	        }
	        in.close();

            urlConnection.disconnect();
            return result;
        } catch (Exception e) {
        	Log.e(TAG, "Error invoking MapQuest" + e);
            try {
            	if ( in != null ) {
            		in.close();
            	}
            } catch (Exception e2) {}
            if ( urlConnection != null ) {
            	urlConnection.disconnect();
            }
            return null;
        }

	}
	
	/**
	 * Returns the text after the last space, or "" for a one-word name, so one-word names never
	 * count as having a street word.
	 */
	protected String lastWordInStreetName(String streetName) {
		int lastSpace = streetName.lastIndexOf(' ');
		if ( lastSpace == -1 ) {
			return "";
		}
		return streetName.substring(lastSpace+1);
	}
	
	protected boolean hasStreetWord(String streetName) {
		String lastWord = lastWordInStreetName(streetName);
		// Only the abbreviated column is compared, so "Main Street" does not match and its name is
		// kept as given.
		for ( String[] wordPair : streetWords ) {
			if ( lastWord.equals(wordPair[0]) ) {
				return true;
			}
		}
		return false;
	}
	
	protected String unabbreviate(String word) {
		
		for ( String[] wordPair : streetWords ) {
			if ( word.equals(wordPair[0]) ) {
				return wordPair[1];
			}
		}
		
		return word;
	}
	
	/*
	 * Replace last word in street name with expanded form (e.g., Dr to Drive), if not already.
	 */
	protected String normalizeStreetName(String streetName) {
		// The first part keeps its trailing space. Example: "Elm Dr" becomes "Elm " + "Drive".
		int lastSpace = streetName.lastIndexOf(' ');
		if ( lastSpace == -1 ) {
			return streetName;
		}
		String streetPart1 = streetName.substring(0,lastSpace+1);
		String lastWord = streetName.substring(lastSpace+1);
		lastWord = unabbreviate(lastWord);
		return streetPart1 + lastWord;
	}
	
	// The following table relates variants of street name endings to the non-abbreviated forms.
	// First column is the abbreviated form, second is the non-abbreviated form.  If there
	// are no abbreviations for a word, both columns are the same.
	protected static String[][] streetWords = { { "St", "Street" },
												{ "Ave", "Avenue" },
												{ "Rd", "Road" },
												{ "Dr", "Drive" },
												{ "Pl", "Place" },
												{ "Ct", "Court" }
	};
	
	/**
	 * Geocodes a free-form address and reports the first match as "street, city, state zip,
	 * country". Any failure goes to reportError, including an empty results array, whose
	 * getJSONObject(0) throws.
	 */
	public static void lookupAddress(String address, AddressLookupHandler handler) {
		try {
			String methodURL = addressURL1;
			methodURL += "&inFormat=kvp";
			// URLEncoder does form encoding, so spaces become "+".
			methodURL += "&location=" + URLEncoder.encode(address, "UTF-8"); // encoding likely necessary for special chars within address
			String response = performHttpRequest(methodURL);
			if ( response == null ) {
				handler.reportError();
				return;
			}
			JSONTokener jt = new JSONTokener(response);
			Object jv = jt.nextValue();
			JSONObject streetObject = (JSONObject) jv;
			JSONArray resultsArray = streetObject.getJSONArray("results");
			JSONArray locationsArray = resultsArray.getJSONObject(0).getJSONArray("locations");
			if ( locationsArray.length() == 0 ) {
				handler.reportError();
				return;
			}
			JSONObject locationObject = locationsArray.getJSONObject(0);
			
			JSONObject latLngObject = locationObject.getJSONObject("latLng");
			double latitude = latLngObject.getDouble("lat");
			double longitude = latLngObject.getDouble("lng");
			
			String streetName = locationObject.getString("street");
			String locality = locationObject.getString("adminArea5");
			String state = locationObject.getString("adminArea3");
			String zip = locationObject.getString("postalCode");
			String country = locationObject.getString("adminArea1");
			
			String streetAddress = streetName + ", " + locality + ", " + state + " " + zip + ", " + country;
			
			handler.reportAddress(latitude, longitude, streetAddress);
			
		} catch (Exception ex) {
			handler.reportError();
		}
	}
}
