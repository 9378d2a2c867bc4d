package com.MideDor.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.List;
import java.util.Set;

public class Bluetooth {
    private static final String TAG="GT";

    static AudioManager sAudioManager;
    static BluetoothAdapter sBluetoothAdapter;
    static BluetoothDevice sBluetoothDevice;
    static BluetoothHeadset sBluetoothHeadset;
    static boolean sIsUsingHeadset=false;
    /**
     * Set by startSpeechRecognition while the headset microphone is not up yet; run and cleared by
     * the next SCO connected broadcast.
     */
    static Runnable sSpeechRecognitionRunnable;
    /**
     * Captured by startSpeechRecognition and put back by stopSpeechRecognition; cleanupBluetooth
     * and the disconnect handler use MODE_NORMAL instead.
     */
    static int sPreviousAudioMode;
    static Set<BluetoothDevice> sPairedDevices;

    /**
     * Set up access to the Bluetooth adapter and the headset profile,
     * and start listening for changes in the headset's audio state.
     *
     * @param applicationContext
     */
    public static void initBluetooth(Context applicationContext) {
        // If BluetoothAdapter already set up, do nothing
        if (Bluetooth.sBluetoothAdapter != null)
            return;

        // Find the phone's Audio Manager
        Bluetooth.sAudioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        // Check to see if a Bluetooth adapter is even available
        Bluetooth.sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // sBluetoothAdapter stays null here, so every later call repeats the whole lookup.
        if (Bluetooth.sBluetoothAdapter == null)
            // You must not have Bluetooth.
            return;

        // Try to get access to the Bluetooth headset.  It runs asynchronously.
        Bluetooth.sBluetoothAdapter.getProfileProxy(applicationContext, new BluetoothProfileListener(), BluetoothProfile.HEADSET);

        // Keep track of any change in the headset's audio status.
        BluetoothHeadsetBroadcastReceiver receiver = new BluetoothHeadsetBroadcastReceiver();

        // The SCO state broadcasts drive sIsUsingHeadset and trigger the pending runnable.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        applicationContext.registerReceiver(receiver, filter);
    }

    /**
     * Turn off Bluetooth (if turned on).
     */
    public static void cleanupBluetooth() {
        // Stop speech recognition (if in progress)
        if ((Bluetooth.sBluetoothHeadset != null) && (Bluetooth.sBluetoothDevice != null)) {
            // Failures are ignored so that the SCO shutdown below still runs.
            try {
                Bluetooth.sBluetoothHeadset.stopVoiceRecognition(Bluetooth.sBluetoothDevice);
            }
            catch (Exception e) {
            }
        }

        // Cleared even when stopVoiceRecognition failed; only a new onServiceConnected fills them
        // in again.
        Bluetooth.sBluetoothHeadset = null;
        Bluetooth.sBluetoothDevice = null;

        // Stop using the Bluetooth headset microphone
        if (Bluetooth.sAudioManager == null)
            return;

        // Teardown always ends in MODE_NORMAL, not in sPreviousAudioMode.
        Bluetooth.sAudioManager.stopBluetoothSco();
        Bluetooth.sAudioManager.setBluetoothScoOn(false);
        Bluetooth.sAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * start speech recognition to use the connected Bluetooth headset.
     * @param proceed Run later, once the headset microphone is connected,
     *                if this method returns false
     * @return true if the caller can proceed right away
     */
    public static boolean startSpeechRecognition(Runnable proceed) {
        // Every early true below means the caller goes ahead at once, without the headset path.
        Log.d(TAG, "Bluetooth.startSpeechRecognition");
        // Check to see whether our speech recognition using
        // Bluetooth could even work.
        if (Bluetooth.sBluetoothAdapter == null)
            return true;

        // Check to see if Bluetooth is turned on
        if (!Bluetooth.sBluetoothAdapter.isEnabled())
            return true;

        // Check to see if we succesfully found a bluetooth headset
        if ((Bluetooth.sBluetoothHeadset) == null)
            return true;

        // See if we saved the current bluetooth device
        if (Bluetooth.sBluetoothDevice == null)
            return true;

        // Right now, this only works if the Bluetooth device
        // supports speech recognition.

        if (Bluetooth.sAudioManager == null)
            return true;

        // When SCO is already on, no new attempt is made. If the headset is not yet marked in use,
        // the caller gets false and the connect broadcast runs proceed later.
        if (Bluetooth.sAudioManager.isBluetoothScoOn())
        {
            Log.d(TAG, "Bluetooth SCO already on");
            if (!isUsingHeadset())
                Bluetooth.sSpeechRecognitionRunnable = proceed;
            return isUsingHeadset();
        }

        // save for later
        sPreviousAudioMode = sAudioManager.getMode();

        // The mode is switched to in-call before SCO is requested.
        Bluetooth.sAudioManager.setMode(AudioManager.MODE_IN_CALL);
        Bluetooth.sAudioManager.startBluetoothSco();
        Bluetooth.sAudioManager.setBluetoothScoOn(true);

        Log.d(TAG, "Attempting to activate headset microphone");

        // If startVoiceRecognition throws, SCO and the mode are put back, the caller proceeds at
        // once and no runnable is stored.
        try {
            Bluetooth.sBluetoothHeadset.startVoiceRecognition(Bluetooth.sBluetoothDevice);
        }
        catch (Exception e) {
            Bluetooth.sAudioManager.stopBluetoothSco();
            Bluetooth.sAudioManager.setBluetoothScoOn(false);
            Bluetooth.sAudioManager.setMode(sPreviousAudioMode);
            return true;
        }

        Log.d(TAG, "Is headset connected yet? "+isUsingHeadset());
        // See if our bluetooth microphone has successfully been
        // connected or not.  If not, our attempt to connect to the
        // Bluetooth microphone will eventually either succeed or
        // fail.
        if (isUsingHeadset()) {
            // The headset was already marked in use by an earlier SCO broadcast.
            return true;
        }
        // Remember the entity to be executed once we learn that
        // the Bluetooth microphone is now active.
        Bluetooth.sSpeechRecognitionRunnable = proceed;
        // Only one pending runnable is kept; a second call before the connect broadcast replaces
        // it. False tells the caller not to go on yet.
        return false;
    }

    /**
     * Keeps sBluetoothHeadset and sBluetoothDevice, so recognition can be started again without
     * reconnecting the profile.
     */
    public static void stopSpeechRecognition() {
        Log.d(TAG, "Bluetooth.stopSpeechRecognition");

        if (Bluetooth.sBluetoothHeadset == null)
            return;

        if (Bluetooth.sBluetoothDevice == null)
            return;

        // Stop our speech recognition
        Bluetooth.sBluetoothHeadset.stopVoiceRecognition(Bluetooth.sBluetoothDevice);

        if (Bluetooth.sAudioManager == null)
            return;

        // Stop using the Bluetooth headset microphone
        Bluetooth.sAudioManager.stopBluetoothSco();
        Bluetooth.sAudioManager.setBluetoothScoOn(false);
        // With no earlier startSpeechRecognition call this is the field's default 0, which equals
        // MODE_NORMAL.
        Bluetooth.sAudioManager.setMode(sPreviousAudioMode);
    }

    /**
     * Reflects the latest SCO audio broadcast, not the profile connection.
     */
    public static boolean isUsingHeadset() {
        return Bluetooth.sIsUsingHeadset;
    }

    /**
     * Receives the headset proxy asynchronously after getProfileProxy. Until then
     * startSpeechRecognition returns true without trying the headset.
     */
    static public class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
        /**
         * @param profile
         * @see BluetoothProfile.ServiceListener#onServiceConnected(int, BluetoothProfile)
         */
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "Bluetooth profile service connected");
            if (profile != BluetoothProfile.HEADSET)
                return;
            if (proxy == null)
                return;
            if (!(proxy instanceof BluetoothHeadset))
                return;

