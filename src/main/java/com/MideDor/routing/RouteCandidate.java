/*
 * A partial route kept as an ordered list of steps, plus a list for the candidates that branch
 * from it. Candidates are ordered by the candidate distance of their last step, with the hash code
 * as a tie-break, so two distinct candidates at the same distance usually still compare as
 * unequal. The branching constructor copies the parent's step list into a new list and appends one
 * step, so the steps themselves are shared between parent and child.
 */
package com.MideDor.routing;

import com.MideDor.getthere.Point;

import java.util.LinkedList;
import java.util.List;

//==============================================

public class RouteCandidate implements Comparable<RouteCandidate> {

	protected List<RouteCandidate> mDescendantCandidates; // child candidates of this RouteCandidate
	protected LinkedList<RouteStep> mSteps; // list of routeSteps up to as much of full route found.
	
	public void initChildCandidateList() {
		mDescendantCandidates = new LinkedList<RouteCandidate>();
	}
	
	public RouteStep getLastStep() {
		if (mSteps==null || mSteps.size()==0)
					return null;
		return mSteps.getLast();
	}
	
	/**
	 * With no steps the result is -1, so an empty candidate sorts before any candidate whose
	 * distance is above -1.
	 */
	public float getCandidateDistance() {
		RouteStep routeStep = getLastStep();
		if (routeStep==null)
			return -1F;
		return routeStep.getCandidateDistance();
	}
	
	/**
	 * Two candidates both at 50 are ordered by hash code; 0 is returned only when the hash codes
	 * also match.
	 */
	public int compareTo(RouteCandidate r) {
		if (getCandidateDistance()<r.getCandidateDistance())
			return -1;
		else if (getCandidateDistance()>r.getCandidateDistance())
			return 1;
		else if (hashCode()<r.hashCode())
			return -1;
		else if (hashCode()>r.hashCode())
			return 1;
		else return 0;	// a match!
	}

	public RouteCandidate() {
		initChildCandidateList();
		mSteps = new LinkedList<RouteStep>();
	}
	
	public RouteCandidate(RouteStep routeStep) {
		initChildCandidateList();
		mSteps = new LinkedList<RouteStep>();
		addStep(routeStep);
	}
	
	/**
	 * this() creates fresh lists, so only the steps are copied; the child candidate list starts
	 * empty.
	 */
	public RouteCandidate(RouteCandidate r) { // sort of a "copy constructor"
		this();
		getSteps().addAll(r.getSteps());		
	}
	
	public void addStep(RouteStep routeStep){
		mSteps.add(routeStep);
	}

	public RouteCandidate(
			RouteCandidate parent,
			RouteStep routeStep,
			Point destination
			) {
		initChildCandidateList();
		mSteps = new LinkedList<RouteStep>(parent.getSteps());
		addStep(routeStep);
	}
	
	public boolean loops() {
		RouteStep lastStep = getLastStep();
		if (lastStep==null)
			return false;
		Node node = lastStep.getEndNode();
		// Passing the last step excludes it from the search, since its own end node would always
		// match.
		return nodeIsInRoute(node.getID(), lastStep);
	}
	
	public boolean nodeIsInRoute(long id, RouteStep currentStep) {
		for (RouteStep step : getSteps()) {
			// Steps are compared by reference, so only that exact step object is skipped.
			if (step==currentStep)
				continue;
			Node node = step.getEndNode();
			if (node.getID()==id)
				return true;
		}
		return false;
	}

	public List<RouteCandidate> getChildCandidateList() {
		return mDescendantCandidates;
	}

	public LinkedList<RouteStep> getSteps() {
		return mSteps;
	}

} // end public class RouteCandidate implements Comparable<RouteCandidate> {
//
//******************************************************************************
