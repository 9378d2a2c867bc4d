/*
 * Setup menu screen whose buttons open the map menu, the settings, or check for an app update. The
 * update check first tests for an internet connection: without one it speaks a notice and then
 * asks whether to open the WiFi settings, and the answer arrives in onActivityResult under its own
 * request code. With a connection it asks AppUpdate for update information, speaking that the app
 * is up to date or that the check failed.
 */
package com.MideDor.getthere;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.MideDor.ui.Speak;

public class SetupMenuActivity extends MenuActivity {
    /**
     * Request code passed to askYNquestion and matched in onActivityResult to recognise the WiFi
     * question's answer.
     */
    public static final int YN_TURN_WIFI_ON_TO_CHECK_FOR_APP_UPDATE = 680;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreTitle();
        this.setContentView(R.layout.activity_setup_menu);
    }

    @Override
    protected void restoreTitle() {
        setTitle(R.string.menu_title_setup_menu);
    }

    public void clickMapMenu(View view) {
        goToMapMenu();
    }

    public void clickCheckForAppUpdate(View view) {

        if (!Util.isInternetConnection(this)) {
            suppressTitle();
            Speak.speakText(this, R.string.needWiFiToCheckForAppUpdate,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Asked only after the notice finishes speaking, so speech and the
                            // question do not overlap.
                            askYNquestion(R.string.qGoToWiFiSettings, YN_TURN_WIFI_ON_TO_CHECK_FOR_APP_UPDATE);
                        }
                    });
            return;
        }

        // Handed to HandleAppUpdateInfo, which decides when the up-to-date message is spoken.
        Runnable runAfterTesting = new Runnable() {
            @Override
            public void run() {
                Speak.speakText(SetupMenuActivity.this, R.string.appIsUpToDate);
            }
        };
        AppUpdate.getAppUpdateInfo(new HandleAppUpdateInfo(runAfterTesting) {
            // A check that failed does not tell whether the app is up to date.
            @Override
            public void deliverError(String msg) {
                Speak.speakText(SetupMenuActivity.this, R.string.appUpdateCheckFailed);
            }
        });
    }

    public void clickSettings(View view) {
        goToSettings();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A negative answer to the WiFi question does nothing more; every other request code goes
        // to the superclass.
        if (requestCode == YN_TURN_WIFI_ON_TO_CHECK_FOR_APP_UPDATE) {
            if (resultCode == RESULT_OK) {
                // go to the WiFi settings only after the announcement has been spoken
                Speak.speakText(this, R.string.afterWiFi,
                        new Runnable() {
                            @Override
                            public void run() {
                                goToWiFiSettings();
                            }
                        });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


}
