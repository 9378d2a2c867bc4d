package com.MideDor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import com.MideDor.getthere.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity asks the user for a text response to a
 * provided question.
 *
 */
public class GetTextActivity extends Activity 
                             implements SpeechRecognition.SpeechResultDeliverer
{
    /**
     * Intent extra keys: the caller supplies prompt and suggestions, and reads the typed or spoken
     * text back under result.
     */
    public static final String EXTRA_PROMPT="prompt";
    public static final String EXTRA_SUGGESTIONS="suggestions";
    public static final String EXTRA_RESULT="result";
    private static final String TAG="GT";
    protected Timer mResponseTimer=null;
    protected String mPrompt;
    protected String[] mSuggestions;
    protected boolean mAddInstructionsToPrompt;
    protected String mResult;
    public static final String SAVED_STATE_RESULT="result";
    public static final String SAVED_STATE_INITIALIZING="initalizing";
    /**
     * Milliseconds to wait for TalkBack before acting on typed text; 3000 ms is 3 s.
     */
    public static final int TALKBACK_DELAY=3000;
    protected boolean mInitializing;

    public static final int DEFAULT_REPROMPT_TIME=30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Set before super.onCreate; a saved state later overwrites it in onRestoreInstanceState.
        this.setInitializing(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gettext);
        Intent intent=getIntent();
        this.setPrompt(intent.getStringExtra(EXTRA_PROMPT));
        String[] suggestions=intent.getStringArrayExtra(EXTRA_SUGGESTIONS);
        // Without the extra, mSuggestions stays null, and that null is passed on to
        // SpeechRecognition.start.
        if (suggestions!=null)
            this.setSuggestions(suggestions);
        // Always true here, so the spoken prompt always gets the instructions appended.
        this.mAddInstructionsToPrompt=true;
        this.setTitle("");

        // If being restored after pausing, we already know what to do.
        this.initFragment(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart runs on every return to the foreground, so TalkBack is silenced and the prompt
        // is spoken again each time.
        suppressTalkBack();

        // Tell the user how they can respond.
        this.askUserToChooseInputMethod();
    }

    /**
     * Use voice to ask the user whether they'd rather respond with
     * speech or with text input.
     */
    protected void askUserToChooseInputMethod()
    {
        String prompt=this.getPrompt();
        if (this.mAddInstructionsToPrompt)
            prompt+=". "+this.getResources().getString(
                                                  R.string.textInstructions);
        // TalkBack comes back only from the completion callback, after the prompt has been spoken.
        Speak.speakText(this, prompt,
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                restoreTalkBack();
                            }
                        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // If another activity takes over, the speech recognition
        // will be abandoned.  But, I'm not sure Speak has to get
        // stopped.  Its utterance should fade away soon enough.
    }

    /**
     * Save the activity state.
     *
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // mResult must survive recreation: it is set before YesNoActivity is asked to confirm it,
        // and it is read back when that activity returns OK.
        savedInstanceState.putString(SAVED_STATE_RESULT,this.getResult());
        savedInstanceState.putBoolean(SAVED_STATE_INITIALIZING,
                                      this.getInitializing());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Restore the activity state.
     *
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // onRestoreInstanceState runs after onStart, so these values arrive after the prompt has
        // already been started.
        this.setResult(savedInstanceState.getString(SAVED_STATE_RESULT));
        this.setInitializing(
                   savedInstanceState.getBoolean(SAVED_STATE_INITIALIZING));
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Adds TextButtonFragment only on a fresh start; after recreation the FragmentManager restores
     * the previous fragment itself.
     */
    protected void initFragment(Bundle savedInstanceState)
    {
        // Check that the activity is using the layout version with
        // the container FrameLayout
        if (findViewById(R.id.container) == null)
            // The display doesn't have a layout to display a fragment.
            // Presumably, we'll just try speaking and listening.
            return;

        // However, if we're being restored from a previous state,
        // then we don't need to do anything and should return or
        // else we will have overlapping fragments.
        if (savedInstanceState != null)
            return;

        // Let's put the fragment up to get our input.
        // We'll add it to the activity, but it expects arguments,
        // so pass those along.
        Bundle arguments=getIntent().getExtras();
        // The fragment receives this activity's extras, so it sees prompt and suggestions. An
        // empty Bundle stands in when there are none.
        if (arguments==null)
            arguments=new Bundle();
        Fragment firstFragment=new TextButtonFragment();
        firstFragment.setArguments(arguments);
        // Add the fragment to the 'container' FrameLayout
        getFragmentManager().beginTransaction().add(R.id.container, 
                                                    firstFragment).commit();
    }

    /**
     * Request codes for YesNoActivity. They differ from 95959, so onActivityResult can tell every
     * reply apart.
     */
    static final int YN_CONFIRM_TEXT_REQUEST=50;  
    static final int YN_TRY_SPEAKING_AGAIN_REQUEST=51; 
    static final int YN_TRY_TYPING_AGAIN_REQUEST=52; 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Check for a returned spoken result
        if (requestCode == SpeechRecognition.SPEECH_REQUEST) 
        {
            // Request code 95959 brings recognizer candidates in RecognizerIntent.EXTRA_RESULTS; a
            // non-OK result leads to the retry question.
            if (resultCode != RESULT_OK)
            {
                // Something didn't work.  Try again.
                this.askToTryAgain();
                return;
            }
            // Pull out the returned speech recognition suggestions
            ArrayList<String> candidates=data.getStringArrayListExtra(
                                        RecognizerIntent.EXTRA_RESULTS);

            // If we made it here, then we got something from the
            // speech recognition.  Did we get words back or not?
            if (candidates.size()==0)
            {
                // Nothing heard.  Try again.
                askToTryAgain();
                return;
            }
            // Only the first candidate is used.
            String result=candidates.get(0);
            this.setResult(result);  // Remember it later
            this.askToConfirmText(result);
            return;
        }
        else if (requestCode==YN_CONFIRM_TEXT_REQUEST) 
        {
            // The YesNoActivity has completed.  Check 
            // the success or failure of the request.  
            if (resultCode==RESULT_OK)
            {
                // The person indicated that the stored result
                // is what they meant to say.  So, we can return it
                // through the activity result.
                this.returnTextResult(this.getResult());
            }
            else
            {
                // The person didn't think the speech result was what 
                // they meant to say.  So, let them try once more.
                this.askUserToSpeak(this.getPrompt());
            }   
            // mResult keeps the rejected text until a new result replaces it.
            return;
        } 
        else if (requestCode==YN_TRY_SPEAKING_AGAIN_REQUEST)
        {
            if (resultCode==RESULT_OK)
                // Try speaking again
                this.askUserToSpeak(this.getPrompt());
            else
                // Give up
                this.returnCanceledResult();
            return;
        }   
        else if (requestCode==YN_TRY_TYPING_AGAIN_REQUEST)
        {
            // The current fragment stays up; complainAboutNullText has already put
            // TextButtonFragment back.
            if (resultCode==RESULT_OK)
            {
                // Just sit there.  The user will keep entering text.
                return;
            }
            else
            {
                // Give up
                this.returnCanceledResult();
                return;
            }
        }
        
        // Let some other activity handle the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replace the TextButtonFragment with the TextEntryFragment.
     * @param v      The button that was pushed.
     */
    public void clickUseKeyboard(View v) {
        // Kill off any text to speech (speaker) or speech to text (microphone)
        // activities.
        Speak.stopSpeech();
        // Does nothing if recognition was never started.
        this.stopSpeechRecognition();

        // Start up the onscreen keyboard.
        FragmentTransaction transaction = this.getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.container, new TextEntryFragment());
        // commit() only schedules the swap, so showSpeechButton below still finds the current
        // fragment's views.
        transaction.commit();

        // Don't offer speech recognition as an option any more.
        this.showSpeechButton(false);
    }

    /**
     * Switch to the TextEntryFragment (the onscreen keyboard) without
     * stopping speech or hiding the speech recognition button.
     */
    protected void displayKeyboard()
    {
        FragmentTransaction transaction = this.getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.container, new TextEntryFragment());
        transaction.commit();
    }
    /**
     * Hide or display the Speech button in the TextButtonFragment.
     * @param showButton true if the button should be visible
     */
    public void showSpeechButton(boolean showButton)
    {
        // Get a component that corresponds to
        // the button with an id of button_speech.
        View view=this.findViewById(R.id.button_speech);
        // Requires button_speech to be in the view tree when this is called.
        view.setVisibility(showButton? View.VISIBLE:View.GONE);
    }

    /**
     * Callback for onClick variant handler on the Spoken
     * Text button.
     * Handle a user request to switch to speech recognition.
     * @param button The View that was pushed
     */
    public void clickSpeech(View button)
    {
        // Stop any speech in progress
        Speak.stopSpeech();
        // null means listening starts right away, without repeating the prompt.
        askUserToSpeak(null);
    }

    /**
     * Asks the user for spoken response and gives them
     * a chance to confirm/retry the recording.
     * @param introText If not null, then this text is spoken before
     *                     the speech recognizer is started.
     */
    protected void askUserToSpeak(String introText)
    {
        // getPrompt and getSuggestions are read when the runnable runs, not when it is built.
        Runnable startListeningTo=new Runnable()
        {
            @Override
            public void run() 
            {
                SpeechRecognition recognizer=SpeechRecognition.start(
                                     GetTextActivity.this, 
                                     getPrompt(),
                                     getSuggestions(), 
                                     GetTextActivity.this);
                // Kept so that clickUseKeyboard can stop this recognizer.
                setRecognizer(recognizer); 
            }
        };

        // This is a Runnable that can be run now or after
        // asking a question to the user.
        if (introText!=null)
            Speak.speakText(this,introText,startListeningTo);
        else
            // Go ahead and listen to what they have to say
            // without interrupting them.
            startListeningTo.run();
    } 

    /**
     * Ask the user if they said what we think they said.
     * This method returns immediately and runs to completion.
     * But, some time later, it will result in a call to
     * onActivityResult().
     */
    protected void askToConfirmText(String text)
    {
        Intent intent = new Intent(this, YesNoActivity.class);
        // MessageFormat treats a single quote as an escape, so an apostrophe in confirmSpokenText
        // must be written twice to appear. The text fills argument {0}.
        intent.putExtra("question",
               MessageFormat.format(
               this.getResources().getString(R.string.confirmSpokenText),
               text));

        // Start listening for a response.
        this.startActivityForResult(intent, YN_CONFIRM_TEXT_REQUEST);
    }

    /**
     * Ask the user if they are okay with trying again.
     * This method returns immediately and runs to completion.
     * But, some time later, it will result in a call to
     * onActivityResult().
     */
    protected void askToTryAgain()
    {
        // YesNoActivity starts only after the spoken message finishes, so the two do not talk over
        // each other.
        Speak.speakText(this, 
                    this.getResources().getString(R.string.noSpokenText),
                    new Runnable()
                        {
                            @Override
                            public void run() 
                            {
                                // Now ask if the user wants to try again.
                                String prompt=GetTextActivity.this.getResources()
                                              .getString(R.string.promptTryAgain);
                                Intent intent = new Intent(
                                               GetTextActivity.this, 
                                               YesNoActivity.class);
                                intent.putExtra(
                                          "question",
                                          prompt);
                                // Start listening for a response.
                                GetTextActivity.this.startActivityForResult(
                                            intent, 
                                            YN_TRY_SPEAKING_AGAIN_REQUEST);
                            }
                        });
    }

    /**
     * Tell the parent activity that the request was canceled.
     */
    protected void returnCanceledResult()
    {
        // setResult(int) resolves to Activity's result code, not to this class's setResult(String)
        // setter for mResult.
        this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Return the text to the parent activity.
     * @param text The text provided/confirmed by the user
     */
    protected void returnTextResult(String text)
    {
        Intent data = new Intent();
        data.putExtra(GetTextActivity.EXTRA_RESULT, text);
        // Activity's two-argument setResult, distinct from the String setter.
        this.setResult(RESULT_OK, data);
        finish();
    }

    /**
     *  Stop the recognizer if it didn't already terminate.
     */
    protected void stopSpeechRecognition()
    {
        // mRecognizer is null until askUserToSpeak has run once.
        SpeechRecognition recognizer=this.getRecognizer();
        if (recognizer!=null)
            recognizer.stopSpeechRecognition();
    }


    /**
     * Called with the text the user typed into the TextEntryFragment.
     */
    public void onGotTypedText(String text)
    {
        // Remember what they typed for later.
        this.setResult(text);
        // Close the soft keyboard.
        InputMethodManager imm = (InputMethodManager)getSystemService(
                                                             INPUT_METHOD_SERVICE);
        // Hides the keyboard if it is shown, and leaves it hidden if it is not.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // Now, do something 'sensible' with that text response
        // But, first give TalkBack a chance to stop saying whatever
        // it is saying.
        this.runAfterTalkbackDelay(new TimerTask() {
            @Override
            public void run() {
                // With an accessibility service on, this runs on a Timer thread, not on the UI
                // thread.
                String result = GetTextActivity.this.getResult();
                // Both null and empty text lead to the complaint.
                if (result != null && result.length() != 0)
                    GetTextActivity.this.returnTextResult(
                            GetTextActivity.this.getResult());
                else
                    GetTextActivity.this.complainAboutNullText();
            }
        });
    }

    /**
     * Complain that the text entry is null and allow them to
     * provide some text.
     *
     */
    protected void complainAboutNullText()
    {
        // Restore the button that allows/causes them to use
        // the onscreen keyboard.
        this.redisplayUseTextButton();

        // Right now, TalkBack is speaking to warn about an
        // empty text field.  It looks like if I put up a new
        // activity, TalkBack gets suppressed and keyboard input
        // stops.  So, speak the complaint first and ask
        // afterwards.

        Speak.speakText(this,
                this.getResources().getString(R.string.noTypedText),
                new Runnable() {
                    @Override
                    public void run() {
                        GetTextActivity.this.askForNonNullText();
                    }
                });
    }

    /**
     * Returns false if the fragment swap throws, for example when commit() comes after the state
     * has been saved.
     */
    protected boolean redisplayUseTextButton()
    {
        try {
            // Display the fragment that shows the button that kicks
            // off the on-screen keyboard.
            FragmentTransaction transaction = this.getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.container, new TextButtonFragment());
            transaction.commit();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The reply comes back as YN_TRY_TYPING_AGAIN_REQUEST: OK keeps waiting for text, and anything
     * else cancels.
     */
    protected void askForNonNullText()
    {
        // Now ask if the user wants to try again.
        String prompt=GetTextActivity.this.getResources()
                .getString(R.string.promptTryAgain);
        Intent intent = new Intent(this, YesNoActivity.class);
        intent.putExtra("question", prompt);

        // Start listening for a response.
        this.startActivityForResult(intent, 
                                    YN_TRY_TYPING_AGAIN_REQUEST);
    }

    protected void returnResult()
    {
        this.returnTextResult(this.getResult());
    }

    // kludge
    protected boolean mOnClickHack=false;

    public void suppressTalkBack()
    {
        this.enableTalkBack(false);
    }

    public void restoreTalkBack()
    {
        this.enableTalkBack(true);
    }

    /**
     * Sets whether both input buttons are announced; a button missing from the current fragment is
     * skipped.
     */
    public void enableTalkBack(boolean enable)
    {
        int importantForAccessibility;
        if (enable)
        {
            // Let TalkBack announce the buttons again
            importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_YES;
        }
        else
        {
            // Keep TalkBack from announcing the buttons
            // while the prompt is being spoken.
            importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO;
        }
        View keypadButton=this
                .findViewById(R.id.button_use_keypad);
        if (keypadButton!=null)
            keypadButton.setImportantForAccessibility(importantForAccessibility);
        View speechButton=this
                .findViewById(R.id.button_speech);
        if (speechButton!=null)
            speechButton.setImportantForAccessibility(importantForAccessibility);
    }

    /**
     * Same path as a result under request code 95959: remember it, then confirm it.
     */
    @Override
    public void deliverSpeechResult(String result) {
        this.setResult(result);  // Remember it later
        this.askToConfirmText(result);
    }

    @Override
    public void noSpeechResult() {
        this.askToTryAgain();
    }

    /**
     * After the TalkBack delay, run the specified method.
     * @param methodToRun
     */
    public void runAfterTalkbackDelay(TimerTask methodToRun)
    {
        // Should I wait for TalkBack to stop saying whatever
        // it is being told to say and then activate.  If the
        // Talkback accessibility service is active, then the
        // user might not have heard the message yet.
        if (!this.isTalkbackEnabled())
        {
            // No interference from Talkback accessibility service.
            methodToRun.run();
            return ;
        }

        // Presumably, there might be interference from
        // Talkback.  So, pause for a while so it can finish
        // saying whatever it is telling the user.
        final Timer timer=new Timer();
        // Each call creates a new Timer and therefore a new thread. The task runs once after 3000
        // ms, and then the thread ends.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                methodToRun.run();
                timer.cancel();
            }
        },TALKBACK_DELAY);
    }

    public boolean isTalkbackEnabled() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) this
                .getSystemService(ACCESSIBILITY_SERVICE);
        // isEnabled is true when any accessibility service is on, so the delay also applies when
        // TalkBack itself is off.
        return accessibilityManager.isEnabled();
    }

    /*
     *  Setter and getter methods
     */
    public boolean getInitializing() {
        return mInitializing;
    }

    public String getPrompt() {
        return mPrompt;
    }

    public SpeechRecognition getRecognizer() {
        return mRecognizer;
    }

    public Timer getResponseTimer() {
        return mResponseTimer;
    }

    public String getResult() {
        return mResult;
    }

    public String[] getSuggestions() {
        return mSuggestions;
    }

    public void setInitializing(boolean initializing) {
        this.mInitializing = initializing;
    }

    public void setPrompt(String prompt) {
        this.mPrompt = prompt;
    }

    public void setRecognizer(SpeechRecognition recognizer) {
        this.mRecognizer = recognizer;
    }

    protected SpeechRecognition mRecognizer;

    public void setResponseTimer(Timer timer) {
        this.mResponseTimer = timer;
    }

    public void setResult(String result) {
        this.mResult = result;
    }

    public void setSuggestions(String[] suggestions) {
        this.mSuggestions = suggestions;
    }



}
