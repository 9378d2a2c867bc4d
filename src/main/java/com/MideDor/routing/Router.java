package com.MideDor.routing;

import com.MideDor.getthere.BlacklistManager;
import com.MideDor.getthere.MapDatabase;
import com.MideDor.getthere.Navigation;
import com.MideDor.getthere.OSMdbAccess;
import com.MideDor.getthere.Point;
import com.MideDor.getthere.Route;
import com.MideDor.getthere.RouteGenerator;
import com.MideDor.getthere.RouteSegment;
import com.MideDor.getthere.Segment;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Router searches for the shortest route from a start node to a destination node.
 */

public class Router
{
	public enum RouteStepReferencePoint
	{
		RSP_DESTINATION,
		RSP_DEAD_END,
		RSP_INTERSECTION,
		RSP_OSM_GAP
	}

	/**
	 * findRoute gives up once the most promising active candidate's distance exceeds this value.
	 */
	public final static double MAX_DISTANCE = 40000.0;
	public static final int PROGRESS_INTERVAL = 2000;
	
	/**
	 * Sorted by candidate distance, so first() is always the cheapest pending candidate.
	 */
	protected SortedSet<RouteCandidate> mActiveCandidates = new TreeSet<RouteCandidate>();
	private BlacklistManager mBlacklistManager;
	protected Map<Long, Long> mChoiceCache;
	protected RouteCandidate mEditedCandidate;
	
	protected IntersectionWinners mIntersectionWinners;
	private MapDatabase mDB;

	private OSMdbAccess mDbAccess;

	protected Node mDestinationNode;
	private static Router sEditRouteRouter;
	protected Node mStartNode;
	protected SortedSet<RouteCandidate> mSuccessfulRoutes = new TreeSet<RouteCandidate>();
	
	
	/**
	 * @param startNode the node that starts the route
	 * @param destNode the node that is this route's destination
	 * @param seedCandidate possibly user-edited RouteCandidate for use as a start for creation (hopefully) of the best route to destination
	 * @param db the application's database
	 * @param blacklist the user's current blacklist of nodes which are not to be used in this computation
	 */
	public Router(Node startNode, Node destNode, RouteCandidate seedCandidate, MapDatabase db, BlacklistManager blacklist)
	{
		super();
		setStartNode(startNode);
		setDestinationNode(destNode);
		setEditedCandidate(seedCandidate);
		setDB(db);
		setDbAccess(new OSMdbAccess(db));
		setBlacklistManager(blacklist);
		this.initChoiceCache();
   }
	
	
	public void initChoiceCache()
	{
		mChoiceCache = new HashMap<Long, Long>();
	}
	 
	/**
	 * @return the current time in milliseconds
	 */
	public long getCurrentTime()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * @param userInteraction checked before each candidate is extended, to see whether the user cancelled
	 * @param progressReporter progress updater
	 * @return best successful candidate route for this route request, or null if none was found within the maximum
	 * distance or the user cancelled
	 */
	public RouteCandidate findRoute(RouteGenerator.DidUserCancel userInteraction, RouteGenerator.ProgressUpdater progressReporter)
	{
		getCurrentTime();
		
		// The steps leading from the destination are whitelisted in the blacklist manager.
		List<RouteStep> endingRoadSegs = getDestinationNode().generateBranches(null, getStartNode(), new OSMdbAccess(getDB()), getBlacklistManager(), true, true);
		// The whitelist is set before any candidate is extended, so every branch generated during
		// this search sees it.
		getBlacklistManager().setWhitelist(endingRoadSegs);
		
		// These are rebuilt on every call so that state left over from an earlier search on this
		// Router does not carry over.
		initActiveCandidates();
		initSuccessfulRoutes();
		initIntersectionWinners();
		
		// If I have an edited RouteCandidate, it goes in active or successful lists as appropriate.
		// Otherwise, start with the branches that head off from the start node.
		RouteCandidate seedCandidate = getEditedCandidate();
		if (seedCandidate != null)
		{
			addNewCandidateToAppropriateList(seedCandidate, getDestinationNode());
		}
		else
		{
			extend(null, getStartNode(), getDestinationNode(), true);
		}
		
		while (getActiveCandidates().size() > 0)
		{   
			if (userInteraction.didUserCancel())
			{
				return null;
			}
			// Best-first order: this candidate has the smallest candidate distance of all pending
			// candidates.
			RouteCandidate candidate = getActiveCandidates().first(); 
			float routeDistance = candidate.getCandidateDistance();
			// Because the set is sorted, every remaining candidate is at least this far as well.
			if (routeDistance > Router.MAX_DISTANCE)
			{
				return bestSuccessfulRoute();
			}
			getActiveCandidates().remove(candidate);
			// A candidate no shorter than the best route found so far is dropped without being
			// extended. The loop keeps running until no active candidates remain, not until the
			// first success.
			if (haveASuccessfulRoute() && routeDistance >= shortestRouteDistanceToDestination())
			{
				continue;
			}
			
			extend(candidate, getStartNode(), getDestinationNode(), false);
		}
		return bestSuccessfulRoute();
	}


