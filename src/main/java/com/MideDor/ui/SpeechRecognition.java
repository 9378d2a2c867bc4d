package com.MideDor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.MideDor.getthere.Util;

import java.util.ArrayList;

public class SpeechRecognition implements RecognitionListener
{
	protected static SpeechRecognition sSpeechRecognition = null;

	protected SpeechResultDeliverer mDeliverer;
	protected SpeechRecognizer mSr;
	protected String[] mSuggestions;
	protected Activity mActivity;

	protected static final int TIMEOUT_LENGTH = 5000;  // Here's where we establish how long phone will wait during speech recognition for user speaking before timeout

	final static String TAG = "GT Speech";
	final static String STAG = "GT Speech";  // used for static methods

	final static int SPEECH_REQUEST = 95959;
	
	public interface SpeechResultDeliverer
	{
		public void deliverSpeechResult(String result);
		public void noSpeechResult();		// called if no viable match found or speech recognition failed
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Retrieve the speech recognizer object, created/initialized if necessary
	 * @return	A speech recognizer
	 */
    private SpeechRecognizer getSpeechRecognizer(Activity activity)
	{
		// Listener is set once per recognizer; stopSpeechRecognition destroys it and nulls mSr.
		if (mSr == null)
		{
			mSr = SpeechRecognizer.createSpeechRecognizer(activity);
			mSr.setRecognitionListener(this);
		}
		return mSr;
	}

    /** Static method which initiates speech recognition */
    public static SpeechRecognition start(Activity activity, String prompt, String[] suggestions, SpeechResultDeliverer callback)
    {
    	// One shared instance; SpeechRecognitionRunnable reaches it through this static field.
    	if (sSpeechRecognition == null)
    		sSpeechRecognition = new SpeechRecognition();
    	Runnable speechRecognitionRunnable = new SpeechRecognitionRunnable(activity, prompt, suggestions, callback);
    	Runnable uiThreadRunnable = new UiThreadRunnable(activity, speechRecognitionRunnable);
		// The runnable wraps startSpeechRecognition for the UI thread, since SpeechRecognizer must
		// be used from the main thread. Recognition starts here only when this returns true.
		boolean finishedForNow = Bluetooth.startSpeechRecognition(uiThreadRunnable);
		if (finishedForNow)
			uiThreadRunnable.run();
		return sSpeechRecognition;
    }
    
    public void startSpeechRecognition(Activity activity, String prompt, String[] suggestions, SpeechResultDeliverer callback)
    {
		// keep reference to our initiating activity
   		setActivity(activity);
		setDeliverer(callback);
		setSuggestions(suggestions);

		// Retrieve current language from app preferences
		String language = Util.getCurrentLanguage(activity);

		// Retrieve the speech recognition object
		SpeechRecognizer sr = getSpeechRecognizer(activity);

		// Construct the speech recognition task
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Up to 5 ranked candidates arrive in onResults.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);	// number of alternative answers acceptable to us
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
		final String EXTRA_TIMEOUT = "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS";
		// 5000 ms of silence after possibly complete input ends listening.
		intent.putExtra(EXTRA_TIMEOUT, TIMEOUT_LENGTH);
		// The complete-silence extra is only added below Android 12.
		if (Util.androidVersionAtLeast12() == false)
			intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", TIMEOUT_LENGTH);
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		//  Start the speech recognition task
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		sr.startListening(intent);
    }

    public void stopSpeechRecognition()
    {
		if (mSr != null)
		{
			try
			{
				mSr.stopListening();
				mSr.cancel();
				mSr.destroy();
				mSr = null;
				Bluetooth.stopSpeechRecognition();
			}
			catch(Exception e)
			{
				Log.e(STAG, "Error stopping speech recognition: " + e);
				// Cleared even after a failure so the next start creates a new recognizer. In that
				// case Bluetooth.stopSpeechRecognition is not called.
				mSr = null;
			}
		}
    }
    
	// -----------------------------------------------------------------------------------------------------------------------------------------------
    /** Callback routine when ready for speech */
	@Override
	public void onReadyForSpeech(Bundle params)
	{
	}
	
    /** Callback routine when beginning of speech detected */
	@Override
	public void onBeginningOfSpeech()
	{
		// Prepare to catch results in onResults method next
		initSpeechRecognitionResults();
	}

    /** Callback routine when RMS audio level changes */
	@Override
	public void onRmsChanged(float rmsdB)
	{
	}

    /** Callback routine when audio buffer received */
	@Override
	public void onBufferReceived(byte[] buffer)
	{
	}
	
    /** Callback routine when end of speech detected */
	@Override
	public void onEndOfSpeech()
	{
	}
	
