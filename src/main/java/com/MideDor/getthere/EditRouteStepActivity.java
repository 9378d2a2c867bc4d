package com.MideDor.getthere;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.MideDor.routing.GTRouteStep;
import com.MideDor.routing.Node;
import com.MideDor.routing.RouteCandidate;
import com.MideDor.routing.RouteStep;
import com.MideDor.routing.Router;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds a route one step at a time. It offers the branches from the route's end as radio buttons,
 * lists the streets so far, and recreates itself after every step added or removed.
 */
public class EditRouteStepActivity extends BaseActivity 
{
	protected OSMdbAccess mDbAccess;
	protected RouteStep mChosenStep=null;
	protected Router mRouter;	
	
	/**
	 * Maps a start node id to the end node id chosen there. It lives in the router, not in this
	 * activity.
	 */
	public Map<Long, Long> getChoiceCache() {
		return getRouter().getChoiceCache();
	}
	
	public Long getChoiceFromCache(Long thisNodeID) {
		Map<Long, Long> cache = getChoiceCache();
		return cache.get(thisNodeID);
	}

	public void putChoiceInCache(Long startNodeID, Long endNodeID) {
		Map<Long, Long> cache=getChoiceCache();
		cache.put(startNodeID, endNodeID);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.title_edit_route_step);
		setContentView(R.layout.activity_edit_route_step);
		
		// The router must be set before the display calls, because every helper below reads it.
		setRouter(Router.getEditRouteRouter());

		MapDatabase db=getMapDatabase();

		OSMdbAccess dbAccess = new OSMdbAccess(db);
		setDbAccess(dbAccess);
		
