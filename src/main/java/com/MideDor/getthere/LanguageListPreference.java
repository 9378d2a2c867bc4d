/*
 * Builds the labels for a language preference list from four resource arrays that share the same
 * index order, so the label at index i describes the stored value at index i. Both constructors
 * call initLists, so the labels are set whichever constructor creates the preference.
 */
package com.MideDor.getthere;

import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference for choosing the language.  Each entry shows the
 * localized name of the language, followed by its English name and
 * its native name where those differ.
 *
 */
public class LanguageListPreference extends ListPreference {

	public LanguageListPreference(Context context) {
		super(context);
		initLists();
	}

	public LanguageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLists();
	}
	
	protected void initLists() {
		Resources res = getContext().getResources();
		String[] values = res.getStringArray(R.array.pref_language_values);
		int len = values.length;
		String[] englishNames = res.getStringArray(R.array.language_English_names);
		String[] localizedNames = res.getStringArray(R.array.language_localized_names);
		String[] nativeNames = res.getStringArray(R.array.language_native_names);
		CharSequence[] entries = new CharSequence[len];
		// The three name arrays must be at least as long as values, or this loop throws
		// ArrayIndexOutOfBoundsException.
		for (int i=0; i<len; i++) {
			String localizedName = localizedNames[i];
			String englishName = englishNames[i];
			String nativeName = nativeNames[i];
			String entry;
			if (!localizedName.equalsIgnoreCase(englishName))
				entry = localizedName + " | " + englishName;
			else
				entry = localizedName;
			// With localized "Allemand", English "German" and native "Deutsch", the entry becomes
			// "Allemand | German | Deutsch". The native name is compared with the localized name
			// ignoring case, but with the English name exactly.
			if (!localizedName.equalsIgnoreCase(nativeName) && !englishName.equals(nativeName))
				entry = entry + " | " + nativeName;
			entries[i] = entry;
		}
		setEntryValues(values);
		setEntries(entries);
	}

	public void onInit(int status) {
	}
}
