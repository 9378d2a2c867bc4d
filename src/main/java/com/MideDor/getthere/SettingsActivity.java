package com.MideDor.getthere;

import android.os.Bundle;

import com.MideDor.ui.Speak;

/**
 * The settings screen: hosts SettingsFragment, which shows R.xml.preferences. A language, speech
 * engine or speech rate chosen here takes effect when the user leaves the screen.
 */
public class SettingsActivity extends BaseActivity {

	private String mSpeechSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpeechSettings = getSpeechSettings();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!getSpeechSettings().equals(mSpeechSettings)) {
			mSpeechSettings = getSpeechSettings();
			Util.setLanguageFromPreferences(this);
			Speak.resetTTSengine(Util.getTTSengineName(this), this);
		}
	}

	private String getSpeechSettings() {
		return Util.getLocaleFromPreference(this) + "|" + Util.getTTSengineName(this) + "|" + Util.getSpeechRateAsString(this);
	}
}