		displayEditControls();
		displayRecap();
	}

	public void onResume() {
		super.onResume();
		Util.allowMessages(this, false);
	}
	
	protected void allowMessages() {
		Util.allowMessages(this, false);
	}
	
	public void displayEditControls() {
		showBranches();
		updateUI();
	}

	public void displayRecap() {

		String[] itemsArray;
		List<String> itemsList = getRouteDescription(); // each item is a road
		int numItems;
		if (itemsList == null) {
			numItems = 0;
		} else {
			numItems = itemsList.size();
		}
		// With no items, the array is empty and the street-list label is hidden.
		itemsArray = new String[numItems];
		if (numItems != 0)
			itemsList.toArray(itemsArray);

		ListAdapter listAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, itemsArray);
		setListAdapter(listAdapter);

		View label = findViewById(R.id.label_list_of_streets);
		label.setVisibility((numItems == 0) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Assemble and return a list of streets traversed by the current route
	 * being edited
	 * 
	 * @return List of Strings
	 */
	public List<String> getRouteDescription() 
	{
		List<String> list = new LinkedList<String>();

		OSMdbAccess dbAccess = getDbAccess();
		RouteCandidate route = getCurrentRouteBeingEdited();

		String currentStreetName = "";

		if ( route != null ) {
	
			for ( RouteStep step : route.getSteps() ) {
	
				long streetID = step.getStreetID();
				
				String name = dbAccess.getStreetName(streetID);
				name = Navigation.getDisplayName(name);
	
				// Only street-name changes add an entry. Steps on Main, Main, Oak, Main give Main,
				// Oak, Main.
				if ( !name.equals(currentStreetName) ) {
					list.add(name);
					currentStreetName=name;
				}	// if street name changed
			}	// for each step in route definition
		}	// if there is a route to be edited

		return list;
	}

	public RouteCandidate getCurrentRouteBeingEdited() 
	{
		Router router = getRouter();
		// Assumes the router has at least one active candidate, and treats the first one as the
		// route being edited.
		return router.getActiveCandidates().first();
	}
	
	public void showBranches() 
	{
		Router router = getRouter();
		List<RouteStep> branches = router.getBranchesForEditing();

		boolean dead_end = (branches == null) || (branches.size() == 0);

		View deadEndView = findViewById(R.id.edit_route_dead_end);
		if (deadEndView != null) {
			deadEndView.setVisibility(dead_end ? View.VISIBLE : View.GONE);
		}

		if (dead_end)
			return;

		RouteStep firstBranch = branches.get(0);
		
		Long startNodeID = firstBranch.getStartNode().getID();
		
		// The first branch's start node is the key for restoring an earlier choice.
		Long previouslyUsedChoice = getChoiceFromCache(startNodeID);

		View v = findViewById(R.id.route_choices);

		if ( v == null ) return;
		
		if ( !(v instanceof RadioGroup) ) return;
		
		RadioGroup choiceGroup = (RadioGroup) v;

		// Choices are sorted by ChoiceDescription.compareTo. Two that compare as 0 count as one
		// entry in the set.
		SortedSet<ChoiceDescription> choices = new TreeSet<ChoiceDescription>();

		for (RouteStep step : branches) // classify branches
		{
			if (!(step instanceof GTRouteStep))
				continue;
			GTRouteStep gtStep = (GTRouteStep) step;
			
			// Gaps are connected before populate(), which works out the reference point the step
			// leads to.
			router.connectOsmStreetGaps(gtStep);
			
			ChoiceDescription choiceDescription = new ChoiceDescription(gtStep);
			choiceDescription.populate(); // get some data about the branch

			choices.add(choiceDescription);
			
			boolean isStepValid = isStepValid(gtStep);
			// Validity is set after adding, which is fine because compareTo never reads it.
			choiceDescription.setValid(isStepValid);
		}
		
		boolean isFirst = true;
		for (ChoiceDescription choiceDescription : choices) // choose from sorted branches
		{
			RadioButton radioButton = new RadioButton(this);
			ViewGroup.LayoutParams params;
			params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			radioButton.setLayoutParams(params);
			radioButton.setText(choiceDescription.toString());
			boolean valid = choiceDescription.isValid();
			radioButton.setEnabled(valid);
			
			radioButton.setFocusable(true);
			radioButton.setFocusableInTouchMode(true);
			
			GTRouteStep gtStep = choiceDescription.getStep();
			Long endNodeID = gtStep.getEndNode().getID();
			
			View.OnClickListener listener = makeRadioButtonClickListener(gtStep);
			radioButton.setOnClickListener(listener);
			choiceGroup.addView(radioButton);
			// Re-selects the branch chosen at this node the last time, so going back and forth
			// keeps earlier choices.
			if (endNodeID.equals(previouslyUsedChoice)) // if the same choice was
														// made previously
			{
				selectButton(radioButton, gtStep);
			}
			// Only the first sorted choice gets focus. Because a branch to the destination sorts
			// first, it is also selected automatically.
			if (isFirst) {
				isFirst = false;
				radioButton.requestFocus();
				Router.RouteStepReferencePoint eventualRSRPtype = choiceDescription
						.getReferencePointType();
				if (eventualRSRPtype == Router.RouteStepReferencePoint.RSP_DESTINATION) {
					selectButton(radioButton, gtStep);
				}
			}
		}
	}
	
	public void enableSelectButton() {
		View selectButton = findViewById(R.id.button_select_step); 
		if ( selectButton != null ) selectButton.setEnabled(true);
	}
	
	public void selectButton(RadioButton radioButton, RouteStep step) {
		radioButton.setChecked(true); // select the button
		setChosenStep(step); // set so that it can be added to the route
		enableSelectButton();
	}

	/**
	 * A step is invalid if the node it eventually reaches is already in the route, so loops cannot
	 * be chosen. There must be a route being edited.
	 */
	public boolean isStepValid(GTRouteStep step) {
		RouteCandidate route = getCurrentRouteBeingEdited();

		Node eventualNode = step.getEventualEndNode();
		return !(route.nodeIsInRoute(eventualNode.getID(), step));
	}
	
	/**
	 * 0 means there is no current street. That covers no route, no last step, or a last step that
	 * is not a GTRouteStep.
	 */
	public long getCurrentStreetID() {
		RouteCandidate route = getCurrentRouteBeingEdited();
		if ( route == null ) return 0;
		RouteStep lastStep = route.getLastStep();
		if ( lastStep == null ) return 0;
		if ( !(lastStep instanceof GTRouteStep) ) return 0;
		return ((GTRouteStep)lastStep).getStreetID();
	}
	
	public String getCurrentStreetName() {
		long streetID = getCurrentStreetID();
		String streetName = getDbAccess().getStreetName(streetID);
		streetName = Navigation.getDisplayName(streetName);
		return streetName;
	}
	
	public void onBackPressed() {
		RouteCandidate route = getCurrentRouteBeingEdited();
		// Back with an empty route cancels the edit; otherwise it removes the last step.
		if ( route == null || route.getSteps().size() <= 0 ) {
			doCancel();
		} else {
			doPrevious();
		}
	}

	public void updateUI() {
		View previousButton = findViewById(R.id.button_previous_step);

		Router router = getRouter();
		RouteCandidate route = router.getActiveCandidates().first();

		if (route == null) {
			// nothing to update
		} else {
			// Previous is enabled only when there is a step to remove.
			boolean activateButton = (route.getSteps().size() > 0);
			previousButton.setEnabled(activateButton);
			boolean atDestination = isAtDestination(router);

			View messageDiv = findViewById(R.id.edit_route_success);

			if (messageDiv != null) {
				messageDiv.setVisibility(atDestination ? View.VISIBLE
						: View.GONE);
			}

			View choices = findViewById(R.id.route_choices);
			if (choices != null) {
				choices.setVisibility(atDestination ? View.GONE
						: View.VISIBLE);
				if (!atDestination)
					choices.requestFocus();
			}
		}
	}

	public boolean isAtDestination(Router router) {
		Node destinationNode = router.getDestinationNode();
		RouteCandidate candidate = router.getActiveCandidates().first();

		LinkedList<RouteStep> steps = candidate.getSteps();

		if (steps == null)
			return false;
		if (steps.size() == 0)
			return false;

		RouteStep step = steps.getLast();
		Node stopNode = step.getEndNode();
		return (stopNode.getID() == destinationNode.getID());
	}

	public Router.RouteStepReferencePoint getEventualReferencePointType(
			GTRouteStep step) {
		Router router = getRouter();
		return router.getEventualRSRP(step);
	}


	/**
	 * Describe the reference point towards which the given step leads.
	 *
	 * @return
	 * a String describing the reference point, or an empty String if the
	 * reference point type is not recognized
	 */

	public String describeReferencePoint(GTRouteStep step)
	{
		// Uses getRSRP, while sorting uses getEventualRSRP through getEventualReferencePointType.
		Router.RouteStepReferencePoint eventualRSRP = getRouter()
				.getRSRP(step);
		String desc;
		switch ( eventualRSRP )
		{
		case RSP_INTERSECTION: 
		{
				Collection<String> crossStreets = getRouter().getCrossStreets(step);
				String crossStreetText = formatCrossStreets(crossStreets);
				NavMessage msg = new NavMessage(R.string.towards_the_intersection);
				msg.addParameter(crossStreetText);
				desc = msg.getText(this);
			}
			break;

		case RSP_DEAD_END:	
			desc = getString(R.string.towards_the_end_of_street);
			break;

		case RSP_OSM_GAP:
			// describe the reference point of the step that follows the gap
			step = step.getPiggyBackNextStep();
			desc = describeReferencePoint(step);
			break;

		case RSP_DESTINATION:	
			desc = getString(R.string.towards_the_destination);
			break;

		default:
			{
				desc = "";
			}
			break;
		}

		return desc;
	}

	public String formatCrossStreets(Collection<String> crossStreets) {
		return Navigation.concatenateCrossStreetNames(crossStreets);
	}
	
	public View.OnClickListener makeRadioButtonClickListener(RouteStep step) {
		return new EditRouteStepActivity.RadioButtonClickListener(step);
	}

	public ListView getListView() {
		return (ListView)findViewById(R.id.recap);
	}
	
	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
	
	/**
	 * Handle click on "Select" button. If chosen step is available, add it to
	 * the route being edited, then recreate the activity to show the choices
	 * that follow.
	 * 
	 * @param view
	 *            The View that called this function
	 */
	public void clickSelectRouteStep(View view) {
		RouteStep chosenStep = getChosenStep();
		if ( chosenStep == null ) return;
		
		Router router = getRouter();
		RouteCandidate route = router.getActiveCandidates().first();

		if ( route != null ) {	// just making sure
			// Records the choice for this start node, then appends the whole piggy-back chain so
			// one selection covers all of its melded steps.
			route.addStep(chosenStep);
			Node startNode = chosenStep.getStartNode();
			Node endNode = chosenStep.getEndNode();
			Long startNodeID = startNode.getID();
			Long endNodeID = endNode.getID();
			if ( (startNodeID != null) && (endNodeID != null) )
			{
				putChoiceInCache(startNodeID, endNodeID);
			}
			
			// add the piggy-backed steps as well
			if ( chosenStep instanceof GTRouteStep ) {
				GTRouteStep gtStep = (GTRouteStep)chosenStep;
				GTRouteStep nextStep = gtStep.getPiggyBackNextStep();
				while ( nextStep != null ) {
					route.addStep(nextStep);
					nextStep = nextStep.getPiggyBackNextStep();
				}
			}
			
			// Recreate clears the radio selection and the Select button, and shows the branches
			// from the new route end.
			recreate();
		}

		return;
	}

	public RouteStep getChosenStep() {
		return mChosenStep;
	}

	public OSMdbAccess getDbAccess() {
		return mDbAccess;
	}

	public void setDbAccess(OSMdbAccess dbAccess) {
		mDbAccess = dbAccess;
	}

	public void setChosenStep(RouteStep step) {
		mChosenStep = step;
	}

	public Router getRouter() {
		return mRouter;
	}

	public void setRouter(Router router) {
		mRouter = router;
	}

	/**
	 * Handle click on "<" (Previous) button. If route has any steps, remove the
	 * last step, refresh the on-screen list of steps, and update controls as
	 * needed.
	 * <p>
	 * We also need to clear the "selected" status of the radio buttons and
	 * disable the "Select" button (done via recreate()).
	 * <p>
	 * Due to the way piggy-backed steps are added to routes, we need to take a
	 * second step with piggy-backed melded steps. That is, we reduce the size
	 * of the route only so much as to remove the 2 or more steps from the route
	 * as a group.
	 * @param view
	 *            The View that called this function
	 */

	public void clickPreviousStep(View view) {
		doPrevious();
	}
	
	public void doPrevious() {
		Router router = getRouter();
		RouteCandidate candidate = router.getActiveCandidates().first();

		if ( candidate == null ) return;
			
		// remove the last step in the route being edited
		LinkedList<RouteStep> steps = candidate.getSteps();

		// newSize tracks the index of the last step. From 5 steps, index 4 is removed and newSize
		// becomes 3, the new last index.
		int initialSize = steps.size();
		if ( initialSize == 0 ) return;
			
			int newSize = initialSize-1;
		
		steps.remove(newSize);
		newSize--;

		// handle edge case of a piggy-back-melded step
		int nSteps = steps.size();
		if ( nSteps > 0 ) {
			RouteStep lastStep = steps.getLast();
			if ( lastStep instanceof GTRouteStep ) {
				GTRouteStep lastGTStep = (GTRouteStep)lastStep;
				// Keeps removing while the new last step reports isPiggyBackNext(), so steps added
				// together come off together.
				while ( lastGTStep.isPiggyBackNext() ) {
					steps.remove(newSize);
					newSize--;
					nSteps = steps.size();
					if ( nSteps > 0 ) {
						lastStep = steps.getLast();
						if ( !(lastStep instanceof GTRouteStep) ) break;
						lastGTStep = (GTRouteStep)lastStep;
					} else {
						break;
					}
				}
			}
		}
		
		recreate();
	}

	public void clickCancelEdit(View view) {
		doCancel();
	}

	public void clickFinishEdit(View view) {
		Router router = getRouter();
		RouteCandidate route = router.getActiveCandidates().first();
		
		if ( route != null ) {
			// Passes a copy of the edited candidate on, not the candidate itself.
			RouteCandidate routeCopy = new RouteCandidate(route);
			generateEditedRoute(routeCopy);
		}
	}

	public void doCancel() {
		returnToDirectionsMenu(R.string.canceling_edit);
	}
	
	public class RadioButtonClickListener implements View.OnClickListener
	{
		protected RouteStep mStep;
		
		public RadioButtonClickListener(RouteStep step) {
			mStep=step;
		}
		
		public void onClick(View view)
		{
			setChosenStep(mStep);
			enableSelectButton();
		}
	}

	/**
	 * Display text and sort key for one branch, filled in by populate().
	 */
	protected class ChoiceDescription implements Comparable<ChoiceDescription> {
		protected GTRouteStep mStep;
		protected boolean mIsInitialStep;
		protected boolean mValid;

		protected Router.RouteStepReferencePoint mReferencePointType;

		protected String mStreetName;
		protected double mAngle;
		protected double mUnsignedAngle;
		protected boolean mRightTurn;
		protected String mReferencePoint;

		public ChoiceDescription(GTRouteStep step) {
			mStep=step;
			mValid=true;
		}

		public void populate() 
		{
			GTRouteStep gtStep = getStep();
			
			double bearing = gtStep.getBearing();
			// When getPoint1 is present, the bearing runs from the start node to that point and
			// replaces the step's own bearing.
			Point eventualPoint = gtStep.getPoint1();
			if ( eventualPoint != null ) {
				Node startNode = gtStep.getStartNode();
				Point startPoint = startNode.getPoint();
				bearing = startPoint.bearingTo(eventualPoint);
			}
			
			RouteStep priorStep = gtStep.getPreviousStep();
			mIsInitialStep = ( priorStep == null );
			if ( mIsInitialStep ) 
			{
				// An initial step keeps its absolute bearing for a compass word, and mRightTurn
				// and mUnsignedAngle stay at their defaults.
				mAngle = bearing;
			} else
			{
				double priorBearing = priorStep.getBearing();
				// A positive relative bearing counts as a right turn.
				double relativeBearing = Util.normalizeBearingSigned(bearing-priorBearing);
				mAngle = relativeBearing;
				mRightTurn = (relativeBearing > 0);
				mUnsignedAngle = Math.abs(relativeBearing);
			}
			
			long streetID = gtStep.getStreetID();
			mStreetName = getDbAccess().getStreetName(streetID);
			mStreetName = Navigation.getDisplayName(mStreetName);
			mReferencePointType = getEventualReferencePointType(gtStep);
			mReferencePoint = describeReferencePoint(gtStep);
		}
		
		public String toString() {
			String desc;
			
			if ( mIsInitialStep ) {
				String streetName = mStreetName;
				String approximateDirection 
					= Util.getCompassDirectionWord(mAngle,
							EditRouteStepActivity.this);
				String refPt = mReferencePoint;
				NavMessage msg = new NavMessage(R.string.first_direction);
				msg.addParameter(streetName);
				msg.addParameter(approximateDirection);
				msg.addParameter(refPt);
				msg.addGrammaticalTransformation(R.array.xCompassDirections);
				desc = msg.getText(EditRouteStepActivity.this);
			} else {
				String oldStreetName = getCurrentStreetName();
				String newStreetName = mStreetName;
				double bearingChange = mAngle;
				String refPt = mReferencePoint;
				String turnDescription = 
					Navigation.getTurnDescription(EditRouteStepActivity.this,
									oldStreetName,
									newStreetName, 
									bearingChange);
				NavMessage msg = new NavMessage(R.string.later_direction);
				msg.addParameter(turnDescription);
				msg.addParameter(refPt);
				desc = msg.getText(EditRouteStepActivity.this);
			}
			return desc;
		}
		
		/**
		 * Order used: destination first, dead end last, then initial steps in the order they come,
		 * current street first, under 15 degrees off straight first, then street id, left before
		 * right, and smaller angle first.
		 */
		public int compareTo(ChoiceDescription cd) {

			// First, if one of the two possible turns must get the user
			// to their destination, make that the first selection.
			// If one of the turns requires the user to go as far as some
			// dead end on the selected street, put it after the other.
			
			Router.RouteStepReferencePoint thisRefPtType = 
									getReferencePointType();
			Router.RouteStepReferencePoint otherRefPtType = 
									cd.getReferencePointType();
			
			if ( ( thisRefPtType == Router.RouteStepReferencePoint.RSP_DESTINATION ) &&
			     ( otherRefPtType!= Router.RouteStepReferencePoint.RSP_DESTINATION ) ) {
				return -1;
			}

			if ( ( thisRefPtType != Router.RouteStepReferencePoint.RSP_DESTINATION ) &&
				 ( otherRefPtType== Router.RouteStepReferencePoint.RSP_DESTINATION ) ) {
				return 1;
			}

			if ( (thisRefPtType == Router.RouteStepReferencePoint.RSP_DEAD_END) &&
				 (otherRefPtType!= Router.RouteStepReferencePoint.RSP_DEAD_END)) {
				return 1;
			}

			if ( (thisRefPtType != Router.RouteStepReferencePoint.RSP_DEAD_END) &&
				 (otherRefPtType== Router.RouteStepReferencePoint.RSP_DEAD_END)) {
				return -1;
			}

			// Otherwise an initial step always sorts after the other
			if ( mIsInitialStep ) return 1;	

			// Next, put the street we're already on first.
			
			long currentStreetID = getCurrentStreetID();
			
			long thisStepStreetID = getStep().getStreetID();
			long otherStepStreetID = cd.getStep().getStreetID();
			
			if ( thisStepStreetID == currentStreetID ) return -1;
			if ( otherStepStreetID== currentStreetID ) return 1;
			
			// a nearly straight-ahead step (less than 15 degrees) goes first
			if ( ( mUnsignedAngle < 15.0 ) != ( cd.mUnsignedAngle < 15.0 ) )
				return ( mUnsignedAngle < 15.0 ) ? -1 : 1;
			
			// Sort by street ID
			int retval;
			retval = compareNumbers(getStep().getStreetID(), 
									cd.getStep().getStreetID());
			if ( retval != 0 ) return retval;

			// put right turns after left turns
			if ( mRightTurn != cd.mRightTurn ) {
				return ( mRightTurn ? 1 : -1);
			}
			
			// Now sort by angle if all else is the same.
			return compareNumbers(mUnsignedAngle,cd.mUnsignedAngle);
		}

		/**
		 * Three-way compare. NaN compares equal to anything.
		 */
		protected int compareNumbers(double first, double second) {
			return ((first>second) ? 1 : ((second>first) ? -1 : 0));
		}
		
		/**
		 * @return
		 * the eventual reference point type of this step, as computed
		 * by populate()
		 */
		public Router.RouteStepReferencePoint getReferencePointType() 
		{
			return mReferencePointType;
		}

		public GTRouteStep getStep() {
			return mStep;
		}

		public boolean isValid() {
			return mValid;
		}

		public void setValid(boolean valid) {
			this.mValid = valid;
		}
	}

}
