/*
 * A voice-driven yes/no prompt: the question arrives as an intent extra, is shown on screen and
 * spoken aloud, and the screen then listens for a spoken yes or no. A yes, spoken or tapped,
 * finishes with RESULT_OK, and a no finishes with RESULT_CANCELED. An unrecognized answer or no
 * speech starts a timer that asks the question again after mResponseTimeout milliseconds. Tapping
 * a button sets mGagged, so a delayed callback still in flight will not start listening after the
 * answer is given.
 */
package com.MideDor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.MideDor.getthere.R;
import com.MideDor.getthere.Util;

import java.util.Timer;
import java.util.TimerTask;

public class YesNoActivity extends Activity implements
     SpeechRecognition.SpeechResultDeliverer {

	private static final String TAG = "GT";
	
	/**
	 * Intent extra key for the question text, which is both displayed and spoken.
	 */
	public static final String EXTRA_YN_QUESTION = "question";

	public static final String EXTRA_DELAY = "delay";

	protected static final String ENGLISH_YES = "yes";

	protected static final String ENGLISH_NO = "no";

	/**
	 * In milliseconds, so 15000 waits 15 seconds before asking again.
	 */
	public static final int DEFAULT_REPROMPT_TIME = 15000;

	protected int mResponseTimeout = DEFAULT_REPROMPT_TIME;

	protected boolean mInitializing;
	protected SpeechRecognition mRecognizer;

	/**
	 * Set by the button handlers so that a delayed task still pending in askUserToSpeak skips
	 * starting recognition. onStart clears it.
	 */
	protected boolean mGagged = false;

	/**
	 * Holds the only pending re-ask timer, or null when none is scheduled.
	 */
	protected Timer mResponseTimer = null;

	protected String mQuestion;

	//-------------------------------------------------------------------------
	//   onCreate
	//-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Raised before anything else and cleared at the end of onStart, after the first prompt
    	// has been scheduled.
    	setInitializing(true);
        super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_yesno);
        Intent intent = getIntent();
        
        String question = intent.getStringExtra(YesNoActivity.EXTRA_YN_QUESTION);
        setQuestion(question);

        TextView tv = (TextView) findViewById(R.id.questionText);
        tv.setText(question);
        setTitle("");
    }

	//-------------------------------------------------------------------------
	//   lifecycle
	//-------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
        suppressTalkBack();
    	// Cleared on every start so that a restarted screen listens again after speaking.
    	setGagged(false);
        askUserToSpeak(getQuestion());
    	setInitializing(false);
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Cancels any pending re-ask so the question is not spoken while the screen is paused.
    	stopResponseTimer();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
 
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	//-------------------------------------------------------------------------
	//   Button Listeners
	//-------------------------------------------------------------------------
    
    protected void returnYesResult() {
		setResult(Activity.RESULT_OK);
		finish();
    }

    protected void returnNoResult() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

    /**
     * Cancels the timer and recognizer and sets the gag before finishing, so no queued callback
     * re-asks the question or starts listening once the answer is given.
     */
    public void clickYes(View v) {
    	stopResponseTimer();
    	stopSpeechRecognition();
    	setGagged(true);
    	Speak.stopSpeech();
		returnYesResult();
    }

    public void clickNo(View v) {
    	stopResponseTimer();
    	stopSpeechRecognition();
    	setGagged(true);
    	Speak.stopSpeech();
		returnNoResult();
    }
    
    //-------------------------------------------------------------------------
	//   speech recognition
	//-------------------------------------------------------------------------
    
	protected void askUserToSpeak(final String questionText) {
		suppressTalkBack();
		// A chain of three steps: after a delay the question is spoken, and the completion
		// callback waits again before listening, unless a button press has gagged it in the
		// meantime.
		Util.runAfterTalkbackDelay(this, new TimerTask() {
			@Override
			public void run() {
		 		Speak.speakText(YesNoActivity.this, questionText, 
		 				new Runnable() {
							public void run() {
								restoreTalkBack();
								Util.runAfterTalkbackDelay(
										YesNoActivity.this, new TimerTask() {
									@Override
									public void run() {
										if (!isGagged())
											startSpeechRecognition();
									}}, 2);
						}
		 		});
			}}, 100);
	}

    protected void startSpeechRecognition() {
    	// Accepts the localized button labels plus the English words, so English answers also work
    	// under another locale.
    	String[] responses = new String[] { 
			getResources().getString(R.string.button_yes), 
			getResources().getString(R.string.button_no), 
			ENGLISH_YES, ENGLISH_NO
		};
    	SpeechRecognition recognizer = 
    		SpeechRecognition.start(this, "", responses, this);
    	setRecognizer(recognizer);
	}

	protected void stopSpeechRecognition() {
		SpeechRecognition recognizer = getRecognizer();
		if (recognizer != null)
			recognizer.stopSpeechRecognition();
	}

	/**
	 * (Implements SpeechResultDeliverer interface)
	 * Maps the recognized text to a yes or no result;
	 * anything else restarts the response timer.
	 */
	@Override
    public void deliverSpeechResult(String bestMatch) {
		String YES_TEXT = getResources().getString(R.string.button_yes);
		String NO_TEXT = getResources().getString(R.string.button_no);
		// A null match does nothing, so no re-ask is scheduled in that case.
		if (bestMatch != null) {
			if (bestMatch.equalsIgnoreCase(YES_TEXT)) {
	    		returnYesResult();
	    	} else if (bestMatch.equalsIgnoreCase(NO_TEXT)) {
	    		returnNoResult();
			} else if (bestMatch.equalsIgnoreCase(ENGLISH_YES)) {
	    		returnYesResult();
			} else if (bestMatch.equalsIgnoreCase(ENGLISH_NO)) {
	    		returnNoResult();
	    	} else {
				// Any other phrase, such as "maybe", schedules the question to be asked again
				// after the timeout.
				startResponseTimer();
			}
		}
	}
	
	@Override
	public void noSpeechResult( ){
		// Called when nothing was recognized. After signalling with a sound, it schedules a re-ask
		// in the same way as an unrecognized phrase.
		Util.makeNoise(this);
		startResponseTimer();
	}

    //-------------------------------------------------------------------------
	//   timer
	//-------------------------------------------------------------------------

	public void startResponseTimer() {
		// Cancels first so that repeated calls replace the pending timer instead of stacking
		// several re-asks.
		stopResponseTimer();
		Timer timer = new Timer();
		setResponseTimer(timer);
		// java.util.Timer runs its tasks on a background thread, so the task posts its work back
		// to the UI thread.
		timer.schedule(new AskAgainTimerTask(), 
			       getResponseTimeout());	
	}

	public void stopResponseTimer() {
		if (getResponseTimer() != null) {
			getResponseTimer().cancel();
			setResponseTimer(null);
		}
	}
	
    /**
     * Re-runs the full speak-then-listen sequence on the UI thread using the stored question.
     */
    protected class AskAgainTimerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					askUserToSpeak(getQuestion());
				}});
		}
    }

	//------------------------------------------------------------------
	//   Control talkback
	//------------------------------------------------------------------

	public void suppressTalkBack() {
		enableTalkBack(false);
	}

	public void restoreTalkBack() {
		enableTalkBack(true);
	}

	public void enableTalkBack(boolean enable) {
	}

	//------------------------------------------------------------------
	//   Getters / Setters
	//------------------------------------------------------------------

	public boolean getInitializing() {
		return mInitializing;
	}
	
	public String getQuestion() {
		return mQuestion;
	}

	public SpeechRecognition getRecognizer() {
		return mRecognizer;
	}

	public int getResponseTimeout() {
		return mResponseTimeout;
	}

	public Timer getResponseTimer() {
		return mResponseTimer;
	}

	public boolean isGagged() {
		return mGagged;
	}

	public void setGagged(boolean gagged) {
		this.mGagged = gagged;
	}

	public void setInitializing(boolean mInitializing) {
		this.mInitializing = mInitializing;
	}

	public void setQuestion(String question) {
		this.mQuestion = question;
	}

	public void setRecognizer(SpeechRecognition recognizer) {
		this.mRecognizer = recognizer;
	}

	/**
	 * Takes effect only on the next call to startResponseTimer. A timer that is already scheduled
	 * keeps its old delay.
	 */
	public void setResponseTimeout(int responseTimeout) {
		this.mResponseTimeout = responseTimeout;
	}

	public void setResponseTimer(Timer timer) {
		this.mResponseTimer = timer;
	}
}