	/**
	 * With a null candidate, branches start from startNode. Otherwise they start from the end of
	 * the candidate's last step. Each accepted new candidate is recorded as a child of candidate
	 * so that dethroning can prune it later.
	 */
	public void extend(RouteCandidate candidate, Node startNode, Node destNode, boolean seeding)
	{
		RouteStep prevStep = null;
		if (candidate != null)
		{
			prevStep = candidate.getLastStep();
		}
		Node baseNode = startNode;
		if (prevStep != null)
		{
			baseNode = prevStep.getEndNode();
		}
		List<RouteStep> stepList = baseNode.generateBranches(prevStep, destNode, new OSMdbAccess(getDB()), getBlacklistManager(), seeding, false);

		List<RouteCandidate> sourceCandidateList = null;
		if (candidate != null)
		{
			sourceCandidateList = candidate.getChildCandidateList();
		}
		for (RouteStep step : stepList)
		{
			// Create a new RouteCandidate from the existing RouteCandidate by appending the new step
			RouteCandidate newCandidate = null;
			if (candidate != null)
			{
				newCandidate = new RouteCandidate(candidate, step, destNode.getPoint());
			}
			else
			{
				newCandidate = new RouteCandidate(step);
			}
			// Candidates that loop are discarded.
			if (newCandidate.loops())
			{
				continue;
			}
			
			long junctionID = step.getEndNode().getID();
			// Only the cumulative length is compared at a junction, because every candidate ending
			// at the same node has the same crow distance.
			float totalCandidateDistance = step.getCumulativeLength(); 
			// If attemptAdd returns false, the candidate is not added to any list.
			if (!getIntersectionWinners().attemptAdd(junctionID, newCandidate, totalCandidateDistance))
			{
				continue;
			}
			// add the new candidate to the appropriate bin
			if (sourceCandidateList != null)
			{
				sourceCandidateList.add(newCandidate);
			}
			addNewCandidateToAppropriateList(newCandidate, destNode);
		}
	}


	public void addNewCandidateToAppropriateList(RouteCandidate newCandidate, Node destNode)
	{
		if (reachedDestination(newCandidate, destNode))
		{
			getSuccessfulRoutes().add(newCandidate);
		}
		else
		{
			getActiveCandidates().add(newCandidate);
		}
	}


	/**
	 * @return the branches available from the end of the first active candidate
	 */
	public List<RouteStep> getBranchesForEditing()
	{
		// The set must be non-empty here, for example after initEditingRoute. TreeSet.first()
		// throws NoSuchElementException on an empty set.
		RouteCandidate seedCandidate = this.getActiveCandidates().first();
		return getBranches(seedCandidate, getStartNode(), getDestinationNode(), true);
	}
	
	
	/**
	 * @param candidate the route so far, or null
	 * @param startNode the node to branch from if candidate has no steps
	 * @param destNode the destination node
	 * @param includeUturn whether a U-turn is allowed
	 * @return a list of zero or more branches off the route made up of candidate
	 */
	public List<RouteStep> getBranches(RouteCandidate candidate, Node startNode, Node destNode, boolean includeUturn)
	{
		RouteStep lastStep = null;
		if (candidate != null)
		{
			lastStep = candidate.getLastStep();
		}
		Node origination = startNode;
		if (lastStep != null)
		{
			origination = lastStep.getEndNode();
		}
		return origination.generateBranches(lastStep, destNode, new OSMdbAccess(getDB()), getBlacklistManager(), includeUturn, false);
	}

