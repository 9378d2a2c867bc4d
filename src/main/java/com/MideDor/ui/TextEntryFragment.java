/*
 * Shows a text field for typed input. Each resume focuses the field, opens the soft keyboard and
 * installs an editor-action listener. That listener hands the trimmed text to the host activity
 * and calls its showSpeechButton(true). The host must therefore be a GetTextActivity, or the cast
 * fails.
 */
package com.MideDor.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.MideDor.getthere.R;

public class TextEntryFragment extends Fragment {
	
	private static final String TAG = "GT";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_text_entry, container, false);

        EditText editText = (EditText) rootView.findViewById(R.id.text);
        // The watcher's callbacks are empty, so typing triggers nothing; only an editor action
        // reports the text.
        editText.addTextChangedListener(new TextWatcher() {
			
        	@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
        	
			@Override
			public void afterTextChanged(Editable s) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
        
        return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EditText editText = (EditText) getActivity().findViewById(R.id.text);
		editText.requestFocus();
		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editText, 0);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				GetTextActivity activity = (GetTextActivity)getActivity();
				// Any editor action delivers the text, so "  home  " arrives as "home"; returning
				// true consumes the action.
				activity.onGotTypedText(view.getText().toString().trim());
				activity.showSpeechButton(true);
				return true;
			}
		});
	}
}
