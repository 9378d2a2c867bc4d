/*
 * Checks that leaving the app needs a yes. A spoken no keeps the main screen open and silent. A
 * pressed yes makes the app speak its exiting message, and the Bakery alarm is still listed
 * afterwards. The question screen's result code is handed back to the main screen through its
 * shadow's receiveResult, so the main screen sees the answer.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.MideDor.ui.Speak;
import com.MideDor.ui.YesNoActivity;

import org.junit.Test;

public class ExitTest extends MainScreenCase {

	@Test
	public void exitAsksFirstThenSavesAlarmsAndSaysGoodbye() {
		welcomed();
		offline();
		town("Town.mapdb");
		MainActivity main = launchApp();
		PoiManager places = PoiManager.getPoiManager();
		places.createAlarm(places.createPOI("Bakery", 44.0002, -72.0015, false, null, ""), 100);

		main.findViewById(R.id.button_exit_app).performClick();
		YesNoActivity question = next(main);
		assertEquals(app.getString(R.string.qConfirmExit), hear());
		speak("no");	// no headset: the phone's microphone hears it
		shadowOf(main).receiveResult(question.getIntent(), shadowOf(question).getResultCode(), null);
		idle();
		assertFalse(main.isFinishing());
		assertNull(hearWithin(500));

		main.onBackPressed();
		question = next(main);
		assertEquals(app.getString(R.string.qConfirmExit), hear());
		question.findViewById(R.id.button_yes).performClick();
		shadowOf(main).receiveResult(question.getIntent(), shadowOf(question).getResultCode(), null);
		// Heard without letting the speech end: after it the app ends the process.
		int before = shadowOf(Speak.getSpeakerIfAny()).getSpokenTextList().size();
		// Polls the speaker's list of spoken text directly, up to 500 waits of 20 ms, for any
		// utterance added after the count taken before the yes.
		for (int wait = 0; wait < 500 && shadowOf(Speak.getSpeakerIfAny()).getSpokenTextList().size() == before; wait++)
			sleep(20);
		assertEquals(app.getString(R.string.exiting), shadowOf(Speak.getSpeakerIfAny()).getLastSpokenText());
		assertEquals("Bakery", Util.getAlarmListString(app).trim());
	}
}