	/**
	 * @param candidate the candidate to test
	 * @param destNode the destination node
	 * @return true iff candidate reached destNode 
	 */
	public boolean reachedDestination(RouteCandidate candidate, Node destNode)
	{
		RouteStep lastStep = candidate.getLastStep();
		if (lastStep == null)
		{
			return false;
		}
		return isAtDestination(lastStep.getEndNode(), destNode);
	}
	
	
	/**
	 * @param newEndNode the node to test
	 * @param destNode the destination node
	 * @return true iff newEndNode is at destNode 
	 */
	public boolean isAtDestination(Node newEndNode, Node destNode)
	{
		// Only an exact zero distance counts as arrival. A nearby node does not.
		return newEndNode.distanceTo(destNode) == 0.0F;
	}
	
	/**
	 * @return the candidate distance of the shortest successful route found (or -1 if none yet found)
	 */
	public float shortestRouteDistanceToDestination()
	{
		if (this.haveASuccessfulRoute())
		{
			return getSuccessfulRoutes().first().getCandidateDistance();
		}
		else
		{
			// -1 is a sentinel. findRoute checks haveASuccessfulRoute before comparing against
			// this value.
			return -1.0F;
		}
	}
	
	
	/**
	 * initialize pending candidates
	 */
	public void initActiveCandidates()
	{
		mActiveCandidates = new TreeSet<RouteCandidate>();
	}


	/**
	 * Initialize successful candidates
	 */
	public void initSuccessfulRoutes()
	{
		mSuccessfulRoutes = new TreeSet<RouteCandidate>();
	}


	/**
	 * @return the best successful route, or null if there is none
	 */
	public RouteCandidate bestSuccessfulRoute()
	{
		if (haveASuccessfulRoute())
		{
			return getSuccessfulRoutes().first();
		}
		else
		{
			return null;
		}
		
	}


	/**
	 * @return true iff I have a successful route
	 */
	public boolean haveASuccessfulRoute()
	{
		SortedSet<RouteCandidate> successRoutes = getSuccessfulRoutes(); 
		if (successRoutes == null)
		{
			return false;
		}
		return successRoutes.size() != 0;
	}
	
	
	public void initIntersectionWinners()
	{
		// Dethroning removes the candidate and all of its descendants, recursively, from the
		// active set only. Successful routes are left untouched.
		mIntersectionWinners = new IntersectionWinners(new IntersectionWinners.Dethroner()
		{
			@Override
			public void dethrone(RouteCandidate candidate)
			{
				// remove the candidate being overridden from the active collection
				getActiveCandidates().remove(candidate);
				// remove all candidate's decendants as well
				for (RouteCandidate child : candidate.getChildCandidateList())
				{
					this.dethrone(child);
				}
			}
		});
	}
	
	
	
	
	public void initEditingRoute(Route route, long seedJuncID)
	{
		// The choice cache is not reset here. Entries from the seed route overwrite matching keys
		// and add new ones.
		initActiveCandidates();
		initSuccessfulRoutes();
		RouteCandidate seedCandidate = makeRouteToEdit(route, seedJuncID);
		initDefaultChoices(route, getChoiceCache());
		checkForOsmStreetGaps(seedCandidate);
		getActiveCandidates().add(seedCandidate);
	}
	
	
	
	public void initDefaultChoices(Route seedRoute, Map<Long,Long> choiceCache)
	{
		Iterator<Segment> iter = seedRoute.segmentIterator();
		while (iter.hasNext())
		{
			Segment seg = iter.next();
			Point thisPoint = seg.getStart();
			Point nextPoint = seg.getEnd();
			// Each segment's start point ID maps to its end point ID. A point that appears twice
			// keeps only its later successor.
			choiceCache.put(thisPoint.getPointID(), nextPoint.getPointID());
		}
	}


