package com.MideDor.getthere;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.MideDor.ui.Speak;

/**
 * Lists the stored POIs with an extra cancel row first. When started for a result, the chosen name
 * comes back under EXTRA_RESULT_POI. Otherwise a tap opens the POI menu for that name.
 */
public class PoiListActivity extends MyListActivity {
	
	// Category of POI list.
	//  Some lists are intended for the user to select the POI from the list.
	public static final String EXTRA_SUBSET = "subset";
	
	// Indication that highlighting of POIs with alarms is desired.
	public static final String EXTRA_HIGHLIGHT_ALARMS = "highlightAlarms";
	
	// ID of the start POI, used to select the POIs that may end a route.
	public static final String EXTRA_START_POINT = "startPoi";
	
	// If the user is selecting either start or end point of a route,
	//  this intent will be started for result. On success, if user
	//  selects POI, we return the POI name.
	// If POI list is being started for result, this is the intent key
	//  to detect the POI name.
	public static final String EXTRA_RESULT_POI = "resultPOI";
	
	// The title that should be displayed on the activity.
	//  Value represents resource for a string.
	public static final String EXTRA_TITLE = "title";
	
	// Values for EXTRA_SUBSET.
	public static final int SUBSET_ALL = 1;
	public static final int SUBSET_START_ROUTE = 2;
	public static final int SUBSET_END_ROUTE = 3;
	
	// Debugging.
	@SuppressWarnings("unused")
	protected static final String TAG = "GT";
	
	// ================================
	// Activity lifecycle.
	// ================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent. Only the SUBSET_END_ROUTE query uses it.
		long startPOIid = intent.getLongExtra(PoiListActivity.EXTRA_START_POINT, 0);
		// The title is set before the cursor is fetched, so it shows even if the list cannot be
		// built below.
		restoreTitle();
		Cursor poiCursor;
		int category = intent.getIntExtra(EXTRA_SUBSET, SUBSET_ALL);
		PersonalDatabase pDB = Util.getPersonalDatabase(this);
		switch (category)
		{
		case SUBSET_ALL:
			poiCursor = pDB.getPOICursor();
			break;
		case SUBSET_START_ROUTE:
			poiCursor = pDB.getPOIforStartRouteCursor();
			break;
		case SUBSET_END_ROUTE:
			poiCursor = pDB.getPOIforEndRouteCursor(startPOIid);
			break;
		// An unknown subset value falls back to the full list.
		default:
			poiCursor = pDB.getPOICursor();
		}
		
		// Without a cursor, no adapter, description setter or click listener is installed, and the
		// list stays empty.
		if (poiCursor == null)
			return;
		
		// Fills in the POI name and address fields from the Cursor.
		String[] fields = new String[] { "PoiName", "Address" };
		
		// The extra first item lets the user cancel the list.
		final String[] canceller = { getResources().getString(R.string.cancelFromPOIlist),
									 getResources().getString(R.string.cancelPOIsubtitle) };
		// The fields map to the 2 TextViews in the following layout.
		int[] columns = new int[] { android.R.id.text1, android.R.id.text2 };
		// Position 0 holds the canceller row. The description setter and click handler below rely
		// on that.
		PlusOneCursorAdapter pois = new PlusOneCursorAdapter(this, android.R.layout.simple_list_item_2, poiCursor, fields, columns, 0, canceller);
		
		// See if we are to highlight alarms by colorizing the POI name if there is one.
		boolean markAlarms = intent.getBooleanExtra(EXTRA_HIGHLIGHT_ALARMS, false);
		if (markAlarms)
		{
			// We should mark the POI with an alarm with a different color.  To do that,
			//  we must set the view binding.
			int defaultPOInameColor = getResources().getColor(R.color.poiDefaultColor);
			int alarmColor = getResources().getColor(R.color.poiAlarmColor);
			PoiManager pMgr = PoiManager.getPoiManager();
			// The binder only changes the name's colour. The adapter still binds the text.
			pois.setViewBinder(new MyViewBinder(pMgr, android.R.id.text1, defaultPOInameColor, alarmColor));
		}
		setListAdapter(pois);
		
		// Note: For any item, the default content is the name from the TextView.
		// Note: For the "None" item, we can let the ListView generate the default
		//  content description.
		
