/*
 * Stores a Home-to-Park route, opens the modify list and edits its first street in
 * EditRouteStepActivity, whose radio choices are read as text and picked by prefix. The
 * previous-step and cancel buttons are tried first. A finished edit that ends on Spur Lane gives
 * no route and reopens the editor with the chosen streets. There, stepping back and choosing Elm
 * Avenue gives a stored route, which the review and the no-location start of navigation confirm.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A route changed street by street from the Directions menu's modify list; an edited route that
 * cannot reach the destination goes back to the editor.
 */
public class ModifyDirectionsTest extends RouteTestCase {

	static String choices(EditRouteStepActivity edit) {
		return text(edit.findViewById(R.id.route_choices));
	}

	/**
	 * Clicks the first radio button whose text starts with choice, confirms with the select-step
	 * button and runs pending work; if none match, the test fails listing every choice.
	 */
	static void choose(EditRouteStepActivity edit, String choice) {
		RadioGroup group = edit.findViewById(R.id.route_choices);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton button = (RadioButton)group.getChildAt(i);
			if (button.getText().toString().startsWith(choice)) {
				button.performClick();
				edit.findViewById(R.id.button_select_step).performClick();
				idle();
				return;
			}
		}
		fail(choice + " is not among " + choices(edit));
	}

	/** Presses the edit button of the given street in the modify list. */
	ActivityController<EditRouteStepActivity> editStreet(ModifyDirectionsActivity modify, int row) {
		ListView list = modify.getListView();
		// The row's view is built straight from the adapter and its edit button clicked, since the
		// list is not laid out in the test; the started intent is then built into a live editor.
		list.getAdapter().getView(row, null, list).findViewById(R.id.directions_button_edit).performClick();
		idle();
		Intent intent = shadowOf(modify).getNextStartedActivity();
		return Robolectric.buildActivity(EditRouteStepActivity.class, intent).setup();
	}

	@Test
	public void aStreetOfTheRouteIsEditedStepByStep() {
		openTownWithHomeAndPark();
		DirectionsMenuActivity menu = directionsByVoice("Home", "Park");
		answer(menu, R.string.qDescribeRoute, false);
		next(menu);
		hearAll();

		menu = directionsMenu();
		menu.clickModifyDirections(null);
		ModifyDirectionsActivity modify = next(menu);
		ListView list = modify.getListView();
		// Row 0, Oak Avenue, is the street that editStreet(modify, 0) edits below.
		assertEquals("Oak Avenue\n4\n1\nEdit\n\nHigh Street\n3\n21\nEdit\n\n", rows(list));
		ActivityController<EditRouteStepActivity> edit = editStreet(modify, 0);
		assertEquals("Go east on Main Street toward Elm Avenue and Spur Lane\n"
				+ "Go north on Oak Avenue toward Mill Street\n", choices(edit.get()));
		choose(edit.get(), "Go east on Main Street");
		assertEquals("Main Street\n", rows(edit.get().getListView()));
		assertEquals("go straight onto Main Street toward Pine Avenue\n"
				+ "turn left from Main Street onto Elm Avenue toward Mill Street\n"
				+ "turn right from Main Street onto Spur Lane toward the end of the street\n", choices(edit.get()));
		// Going back one step restores the first choices without leaving the editor.
		edit.get().findViewById(R.id.button_previous_step).performClick();
		idle();
		assertTrue(choices(edit.get()).startsWith("Go east on Main Street"));
		edit.get().findViewById(R.id.button_cancel_edit).performClick();
		next(edit.get());
		assertEquals(app.getString(R.string.canceling_edit), hearAll());

		edit = editStreet(modify, 0);
		choose(edit.get(), "Go east on Main Street");
		choose(edit.get(), "turn right from Main Street onto Spur Lane");
		edit.get().findViewById(R.id.button_finish_edit).performClick();
		// Ending on Spur Lane toward the end of the street cannot reach the destination, so a
		// status screen tells noRouteBetweenThesePoints and then starts the editor again.
		StatusActivity status = told(edit.get(), R.string.noRouteBetweenThesePoints);
		edit = Robolectric.buildActivity(EditRouteStepActivity.class, started(status, EditRouteStepActivity.class)).setup();
		assertEquals("Main Street\nSpur Lane\n", rows(edit.get().getListView()));
		edit.get().findViewById(R.id.button_previous_step).performClick();
		idle();
		choose(edit.get(), "turn left from Main Street onto Elm Avenue");
		EditRouteStepActivity last = edit.get();
		last.findViewById(R.id.button_finish_edit).performClick();
		assertEquals(app.getString(R.string.routeStored), hearAll());
		answer(last, R.string.qDescribeRoute, true);
		ReviewDirectionsActivity review = next(last);
		String turns = rows(review.getListView());
		assertTrue(turns, turns.startsWith("Go east on Main Street toward Elm Avenue"));
		assertTrue(turns, turns.contains("turn left from Main Street onto Elm Avenue"));
		review.onBackPressed();
		// Declining both modifying and exclusions goes on to navigation, which starts without a
		// location because this test gave no fix.
		answer(review, R.string.qModifyRoute, false);
		answer(review, R.string.qAddExclusions, false);
		next(review);
		assertEquals(app.getString(R.string.startingNavigationNoLocation), hearAll());
	}
}
