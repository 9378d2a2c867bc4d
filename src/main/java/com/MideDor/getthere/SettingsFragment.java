/*
 * Builds the settings screen from the preferences XML and attaches listeners that announce each
 * toggle by speech and apply side effects for the automatic street update and bus mode switches.
 * The speech rate entry gets special handling: its summary shows the stored rate when valid,
 * opening its dialog adds a Listen button that plays a sample at the rate being typed and is
 * enabled only while the text is valid, invalid stored text is replaced by the current rate, and
 * saving rejects invalid values. All checks go through isValidSpeechRate, which accepts only a
 * parseable number above zero.
 */
package com.MideDor.getthere;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;

import com.MideDor.ui.Speak;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = "GT";

    /**
     * Shared by the nine toggle preferences; every one gets the spoken enabled or disabled
     * announcement, but only two keys trigger extra work.
     */
    protected class MyPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {

            // Stays false for non-Boolean values, so such a change is applied to the two special
            // keys as disabling.
            boolean enabled = false;
            if (newValue instanceof Boolean) {
                enabled = (boolean) newValue;
                // use newValue to announce "enabled"/disabled"
                Speak.speakText(getActivity(), (enabled ? R.string.you_enabled_it : R.string.you_disabled_it));
            }

            // Keys are read from resources on each change and compared with the changed
            // preference's key, so the XML and these strings must agree.
            String prefAutoNotNavKey = getResources().getString(R.string.pref_auto_notnav);
            String prefBusModeNotNavKey = getResources().getString(R.string.pref_busmode_notnav);

            // Turning automatic street update on outside a route also forces the next street
            // update to happen without waiting.
            if (pref.getKey().equals(prefAutoNotNavKey)) {
                Activity act = getActivity();
                Navigation.setAutoStreetUpdate(act, enabled);
                Util.updateKeepDeviceAwake(act, false);
                if (enabled && !Navigation.isRoute()) {
                    // don't delay street update when entering NOT-navigation mode
                    AutoUpdate.setStreetUnconditionalUpdate();
                }
            }
            // The bus-mode flag is always saved, but the immediate update and bus-mode setup only
            // happen while automatic street update is on and no route is active.
            if (pref.getKey().equals(prefBusModeNotNavKey)) {
                Navigation.setBusMode(getActivity(), enabled);
                if (Navigation.isAutoStreetUpdate() && !Navigation.isRoute()) {
                    // don't delay street update when entering NOT-navigation mode
                    AutoUpdate.setStreetUnconditionalUpdate();
                    if (enabled) {
                        Navigation.initBusMode();
                    }
                }
            }
            // Returning true lets the preference store the new value in every case.
            return true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured as final so the anonymous listeners below can speak and build views with it.
        final Context activity = getActivity();

        // Must run before any findPreference call; the lookups below return nothing until the XML
        // is loaded.
        addPreferencesFromResource(R.xml.preferences);

        final Resources res = getResources();

        final String prefAutoNavKey = res.getString(R.string.pref_shake_navigation);
        final String prefWhereAmIKey = res.getString(R.string.pref_shake_where_am_i);
        final String prefBusPositioningNotNavKey = res.getString(R.string.pref_auto_notnav);
        final String prefBusModeNotNavKey = res.getString(R.string.pref_busmode_notnav);
        final String prefAddressUpdateNavKey = res.getString(R.string.pref_nearby_addr_nav);
        final String prefAddressUpdateNotNavKey = res.getString(R.string.pref_nearby_addr_notnav);
        final String prefCityUpdateNotNavKey = res.getString(R.string.pref_city_notnav);
        final String prefPOIUpdateNotNavKey = res.getString(R.string.pref_nearby_pois_notnav);
        final String prefCombineMapsKey = res.getString(R.string.pref_combine_maps);
        final String prefSpeechRateKey = getString(R.string.pref_tts_speech_rate);

        Preference prefAutoNav = findPreference(prefAutoNavKey);
        Preference prefWhereAmI = findPreference(prefWhereAmIKey);
        Preference prefBusPositioningNotNav = findPreference(prefBusPositioningNotNavKey);
        Preference prefBusModeNotNav = findPreference(prefBusModeNotNavKey);
        Preference prefAddressUpdateNav = findPreference(prefAddressUpdateNavKey);
        Preference prefAddressUpdateNotNav = findPreference(prefAddressUpdateNotNavKey);
        Preference prefCityUpdateNotNav = findPreference(prefCityUpdateNotNavKey);
        Preference prefPOIUpdateNotNav = findPreference(prefPOIUpdateNotNavKey);
        Preference prefCombineMaps = findPreference(prefCombineMapsKey);
        final Preference prefSpeechRate = findPreference(prefSpeechRateKey);

        // Each preference gets its own listener instance, though the instances hold no state of
        // their own.
        prefAutoNav.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefWhereAmI.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefBusPositioningNotNav.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefBusModeNotNav.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefAddressUpdateNav.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefAddressUpdateNotNav.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefCityUpdateNotNav.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefPOIUpdateNotNav.setOnPreferenceChangeListener(new MyPreferenceChangeListener());
        prefCombineMaps.setOnPreferenceChangeListener(new MyPreferenceChangeListener());

        // The summary shows the stored rate only when it is valid; otherwise the summary from the
        // XML stays.
        if (prefSpeechRate instanceof EditTextPreference) {
            EditTextPreference etPref = (EditTextPreference) prefSpeechRate;
            String speechRateStr = etPref.getText();
            if (isValidSpeechRate(speechRateStr)) {
                prefSpeechRate.setSummary(speechRateStr);
            }
            EditText et = etPref.getEditText();
            if (et != null) {
                // Selecting all text on focus lets a typed value replace the old rate instead of
                // appending to it.
                et.setSelectAllOnFocus(true);
            }
        }

        // Runs when the user opens the speech rate dialog, before they type.
        prefSpeechRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference instanceof EditTextPreference) {
                    EditTextPreference etPref = (EditTextPreference) preference;
                    EditText et = etPref.getEditText();
                    if (et != null) {
                        // The Listen button is added to the same parent as the text field so it
                        // appears inside the dialog.
                        ViewParent parent = et.getParent();
                        if (parent instanceof ViewGroup) {
                            ViewGroup viewgroup = (ViewGroup) parent;
                            final EditText editText = et;
                            final Button listenButton = new Button(activity);
                            listenButton.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            listenButton.setText(R.string.label_button_listen_to_speech_rate);
                            viewgroup.addView(listenButton);
                            listenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads the unsaved text in the field, so the user can hear a
                                    // rate before pressing OK.
                                    String speechRateStr = editText.getText().toString();
                                    SettingsFragment.this.listenToSpeechRate(activity, speechRateStr);
                                }
                            });
                            // set listener so that listenButton is enabled/disabled as user
                            // types each character
                            // The goal here is to prevent user from attempting to listen to invalid speech rate.
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    // not interested here
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // not interested here
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    String str = s.toString();
                                    // Re-checked after every edit; for example, typing "1." then
                                    // "1.5" keeps the button enabled, while clearing the field
                                    // disables it.
                                    boolean bEnable = isValidSpeechRate(str);
                                    listenButton.setEnabled(bEnable);
                                }
                            });
                        }
                    }
                }
                if (preference instanceof EditTextPreference) {
                    EditTextPreference etPref = (EditTextPreference) preference;
                    String speechRateStr = etPref.getText();
                    // Example: stored text "abc" fails validation, so the field is rewritten with
                    // the current rate, such as "1.0" for a rate of 1.0.
                    if (!isValidSpeechRate(speechRateStr)) {
                        // enforce sane initial value
                        Float currentSpeechRate = Speak.getCurrentSpeechRate(getActivity());
                        speechRateStr = Float.toString(currentSpeechRate.floatValue());
                        // overwrite user supplied garbage
                        EditText et = etPref.getEditText();
                        et.setText(speechRateStr);
                    }
                }
                return true;
            }
        });

        // Returning false for an invalid string stops it from being saved, and the summary is
        // updated only for accepted values.
        prefSpeechRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    String speechRateStr = (String) newValue;
                    boolean bSpeechRateOK = isValidSpeechRate(speechRateStr);
                    if (bSpeechRateOK) {
                        prefSpeechRate.setSummary(speechRateStr);
                    }
                    return bSpeechRateOK;
                }
                return false;
            }
        });
    }

    /**
     * Rejects null, empty, unparseable, zero and negative input: "1.5" passes, while "0", "-2" and
     * "fast" fail.
     */
    private boolean isValidSpeechRate(String speechRateStr) {
        if (speechRateStr == null) {
            return false;
        }
        if (speechRateStr.equals("")) {
            return false;
        }
        float speechRate;
        try {
            speechRate = Float.parseFloat(speechRateStr);
        } catch (Exception e) {
            return false;
        }
        if (speechRate <= 0F) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0.0 for unparseable or non-positive text; listenToSpeechRate only calls it after
     * validation.
     */
    private float getSpeechRateAsFloat(String speechRateStr) {
        float speechRate;
        try {
            speechRate = Float.parseFloat(speechRateStr);
        } catch (Exception e) {
            return 0.0f;
        }
        if (speechRate <= 0F) {
            return 0.0f;
        }
        return speechRate;
    }

    /**
     * Does nothing for invalid text; otherwise the spoken sample is the rate label followed by the
     * rate, such as the label then "1.5".
     */
    public void listenToSpeechRate(Context context, String speechRateStr) {
        if (isValidSpeechRate(speechRateStr)) {
            Speak.listenToSpeechRate(context, getSpeechRateAsFloat(speechRateStr),
                    getString(R.string.settings_tts_speech_rate)+" "+speechRateStr);
        }
    }
}