		// Supply a callback to provide the description for each POI.
		MyListView listView = (MyListView)getListView();
		listView.setContentDescriptionSetter(new MyListView.ContentDescriptionSetter()
		{
	        public String setContentDescription(View view, int position)
	        {
	        	// Returning null lets the list view build the default description. The cancel row
	        	// uses that.
	        	if (position == 0)
	        		return null;
	        	
	        	// Get the text of the name of the place.
	        	TextView nameView = (TextView)view.findViewById(android.R.id.text1);
	        	String name = (nameView != null) ? nameView.getText().toString() : null;
	        	String cd = "";
	        	if (name != null)
	        		cd += name;
	        	
	        	// If an alarm is set for this POI, add this fact.
	        	PoiManager pMgr = PoiManager.getPoiManager();
	        	PointOfInterest poi = pMgr.findPOIbyName(name);
	    		// A row whose name the manager cannot find also falls back to the default
	    		// description.
	    		if (poi == null)
	    		{
	    			return null;
	    		}
	        	if ((name != null) && (poi != null))
	        	{
	        		if (pMgr.isAlarm(poi))
	        		{
	        			NavMessage navMess = new NavMessage(R.string.poiAlarmSet);
	        			navMess.addParameter(name);
	        			String sAlarm = navMess.toString();
	        			cd += ", " + sAlarm;
	    	    	}
	        	}
	        	
	        	// Get the text of the second field that is the address.
	        	TextView addressView = (TextView)view.findViewById(android.R.id.text2);
	        	String address = (addressView != null) ? addressView.getText().toString() : null;
	        	if ((address != null) && (address.length() > 0))
	        	{
	        		cd += ", " + address;
	        	}
	        	
	        	// If we have a current location, add the distance+direction
	        	// to the POI.
	        	Location loc = Gps.getMyLocation();
	    		// Distance and direction are added only when there is a location fix. Otherwise
	    		// the description stops after the name, alarm note and address.
	    		if ((loc != null) && (name != null))
	    		{
	    			double distance = poi.distanceTo(loc);
	    			String distanceText = Util.formatDistance(PoiListActivity.this, distance);
	    			double bearing = poi.bearingTo(loc);
	    			String sDirection = Util.getCompassDirectionWord(bearing, PoiListActivity.this);
	    			NavMessage navMess = new NavMessage(R.string.distanceToPOI);
	    			navMess.addParameter(distanceText);
	    			navMess.addParameter(sDirection);
	    			navMess.addParameter(name);
	    			String stDistance = navMess.toString();
	    			cd += ", " + stDistance;
	            }
	    		
	        	return cd;
	        }
		});
		
		if ((listView != null) && (listView instanceof MyListView))
		{
			listView.setDescribeScrollPositions(true);
		}
		
