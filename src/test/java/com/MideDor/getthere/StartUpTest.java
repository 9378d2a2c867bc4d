/*
 * Launches the app as the launcher does, prints the first screen's text and what is spoken, saves
 * a picture of that screen, and checks that the first words are the welcome.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The app's start, as the launcher starts it. The README runs firstStartWelcomes to start the app. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest extends AppTestCase {

	@Test
	public void firstStartWelcomes() throws IOException {
		MainActivity main = launchApp();
		System.out.println("Screen: " + ((TextView)main.findViewById(R.id.text)).getText());
		// Native graphics mode makes the drawing real pixels, so the PNG shows the screen as laid
		// out.
		saveScreen(main.getWindow().getDecorView(), new File("target/first-screen.png"));
		StatusActivity status = next(main);
		String said = hear();
		System.out.println("Says: " + said);
		assertEquals(app.getString(R.string.welcome_no_accessibility), said);
	}

	private static void saveScreen(View view, File file) throws IOException {
		// Needs a laid-out view, because createBitmap throws on a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
