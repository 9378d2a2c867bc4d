/*
 * Wraps Android text-to-speech behind static helpers that share one lazily built engine (sSpeaker)
 * and the listener of its latest utterance (sListener). Each speakText call starts a SpeechThread,
 * which attaches a fresh MySpeechCompletionListener and then retries speak() with QUEUE_FLUSH
 * until it succeeds. That listener runs the caller's runnable when the utterance is done, fails or
 * is stopped. stopSpeech gags the current listener before stopping the engine, so that utterance
 * is not spoken again, while an interruption without a gag re-queues it. speakTextAndWait blocks
 * on a semaphore released by that runnable, and listenToSpeechRate speaks through a throwaway
 * engine that is shut down afterwards.
 */
package com.MideDor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.MideDor.getthere.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class Speak
{
	public static final int DELAY_BEFORE_SPEECH = 250;		// delay in ms before each attempt to start speaking
	public static final String MY_UTTERANCE_ID = "my ID";
	private static final String TAG = "GT";
	
	/**
	 * Shared engine; null until getSpeaker builds it, and null again after shutdownSpeaker.
	 */
	private static TextToSpeech sSpeaker;
	/**
	 * Listener of the most recently started SpeechThread, which stopSpeech gags; cleared whenever
	 * the shared engine is rebuilt or shut down.
	 */
	private static MySpeechCompletionListener sListener;
	
	
	/**
	 * Builds the shared engine if needed, then sets its language from the app's configuration
	 * locale; an existing engine is reused, not rebuilt.
	 */
	public static void initSpeech(Context context)
	{
		sSpeaker = getSpeaker(context);
		sSpeaker.setLanguage(context.getResources().getConfiguration().locale);
	}

	/**
	 * Destroys old TTS engine.
	 * Creates new one using the configured engine.
	 */
	public static void resetTTSengine(String engineName, Activity activity)
	{
		// Shutting down first nulls sSpeaker, so initSpeech builds a new engine from the stored
		// engine name and rate instead of reusing the old one.
		shutdownSpeaker();
		initSpeech(activity.getApplicationContext());
	}
	
	public static void speakText(Activity activity, int resID)
	{
		String text = activity.getResources().getString(resID);
		Runnable runnable = null;
		speakText(activity, text, runnable);
	}
	
	/**
	 * Speaks text.
	 * Doesn't return until all speech completes.
	 */
	public static void speakTextAndWait(Activity activity, String text)
	{
		// One permit, taken at once, so the second acquire blocks until ReleaseSemaphoreRunnable
		// releases it from the completion callback.
		Semaphore semaphore = new Semaphore(1);
		try
		{
			semaphore.acquire();
		}
		catch(InterruptedException ie)
		{
			Log.d(TAG, "Semaphore.acquire #1 interrupted:" + ie);
		}
		
		// false makes the listener run the release directly on its callback thread, without
		// posting to the UI thread.
		final boolean runOnUiThread = false;
		Runnable runnable = new Speak.ReleaseSemaphoreRunnable(semaphore);
		speakText(activity, text, runnable, runOnUiThread);
		try
		{
			semaphore.acquire();
		}
		catch(InterruptedException ie)
		{
			Log.e(TAG, "Semaphore.acquire #2 interrupted:" + ie);
		}
	}
	
	public static void speakText(Activity activity, String text)
	{
		Runnable runnable = null;
		speakText(activity, text, runnable);
	}
	
	public static void speakText(Activity activity, int resID, Runnable runnable)
	{
		// Overloads without this flag post the completion runnable to the activity's UI thread.
		boolean runOnUiThread = true;
		speakText(activity, resID, runnable, runOnUiThread);
	}
	
	public static void speakText(Activity activity, int resID, Runnable runnable, boolean runOnUiThread)
	{
		// The string is resolved on the calling thread; speaking happens on the new SpeechThread,
		// so this returns at once.
		String text = activity.getResources().getString(resID);
		TextToSpeech tts = getSpeaker(activity);
		Thread speechThread = new SpeechThread(text, tts, activity, runnable, runOnUiThread);
		speechThread.start();
	}
	
	public static void speakText(Activity activity, String text, Runnable runnable)
	{
		boolean runOnUiThread = true;
		speakText(activity, text, runnable, runOnUiThread);
	}
	
	public static void speakText(Activity activity, String text, Runnable runnable, boolean runOnUiThread)
	{
		TextToSpeech tts = getSpeaker(activity);
		Thread speechThread = new SpeechThread(text, tts, activity, runnable, runOnUiThread);
		speechThread.start();
	}

	public static void stopSpeech()
	{
		// Gagging comes before stop(), so the resulting onStop for the current utterance calls the
		// completion runnable instead of re-queuing the speech.
		MySpeechCompletionListener listener = getListenerIfAny();
		if (listener != null)
		{  // set a flag so that our listener knows NOT to restart speech
			listener.gag();
		}
		TextToSpeech speaker = getSpeakerIfAny();
		if (speaker != null)
		{
			speaker.stop();
		}
	}
	
	public static TextToSpeech  getSpeaker(Context context)
	{
		// Lazy creation: a null or empty engine name selects the system default engine, otherwise
		// the named engine is requested.
		if (sSpeaker == null)
		{
			String TTSengineName = Util.getTTSengineName(context);
			if (TTSengineName == null || TTSengineName.length() == 0)
			{
				TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
				{
					@Override
					public void onInit(int status)
					{
						// If initialisation reports ERROR, the language falls back to US English.
						if (status == TextToSpeech.ERROR)
						{
							if (sSpeaker != null)
								sSpeaker.setLanguage(Locale.US);
						}
					}
				};
				sSpeaker = new TextToSpeech(context, initListener);
				// A freshly built engine starts with no recorded listener.
				sListener = null;
			}
			else
			{
				TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
				{
					@Override
					public void onInit(int status)
					{
						if (status == TextToSpeech.ERROR)
						{
							sSpeaker.setLanguage(Locale.US);
						}
					}
				};
				sSpeaker = new TextToSpeech(context, initListener, TTSengineName);
				sListener = null;
			}
			// Rate from settings: a string such as "1.5" sets rate 1.5, while zero, a negative
			// value, or a null or unparsable string leaves the engine's default rate.
			Float rate = null;
			try
			{
				float f = Float.parseFloat(Util.getSpeechRateAsString(context));
				if (f > 0)
					rate = f;
			}
			catch(Exception e) {}
			if (rate != null)
				sSpeaker.setSpeechRate(rate);
		}
		return sSpeaker;
	}

	/**
	 * Creates a separate speaker with its own speech rate.
	 * 
	 * @param newRate	The speech rate (ignored if negative)
	 */
	public static TextToSpeech makeNewSpeaker(Context context, float newRate)
	{
		TextToSpeech tts = null;
		// The listeners set up the new speaker, which is known once its constructor returns.
		final TextToSpeech[] newSpeaker = new TextToSpeech[1];
		String TTSengineName = Util.getTTSengineName(context);
		if (TTSengineName == null || TTSengineName.length() == 0)
		{
			TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
			{
				@Override
				public void onInit(int status)
				{
					if (status == TextToSpeech.ERROR)
					{
						if (newSpeaker[0] != null)
							newSpeaker[0].setLanguage(Locale.US);
					}
				}
			};
			tts = new TextToSpeech(context, initListener);
		}
		else
		{
			TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
			{
				@Override
				public void onInit(int status)
				{
					if (status == TextToSpeech.ERROR)
					{
						if (newSpeaker[0] != null)
							newSpeaker[0].setLanguage(Locale.US);
					}
				}
			};
			tts = new TextToSpeech(context, initListener, TTSengineName);
		}
		newSpeaker[0] = tts;
		// Zero passes this check and is applied; only a negative rate keeps the engine default.
		if (newRate >= 0)
			tts.setSpeechRate(newRate);
		return tts;
	}
	

	public static Float getCurrentSpeechRate(Context context)
	{
		return Util.getDefaultSpeechRate(context);
	}
	
	public static void listenToSpeechRate(Context context, float rate, String text)
	{
		// use a separate speaker with the requested rate
		TextToSpeech tts = makeNewSpeaker(context, rate);
		// speak our text, then dispose of the speaker
		Runnable runnableDisposeOfSpeaker = new DisposeOfSpeakerRunnable(tts);
		// With runOnUiThread false, the completion runnable shuts this engine down directly on the
		// callback thread, so no activity is needed to post it.
		SpeechThread speechThread = new SpeechThread(text, tts, null, runnableDisposeOfSpeaker, false);
		speechThread.start();
	}

	static void shutdownSpeaker()
	{
		shutdownSpeaker(sSpeaker);
		// Clearing both fields lets the next getSpeaker build a fresh engine with no stale
		// listener.
		sSpeaker = null;
		sListener = null;
	}

	static void shutdownSpeaker(TextToSpeech speaker)
	{
		if (speaker == null)
			return;
		speaker.shutdown();
	}

	private static MySpeechCompletionListener getListenerIfAny()
	{
		return sListener;
	}
	
	public static TextToSpeech getSpeakerIfAny()
	{
		return sSpeaker;
	}
	
	private static void setListener(MySpeechCompletionListener listener)
	{
		sListener = listener;
	}

    /**
     * Shuts down only the engine it was given; sSpeaker is left untouched.
     */
    public static class DisposeOfSpeakerRunnable implements Runnable
    {
    	private TextToSpeech mSpeaker;
    	
    	public DisposeOfSpeakerRunnable(TextToSpeech speaker)
    	{
    		mSpeaker = speaker;
    	}
    	
		@Override
		public void run()
		{
			shutdownSpeaker(mSpeaker);
		}
    }
    
	/**
	 * Per-utterance listener: callbacks for its own ID end or restart that utterance, and
	 * callbacks for the replaced listener's ID are forwarded once through completePrevious.
	 */
	protected static class MySpeechCompletionListener extends UtteranceProgressListener
	{
		protected String mMyID;
		protected Activity mActivity;
		protected String mText;
		protected Runnable mRunnable;
		protected boolean mRunOnUiThread;
		protected boolean mGagged;
		/**
		 * The listener this one replaced on the engine. A callback for its utterance, such as the
		 * stop when this one's speech flushes it, reaches this listener and is handed back.
		 */
		protected MySpeechCompletionListener mPrevious;
		
		public MySpeechCompletionListener(String myID, Activity activity, String text, Runnable runnable, boolean runOnUiThread)
		{
			mMyID = myID;
			mActivity = activity;
			mText = text;
			mRunnable = runnable;
			mRunOnUiThread = runOnUiThread;
			mGagged = false;
		}
		
		@Override
		public void onStart(String utteranceId)
		{
		}
		
		@Override
		public void onDone(String utteranceId)
		{
			// Any other ID may belong to the replaced utterance, whose end is reported through
			// completePrevious.
			if (utteranceId.equals(mMyID))
			{
				callCompletionHandler();
			}
			else
				completePrevious(utteranceId);
		}
		
		@Override
		public void onError(String utteranceId)
		{
			if (utteranceId.equals(mMyID))
			{
				callCompletionHandler();
			}
			else
				completePrevious(utteranceId);
		}
		
		@Override
		public void onError(String utteranceId, int errorCode)
		{
			Log.d(TAG, "Speech-progress onError(): " + errorCode);
			if (utteranceId.equals(mMyID))
			{
				callCompletionHandler();
			}
			else
				completePrevious(utteranceId);
		}

		/** Callback invoked when the TextToSpeech.stop method is called */
		@Override
		public void onStop(String utteranceId, boolean interrupted)
		{
			if (utteranceId.equals(mMyID))
			{
				// An interruption without a gag starts a new SpeechThread with the same text,
				// runnable and thread choice, so the caller's runnable waits for that retry to
				// end; a gagged or uninterrupted stop completes at once.
				if (interrupted && ! isGagged())
				{  // speech was interrupted but not gagged, so reinstate the speech request
					speakText(getActivity(), getText(), getRunnable(), getRunOnUiThread());
				}
				else
					callCompletionHandler();
			}
			else
				completePrevious(utteranceId);
		}
		
		/**
		 * Ends the replaced listener's utterance, once: a later speech ends it and does not speak
		 * it again.
		 */
		protected void completePrevious(String utteranceId)
		{
			MySpeechCompletionListener previous = mPrevious;
			if (previous != null && utteranceId.equals(previous.mMyID))
			{
				// Cleared before the call, so a second callback for the same ID does nothing.
				mPrevious = null;
				previous.callCompletionHandler();
			}
		}
		
		protected void callCompletionHandler()
		{
			if (mRunnable != null)
			{
				// Posting needs a non-null activity; the other path runs the runnable on whichever
				// thread delivered the callback.
				if (mRunOnUiThread)
				{
					mActivity.runOnUiThread(mRunnable);
				}
				else
					mRunnable.run();
			}
		}
		
		/** Call this to stop or prevent resumption of speech */
		public void gag()
		{
			mGagged = true;
		}
		
		public Activity getActivity()
		{
			return mActivity;
		}
		
		public boolean getRunOnUiThread()
		{
			return mRunOnUiThread;
		}
		
		public Runnable getRunnable()
		{
			return mRunnable;
		}
		
		public String getText()
		{
			return mText;
		}
		
		public boolean isGagged()
		{
			return mGagged;
		}
	}

    protected static class ReleaseSemaphoreRunnable implements Runnable
    {
		protected Semaphore mSemaphore;
		
		public ReleaseSemaphoreRunnable(Semaphore semaphore)
		{
			mSemaphore = semaphore;
		}
		
		@Override
		public void run()
		{
			mSemaphore.release();
		}
    }
    
	protected static class SpeechThread extends Thread
	{
		protected String mText;
		protected TextToSpeech mSpeaker;
		protected Activity mActivity;
		protected Runnable mRunnable;
		protected boolean mRunOnUiThread;

		public SpeechThread(String text, TextToSpeech speaker, Activity activity, Runnable runnable, boolean runOnUiThread)
		{
			mText = text;
			mActivity = activity;
			mRunnable = runnable;
			mSpeaker = speaker;
			mRunOnUiThread = runOnUiThread;
		}

		@Override
		public void run()
		{
			// IDs come from a class-wide counter, so each listener matches only its own utterance.
			String utteranceID = generateUtteranceID();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);
			TextToSpeech speaker = getTextToSpeech();
			if (speaker == null)
			{
				speaker = Speak.getSpeaker(mActivity);
				mSpeaker = speaker;
			}
			MySpeechCompletionListener listener = new MySpeechCompletionListener(utteranceID, mActivity, mText, mRunnable, mRunOnUiThread);
			// Listener is attached before speak() so no callback for this utterance ID is missed.
			// It is also recorded so stopSpeech can gag it; each new SpeechThread replaces it, and
			// keeps it, but not the one before it, for its late callbacks.
			MySpeechCompletionListener previous = getListenerIfAny();
			// Cutting the older link keeps at most one predecessor reachable, so listeners never
			// form a growing chain.
			if (previous != null)
				previous.mPrevious = null;
			listener.mPrevious = previous;
			speaker.setOnUtteranceProgressListener(listener);
			Speak.setListener(listener);
			while(true)
			{  // pause briefly before each attempt, then keep trying until speak() succeeds
				// wait() requires this thread's monitor; here it serves as an interruptible 250 ms
				// pause before each attempt.
				synchronized(this)
				{
					try
					{
						this.wait(DELAY_BEFORE_SPEECH);
					}
					catch(Exception e)
					{  // ignore and keep going
						Log.d(TAG, "Thread interrupted during speech delay: " + e);
					}
				}
				
				int status = -2;
				// Before Lollipop the utterance ID travels in the params map; later versions take
				// it as an argument.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					status = speaker.speak(mText, TextToSpeech.QUEUE_FLUSH, map);
				}
				else
				{
					status = speaker.speak(mText, TextToSpeech.QUEUE_FLUSH, null, utteranceID);
				}
				// Any status other than SUCCESS, not only ERROR, loops again after another delay.
				if (status == TextToSpeech.SUCCESS)
				{
					break;
				}
				else if (status == TextToSpeech.ERROR)
				{
					Log.d(TAG, "TTS error - repeating");
				}
			}
		}

		/**
		 * Synchronized on the class so concurrent threads never share an ID; the pre-increment
		 * from 1 makes the first ID "2".
		 */
		protected static synchronized String generateUtteranceID()
		{
			return Integer.toString(++currentID);
		}

		public boolean getRunOnUiThread()
		{
			return mRunOnUiThread;
		}
		public String getText()
		{
			return mText;
		}
		public TextToSpeech	getTextToSpeech()
		{
			return mSpeaker;
		}
		
		private static int currentID = 1;
	}

}
