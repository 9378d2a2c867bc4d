/*
 * Lets the user pick a named alarm to cancel. It returns to the alarm menu with a message naming
 * the alarm, or speaks a not-found notice when nothing was removed.
 */
package com.MideDor.getthere;

import com.MideDor.ui.Speak;

public class CancelAlarmActivity extends SimpleCancelableListActivity
{
	public void cancelFromList()
	{	returnToAlarmMenu( R.string.alarmNotCanceled );
	}
	
	public void selectFromList( String alarmName )
	{	boolean removed = cancelAlarm( alarmName );
		if( removed )
		{	NavMessage message = new NavMessage( R.string.poiAlarmCancelled );
			message.addParameter( alarmName );
			returnToAlarmMenu( message );
		} 
		else Speak.speakText( this, R.string.poiNotFound );
	}

	protected void restoreTitle()
	{	setTitle( R.string.title_cancel_alarm );
	}
	
	@Override
	public int getCancelTextResourceID()
	{	return R.string.cancelCancelAlarm;
	}
}	// end CancelAlarmActivity