    /** Callback routine when error in speech recognition detected */
	@Override
	public void onError(int error)
	{
    	String errorMessage = "";
		switch(error)
		{
		case SpeechRecognizer.ERROR_AUDIO:
			errorMessage = "Audio recording error";
			Log.e(TAG, errorMessage);
			break;
		case SpeechRecognizer.ERROR_CLIENT:
			errorMessage = "Other client error(s)";
			Log.e(TAG, errorMessage);
			break;
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			errorMessage = "Network timeout";
			Log.w(TAG, errorMessage);
			break;
		case SpeechRecognizer.ERROR_NETWORK:
			errorMessage = "Network error";
			Log.e(TAG, errorMessage);
			break;
		case SpeechRecognizer.ERROR_SERVER:
			errorMessage = "Server error(s)";
			Log.e(TAG, errorMessage);
			break;
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			errorMessage = "Nothing was spoken";
			Log.d(TAG, errorMessage);
			break;
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			errorMessage = "Speech recognizer is busy";
			Log.w(TAG, errorMessage);
			break;
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			errorMessage = "Insufficient permissions";
			Log.e(TAG, errorMessage);
			break;
		}
		
		// Every code, including ones not listed above, ends the request as a failure.
		returnError();
	}

    /** Callback routine when partial result recognition achieved */
	@Override
	public void onPartialResults(Bundle partialResults)
	{
		// ask for the list of candidates
		ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (matches != null)
		{
			matches.size();
		}
	}
	
    /** Callback routine when command recognition achieved */
	@Override
	public void onResults(Bundle results)
	{
		// Retrieve range results as a list
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		
		if (matches != null)
		{
			// if matching tokens list provided, look for a match
			String[] tokens = getSuggestions();
			int candidates = matches.size();
			if (tokens != null)
			{
				// Results are scanned in recognizer rank order, so the best-ranked result matching
				// any suggestion wins. For example, results ["Go Home", "go home now"] with
				// suggestion "go home" return "Go Home", keeping the result's casing.
				for(String result : matches)
				{
					for(String token : tokens)
					{
						if (result.equalsIgnoreCase(token))
						{
							returnResult(result);
							return;
						}
					}
				}
			}
			
			// With no suggestion match, falls back to the top result. An empty list counts as no
			// speech.
			if (candidates > 0)
			{
				// Pick the top of the list as the best phrase heard
				returnResult(matches.get(0));
			}
			else
				returnError();
		}
		else
			returnError();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------
	
	/** Called when beginning of speech is detected; does nothing here */
	public void initSpeechRecognitionResults()
	{
	}
	
    /** Callback for speech recognition events */
	@Override
	public void onEvent(int eventType, Bundle params)
	{
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------
	
	/** Deliver result to initiator of speech-recognition request */
	public void returnResult(String result)
	{
		// Stops first, which nulls mSr, so a deliverer that starts a new recognition gets a fresh
		// recognizer rather than having it destroyed afterward.
		stopSpeechRecognition();
		SpeechResultDeliverer deliverer = getDeliverer();
		if (deliverer != null) {
			deliverer.deliverSpeechResult(result);
		}
	}
	
	/** Return the fact that speech recognition failed */
    public void returnError()
    {
		stopSpeechRecognition();
		SpeechResultDeliverer deliverer = getDeliverer();
		if (deliverer != null)
			deliverer.noSpeechResult();
    }

	// -----------------------------------------------------------------------------------------------------------------------------------------------
    
	public Activity getActivity()
	{
		return mActivity;
	}

	public SpeechResultDeliverer getDeliverer()
	{
		return mDeliverer;
	}

	public String[] getSuggestions()
	{
		return mSuggestions;
	}

	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	public void setDeliverer(SpeechResultDeliverer deliverer)
	{
		mDeliverer = deliverer;
	}

	public void setSuggestions(String[] suggestions)
	{
		mSuggestions = suggestions;
	}

	public static class SpeechRecognitionRunnable implements Runnable
	{
		protected Activity mActivity;
		protected String mPrompt;
		protected String[] mSuggestions;
		protected SpeechResultDeliverer mDeliverer;
		
		
		public SpeechRecognitionRunnable(Activity activity, String prompt, String[] suggestions, SpeechResultDeliverer deliverer)
		{
			mActivity = activity;
			mPrompt = prompt;
			mSuggestions = suggestions;
			mDeliverer = deliverer;
		}

		@Override
		public void run()
		{
			sSpeechRecognition.startSpeechRecognition(mActivity, mPrompt, mSuggestions, mDeliverer);
		}
		
	}
}
