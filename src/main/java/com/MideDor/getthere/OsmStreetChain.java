package com.MideDor.getthere;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Links are kept in travel order: the first link is the street's start and the last link is its
 * end.
 */
public class OsmStreetChain {
	
	// contains a chain of OsmStreetChainLinks to form an entire single named street
	
	protected String mStreetName;  // all chain links have the same name
	protected LinkedList<OsmStreetChainLink> mChainLinks;

	public OsmStreetChain() {
		initChainLinks();
	}

	protected void initChainLinks() {
		mChainLinks = new LinkedList<OsmStreetChainLink>();
	}

	public int numChainLinks() {
		if (mChainLinks == null) {
			return 0;
		}
		return mChainLinks.size();
	}
	
	public void addChainLinkAtStart(OsmStreetChainLink chainLink) {
		if (mChainLinks == null) {
			return;
		}
		mChainLinks.addFirst(chainLink);
		return;
	}

	public void addChainLinkAtEnd(OsmStreetChainLink chainLink) {
		if (mChainLinks == null) {
			return;
		}
		mChainLinks.addLast(chainLink);
		return;
	}
	
	public void initStreet(OSMdbAccess odb, long streetID, boolean isForwards) {
		// initialize this object to consist of a single chain link, for the given directed street
		// the given streetID and given isForwards direction specify the stretch of the street
		String streetName = odb.getStreetName(streetID);
		int numNodes = odb.getNumPoints(streetID);
		OsmStreetChainLink chainLink = new OsmStreetChainLink(streetID, isForwards, numNodes);
		// The link goes at the start, so calling this on a chain that is not empty prepends a link
		// and replaces the name.
		addChainLinkAtStart(chainLink);
		setStreetName(streetName);
		return;
	}

	/**
	 * Start-side links are added first. Each new link becomes the end that the next search works
	 * from.
	 */
	public void extendChain(OSMdbAccess odb) {
		// repeatedly extend the chain, first at the beginning and then at the end
		// this method just extends the chain as far as it can, and no farther
		OsmStreetChainLink chainLink;
		// extend before beginning
		while ((chainLink = findChainLinkAtStart(odb)) != null) {
			addChainLinkAtStart(chainLink);
		}
		// extend after end
		while ((chainLink = findChainLinkAtEnd(odb)) != null) {
			addChainLinkAtEnd(chainLink);
		}
	}
	
	public OsmStreetChainLink findChainLinkAtStart(OSMdbAccess odb) {
		// find the next link at the beginning of the chain
		// if it doesn't exist, return null
		return findContinuationChainLink(odb, true);
	}

	public OsmStreetChainLink findChainLinkAtEnd(OSMdbAccess odb) {
		// find the next link at the end of the chain
		// if it doesn't exist, return null
		return findContinuationChainLink(odb, false);
	}
	
	public OsmStreetChainLink findContinuationChainLink(OSMdbAccess odb, boolean atBeginningOfChain) {
		// look for the continuation of this chain, either at the beginning or at the end
		// the first street with the same name, not yet in the chain, that starts or ends at the
		// chain's end node is returned as an OsmStreetChainLink; if there is none, return null

		if (numChainLinks() == 0) {
			return null;
		}
		OsmStreetChainLink chainLink;
		if (atBeginningOfChain) {
			chainLink = mChainLinks.getFirst();
		} else {
			chainLink = mChainLinks.getLast();
		}
		int streetStartIndex = chainLink.getStartIndex();
		int streetEndIndex = chainLink.getEndIndex();
		// When extending at the beginning, the node is the first link's start; otherwise it is the
		// last link's end.
		int endIndex = atBeginningOfChain ? streetStartIndex: streetEndIndex;
		long streetID = chainLink.getOsmStreetID();
		long node = odb.getOSMnodeOnStreet(streetID, endIndex);
		long[] streetIDs = odb.getOsmStreetsAtNode(node);
		String streetName = getStreetName();
		// Candidates exclude only the current end link's street ID; IDs already in the chain, as on
		// a ring road, are passed over below.
		Long[] continuationStreets = getContinuationStreets(odb, streetIDs, streetName, streetID);
		int numContinuationCandidates = continuationStreets.length;
		if (numContinuationCandidates == 0) {
			return null;  // here we have the end of the chain with no continuation
		}
		// The candidates are tried in turn until one starts or ends at the node.
		for (Long continuationStreet : continuationStreets) {
			long candidateStreetID = continuationStreet;
			if (isInChain(candidateStreetID)) {
				continue;
			}
			long[] candidatePointIDs = odb.getPointsOnStreet(candidateStreetID);
			int numNodes = candidatePointIDs.length;
			long candidateStartID = candidatePointIDs[0];
			long candidateEndID = candidatePointIDs[numNodes-1];
			// The candidate is oriented so the chain keeps one direction. When extending at the end
			// with candidate points [7,8,9] and node 7, the link runs forwards, with start index 0 and
			// end index 2. When extending at the beginning, the same candidate runs backwards.
			boolean candidateDirection = atBeginningOfChain;
			// A candidate whose first and last node are both this node takes this branch.
			if (candidateStartID == node) {
				candidateDirection = !atBeginningOfChain;
			} else if (candidateEndID == node) {
				candidateDirection = atBeginningOfChain;
			} else {
				continue;  // node is only an intermediate point of the candidate
			}
			return new OsmStreetChainLink(candidateStreetID, candidateDirection, numNodes);
		}
		// Returning null here also stops extendChain on this side.
		return null;
	}

	protected boolean isInChain(long streetID) {
		for (OsmStreetChainLink chainLink : mChainLinks) {
			if (chainLink.getOsmStreetID() == streetID) {
				return true;
			}
		}
		return false;
	}

	public Long[] getContinuationStreets(OSMdbAccess odb, long[] osmStreetIDs, String streetName, long streetIDtoDifferFrom) {
		// return subset of osmStreetIDs that match streetName but have id not equal to streetIDtoDifferFrom
		List<Long> matchingStreetIDs = new ArrayList<Long>();  // list of ids of streets with streetName
		for (long otherStreetID : osmStreetIDs) {  // search for streets with that name
			if (otherStreetID != streetIDtoDifferFrom) {
				String otherStreetName = odb.getStreetName(otherStreetID);
				// Null or empty names never match, so unnamed streets are never chained.
				if ( (streetName != null) &&
					 (otherStreetName != null) &&
					 (streetName.length() != 0) &&
					 (otherStreetName.length() != 0) &&
					 (otherStreetName.equals(streetName)) ) {
					matchingStreetIDs.add(otherStreetID);
				}
			}
		}

		// convert ArrayList<Long> to Long[]
		Long[] array = new Long[matchingStreetIDs.size()];
		matchingStreetIDs.toArray(array);
		return array;
	}
	
	// --- accessors ---

	public List<OsmStreetChainLink> getChainLinks() {
		return mChainLinks;
	}

	public String getStreetName() {
		return mStreetName;
	}

	public void setStreetName(String streetName) {
		this.mStreetName = streetName;
	}


}
