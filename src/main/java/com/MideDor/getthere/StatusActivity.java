/*
 * Shows a status message in a WebView and speaks it, then either asks whether to repeat it or
 * moves on. The intent extras drive everything: the text, whether repetition is offered, whether
 * to return a result, and which screen to open next. A yes answer to the repeat question speaks
 * the message again through the same method, and a no answer resumes. A touch listener treats a
 * tap on the text as a request to stop speaking, while drags pass through so the WebView can
 * scroll. Background messages are kept hidden for as long as this screen is shown.
 */
package com.MideDor.getthere;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.MideDor.ui.Speak;

public class StatusActivity extends BaseActivity {
    /**
     * When true, the repeat question follows the spoken message; when absent, the screen moves
     * straight on.
     */
    public static final String EXTRA_REPEATABLE = "repeatable";
    public static final String EXTRA_STATUS_TEXT = "statusText";
    /**
     * Read only in resumeAfterStatusMessage; when absent, NEXT_ACTIVITY_NONE is used.
     */
    public static final String EXTRA_NEXT_ACTIVITY_CODE = "nextActivity";
    /**
     * When true, this takes precedence over the next-activity code: the screen just returns
     * RESULT_OK to its caller.
     */
    public static final String EXTRA_RETURN_RESULT = "returnResult";
    /**
     * Only resumeAfterStatusMessage reads these codes.
     */
    static final int NEXT_ACTIVITY_NONE = 0;        // means: do MainActivity
    static final int NEXT_ACTIVITY_MAIN_MENU = 101;
    static final int NEXT_ACTIVITY_NAV_MENU = 103;
    static final int NEXT_ACTIVITY_MAP_MENU = 104;
    static final int NEXT_ACTIVITY_POI_MENU = 105;
    static final int NEXT_ACTIVITY_NAVIGATION_READY = 100;
    static final int NEXT_ACTIVITY_OPTIONS_MENU = 102;
    static final int NEXT_ACTIVITY_NAVIGATION_MENU = 108;
    static final int NEXT_ACTIVITY_PLACE_MENU = 109;
    static final int NEXT_ACTIVITY_DIRECTIONS_MENU = 110;
    static final int NEXT_ACTIVITY_ALARM_MENU = 111;
    static final int NEXT_ACTIVITY_EDIT_ROUTE = 112;
    static final int NEXT_ACTIVITY_DOWNLOAD = 106;
    static final int NEXT_ACTIVITY_CALLER = 50;
    /**
     * Request code for the repeat question, handled in onActivityResult.
     */
    static final int YN_REPEAT = 200;

    /**
     * Tracks a single touch gesture so a tap can be told apart from a drag.
     */
    private enum TouchState {
        STATE_UNDEFINED, STATE_TOUCHED, STATE_DRAGGING, STATE_RELEASED;