            Bluetooth.sBluetoothHeadset = (BluetoothHeadset) proxy;
            // sBluetoothDevice is set only here, so only devices connected when the proxy arrives
            // are seen.
            List<BluetoothDevice> devices = proxy.getConnectedDevices();
            // With no connected device the proxy is kept, but sBluetoothDevice stays as it was.
            if (devices.size() <= 0)
                return;
            // Save the first Bluetooth device
            Bluetooth.sBluetoothDevice = devices.get(0);
        }

        /**
         * @param profile
         * @see BluetoothProfile.ServiceListener#onServiceDisconnected(int)
         */
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "Bluetooth profile service disconnected");
            if (profile == BluetoothProfile.HEADSET) {
                if ((Bluetooth.sBluetoothHeadset != null) && (Bluetooth.sBluetoothDevice != null)) {
                    Bluetooth.sBluetoothHeadset.stopVoiceRecognition(Bluetooth.sBluetoothDevice);
                }
                // Clearing all headset state makes startSpeechRecognition fall back to returning
                // true.
                Bluetooth.sBluetoothHeadset = null;
                Bluetooth.sBluetoothDevice = null;
                Bluetooth.sIsUsingHeadset = false;

                // Release the headset microphone
                Bluetooth.sAudioManager.stopBluetoothSco();
                Bluetooth.sAudioManager.setBluetoothScoOn(false);
                sAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /**
     * Only logs. initBluetooth registers only the headset receiver, not this one.
     */
    static public class BluetoothEnabledBroadcastReceiver extends BroadcastReceiver {
        /**
         * Log when the Bluetooth adapter is turned on or off.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 matches no case, so an intent without the extra is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;

                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "Bluetooth enabled");
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;

                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "Bluetooth disabled");
                    break;
            }
        }
    }

    static public class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Figure out whether Bluetooth is connected or not
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            // -1 (missing extra) and other states, such as connecting, leave sIsUsingHeadset
            // unchanged.
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    Bluetooth.sIsUsingHeadset = true;
                    Log.d(TAG, "Bluetooth headset connected");
                    if (Bluetooth.sSpeechRecognitionRunnable != null)
                    {
                        // Cleared before running, so a repeated CONNECTED broadcast cannot run the
                        // same step twice, and the step may store a new one.
                        Runnable runnable = sSpeechRecognitionRunnable;
                        sSpeechRecognitionRunnable = null;
                        // onReceive runs on the main thread, so this one-second pause holds that
                        // thread.
                        try {
                            // Take a short nap to let the voice recognition
                            // intent process get fully set up.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        // Perform the next step in speech recognition.
                        runnable.run();
                    }
                    break;

                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    Bluetooth.sIsUsingHeadset = false;
                    Log.d(TAG, "Bluetooth headset disconnected");
                    break;
            }
        }
    }

}
