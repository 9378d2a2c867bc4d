package com.MideDor.getthere;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/*	Get There: Review Directions Activity
 * 
 * After a route has been generated, give the user the option to
 * proceed to navigation, modify the blacklist, or modify the route
 * (change via-point streets).
 * 
 */

public class ReviewDirectionsActivity extends DirectionsListActivity {

	/**
	 * These request codes are passed to askYNquestion and matched in onActivityResult. They must
	 * differ from any code the superclass handles in the default branch.
	 */
	public static final int YN_ADD_EXCLUSIONS = 460;
	        static final int YN_CANCEL_EXCLUSIONS = 461;
	        static final int YN_EDIT_DIRECTIONS = 462;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_directions);
		
		Intent intent = getIntent();
		// The launching Intent must supply "text"; if the extra is missing, the split below
		// throws.
		String dirText = intent.getStringExtra("text");
		
		// Break the lines up.
		String[] arrDirs = dirText.split("\\n");
		
		// Show the requested directions
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				arrDirs);
		setListAdapter(adapter);
	}
	

	@Override
	public void onBackPressed() {
		// Skip the editing if requested to do so
		Intent intent = getIntent();
		// The question is asked when the extra is absent.
		if (intent.getBooleanExtra("editDirections", true))
			askWhetherToEditRoute();
		else
			dontGoToEditDirections();
	}
	
	// Ask the user whether to modify the route.
	public void askWhetherToEditRoute() {
		askYNquestion(R.string.qModifyRoute, ReviewDirectionsActivity.YN_EDIT_DIRECTIONS);
	}

	// Edit the directions.
	public void gotoEditDirections() {
		// "startingNav" defaults to true when the extra is absent.
		boolean justFinishedNav = getIntent().getBooleanExtra("startingNav", true);
		gotoModifyDirections(justFinishedNav);
	}
	
	// Never mind: ask about excluding streets; that question chain ends in navigation
	public void dontGoToEditDirections() {
		askWhetherToExclude();
	}

	// Ask the user if we should automatically exclude illegal/unrecommended streets.
	public void askWhetherToExclude() {
		askYNquestion(R.string.qAddExclusions, ReviewDirectionsActivity.YN_ADD_EXCLUSIONS);
	}
	
	// Go to "add exclusions" activity
	public void gotoAddExclusions() {
		boolean justFinishedNav = getIntent().getBooleanExtra("startingNav", true);
		gotoAddExclusions(justFinishedNav);
	}

	// Never mind: ask about cancelling exclusions instead
	public void dontGoToAddExclusions() {
		// If there are streets to cancel, ask about that
		if (BlacklistManager.getBlacklistManager().isBlacklistEmpty())
			dontGoToCancelExclusions();
		else
			askYNquestion(R.string.qCancelExclusions, ReviewDirectionsActivity.YN_CANCEL_EXCLUSIONS);
	}

	// Go to "cancel exclusions" activity
	public void gotoCancelExclusions() {
		boolean justFinishedNav = getIntent().getBooleanExtra("startingNav", true);
		Intent intent = new Intent(this, CancelExclusionsActivity.class);
		intent.putExtra("startingNav", justFinishedNav);
		startActivity(intent);
	}

	// Never mind: get ready to start navigation
	@Override
	public void dontGoToCancelExclusions() {
		readyToStartNavigation();
	}

	// Handle returning from YNActivity previous results
	@Override
	protected void onActivityResult(int requestCode,
										int resultCode, Intent data) {
		// Question flow: edit route, and if declined, add exclusions; if that is declined,
		// cancel exclusions (asked only when the blacklist is non-empty). If that is declined
		// too, start navigation.
		switch (requestCode) {
		case YN_EDIT_DIRECTIONS:
			// Any result other than RESULT_OK, including backing out of the question, counts as
			// "no".
			if (resultCode == RESULT_OK)
				gotoEditDirections();
			else
				dontGoToEditDirections();
			break;
		case YN_ADD_EXCLUSIONS:
			if (resultCode == RESULT_OK)
				gotoAddExclusions();
			else
				dontGoToAddExclusions();
			break;
		case YN_CANCEL_EXCLUSIONS:
			if (resultCode == RESULT_OK)
				gotoCancelExclusions();
			else
				dontGoToCancelExclusions();
			break;
		default:
			// Another activity with activity-specific work?
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
