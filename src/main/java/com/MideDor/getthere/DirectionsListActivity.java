package com.MideDor.getthere;

import android.os.Bundle;
import android.widget.ListView;

public class DirectionsListActivity extends MyListActivity {

	

	public static final String EXTRA_TEXT = "text";			// Intent attribute
	/*
	 * Intent attribute: true if starting navigation, false if resuming it.
	 */
	public static final String EXTRA_STARTING_NAVIGATION = "startingNav";
	// Intent attribute
	public static final String EXTRA_ASK_TO_EDIT = "editDirections";

	
	@Override
	/*
     * Called when the activity is first created. 
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



	/**
	 * If user is just starting navigation, then get ready to start it;
	 * 	otherwise return to the previous activity.
	 */
	public void startOrResumeNavigation() {
		// A missing extra counts as starting navigation.
		boolean wereStartingNav = getIntent().getBooleanExtra(EXTRA_STARTING_NAVIGATION, true);
		if (wereStartingNav) {
			readyToStartNavigation();
		}else {
			//  Pop and return to navigation
			super.onBackPressed();
		}
	}



	/**
	 * Sets the list selection from a Runnable so it can be posted and run after the list is ready.
	 */
	protected class SetListPosition implements Runnable {
	    protected ListView mListView;
	    protected int	mPosition;

	    public SetListPosition(ListView pListView, int pPosition) {
	        mListView = pListView;
	        mPosition = pPosition;
	    }

	    @Override
	    public void run() {
	        mListView.setSelection(mPosition);
	    }
	}



}
