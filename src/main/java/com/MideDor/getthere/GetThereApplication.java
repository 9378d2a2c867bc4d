package com.MideDor.getthere;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.MideDor.ui.Speak;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.data.StringFormat;

/**
 * Application Class: stores the locale of the device and initializes
 * preferences, speech and crash reporting.<br>
 *
 */
public class GetThereApplication extends Application {

	private static final String TAG = "GT";

	public static Locale sDeviceLocale;

	/**
	 * Remember the device locale and initialize preferences, language and speech.<br>
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Captured before the language preference is applied below.
		sDeviceLocale = Util.getCurrentLocale(this);

		// read the preferences, if not done already
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// Must follow the default values above, so a first run reads the default language.
		Util.setLanguageFromPreferences(getBaseContext());

		// Initialize Speech Engines
		Util.setEstablishedLanguage(Util.getCurrentLanguage(this));
        // Speech starts only after the established language has been set.
        Speak.initSpeech(this);

		// Make sure the app's external files directory exists
		Context context = getApplicationContext();
		// Called for its side effect of creating the directory; the returned path is not needed.
		context.getExternalFilesDir(null);

		// In 8.0 or later, you _must_ put up a new notification channel
		if (Util.androidVersionAtLeastOreo()) {
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel whose ID already exists does not add a second one, so this is
			// harmless on every start.
			nm.createNotificationChannel(
					new NotificationChannel("GetThere",
							"GetThere",
							NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * Initialize ACRA.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate, so crash reporting is set up before any other
		// startup code. Resources are read only after super.attachBaseContext, since getString
		// needs the base context.
		super.attachBaseContext(base);
		String emailAddress = getString(R.string.emailAddress);
		String emailSubject = getString(R.string.emailSubject);
		String emailBody = getString(R.string.emailBody);
		String crashFilename = getString(R.string.crashFilename);
		CoreConfigurationBuilder configBuilder = new CoreConfigurationBuilder()
				.withBuildConfigClass(BuildConfig.class)
				.withReportFormat(StringFormat.KEY_VALUE_LIST)
				.withPluginConfigurations(new MailSenderConfigurationBuilder()
				.withMailTo(emailAddress).withReportAsFile(true)
				.withReportFileName(crashFilename).withSubject(emailSubject).withBody(emailBody).build());
		ACRA.init(this, configBuilder);
	}
}
