package com.MideDor.getthere;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Finds the intersections behind or ahead of a given position on
 * a path.
 *
 */
public class IntersectionFinder implements Iterator<NextIntersection> {

	/**
	 * The Path being examined.
	 */
	protected Path mPath;

	/**
	 * Number of the segment whose intersection will be delivered next.
	 */
	protected int mCurrentSegmentNumber;

	/**
	 * Flag to indicate whether next method should work its way forward or backwards.
	 */
	protected boolean mForwards;

	/**
	 * Segment offset to use when moving along path.
	 */
	protected int mIncrement;

	/**
	 * Segment number that is invalid; when we reach this
	 * segment number, then it's time to stop the iterator.
	 */
	protected int mInvalidSegmentNumber;

	/**
	 * Basic constructor.
	 * <br>
     * @param lop Point along a path to use as the starting
	 * position of the search.
	 * @param forwards Indication of whether the search
	 * will be forwards to the end of the path, or backwards
	 * to the beginning of the path.
	 */
	public IntersectionFinder(LocationOnPath lop, boolean forwards) {
		mPath = lop.getPath();
		mForwards = forwards;
		// The segment holding the position is delivered first. Example: with 5 segments and a
		// start at segment 2, forwards yields 2, 3, 4 and backwards yields 2, 1, 0.
		mCurrentSegmentNumber = lop.getSegmentNumber();
		if (mForwards) {
			mIncrement = 1;
			// One past the last segment. Because hasNext compares with !=, the start must lie
			// within 0 to numSegments - 1.
			mInvalidSegmentNumber = mPath.getNumSegments();
		}
		else {
			mIncrement = -1;
			mInvalidSegmentNumber = -1;
		}
	}

	/**
	 * Generate the next intersection.
	 * <br>
     * @return The next intersection
	 * along the path.
	 */
	@Override
	public NextIntersection next() {
		if (!hasNext())
			throw new NoSuchElementException();
		Segment currentSegment = mPath.getSegment(mCurrentSegmentNumber);
		// Advanced after the fetch, so each call yields the segment it was pointing at.
		mCurrentSegmentNumber += mIncrement;
		return NextIntersection.makeNextIntersection(currentSegment, mForwards, false);
	}

	/**
	 * We don't support removal.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Are there more <code>NextIntersection</code> objects to deliver?
	 * <br>
     * @return True if still valid.
	 */
	@Override
	public boolean hasNext() {
		return mCurrentSegmentNumber != mInvalidSegmentNumber;
	}
}
