/*
 * Checks that a long press on the exit button copies the navigation text to the clipboard and
 * plays a sound: one sound when there is no text, another when there is.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class CopyTextTest extends MainScreenCase {

	/**
	 * The media provider adds each played source to this list while longPressExit reads from it.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<>();

	private String longPressExit(MainActivity main, int sound) {
		assertTrue(main.findViewById(R.id.button_exit_app).performLongClick());
		// Each sound is expected as its android.resource URI.
		DataSource expected = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound);
		// The test waits up to 250 × 20 ms, about 5 s, for the sound to be played.
		for (int wait = 0; wait < 250 && !played.contains(expected); wait++)
			sleep(20);
		assertEquals(expected, played.get(played.size() - 1));
		ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void aLongPressOnExitCopiesTheNavigationText() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		welcomed();
		offline();
		town("Town.mapdb");
		MainActivity main = launchApp();
		// With no navigation yet, the noise sound plays and a placeholder text is copied.
		assertEquals("No navigation text", longPressExit(main, R.raw.noise));

		fix(44.00005, -72.0015, 90);
		main.findViewById(R.id.button_navigate).performClick();
		String said = hear();
		// The main screen is taken from BaseActivity and not from main.
		String copied = longPressExit((MainActivity)BaseActivity.getMainActivity(), R.raw.two_tone);
		assertTrue(copied, copied.contains(said.trim()));
	}
}