	public RouteCandidate makeRouteToEdit(Route seedRoute, long editedPointID)
	{
		RouteCandidate newCandidate = new RouteCandidate();
		Point destPoint = getDestinationNode().getPoint();
		GTRouteStep prevStep=null;
		RouteSegment endSeg = seedRoute.getFirstSegment();
		// The candidate holds only the steps before the segment that starts at editedPointID.
		while (endSeg.getStart().getPointID() != editedPointID)
		{
			// Each step is chained to the previous one so that cumulative lengths add up along the
			// route.
			prevStep = GTRouteStep.makeRouteStepFromSegment(prevStep, endSeg, destPoint, new OSMdbAccess(getDB()));
			newCandidate.addStep(prevStep);
			endSeg = endSeg.getNextSegment();
		}
		return newCandidate;
	}


	public RouteStepReferencePoint getRSRP(GTRouteStep step) {
		Node endNode = step.getEndNode();
		RouteStepReferencePoint result = null;
		if (isAtDestination(endNode, this.getDestinationNode()))
		{
			result = RouteStepReferencePoint.RSP_DESTINATION;
		}
		else
		{
			int numStreets = getDbAccess().getNumStreetsAtPoint(endNode.getPoint());
			// An end-of-street step at a point with exactly two streets may be a single street
			// split in the data. checkForOsmStreetGap also links the piggy-back steps as a side
			// effect.
			if ((numStreets == 2) && checkForOsmStreetGap(step))
			{
				result = RouteStepReferencePoint.RSP_OSM_GAP;
			}
			else if (numStreets > 1)
			{
				result = RouteStepReferencePoint.RSP_INTERSECTION;
			}
			else
			{
				result = RouteStepReferencePoint.RSP_DEAD_END;
			}
		}
		return result;
	}
	public RouteStepReferencePoint getEventualRSRP(GTRouteStep step) {
		RouteStepReferencePoint rsrp;
		// Follows the piggy-back chain recursively and classifies the last linked step.
		GTRouteStep nextStep = step.getPiggyBackNextStep();
		if (nextStep == null)
		{
			rsrp = getRSRP(step);
		}
		else
		{
			rsrp = getEventualRSRP(nextStep);
		}
		return rsrp;
	}
	public void checkForOsmStreetGaps(RouteCandidate seedCandidate)
	{
		for (RouteStep seedStep : seedCandidate.getSteps())
		{
			if (!(seedStep instanceof GTRouteStep))
			{
				continue;
			}
			GTRouteStep gmStep = (GTRouteStep) seedStep;
			checkForOsmStreetGap(gmStep);
		}
	}


	/**
	 * Follows and connects consecutive OSM street gaps starting at gmStep.
	 * @param gmStep the first step to check
	 */
	public void connectOsmStreetGaps(GTRouteStep gmStep)
	{
		// Each successful check links a next step, and the loop continues from it. The loop stops
		// at the first step that is not a same-name end-of-street gap.
		while (checkForOsmStreetGap(gmStep))
		{
			gmStep = gmStep.getPiggyBackNextStep();
		}
	}


