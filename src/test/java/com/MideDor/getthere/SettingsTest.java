/*
 * Robolectric tests of the settings screen, reached as a user reaches it: from the main screen
 * through the Setup menu. settings() opens the screen and keeps the Setup menu in the setup field
 * for later steps. press() clicks a preference row by its position, and ok() confirms the dialog
 * that row opened. The tests check that toggles announce their new state and change the app's
 * behaviour. They also check that a speech rate is kept only when valid and can be heard first,
 * and that a chosen engine and language reach the next screen.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.MideDor.ui.Speak;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SettingsTest extends SiteTestCase {

	/**
	 * Set by settings(); the third test goes back to it after leaving the settings screen, to open
	 * the map menu and read its language.
	 */
	private SetupMenuActivity setup;

	/** The settings screen, opened from the Setup menu of the app as a user has it. */
	private ActivityController<SettingsActivity> settings() {
		// One map file on the phone, so the start has a map to open rather than asking for a
		// choice or a download.
		new TestMap(app, "andorra.mapdb").save();
		// Marks the welcome as done, so the launch goes straight to the main screen and its Setup
		// button; commit() writes it before the launch reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_show_welcome), app.getString(R.string.pref_string_boolean_no))
				.commit();
		MainActivity main = launchApp();
		main.findViewById(R.id.button_setup).performClick();
		setup = open(main, SetupMenuActivity.class);
		setup.findViewById(R.id.button_settings).performClick();
		// The screen is built from the very intent the Setup menu started, so it gets whatever
		// that menu put in it; setup() takes it through create, start and resume.
		ActivityController<SettingsActivity> settings =
				Robolectric.buildActivity(SettingsActivity.class, shadowOf(setup).getNextStartedActivity()).setup();
		idle();
		return settings;
	}

	/**
	 * Row is a position in the preference list, so these tests depend on the order of preferences:
	 * 2 announce streets, 3 bus mode, 8 combine maps, 9 speech rate, 10 engine, 11 language.
	 * Moving a preference breaks them.
	 */
	private static void press(SettingsActivity settings, int row) {
		ListView list = (ListView)settings.findViewById(android.R.id.list);
		// The rows must exist as child views before performItemClick can click one.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		idle();
	}

	/**
	 * Presses OK on whichever dialog opened last, then lets the main looper run what that press
	 * posted.
	 */
	private static void ok() {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void switchesAnnounceAndTakeEffect() {
		SettingsActivity screen = settings().get();
		press(screen, 3);
		assertEquals(app.getString(R.string.you_enabled_it), hear());
		assertTrue(screen.enabledBusMode());
		assertTrue(Navigation.isBusMode());
		press(screen, 2);
		assertEquals(app.getString(R.string.you_enabled_it), hear());
		assertTrue(screen.enabledAnnounceStreets());
		assertTrue(Navigation.isAutoStreetUpdate());
		// Pressing the same row twice turns combine maps back off, and the second announcement
		// says so.
		press(screen, 8);
		assertEquals(app.getString(R.string.you_enabled_it), hear());
		assertTrue(screen.enabledCombineMaps());
		press(screen, 8);
		assertEquals(app.getString(R.string.you_disabled_it), hear());
		assertFalse(screen.enabledCombineMaps());
	}

	@Test
	public void speechRateIsHeardAndKeptWhenValid() {
		ActivityController<SettingsActivity> settings = settings();
		// The app's speaker before any sample, kept to tell it apart from the sample speaker and
		// to check later that it was replaced.
		TextToSpeech speaker = Speak.getSpeakerIfAny();
		press(settings.get(), 9);
		EditTextPreference preference = (EditTextPreference)((SettingsFragment)settings.get().getFragmentManager()
				.findFragmentById(android.R.id.content)).findPreference(app.getString(R.string.pref_tts_speech_rate));
		EditText rate = preference.getEditText();
		ViewGroup row = (ViewGroup)rate.getParent();
		// The Listen button is the last child of the row that holds the rate's EditText.
		Button listen = (Button)row.getChildAt(row.getChildCount() - 1);
		assertEquals(app.getString(R.string.label_button_listen_to_speech_rate), listen.getText().toString());
		// A rate of 0 turns Listen off, and OK with that rate leaves no speech rate stored.
		rate.setText("0");
		assertFalse(listen.isEnabled());
		ok();
		assertNull(Util.getSpeechRateAsString(app));

		// EditTextPreference keeps one EditText for its whole life, so the reopened dialog shows
		// the same EditText and Listen button, and rate and listen still point at them.
		press(settings.get(), 9);
		rate.setText("1.5");
		listen.performClick();
		// The sample comes from a TextToSpeech other than the app's speaker, so the wait is for a
		// new last instance that has spoken the rate in words.
		await("the sample", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != speaker
				&& "Speech rate 1.5".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
		ok();
		assertEquals("1.5", Util.getSpeechRateAsString(app));
		assertEquals("1.5", preference.getSummary());
		// Leaving the settings screen swaps the app's speaker for a new one, so the new rate
		// applies from then on.
		settings.pause().stop();
		assertNotSame(speaker, Speak.getSpeakerIfAny());
	}

	@Test
	@Config(qualifiers = "fr")
	public void engineAndLanguageChosenTakeEffectOnTheNextScreen() {
		// Registers one engine that answers the text-to-speech service intent, so the engine list
		// offers exactly that engine.
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "com.example.voice";
		engine.serviceInfo.name = "com.example.voice.Engine";
		engine.serviceInfo.nonLocalizedLabel = "Example voice";
		engine.serviceInfo.applicationInfo = new ApplicationInfo();
		engine.serviceInfo.applicationInfo.packageName = "com.example.voice";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		ActivityController<SettingsActivity> settings = settings();
		// The fr qualifier makes French the current language before any choice is made.
		assertEquals("fr", Util.getCurrentLanguage(setup));
		TextToSpeech speaker = Speak.getSpeakerIfAny();
		// The engine list's own speaker is let go once it has listed the engines.
		TextToSpeech lister = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertTrue(shadowOf(lister).isShutdown());

		press(settings.get(), 10);
		AlertDialog engines = (AlertDialog)ShadowDialog.getLatestDialog();
		// The list shows the engine's label, but choosing it stores its package name.
		assertEquals("Example voice", engines.getListView().getAdapter().getItem(0).toString());
		shadowOf(engines).clickOnItem(0);
		idle();
		assertEquals("com.example.voice", Util.getTTSengineName(app));
		// The chosen engine's sample speaker fails to start: the app's speaker keeps its language.
		press(settings.get(), 9);
		ViewGroup row = (ViewGroup)((EditTextPreference)((SettingsFragment)settings.get().getFragmentManager()
				.findFragmentById(android.R.id.content)).findPreference(app.getString(R.string.pref_tts_speech_rate)))
				.getEditText().getParent();
		// Presses Listen, which makes a sample speaker for the chosen engine.
		row.getChildAt(row.getChildCount() - 1).performClick();
		await("the sample speaker", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != lister);
		// Reporting ERROR to the new speaker's init listener plays the part of an engine that
		// fails to start.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("fr", shadowOf(speaker).getCurrentLanguage().getLanguage());
		ok();
		press(settings.get(), 11);
		AlertDialog languages = (AlertDialog)ShadowDialog.getLatestDialog();
		// English is the second entry of the language list.
		assertEquals("English", languages.getListView().getAdapter().getItem(1).toString());
		shadowOf(languages).clickOnItem(1);
		idle();
		assertEquals("en", Util.getLocaleFromPreference(app));

		settings.pause().stop();
		assertNotSame(speaker, Speak.getSpeakerIfAny());
		// The map menu, opened from the Setup menu, is the next screen, and it must already use
		// English.
		setup.findViewById(R.id.button_map_menu).performClick();
		MapMenuActivity menu = next(setup);
		assertEquals("en", Util.getCurrentLanguage(menu));
		assertEquals("en", Util.getEstablishedLanguage());
	}
}