        public String toString() {
            switch (this) {
                case STATE_UNDEFINED:
                    return "undefined";
                case STATE_TOUCHED:
                    return "touched";
                case STATE_DRAGGING:
                    return "dragging";
                case STATE_RELEASED:
                    return "released";
                default:
                    return "?";
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suppressTitle();
        setContentView(R.layout.activity_status);


        WebView wv = (WebView) findViewById(R.id.status_webview);
        wv.setOnTouchListener(new View.OnTouchListener() {

            // Starts as released so the first finger down counts as a new touch.
            private TouchState currentState = TouchState.STATE_RELEASED;

            private float downX = 0.0f;
            private float downY = 0.0f;
            private final float CLOSE_ENOUGH_TOLERANCE = 50.0f;

            // Both axes must stay strictly under 50 pixels: down at (100,100) and a move to
            // (140,160) gives a y difference of 60, so that move counts as dragging.
            protected boolean closeEnough(float x, float y) {
                return (Math.abs(x - downX) < CLOSE_ENOUGH_TOLERANCE)
                        && (Math.abs(y - downY) < CLOSE_ENOUGH_TOLERANCE);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a tap's release is consumed; other events return false so the WebView still
                // handles scrolling.
                boolean consumeEvent = false;
                int action = event.getAction();
                float x = event.getX();
                float y = event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // touch begins => 1st finger to touch down: state-> touched; not 1st finger: state undefined
                        if (currentState == TouchState.STATE_RELEASED ||
                                currentState == TouchState.STATE_UNDEFINED) {
                            currentState = TouchState.STATE_TOUCHED;
                        } else {
                            currentState = TouchState.STATE_UNDEFINED;
                        }
                        // The latest down position becomes the reference point for later moves.
                        downX = x;
                        downY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:        // occurs only when at least one finger touched, then moved
                        if (!closeEnough(x, y)) {
                            if (currentState == TouchState.STATE_TOUCHED
                                    || currentState == TouchState.STATE_DRAGGING) {
                                currentState = TouchState.STATE_DRAGGING;
                            } else {
                                currentState = TouchState.STATE_UNDEFINED;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:        // occurs when one finger touched - and then un-touched
                        // all fingers come up => 1st touched finger goes up: state-> released; !1st finger goes up: state undefined
                        if (currentState != TouchState.STATE_DRAGGING) {
                            consumeEvent = true;
                            currentState = TouchState.STATE_RELEASED;
                            // Stops speech on a tap release anywhere on the text.
                            clickStatusText(v);
                        } else if (currentState == TouchState.STATE_DRAGGING) {
                            currentState = TouchState.STATE_RELEASED;
                        } else {
                            currentState = TouchState.STATE_UNDEFINED;
                        }
                        break;
                    default:
                        // do nothing
                }
                return consumeEvent;
            }
        });

        // Speaking starts at creation, so the message plays as soon as the screen opens.
        sayStatusAndMaybeAskToRepeat();
    }

    @Override
    public void onResume() {
        super.onResume();
        // hide (hush) messages from handler while in this activity
        Util.allowMessages(this, false);
    }

    /**
     * do not allow anyone to enable messages when current activity is StatusActivity
     */
    @Override
    protected void allowMessages() {
        // Even callers that try to enable messages leave them hidden here.
        Util.allowMessages(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void sayStatusAndMaybeAskToRepeat() {
        Intent intent = getIntent();
        String statusText = intent.getStringExtra(EXTRA_STATUS_TEXT);
        String htmlData = makeHTML(statusText);
        WebView wv = (WebView) findViewById(R.id.status_webview);
        // makeHTML escapes the text, so a '<' or '&' in it is shown as it is.
        wv.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
        // Speaks the raw text rather than the HTML, and the follow-up runs only after speech
        // completes.
        Speak.speakText(this, statusText, new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra(EXTRA_REPEATABLE, false)) {
                    askYNquestion(R.string.qRepeat, YN_REPEAT);
                } else {
                    resumeAfterStatusMessage();
                }
            }
        });
    }

    protected String makeHTML(String statusText) {
        // Markup characters are escaped and newlines converted: "Turn left\nA & B" becomes
        // "Turn left<BR>A &amp; B".
        return TextUtils.htmlEncode(statusText).replace("\n", "<BR>");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Yes repeats and no resumes; any other result code falls through to the superclass, as do
        // all other request codes.
        switch (requestCode) {
            case YN_REPEAT:
                if (resultCode == RESULT_OK) {
                    sayStatusAndMaybeAskToRepeat();
                    break;
                } else if (resultCode == RESULT_CANCELED) {
                    resumeAfterStatusMessage();
                    break;
                }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    protected void resumeAfterStatusMessage() {
        Intent intent = getIntent();

        // With the return flag set, the next-activity code is ignored.
        if (intent.getBooleanExtra(EXTRA_RETURN_RESULT, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        int nextActivity = intent.getIntExtra(EXTRA_NEXT_ACTIVITY_CODE, NEXT_ACTIVITY_NONE);

        // A missing code and the main menu code lead to the same screen.
        if (nextActivity == NEXT_ACTIVITY_NONE) {
            returnToMainActivity();
        } else {
            switch (nextActivity) {
                case NEXT_ACTIVITY_MAIN_MENU:
                    returnToMainActivity();
                    break;
                case NEXT_ACTIVITY_DOWNLOAD:
                    goDownloadMap();
                    break;
                case NEXT_ACTIVITY_NAVIGATION_READY:
                    readyToStartNavigation();
                    break;
                case NEXT_ACTIVITY_MAP_MENU:
                    goToMapMenu();
                    break;
                case NEXT_ACTIVITY_NAV_MENU:
                    goToNavMenu();
                    break;
                case NEXT_ACTIVITY_OPTIONS_MENU:
                    goToOptionsMenu();
                    break;
                // The POI menu and the caller are reached just by finishing, which returns to
                // whatever started this activity.
                case NEXT_ACTIVITY_POI_MENU:
                case NEXT_ACTIVITY_CALLER:
                    finish();
                    break;
                case NEXT_ACTIVITY_NAVIGATION_MENU:
                    goToNavigationMenu();
                    break;
                case NEXT_ACTIVITY_PLACE_MENU:
                    goToPlaceMenu();
                    break;
                case NEXT_ACTIVITY_DIRECTIONS_MENU:
                    goToDirectionsMenu();
                    break;
                case NEXT_ACTIVITY_ALARM_MENU:
                    goToAlarmMenu();
                    break;
                case NEXT_ACTIVITY_EDIT_ROUTE:
                    goToEditRoute();
                    break;
                // For an unlisted code nothing happens, and this screen stays open.
                default:
                    // do nothing
            }
        }
    }

    public void clickStatusText(View view) {
        Speak.stopSpeech();
    }
}