		// Cause the list items to be clickable.
		 getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
		 {
			 /**
			  * When an item of the list is clicked.
			  * 
			  * @param parent	Parent view containing the item clicked.
			  * @param view		View of that item.
			  * @param position	Position in list of the item clicked.
			  * @param id		ROWID of the item clicked.
			  */
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		     {
		    	 // IF Cancel then things are easy.
		    	 boolean beingCalled = (getCallingPackage() != null)? true: false;
		    	 // An id of 0 is taken as the cancel row. getCallingPackage() is non-null only
		    	 // when the activity was started for a result, so a cancel result goes only to a
		    	 // caller waiting for one.
		    	 if (id == 0)
		    	 {
		    		 // Cancel.		    		 
		    		 if (beingCalled)
		    			 setResultCancel();
		    		 else
		    		   finish();
		    		 return;
		    	 }
		    	 
		    	 TextView nameView = (TextView)view.findViewById(android.R.id.text1);
		    	 String name = nameView.getText().toString();
		    	 if (beingCalled)
		    	 {
		    		 NavMessage navMess = new NavMessage(R.string.confirmPOIselected);
		    		 navMess.addParameter(name);
		    		 String message = navMess.toString();
		    		 // The name is kept in a field so the speech callback can return it once the
		    		 // confirmation has been spoken.
		    		 setPOIname(name);
		    		 final PoiListActivity activity = PoiListActivity.this;
		    		 // The result is set and the activity finished only after speech completes.
		    		 // Until then the list stays open.
		    		 Speak.speakText(activity, message, new Runnable()
		    		 {
		    			public void run()
		    			{
		    				activity.setResult(getPOIname());
		    			}
		    		 });
		    	 }
		    	 else
		    	 {
		    		 // In browsing mode the tapped name opens the POI menu, which looks the POI up
		    		 // by that name.
		    		 Intent intent = new Intent(PoiListActivity.this, PoiMenuActivity.class);
		    		 intent.putExtra(PoiMenuActivity.EXTRA_POI_NAME, name);
		    		 startActivity(intent);
		    	 }
		     }
		 });	 
	}
	
	/**
	 * Class aids the ListView in determining the font color for the POI
	 *  in the list.
	 * <br><br>
	 * The implementation lets the ListView do most of the work, because
	 *  we let it know which display view is the name of the POI.  When
	 *  the POI is determined to have an alarm, we change the text color.
	 */
	public class MyViewBinder implements SimpleAdapter.ViewBinder
	{
		// Constants passed to constructor.
		protected PoiManager mPoiManager;
		protected int mPOInameView;
		protected int mDefaultTextColor;
		protected int mAlarmTextColor;
		
		/**
		 * Prepare an object that will permit us to change the text color
		 *  of POIs with an alarm.
		 * @param poiMngr	The POI manager.
		 * @param POInameView	The View id of the POI name field on the screen.
		 * @param defaultTextColor	ARGB color for most POI names.
		 * @param alarmTextColor	ARGB color for POI names with alarms.
		 */
		public MyViewBinder(PoiManager poiMngr,
							int POInameView,
							int defaultTextColor,
							int alarmTextColor)
		{
			this.mPoiManager = poiMngr;
			this.mPOInameView = POInameView;
			this.mDefaultTextColor = defaultTextColor;
			this.mAlarmTextColor = alarmTextColor;
		}
		
		/**
		 * Called just before the ListView assigns the row information
		 *  visually to the POI name field and the address field.
		 * We have the opportunity to alter the data in some way.
		 * <br><br>
		 * We have some advance knowledge about the layout of each
		 *  row in the list, so we operate accordingly.
		 * <br><br>
		 * If the ViewBinder implemented here alters the data itself,
		 *  return true.  Otherwise return false.
		 * @param view		The display view that is about to be assigned
		 *  the data.
		 * @param data		The actual data to be assigned; might not
		 *  be the same as the cursor Object.
		 * @param name		The name of the POI.
		 */
		public boolean setViewValue(View view, Object data, String name)
		{
			// If we can't draw anything, don't try.
			if (mPoiManager == null)
				return false;
			
			// See if we can refine the rendering and the case applies.
			if (view.getId() == mPOInameView)
			{
				// See if the POI has an alarm set.
				PointOfInterest poi = mPoiManager.findPOIbyName(name);
				// A name with no matching POI is drawn in the default colour.
				boolean isAlarm = (poi != null) && mPoiManager.isAlarm(poi);
				if (view instanceof TextView)
				{
					// Both colours are set on every bind because row views are reused. Setting
					// only the alarm colour would leave it on recycled rows. Returning false below
					// lets the adapter still fill in the text.
					TextView tView = (TextView)view;
					// Adjust the text color here.
					if (isAlarm)
						tView.setTextColor(mAlarmTextColor);
					else
						tView.setTextColor(mDefaultTextColor);
				}
				
				// Let the ListView render the text.
				return false;
			}
			
			// I am not changing the text at all.
			return false;
		}
	}
	
	
	/**
	 * Retrieves the title from the Intent, if there is one.
	 * Sets the title = either the given resource (given in
	 *  the Intent) or the default title.
	 */
	protected void restoreTitle()
	{
		Intent intent = getIntent();
		// The extra holds a string resource id. Without it the generic POI list title is used.
		int resID = intent.getIntExtra(PoiListActivity.EXTRA_TITLE, R.string.title_poi_list);
		setTitle(resID);
	}
	
	/**
	 * If we are presenting this POI list as a selection, reports to the
	 *  calling activity that nothing was selected and finishes.
	 */
	public void setResultCancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * If we are presenting this POI list as a selection, then we should
	 *  return the information to the calling activity and finish.
	 * 
	 * @param POIname		Name of the POI selected.
	 */
	public void setResult(String POIname)
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_RESULT_POI, POIname);
		// This overload of setResult also finishes the activity.
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	public String getPOIname() { return mPOIname; }
	public void setPOIname(String POIname) { mPOIname = POIname; }
	protected String mPOIname;
}
