package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

public class StartUpTest extends AppTestCase {

	@Test
	public void firstStartWelcomes() {
		MainActivity main = launchApp();
		System.out.println("Screen: " + ((TextView)main.findViewById(R.id.text)).getText());
		StatusActivity status = next(main);
		String said = hear();
		System.out.println("Says: " + said);
		assertEquals(app.getString(R.string.welcome_no_accessibility), said);
	}
}
