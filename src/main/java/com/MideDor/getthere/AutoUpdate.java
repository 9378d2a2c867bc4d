/*
 * Decides, on each location fix, whether to post a route-update or point-of-interest-alarm
 * message, and holds the conditions a deferred update must meet. Its state is static and shared:
 * the current AutoUpdate conditions, a pending-message flag and the timestamp of the most recent
 * update. conditionallyRequestUpdate and requestTriggerAlarm set the pending flag and send a
 * message through Util. When MainActivity handles the update message, processNavUpdateMessage
 * hands over the conditions and clears them. The pending flag is cleared only by
 * clearPendingMessageFlag or clearAllUpdateRequests, and no further request is sent until then.
 */
package com.MideDor.getthere;

import android.app.Activity;
import android.location.Location;

import java.util.Date;

public abstract class AutoUpdate
{	
	// The purpose of this class is to capture the conditions under which an auto update will be held over until they are met.

	public static final int NAV_UPDATE_MSG_CODE = 111;	// Signals that new location information is available and a road update should also be requested.
	public static final int POI_ALARM_MSG_CODE = 112;
	
	private static final String TAG = "GT";
	
	public static final int TOO_SOON_FOR_UPDATE = 2;	// in seconds
	public static final int LONG_TIME_NO_UPDATE = 60;	// in seconds
	
	private static AutoUpdate sUpdateConditions;
	private static boolean sPendingMessage;
	public static Date sMostRecentUpdateTimestamp;

    public static void clearUpdateMessages()
    {   Util.clearMessages( NAV_UPDATE_MSG_CODE );
    }

    public static void clearAlarmMessages()
    {   Util.clearMessages( POI_ALARM_MSG_CODE );
    }

    public static void clearAllUpdateRequests()
    {	clearConditions();
    	clearUpdateMessages();
    	clearPendingMessageFlag();
    }

	public static void clearConditions()
    {   sUpdateConditions = null;
    }

	public static void clearPendingMessageFlag()
    {   sPendingMessage = false;
    }

    public static AutoUpdate getConditions()
    {   return sUpdateConditions;
    }

	public static Date getMostRecentUpdateTimestamp()
	{	return sMostRecentUpdateTimestamp;
	}

    public static boolean isPendingMessage()
    {   return sPendingMessage;
    }

    public static void setConditions( AutoUpdate conditions )
    {   sUpdateConditions = conditions;
    }

    public static void setMostRecentUpdateTimestamp( Date timestamp )
    {	sMostRecentUpdateTimestamp = timestamp;
    }
    
    public static void updateMostRecentUpdateTimestamp()
    {	Date timestamp = new Date();
    	setMostRecentUpdateTimestamp( timestamp );
    }

    public static void requestUpdate()
    {	sPendingMessage = true;
        Util.sendMessage( NAV_UPDATE_MSG_CODE );
    }

    /**
     * Acts only while a message is pending. The conditions are taken and cleared before autoUpdate
     * runs, so autoUpdate may receive null when none were set.
     */
    public static void processNavUpdateMessage( MainActivity activity )
    {   if( isPendingMessage() )
        {	AutoUpdate updateConditions = getConditions();
            clearConditions();
            activity.autoUpdate( updateConditions );
        }
    }

    /**
     * Also sets the shared pending flag, so route updates are held back until that flag is
     * cleared.
     */
    public static void requestTriggerAlarm()
    {	sPendingMessage = true;
        Util.sendMessage( POI_ALARM_MSG_CODE );
    }

    public static void triggerPoiAlarms( MainActivity activity )
    {	activity.triggerPoiAlarms();
    }

	/**
	 * Replaces any current conditions with new ones marked unconditional.
	 */
	public static void setUnconditionalUpdate()
	{	NavAutoUpdate unconditional = new NavAutoUpdate();
		unconditional.setUnconditionalCondition();
		AutoUpdate.setConditions( unconditional );
	}
	
	public static void setStreetUnconditionalUpdate()
	{	StreetAutoUpdate unconditional = new StreetAutoUpdate();
		unconditional.setUnconditionalCondition();
		AutoUpdate.setConditions( unconditional );
	}
	
	public void displayConditions( Activity activity )
	{	AutoUpdate conditions = AutoUpdate.getConditions();
		if( conditions != null )
		{	conditions.toString();
		}
	}
	
	protected boolean mUnconditionalCondition;
    
