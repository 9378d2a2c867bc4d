/*
 * Checks that a crash reported through ACRA opens an e-mail app with the address, subject and body
 * from the app's strings.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.acra.ACRA;
import org.junit.Test;

public class CrashReportTest extends AppTestCase {

	@Test
	public void aCrashIsMailedAsTheStringsSay() {
		// An e-mail app on the phone
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.name = "Compose";
		mail.activityInfo.packageName = "mail.app";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "mail.app";
		// The only app that answers a mailto: SENDTO intent is a fake mail app, so a mail sender
		// can be found.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
		assertTrue(ACRA.INSTANCE.isInitialised());

		// The report is sent without throwing, so the test goes on to wait for the intent.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash"));
		Intent sent = null;
		// Started activities are polled up to 250 times, 20 ms apart, which is about 5 s.
		for (int wait = 0; wait < 250 && sent == null; wait++) {
			idle();
			sleep(20);
			sent = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		// The e-mail address is checked as the start of the mailto data.
		assertTrue(sent.getData().getSchemeSpecificPart().startsWith(app.getString(R.string.emailAddress)));
		assertEquals(app.getString(R.string.emailSubject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.emailBody), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
