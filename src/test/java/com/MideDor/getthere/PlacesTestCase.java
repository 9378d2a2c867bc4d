package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.MideDor.ui.GetTextActivity;
import com.MideDor.ui.Speak;
import com.MideDor.ui.YesNoActivity;

import org.junit.Before;

/**
 * The app opened afresh for each test (its singletons dropped, as a new process would have them),
 * its menus reached by their buttons, and the app's questions answered as a user answers them.
 */
public abstract class PlacesTestCase extends AppTestCase {

	@Before
	public void freshProcess() throws ReflectiveOperationException {
		for (String name : new String[] { "sSpeaker", "sListener" })
			setStatic(Speak.class, name, null);
		Util.setContext(app);
		restart();
		app.deleteDatabase(PersonalDatabase.DATABASE_NAME);
		hush();
	}

	/** What the app holds in memory goes, as when its process ends; its files and settings stay. */
	protected void restart() throws ReflectiveOperationException {
		setStatic(PersonalDatabase.class, "mPersonalDatabase", null);
		PoiManager.sPoiManagerInstance = null;
		PoiManager.sAlarmList = null;
		Gps.mMyLastLocation = null;
		Gps.sOldListener = null;
		setStatic(MainActivity.class, "sAppStartUp", true);
	}

	/** Opens the app and presses Navigation, then the given button of the navigation menu. */
	protected <T extends Activity> T menu(int navigationMenuButton) {
		MainActivity main = launchApp();
		while (shadowOf(app).getNextStartedActivity() != null)
			; // the first-start welcome is not under test here
		main.findViewById(R.id.button_navigation).performClick();
		NavigationMenuActivity navigation = next(main);
		navigation.findViewById(navigationMenuButton).performClick();
		return next(navigation);
	}

	protected PlaceMenuActivity placeMenu() {
		return menu(R.id.button_places_menu);
	}

	protected void press(Activity activity, int button) {
		activity.findViewById(button).performClick();
		idle();
	}

	/** Hears the caller's question, types the text on the keyboard, presses Done. */
	protected String type(Activity caller, String text) {
		GetTextActivity question = next(caller);
		String said = hearAll();
		press(question, R.id.button_use_keypad);
		EditText field = (EditText)question.findViewById(R.id.text);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		if (question.isFinishing())
			giveBack(caller, question);
		return said;
	}

	/** Hears the caller's text question, answers it by voice and confirms by voice what was heard. */
	protected String say(Activity caller, String text) {
		GetTextActivity question = next(caller);
		String said = hearAll();
		press(question, R.id.button_speech);
		speak(text);
		YesNoActivity confirm = next(question);
		assertEquals("You said: " + text + ". Is that correct?", hearAll());
		speak("yes");
		giveBack(question, confirm);
		giveBack(caller, question);
		return said;
	}

	/** The row of the list that shows the given name, as the list draws it; null if none. */
	protected TextView row(MyListActivity list, String name) {
		ListView view = list.getListView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			TextView text = (TextView)row.findViewById(android.R.id.text1);
			if (text.getText().toString().equals(name)) {
				row.setTag(i);
				return text;
			}
		}
		return null;
	}

	/** Taps the row that shows the given name. */
	protected void tap(MyListActivity list, String name) {
		TextView text = row(list, name);
		assertNotNull(name + " is not listed", text);
		View row = text.getRootView();
		int position = (Integer)row.getTag();
		list.getListView().performItemClick(row, position, list.getListView().getAdapter().getItemId(position));
		idle();
	}

	/** Places menu, List, then the named place's own menu. */
	protected PoiMenuActivity poiMenu(String name) {
		PlaceMenuActivity menu = placeMenu();
		press(menu, R.id.button_list_pois);
		PoiListActivity list = next(menu);
		tap(list, name);
		return next(list);
	}

	/** A place stored as the app stores one. */
	protected PointOfInterest place(String name, double latitude, double longitude) {
		return PoiManager.getPoiManager().createPOI(name, latitude, longitude, true, null, "");
	}

	protected PointOfInterest find(String name) {
		return PoiManager.getPoiManager().findPOIbyName(name);
	}
}
