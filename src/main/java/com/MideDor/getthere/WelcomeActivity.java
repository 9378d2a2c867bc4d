package com.MideDor.getthere;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.MideDor.ui.Speak;

//==============================================================================

public class WelcomeActivity extends BaseActivity {
	private static final String TAG = "GT";
	protected String mHelpText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		suppressTitle();
		//
		int resource;
		// Status 0, 1 and 2 pick the welcome text. Any other value falls back to the
		// no-accessibility text.
		switch (Util.getAccessibilityStatus(this)) {
		case Util.ACCESSIBILITY_NONE: resource = R.string.welcome_no_accessibility; break;
		case Util.ACCESSIBILITY_TALKBACK_BUT_NOT_EXPLORE: resource = R.string.welcome_talkback_but_not_explore; break;
		case Util.ACCESSIBILITY_TALKBACK_AND_EXPLORE: resource = R.string.welcome_full_accessibility; break;
		default:
			resource = R.string.welcome_no_accessibility;
		}
		// The text is built once here, so what is spoken in onResume and what is displayed are the
		// same string.
		String helpText = getResources().getString(resource);
			// get different text depending on what Talkback can do for you.
		helpText += getResources().getString(R.string.welcome_common);
			// another bit boilerplate text...
		setHelpText(helpText);
			// mHelpText will speak and display the same text;
		TextView textView = (TextView) findViewById(R.id.welcome_text);
		textView.setText(helpText);
			// display the text for the low visiblity folks...
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Speaks on every resume, not only the first after creation. The welcome is then recorded
		// as done.
		Speak.speakText(this, getHelpText());
		alreadyDidWelcome();
	}
	
	public void clickNext(View v) {
		returnToMainActivity();
	}
	
	public String getHelpText() {
		return mHelpText;
	}

	public void setHelpText(String helpText) {
		this.mHelpText = helpText;
	}
	
} // end public class WelcomeActivity extends BaseActivity
//
//******************************************************************************
