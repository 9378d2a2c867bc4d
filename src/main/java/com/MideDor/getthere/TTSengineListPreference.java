package com.MideDor.getthere;

import android.content.Context;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;

import java.util.List;

/**
 *
 * TTSengineListPreference
 */
public class TTSengineListPreference extends ListPreference implements TextToSpeech.OnInitListener {

	public TTSengineListPreference(Context context) {
		super(context);
		initLists();
	}

	public TTSengineListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLists();
	}

	protected void initLists() {
		// The engine list is read right away, not in onInit, so the list comes from a TextToSpeech
		// that may not have finished initializing. That engine is needed for nothing else.
		TextToSpeech tts = new TextToSpeech(getContext(), this);
		List<TextToSpeech.EngineInfo> engines = tts.getEngines();
		tts.shutdown();
		//
		int size = engines.size();
		CharSequence entries[] = new CharSequence[size];
		CharSequence entryValues[] = new CharSequence[size];
		// Entries and entryValues share the same index, so the label shown at i maps to the engine
		// name stored at i.
		for (int i = 0 ; i < size ; i++) {
			TextToSpeech.EngineInfo engineInfo = engines.get(i);
			entries[i]=engineInfo.label;
			entryValues[i]=engineInfo.name;
		}
		//
		setEntries(entries);
		setEntryValues(entryValues);
	}

	public void onInit(int status) {
		/*
		 * Nothing to do; the engine list is read right after construction.
		 */
	}
	
} // end public class TTSengineListPreference extends ListPreference
//
//******************************************************************************
