package com.MideDor.routing;

import com.MideDor.getthere.Point;

/**
 * Steps are ordered by candidate distance (length so far plus crow distance to the destination),
 * smallest first, so a sorted set yields the most promising step first.
 */
public abstract class RouteStep implements Comparable<RouteStep>
{
	/**
	 * @param prevStep the immediately previous step taken on the path to this RouteStep
	 * @param startNode the start node for this step
	 * @param endNode the end node for this step
	 */
	public RouteStep(RouteStep prevStep, Node startNode, Node endNode)
	{
		super();
		mStartNode = startNode;
		mEndNode = endNode;
		mPreviousStep = prevStep;
		if (mPreviousStep == null)
		{
			// A first step with no predecessor has zero length and zero cumulative length.
			mCumulativeLength = mLength = 0.0F;
		}
		else
		{
			// The length is measured from the previous step's end node to this end node, not from
			// this step's start node.
			mLength = endNode.distanceTo(prevStep.getEndNode());
			mCumulativeLength = mLength + prevStep.getCumulativeLength();
		}
	}
	
	/**
	 * @return the bearing from this steps start node to its end node
	 */
	public double getBearing()
	{
		return mStartNode.getPoint().bearingTo(mEndNode.getPoint());
	}

	/**
	 * @return the 'crow distance' from end node of this step to the destination
	 */
	public float getCrowDistanceToDest()
	{
		return mCrowDistanceToDest;
	}
	
	/**
	 * @return the sum of the lengths of this step, the previous steps, etc., all the way back to the origin node
	 */
	public float getCumulativeLength()
	{
		return mCumulativeLength;
	}
	
	/**
	 * @return the desirability of this route candidate, for the purpose of ordering in a TreeSet (closer to destination == smaller number)
	 */
	public float getCandidateDistance()
	{
		// For example, a cumulative length of 120 plus a crow distance of 30 gives 150.
		return getCumulativeLength() + getCrowDistanceToDest();
	}
	
	/**
	 * @return the endNode
	 */
	public Node getEndNode()
	{
		return mEndNode;
	}
	public abstract int getJunctionID();

	/**
	 * @return the length of this RouteStep
	 */
	public float getLength()
	{
		return mLength;
	}
	
	/**
	 * @return the previous step
	 */
	public RouteStep getPreviousStep()
	{
		return mPreviousStep;
	}
	
	/**
	 * @return the eventual end node; for a plain RouteStep this is its end node
	 */
	public Node getEventualEndNode()
	{
		return getEndNode();
	}
	/**
	 * @return the road segment terminal decision
	 * @see RouteStepTermination
	 */
	public RouteStepTermination getRST()
	{
		return mRST;
	}
	
	/**
	 * @return the startNode
	 */
	public Node getStartNode()
	{
		return mStartNode;
	}
	
	public abstract long getStreetID();
	
	/**
	 * @param isDestination true if this step ends at the destination
	 * @param isEndOfStreet true if this step ends at the end of its street
	 */
	public void setRST(boolean isDestination, boolean isEndOfStreet)
	{
		// Reaching the destination takes precedence over ending at the end of the street.
		if (isDestination)
		{
			mRST = RouteStepTermination.RST_DESTINATION;
		}
		else if (isEndOfStreet)
		{
			mRST = RouteStepTermination.RST_END_OF_STREET;
		}
		else
		{
			mRST = RouteStepTermination.RST_INTERSECTION;
		}
	}
	
	@Override
	public int compareTo(RouteStep rhs)
	{
		// Distance ties are broken by hashCode so that distinct steps at equal distance both stay
		// in a TreeSet. Only equal hash codes return 0, and a TreeSet then keeps just one of the
		// two.
		if (this.getCandidateDistance() < rhs.getCandidateDistance())
		{
			return -1;
		}
		else if (this.getCandidateDistance() > rhs.getCandidateDistance())
		{
			return 1;
		}
		else if (this.hashCode() < rhs.hashCode())
		{
			return -1;
		}
		else if (this.hashCode() > rhs.hashCode())
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * @param previousStep the previous step, or null
	 * @param startNode the start node for this step
	 * @param endNode the end node for this step
	 * @param length the length of this step
	 * @param destinationPoint the destination, used for the crow distance from the end node
	 */
	public RouteStep(RouteStep previousStep, Node startNode, Node endNode, float length, Point destinationPoint)
	{
		// The crow distance is taken from the end node, not the start node.
		this(previousStep, startNode,endNode, length, endNode.distanceTo(destinationPoint));
	}
	
	/**
	 * @param previousStep the previous step, or null
	 * @param startNode the start node for this step
	 * @param endNode the end node for this step
	 * @param length the length of this step
	 * @param crowDistanceToDest the crow distance from the end node to the destination
	 */
	public RouteStep(RouteStep previousStep, Node startNode, Node endNode, float length, float crowDistanceToDest)
	{
		// This replaces the length and cumulative length set by the three-argument constructor.
		// For example, length 50 after a previous cumulative length of 200 gives 250.
		this(previousStep, startNode, endNode);
		mLength = length;
		mCumulativeLength = length;
		if (previousStep != null)
		{
			mCumulativeLength +=  previousStep.getCumulativeLength();
		}
		mCrowDistanceToDest = crowDistanceToDest;
	}
	
	public enum RouteStepTermination
	{
		RST_INTERSECTION,
		RST_END_OF_STREET,
		RST_DESTINATION,
	}
	protected Node mEndNode;
	protected RouteStepTermination mRST;
	protected Node mStartNode;
	protected RouteStep mPreviousStep;
	protected float mCumulativeLength;
	protected float mLength;
	protected float mCrowDistanceToDest;
}
