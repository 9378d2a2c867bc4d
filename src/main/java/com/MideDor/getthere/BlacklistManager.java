/*
 * Keeps one shared list of excluded streets and a whitelist of route steps for route building.
 * Each exclusion is an OsmStreetChain started at a street and extended through the map database,
 * so one exclusion can cover several OSM street IDs. The instance is created lazily. The map
 * database must be supplied through setMapDatabase before streets are added, since neither
 * constructor sets it.
 */
package com.MideDor.getthere;

import android.content.Context;

import com.MideDor.routing.RouteStep;

import java.util.LinkedList;
import java.util.List;

public class BlacklistManager
{
	protected static BlacklistManager sBlacklistManagerInstance;
	
	protected MapDatabase mMapDatabase;
	protected PersonalDatabase mPersonalDB;
	protected List<OsmStreetChain> mStreetBlacklist;
	protected List<RouteStep> mWhitelist;

	public void initWhitelist()
    {	mWhitelist = new LinkedList<RouteStep>();	
    }

	/**
	 * Only the first initializer call takes effect. getBlacklistManager uses this overload, so a
	 * later call with a context doesn't rebuild an instance it already created.
	 */
	public static void initBlacklistManager()
	{	if( sBlacklistManagerInstance == null )
			sBlacklistManagerInstance = new BlacklistManager();
	}

	public static void initBlacklistManager( Context context )
	{	if( sBlacklistManagerInstance == null )
			sBlacklistManagerInstance = new BlacklistManager( context );
	}

	/**
	 * Discards the shared instance and returns a fresh one with empty lists, built without a
	 * context.
	 */
	public static BlacklistManager getNewBlacklistManager()
	{	sBlacklistManagerInstance = null;
		return getBlacklistManager();
	}

	public static BlacklistManager getBlacklistManager()
	{	initBlacklistManager();
		return sBlacklistManagerInstance;
	}
	
	protected BlacklistManager()
	{	super();
		mPersonalDB = Util.getPersonalDatabase();
		initStreetBlacklist();
		initWhitelist();
	}
		
	protected BlacklistManager( Context context )
	{	super();
		mPersonalDB = Util.getPersonalDatabase( context );
		initStreetBlacklist();
		initWhitelist();
	}

	public boolean isBlacklistEmpty()
	{	boolean empty;
		List<OsmStreetChain>streetBlacklist = getStreetBlacklist();
		if( streetBlacklist == null )
			empty = true;
		else
		{	empty = streetBlacklist.size() == 0;
		}
		return empty;
	}
	
	protected void initStreetBlacklist()
	{	mStreetBlacklist = new LinkedList<OsmStreetChain>();
	}

	public void addStreetToBlacklist( Street street, boolean backward )
	{	long streetID = street.getStreetID();
		addStreetToBlacklist( streetID, backward );
	}

	/**
	 * Builds the chain from the street in the given direction, extends it and appends it; no check
	 * is made for a chain already listed.
	 */
	public void addStreetToBlacklist( long streetID, boolean backward )
	{	OSMdbAccess osmDatabase;
		MapDatabase mapDatabase;
		mapDatabase = getMapDatabase();
		osmDatabase = new OSMdbAccess( mapDatabase );

		OsmStreetChain osmStreetChain = new OsmStreetChain();
		osmStreetChain.initStreet( osmDatabase, streetID, backward );
		osmStreetChain.extendChain( osmDatabase );
		
		List<OsmStreetChain> blacklist = getStreetBlacklist();
		blacklist.add( osmStreetChain );
	}

	/**
	 * Removes only the first chain with this name. Breaking right after the removal avoids
	 * continuing a for-each over a just-changed list, which can throw
	 * ConcurrentModificationException. The name must not be null.
	 */
	public void cancelStreetExclusion( String streetName )
	{	List<OsmStreetChain> blacklist = getStreetBlacklist();
		for( OsmStreetChain blacklistItem : blacklist )
		{	String name = blacklistItem.getStreetName();
			if( streetName.equals( name ) )
			{	blacklist.remove( blacklistItem );
				break;
			}
		}
	}

	/**
	 * Matches any link of any chain, not just the street each chain started from.
	 */
	public boolean isStreetOnBlacklist( long streetID )
	{	List<OsmStreetChain> streetBlacklist = getStreetBlacklist();
		for( OsmStreetChain chainItem : streetBlacklist )
		{	List<OsmStreetChainLink> links = chainItem.getChainLinks();
			for( OsmStreetChainLink link : links )
			{	long blackID = link.getOsmStreetID();
				if( streetID == blackID )
					return true;
			} 
		}
		return false; 
	}

	/**
	 * Compares only each chain's street name, so it stays true while any chain with that name
	 * remains.
	 */
	public boolean isStreetOnBlacklist( String streetName )
	{	List<OsmStreetChain> streetBlacklist = getStreetBlacklist();
		for( OsmStreetChain chainItem : streetBlacklist )
		{	String blackName = chainItem.getStreetName();
			if( streetName.equals( blackName ) )
				return true;
		}
		return false; 
	}
	
	public boolean isStreetOnWhitelist( long streetID )
	{	List<RouteStep> whitelist = getWhitelist();
		for( RouteStep whitelistItem : whitelist )
		{	long whiteID = whitelistItem.getStreetID();
			if( streetID == whiteID )
				return true;
		}
		return false; 
	}

	/**
	 * An entry matches only when both the street ID and the junction number agree.
	 */
	public boolean isJunctionOnWhitelist( long streetID, int junctionNum )
	{	List<RouteStep> whitelist = getWhitelist();
		for( RouteStep whitelistItem : whitelist )
		{	long whiteID = whitelistItem.getStreetID();
			if( streetID != whiteID )
				continue;
			int whiteNum = whitelistItem.getJunctionID();
			if( whiteNum == junctionNum )
				return true;
		}
		return false; 
	}

	protected MapDatabase getMapDatabase()
	{	return mMapDatabase;
	}
	
	protected PersonalDatabase getPersonalDatabase()
	{	return mPersonalDB;
	}
	
	public List<OsmStreetChain> getStreetBlacklist()
	{	return mStreetBlacklist;
	}
	
	public List<RouteStep> getWhitelist()
	{	return mWhitelist;
	}
	
	protected void setMapDatabase( MapDatabase mapDatabase )
	{	this.mMapDatabase = mapDatabase;
	}
	
	/**
	 * Replaces the list reference; the caller's list is used from then on.
	 */
	public void setWhitelist( List<RouteStep> mWhitelist )
	{	this.mWhitelist = mWhitelist;
	}

}// end BlacklistManager