	/**
	 * Checks run in a fixed order and the first match wins: a pending message, messages not
	 * allowed (the fix is handed to Util for later), too soon since the last update, then due
	 * alarms. Alarms are therefore skipped while any earlier gate holds. It returns false in those
	 * cases and true otherwise, including when conditions exist but aren't yet met.
	 */
	public static boolean conditionallyRequestUpdate( Location location, boolean firstFix )
    {	Date timestamp;
    	
    	boolean doAutoUpdate = false;
    	AutoUpdate conditions;
    	
    	// We have location and want to decide whether we should do an auto route update.

    	if( isPendingMessage() )
    	{	doAutoUpdate = false;
    	}
        else if( !Util.areMessagesAllowed() )
    	{	Util.deferNewLocation( location, firstFix );    		doAutoUpdate = false;
    	}
    	else if( tooSoon() )
        {	doAutoUpdate = false;     // too soon since the most recent update
        }
        else if( PoiManager.checkAlarms(location) )
        {	requestTriggerAlarm();
        	doAutoUpdate = false;
        }
        else if( firstFix && ( Navigation.isRoute() || Navigation.isAutoStreetUpdate() ) )
    	{	requestUpdate();
        	doAutoUpdate = true;
    	}
    	else if( !areThereConditions() )
		{	doAutoUpdate = true;
		}
    	else
    	{	conditions = getConditions();
    	
    		// After a long gap, with a route or automatic street updates active, the timestamp is
    		// refreshed and an update is forced regardless of the conditions. Apart from the
    		// public setters, this branch is the only place here that records the timestamp.
    		if( longTimeSinceAutoUpdate() && ( ( Navigation.isRoute() ) || ( Navigation.isAutoStreetUpdate() ) ) )
			{	timestamp = new Date();
				setMostRecentUpdateTimestamp( timestamp );
				requestUpdate();   							// force the update
		    	doAutoUpdate = true;
			}
    		else if( conditions.evaluateConditions(location) )
	        {	requestUpdate();
	        	doAutoUpdate = true;
	        }
    		else                        // the conditions don't call for an update yet
	        {	doAutoUpdate = true;
	        }
    	}
    	
    	return doAutoUpdate;
    }

    /**
     * The location isn't used; only the pending flag can stop the request.
     */
    public static void unconditionallyRequestUpdate( Location location )
	{	if( isPendingMessage() )
    	{	return;
    	}
        else
    	{	requestUpdate();
    	}
    }
    
    public static boolean areThereConditions()
    {	return AutoUpdate.getConditions() != null;
    }
    
    /**
     * Uses whole seconds, truncated: 1.9 s since the last update gives 1 and is too soon, while
     * 2.0 s gives 2 and isn't. With no timestamp recorded it's never too soon.
     */
    protected static boolean tooSoon()
    {	Date mostRecent = getMostRecentUpdateTimestamp();
    	if( mostRecent == null ) return false;	// An update hasn't yet been recorded/requested.
    	
    	long tsThen = mostRecent.getTime();
    	long tsNow = System.currentTimeMillis();
    	long delta = (tsNow - tsThen)/1000;		// in seconds
    	if( delta < TOO_SOON_FOR_UPDATE )
    		return true;
    	return false;
    }
    
    /**
     * Truncates seconds as tooSoon does: 59.9 s gives 59 and returns false, while 60 s returns
     * true. Without a recorded timestamp it stays false, so the forced update can't fire until
     * some timestamp is set.
     */
    protected static boolean longTimeSinceAutoUpdate()
    {	Date mostRecent = getMostRecentUpdateTimestamp();
    	if( mostRecent == null ) return false;	// An update hasn't yet been recorded/requested.
    	
    	long tsThen = mostRecent.getTime();
    	long tsNow = System.currentTimeMillis();

    	long delta = tsNow - tsThen;		// in milliseconds
    	delta = delta / 1000;				// in seconds
    	
    	if( delta >= LONG_TIME_NO_UPDATE )
    		return true;
    	return false;
    }
    
    public boolean isUnconditionalCondition()
	{
		return mUnconditionalCondition;
	}
	
    public abstract boolean evaluateConditions( Location location );
    
    /**
     * Returns null here; subclasses may override it.
     */
    public NavAutoUpdate returnAsNavUpdate() { return null; }

	public void setUnconditionalCondition()
	{
		mUnconditionalCondition = true;
	}
}