	/**
	 * @param gmStep step whose end point is tested for OSM street mis-treatment
	 * @return true iff indeed segment is piggy-backed onto following segment
	 */
	public boolean checkForOsmStreetGap(GTRouteStep gmStep)
	{
		// Only steps that end at the end of their street can be gaps.
		if (gmStep.getRST() != RouteStep.RouteStepTermination.RST_END_OF_STREET)
		{
			return false;
		}
		long streetID = gmStep.getStreetID();
		String streetName = getDbAccess().getStreetName(streetID);
		Node endNode = gmStep.getEndNode();
		long endNodeID = endNode.getID();
		long[] streetIDsAtNode = getDbAccess().getOsmStreetsAtNode(endNodeID);
		boolean result = true;
		GTRouteStep nextRouteStep = null;

		// Every street at the node, including this step's own street, must have the same name for
		// a gap.
		for (long otherStreetID : streetIDsAtNode)
		{
			String otherStreetName = getDbAccess().getStreetName(otherStreetID);
			if (!otherStreetName.equals(streetName))
			{
				result = false;
				break;
			}
		}
		if (result)
		{
			boolean includeUTurn = true;
			List<RouteStep> branches = endNode.generateBranches(gmStep, getDestinationNode(), new OSMdbAccess(getDB()), getBlacklistManager(),
					includeUTurn, false);
			if (branches.size() == 0)
			{
				result = false;
			}
			else
			{
				// Only the first generated branch is used as the continuation.
				RouteStep nextStep = branches.get(0);
				if (nextStep instanceof GTRouteStep)
				{
					nextRouteStep = (GTRouteStep) nextStep;
					// Both steps are mutated: this step points forward to the next step, and the
					// next step is marked as piggy-backed from a previous one.
					gmStep.setPiggyBackNextStep(nextRouteStep);
					gmStep.setPiggyBackNext(true);
					nextRouteStep.setPiggyBackPrev(true);

				}
				else
				{
					result = false;
				}
			}
		}
		return result;
	}


	/**
	 * @param gmStep the step whose end point is examined
	 * @return a list of the names of streets that can be safely said to cross the street referred to in the current step
	 */
	public Collection<String> getCrossStreets(GTRouteStep gmStep)
	{
		Node endNode = gmStep.getEndNode();
		Point endPoint = endNode.getPoint();
		long[] streetIDsAtNode = getDbAccess().getStreetIDsAtPoint(endPoint);
		long streetID = gmStep.getStreetID();
		String streetName = Navigation.getDisplayName(getDbAccess().getStreetName(streetID));
		int numTimeSameStreet = 0;
		HashSet<String> result = new HashSet<String>();
		String otherStreetName;
		for (long otherStreetID : streetIDsAtNode)
		{
			otherStreetName = Navigation.getDisplayName(getDbAccess().getStreetName(otherStreetID));
			// Names are compared after display conversion, so raw names with the same display name
			// count as the same street.
			if (otherStreetName.equals(streetName))
			{
				++numTimeSameStreet;
			}
			else
			{
				result.add(otherStreetName);
			}
		}
		// When the step's own street name appears at least twice among the streets at this point,
		// it is reported as a cross street too.
		if (numTimeSameStreet >= 2)
		{
			result.add(streetName);
		} 
		return result;
	}

	public static Router getEditRouteRouter() {
		return sEditRouteRouter;
	}

	public static void setEditRouteRouter(Router editRouteRouter) {
		Router.sEditRouteRouter = editRouteRouter;
	}

	public SortedSet<RouteCandidate> getActiveCandidates() {
		return mActiveCandidates;
	}

	public BlacklistManager getBlacklistManager() {
		return mBlacklistManager;
	}

	public Map<Long, Long> getChoiceCache() {
		return mChoiceCache;
	}

	public MapDatabase getDB() {
		return mDB;
	}

	public OSMdbAccess getDbAccess() {
		return mDbAccess;
	}

	public Node getDestinationNode() {
		return mDestinationNode;
	}

	public RouteCandidate getEditedCandidate() {
		return mEditedCandidate;
	}

	public IntersectionWinners getIntersectionWinners() {
		return mIntersectionWinners;
	}

	public Node getStartNode() {
		return mStartNode;
	}

	public SortedSet<RouteCandidate> getSuccessfulRoutes() {
		return mSuccessfulRoutes;
	}

	public void setBlacklistManager(BlacklistManager blacklistManager) {
		mBlacklistManager = blacklistManager;
	}

	public void setDB(MapDatabase dB) {
		mDB = dB;
	}

	public void setDbAccess(OSMdbAccess dbAccess) {
		mDbAccess = dbAccess;
	}

	public void setDestinationNode(Node destinationNode) {
		mDestinationNode = destinationNode;
	}

	public void setEditedCandidate(RouteCandidate editedCandidate) {
		mEditedCandidate = editedCandidate;
	}

	public void setStartNode(Node startNode) {
		mStartNode = startNode;
	}


}
