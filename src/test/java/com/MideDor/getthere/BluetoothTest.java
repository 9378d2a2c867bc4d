/*
 * Checks that with a Bluetooth headset connected, a yes/no question is spoken over the headset's
 * SCO audio, and that the spoken answer is taken only once the headset's audio is connected.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.MideDor.ui.YesNoActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class BluetoothTest extends MainScreenCase {

	@Test
	public void aHeadsetHearsTheAnswer() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		// The shadow adapter hands out this headset, with one device connected, as its HEADSET
		// profile proxy.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		welcomed();
		offline();
		town("Town.mapdb");
		MainActivity main = launchApp();

		main.findViewById(R.id.button_exit_app).performClick();
		YesNoActivity question = next(main);
		assertEquals(app.getString(R.string.qConfirmExit), hear());
		AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		// Asking the question turns on Bluetooth SCO and puts audio in call mode.
		await("Bluetooth audio on", audio::isBluetoothScoOn);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		// No recognizer has been started while the SCO link is not yet connected.
		assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// Answered by button before the headset connects, then asked again.
		question.findViewById(R.id.button_no).performClick();
		giveBack(main, question);
		main.findViewById(R.id.button_exit_app).performClick();
		question = next(main);
		assertEquals(app.getString(R.string.qConfirmExit), hearAll());

		// The broadcast tells the app that the SCO audio is now connected.
		app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		idle();
		// The spoken "no" cancels the question, which finishes; SCO is turned off and the audio
		// mode goes back to normal.
		speak("no");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(question).getResultCode());
		assertTrue(question.isFinishing());
		assertFalse(audio.isBluetoothScoOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}
}
