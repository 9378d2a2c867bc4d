/*
 * Shows a cancelable list of point names; picking one marks it for an alarm and returns to the
 * alarm menu with a confirmation that names it, or speaks a not-found message if marking fails.
 * Cancelling returns with an alarm-not-set message.
 */
package com.MideDor.getthere;

import com.MideDor.ui.Speak;

public class SetAlarmActivity extends SimpleCancelableListActivity {
    @Override
    public void cancelFromList() {
        returnToAlarmMenu(R.string.alarmNotSet);
    }

    @Override
    public void selectFromList(String poiName) {
        // mark POI as an alarmPOI
        if (setAlarm(poiName, true)) {
            NavMessage navMsg = new NavMessage(R.string.poiAlarmSet);
            navMsg.addParameter(poiName);
            returnToAlarmMenu(navMsg);
        } else {
            Speak.speakText(SetAlarmActivity.this, R.string.poiNotFound);
        }
    }

    @Override
    protected void restoreTitle() {
        setTitle(R.string.title_set_alarm);
    }

    @Override
    public int getCancelTextResourceID() {
        return R.string.cancelSetAlarm;
    }
}
