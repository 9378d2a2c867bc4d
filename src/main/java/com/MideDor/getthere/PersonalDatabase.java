/*
 * Stores points of interest and saved routes in a local SQLite database, using an SQLiteOpenHelper
 * that creates the Poi, Route and RoutePoint tables when the file is new. A Route row links a
 * start POI and an end POI by their _id values. Its path is kept as RoutePoint rows keyed by the
 * route id and a sequence number. Each database method opens the database through getDbHelper, and
 * SQLiteOpenHelper caches it, so calls on one instance share one connection. Multi-step changes
 * run inside Transaction subclasses that bracket their work with raw BEGIN, COMMIT and ROLLBACK,
 * and methods returning a Cursor leave it open for the caller to close.
 */
package com.MideDor.getthere;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds one SQLiteOpenHelper per instance; instances can be built directly or shared through
 * getPersonalDatabase, and each one opens the same PersonalDB file.
 */
public class PersonalDatabase {
    public static final String DATABASE_NAME = "PersonalDB";
    private static final String TAG = "Personal DB";

    //////////////////////////////////////////////////
    // POI table
    //////////////////////////////////////////////////
    private static final String TABLE_POI = "Poi";
    /**
     * Named _id, the same name COL_ROUTE_ID and COLUMN_ROWID use; as an INTEGER PRIMARY KEY it
     * takes the SQLite row id, so last_insert_rowid() returns it after an insert.
     */
    public static final String COL_POI_ID = "_id";
    public static final String COL_POI_NAME = "PoiName";
    public static final String COL_POI_LATITUDE = "Latitude";
    public static final String COL_POI_LONGITUDE = "Longitude";
    public static final String COL_POI_CATEGORY = "Map";
    /**
     * Declared INTEGER; the boolean written by insertPOI is stored as 1 or 0, and getPOI reads
     * only 1 as true.
     */
    public static final String COL_POI_SITE_GENERATED = "SiteGenerated";
    public static final String COL_POI_MAP = "Map";
    public static final String COL_POI_ADDRESS = "Address";

    // SQL to create table
    private static final String CREATE_POI_TABLE =
            "CREATE TABLE " + " IF NOT EXISTS " + TABLE_POI + "("
                    + COL_POI_ID + " INTEGER PRIMARY KEY,"
                    + COL_POI_NAME + " TEXT,"
                    + COL_POI_LATITUDE + " REAL,"
                    + COL_POI_LONGITUDE + " REAL,"
                    + COL_POI_MAP + " TEXT,"
                    + COL_POI_SITE_GENERATED + " INTEGER,"
                    + COL_POI_ADDRESS + " TEXT)";

    // query POIs
    private static final String QUERY_ALL_POIS =
            "SELECT " +
                    COL_POI_NAME + ","
                    + COL_POI_LATITUDE + ","
                    + COL_POI_LONGITUDE + ","
                    + COL_POI_MAP + ","
                    + COL_POI_SITE_GENERATED + ","
                    + COL_POI_ADDRESS + ","
                    + COL_POI_ID
                    + " FROM " + TABLE_POI
                    + " ORDER BY lower(" + TABLE_POI +"." + COL_POI_NAME + ") ASC";


    /**
     * Selects the same seven columns in the same order as QUERY_ALL_POIS, limited to POIs whose
     * _id starts at least one route; IN lists each POI once even when several routes start there.
     * TABLE_ROUTE and COL_ROUTE_START are declared further down, so they are written with the
     * class name, which Java allows for a forward reference, and as constants their values are
     * already set.
     */
    private static final String QUERY_POIS_FOR_START_ROUTE =
            "SELECT " +
                    COL_POI_NAME + ","
                    + COL_POI_LATITUDE + ","
                    + COL_POI_LONGITUDE + ","
                    + COL_POI_MAP + ","
                    + COL_POI_SITE_GENERATED + ","
                    + COL_POI_ADDRESS + ","
                    + COL_POI_ID
                + " FROM Poi"
                + " WHERE " + COL_POI_ID + " IN"
                + " (SELECT " + PersonalDatabase.COL_ROUTE_START + " FROM " + PersonalDatabase.TABLE_ROUTE + ")"
                + " ORDER BY lower(" + TABLE_POI +"." + COL_POI_NAME + ") ASC";

    /**
     * Same columns and ordering, limited to POIs that end a route from one start POI; the single ?
     * sits in the subquery and receives the start id, so with routes 4→9 and 4→2 and start 4 it
     * returns POIs 9 and 2 sorted by their lower-cased names.
     */
    private static final String QUERY_POIS_FOR_END_ROUTE =
            "SELECT " +
                    COL_POI_NAME + ","
                    + COL_POI_LATITUDE + ","
                    + COL_POI_LONGITUDE + ","
                    + COL_POI_MAP + ","
                    + COL_POI_SITE_GENERATED + ","
                    + COL_POI_ADDRESS + ","
                    + COL_POI_ID
                    + " FROM Poi"
                    + " WHERE " + COL_POI_ID + " IN"
                    + " (SELECT " + PersonalDatabase.COL_ROUTE_END + " FROM " + PersonalDatabase.TABLE_ROUTE
                    + " WHERE " + PersonalDatabase.COL_ROUTE_START + "=?)"
                    + " ORDER BY lower(" + TABLE_POI +"." + COL_POI_NAME + ") ASC";

    // find this row
    private static final String QUERY_LATEST_ROW_ID = "SELECT  last_insert_rowid()";





    //////////////////////////////////////////////////
    // Route table
    //////////////////////////////////////////////////
    protected static final String TABLE_ROUTE = "Route";
    /**
     * Route shares the _id name, so this key is also the SQLite row id that last_insert_rowid()
     * reports after insertRoute.
     */
    protected static final String COL_ROUTE_ID = "_id";
    /**
     * Holds a Poi _id; the tables declare no foreign keys, so POI and route rows are kept in step
     * by DeletePoiTransaction.
     */
    protected static final String COL_ROUTE_START = "StartPoiID";
    protected static final String COL_ROUTE_END = "EndPoiID";
    protected static final String COL_ROUTE_MAP = "Map";

    // SQL to create table
    private static final String CREATE_ROUTE_TABLE =
            "CREATE TABLE " + " IF NOT EXISTS " + TABLE_ROUTE + "("
                    + COL_ROUTE_ID + " INTEGER PRIMARY KEY,"
                    + COL_ROUTE_START + " INTEGER,"
                    + COL_ROUTE_END + " INTEGER,"
                    + COL_ROUTE_MAP + " TEXT)";

    // query Routes
    private static final String QUERY_NUM_ROUTES = "SELECT COUNT(*) FROM " + TABLE_ROUTE;

    //////////////////////////////////////////////////
    // RoutePoint table
    //////////////////////////////////////////////////
    private static final String TABLE_ROUTE_POINT = "RoutePoint";
    /**
     * Holds the Route _id a point belongs to; deleteRoute removes points by this column together
     * with their Route row.
     */
    protected static final String COL_ROUTE_POINT_ROUTE = "RoutePoint_RouteID";
    /**
     * Position of the point within its route: 0 for the route's start, then 1, 2, ... for each
     * segment end, as written by CreateRouteTransaction.
     */
    protected static final String COL_ROUTE_POINT_SEQNUM = "SeqNum";
    protected static final String COL_ROUTE_POINT_LATITUDE = "Latitude";
    protected static final String COL_ROUTE_POINT_LONGITUDE = "Longitude";
    /**
     * Street of the segment that ends at this point; NULL for the point with SeqNum 0.
     */
    protected static final String COL_ROUTE_POINT_STREET_NAME = "StreetName";

    // SQL to create table
    private static final String CREATE_ROUTE_POINT_TABLE =
            "CREATE TABLE " + " IF NOT EXISTS " + TABLE_ROUTE_POINT + "("
                    + COL_ROUTE_POINT_ROUTE + " INTEGER,"
                    + COL_ROUTE_POINT_SEQNUM + " INTEGER,"
                    + COL_ROUTE_POINT_LATITUDE + " REAL,"
                    + COL_ROUTE_POINT_LONGITUDE + " REAL,"
                    + COL_ROUTE_POINT_STREET_NAME + " TEXT,"
                    + COL_ROUTE_ID + ")";

    // find points for route
    private static final String QUERY_ROUTE_POINTS =
            "SELECT "
                    + COL_ROUTE_POINT_LATITUDE + ","
                    + COL_ROUTE_POINT_LONGITUDE + ","
                    + COL_ROUTE_POINT_STREET_NAME
                    + " FROM " + TABLE_ROUTE_POINT
                    + " WHERE " + COL_ROUTE_POINT_ROUTE + " =?"
                    + " ORDER BY " + COL_ROUTE_POINT_SEQNUM + " ASC";

    private static final String DROP_ROUTE_POINT_TABLE = "DROP TABLE " + TABLE_ROUTE_POINT;



    //////////////////////////////////////////////////
    // Debug items
    //////////////////////////////////////////////////
    public void alterations() {
        // Opening the writable database is enough to make the helper run onCreate when the file is
        // new, so this builds the schema without touching any rows.
        getDbHelper().getWritableDatabase();
    }




    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////
    // Beginnings of class
    //////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    protected String mDatabaseName;
    /**
     * Created in the constructor and returned by getDbHelper; every database call reaches SQLite
     * through it.
     */
    protected MyDBOpenHelper mDatabaseOpenHelper;
    /**
     * Single shared instance, created lazily by getPersonalDatabase.
     */
    private static PersonalDatabase mPersonalDatabase;


    // Constructor
    public PersonalDatabase(Context context) {
        // create the MyDBOpenHelper from here
        mDatabaseOpenHelper = new MyDBOpenHelper(context);
    }

    /**
     * Returns the shared instance, creating it on the first call with that call's context;
     * contexts passed to later calls are not used.
     */
    static public PersonalDatabase getPersonalDatabase(Context context) {
        if (mPersonalDatabase == null) {
            mPersonalDatabase = new PersonalDatabase(context);
        }
        return mPersonalDatabase;
    }

    // MyDBOpenHelper Class
    private static class MyDBOpenHelper extends SQLiteOpenHelper {

        /**
         * Assigned only in onCreate, from the database handed to it.
         */
        protected SQLiteDatabase mDatabase;
        protected final Context mContext;

        public MyDBOpenHelper(Context context) {
            // SQLiteOpenHelper opens PersonalDB lazily and compares DATABASE_VERSION with the
            // version stored in the file to decide whether onCreate or onUpgrade must run.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the database file is first created; IF NOT EXISTS in each CREATE statement
            // makes running it over an existing table harmless.
            mDatabase = db;
            mDatabase.execSQL(CREATE_POI_TABLE);
            mDatabase.execSQL(CREATE_ROUTE_TABLE);
            mDatabase.execSQL(CREATE_ROUTE_POINT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // TODO: handle upgrade
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////
    // Database functions
    //////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public void insertPOI(String poiName, double lat, double lon, boolean siteGenerated,
                        String address, String mapName) {
        // getWritableDatabase hands back the helper's cached database after the first call, so
        // opening it on every insert costs little.
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COL_POI_NAME, poiName);
        values.put(COL_POI_LATITUDE, lat);
        values.put(COL_POI_LONGITUDE, lon);
        values.put(COL_POI_ADDRESS, address);
        // ContentValues keeps the Boolean, and SQLite stores it as 1 or 0 in the INTEGER column.
        values.put(COL_POI_SITE_GENERATED, siteGenerated);
        values.put(COL_POI_MAP, mapName);
        // The row id returned by insert, or -1 on failure, is discarded; getMostRecentRowID can
        // read the new _id afterwards.
        db.insert(TABLE_POI, null, values);
    }

    /**
     * Same insert as the overload above with mapName moved to fourth place; Java chooses between
     * them by whether a boolean or a String comes fourth.
     */
    public void insertPOI(String poiName, double lat, double lon, String mapName,
                          boolean siteGenerated, String address) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COL_POI_NAME, poiName);
        values.put(COL_POI_LATITUDE, lat);
        values.put(COL_POI_LONGITUDE, lon);
        values.put(COL_POI_SITE_GENERATED, siteGenerated);
        values.put(COL_POI_ADDRESS, address);
        values.put(COL_POI_MAP, mapName);
        db.insert(TABLE_POI, null, values);
    }

    /**
     * Reads SQLite's last_insert_rowid(), the row id of the latest successful insert on the
     * connection into any table, Poi or Route alike; it is 0 before any insert.
     */
    public Long getMostRecentRowID() {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();

        Cursor cursor = db.rawQuery(QUERY_LATEST_ROW_ID, new String[] {});
        if (cursor.moveToFirst()) {
            final long latest = cursor.getLong(0);
            cursor.close();
            return new Long(latest);
        }
        else {
            cursor.close();
            return null;
        }

    }


    /**
     * Matches by exact name, so every POI named oldName is renamed; with no match nothing changes
     * and no error is raised.
     */
    public void renamePOI(String oldName, String newName) {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COL_POI_NAME, newName);
        final String[] rowSelectionArgs = new String[] {oldName};
        db.update(TABLE_POI, values, COL_POI_NAME + "=?", rowSelectionArgs);
    }

    /**
     * Deletes every POI whose name equals poiName exactly; routes that use those POIs stay in
     * place.
     */
    public void deletePOI(String poiName) {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final String[] whereArgs = new String[] {poiName};
        db.delete(TABLE_POI, COL_POI_NAME + "=?", whereArgs);
    }

    /**
     * Removes only the Poi row; DeletePoiTransaction pairs this with deleteRoutesForPOI so route
     * rows that point at the id go too.
     */
    public void deletePOI(long poiID) {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final String[] whereArgs = new String[] {Long.toString(poiID)};
        db.delete(TABLE_POI, COL_POI_ID + "=?", whereArgs);
    }

    /**
     * Unlike the other queries, this returns null instead of throwing when there is no helper or
     * the database cannot be opened, so callers must check for null as well as close the cursor.
     */
    public Cursor getPOICursor() {
        final MyDBOpenHelper helper = getDbHelper();
        if (helper == null)
            return null;

        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
        }
        catch(Exception e) {
            return null;
        }
        // Rows come sorted case-insensitively by name, so 'apple' precedes 'Banana'; _id is the
        // last of the seven columns.
        return db.rawQuery(QUERY_ALL_POIS, new String[] {});
    }





    public Cursor getPOIforStartRouteCursor() {
        // get POIs that have routes as start
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.rawQuery(QUERY_POIS_FOR_START_ROUTE, new String[0]);
    }

    public Cursor getPOIforEndRouteCursor(long startPointID) {
        // get POIs that are end of route for this start
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        final String[] whereArgs = new String[] {Long.toString(startPointID)};
        return db.rawQuery(QUERY_POIS_FOR_END_ROUTE, whereArgs);
    }



    /**
     * Looks up one POI by _id and copies it into a PointOfInterest, closing the cursor on both
     * paths; returns null when no row has that id.
     */
    public PointOfInterest getPOI(long poiID) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        final String[] cols = new String[] {
                COL_POI_NAME
                , COL_POI_LATITUDE
                , COL_POI_LONGITUDE
                , COL_POI_MAP
                , COL_POI_SITE_GENERATED
                , COL_POI_ADDRESS
        };
        final String where = COL_POI_ID + "=?";
        final String[] whereArgs = new String[] {Long.toString(poiID)};
        Cursor cursor = db.query(TABLE_POI, cols, where, whereArgs, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        } else {
            // Values are read by position, so indexes 0 to 5 follow the order of cols, not the
            // table's column order.
            cursor.moveToFirst();
            final String name = cursor.getString(0);
            final double lat = cursor.getDouble(1);
            final double lon = cursor.getDouble(2);
            final String map = cursor.getString(3);
            // Only a stored 1 counts as true; 0, NULL or any other number gives false.
            final boolean siteGenerated = (1 == cursor.getInt(4));
            final String address = cursor.getString(5);
            cursor.close();
            // The constructor takes siteGenerated before address and the map name last, unlike the
            // query order.
            return new PointOfInterest(poiID, name, lat, lon, siteGenerated, address, map);
        }
    }


    //////////////////////////////////////////////////
    // Routes
    //////////////////////////////////////////////////
    public int getNumRoutes() {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        final Cursor cursor = db.rawQuery(QUERY_NUM_ROUTES, new String[0]);
        // COUNT(*) always yields exactly one row, 0 on an empty table, so moveToFirst needs no
        // check.
        cursor.moveToFirst();
        final int numRoutes = cursor.getInt(0);
        cursor.close();
        return numRoutes;
    }

    public void deleteAllRoutes() {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        // A null where clause deletes every row; Route rows and all their points are cleared in
        // two separate statements.
        db.delete(TABLE_ROUTE, null, new String[0]);
        db.delete(TABLE_ROUTE_POINT, null, new String[0]);
    }

    public void deleteRoute(long routeID) {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final String[] params = new String[]{Long.toString(routeID)};
        // One params array serves both deletes: the Route row by its _id, then its points by
        // RoutePoint_RouteID; an unknown id deletes nothing.
        db.delete(TABLE_ROUTE, COL_ROUTE_ID + "=?", params);
        db.delete(TABLE_ROUTE_POINT, COL_ROUTE_POINT_ROUTE + "=?", params);
    }

    /**
     * Removes every route from startID to endID, with its points, by reading their ids and
     * deleting each one through deleteRoute.
     */
    public void deleteRoutes(long startID, long endID) {
        final Cursor cursor = this.getRouteCursor(startID, endID);
        // moveToFirst is false when no route matches, so the do-while body runs only for real
        // rows; column 0 is the _id selected by getRouteCursor(startID, endID).
        if (cursor.moveToFirst()) do {
            this.deleteRoute(cursor.getLong(0));
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Same loop over the routes that start or end at poiID, so for POI 7 both 7→3 and 5→7 are
     * deleted with their points.
     */
    public void deleteRoutesForPOI(long poiID) {
        final Cursor cursor = getRoutesForPoiCursor(poiID);
        if (cursor.moveToFirst()) do {
            this.deleteRoute(cursor.getLong(0));
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Leaves the Map column NULL and returns the new _id through getMostRecentRowID, which relies
     * on no other insert happening on the connection between the two calls.
     */
    public Long insertRoute(long startID, long endID) {
        // assumes that there isn't already a row
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COL_ROUTE_START, startID);
        values.put(COL_ROUTE_END, endID);
        db.insert(TABLE_ROUTE, null, values);
        return getMostRecentRowID();
    }

    /**
     * Same as the overload above but also stores the map name.
     */
    public Long insertRoute(long startID, long endID, String mapName) {
        // assumes that there isn't already a row
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COL_ROUTE_START, startID);
        values.put(COL_ROUTE_END, endID);
        values.put(COL_ROUTE_MAP, mapName);
        db.insert(TABLE_ROUTE, null, values);
        return getMostRecentRowID();
    }

    /**
     * seqNum is the sort key. getRoutePointCursor and QUERY_ROUTE_POINTS order the points by it,
     * ascending.
     */
    public void insertRoutePoint(long routeID, int seqNum, double lat, double lon, String streetName) {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COL_ROUTE_POINT_ROUTE, routeID);
        values.put(COL_ROUTE_POINT_SEQNUM, seqNum);
        values.put(COL_ROUTE_POINT_LATITUDE, lat);
        values.put(COL_ROUTE_POINT_LONGITUDE, lon);
        values.put(COL_ROUTE_POINT_STREET_NAME, streetName);
        db.insert(TABLE_ROUTE_POINT, null, values);
    }

    /**
     * Returns StartPoiID and EndPoiID at indexes 0 and 1, with no row when routeID is absent.
     */
    public Cursor getRouteCursor(long routeID) {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(
                TABLE_ROUTE
                , new String[] { COL_ROUTE_START, COL_ROUTE_END }
                , COL_ROUTE_ID + "=?"
                , new String[] {Long.toString(routeID)}
                , null
                , null
                , null);
    }

    /**
     * ?1 and ?2 are numbered placeholders bound to startID and endID in array order; the cursor
     * holds only _id, which deleteRoutes reads at index 0.
     */
    public Cursor getRouteCursor(long startID, long endID) {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(
                TABLE_ROUTE
                , new String[] {COL_ROUTE_ID }
                , COL_ROUTE_START + "=?1 AND " + COL_ROUTE_END + "=?2"
                , new String[] {Long.toString(startID), Long.toString(endID)}
                , null
                , null
                , null);
    }

    /**
     * The numbered ?1 appears twice, so the single argument fills both the start test and the end
     * test.
     */
    public Cursor getRoutesForPoiCursor(long poiID) {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        final String poiIdStr = Long.toString(poiID);
        return db.query(
                TABLE_ROUTE
                , new String[] {COL_ROUTE_ID }
                , COL_ROUTE_START + "=?1 OR " + COL_ROUTE_END + "=?1"
                , new String[] {poiIdStr}
                , null
                , null
                , null);
    }

    /**
     * Columns are _id and EndPoiID, one row per route leaving startID.
     */
    public Cursor getRoutesFromStartPoiCursor(long startID) {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(
                TABLE_ROUTE
                , new String[] { COL_ROUTE_ID, COL_ROUTE_END }
                , COL_ROUTE_START + "=?"
                , new String[] {Long.toString(startID)}
                , null
                , null
                , null);
    }

    /**
     * Columns are _id and StartPoiID, one row per route arriving at endID.
     */
    public Cursor getRoutesToEndPoiCursor(long endID) {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(
                TABLE_ROUTE
                , new String[] { COL_ROUTE_ID, COL_ROUTE_START }
                , COL_ROUTE_END + "=?"
                , new String[] {Long.toString(endID)}
                , null
                , null
                , null);
    }

    /**
     * Each row holds latitude, longitude and street name at indexes 0 to 2.
     */
    public Cursor getRoutePointCursor(long routeID) {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(
                TABLE_ROUTE_POINT
                , new String[] { COL_ROUTE_POINT_LATITUDE, COL_ROUTE_POINT_LONGITUDE, COL_ROUTE_POINT_STREET_NAME}
                , COL_ROUTE_POINT_ROUTE + "=?"
                , new String[] {Long.toString(routeID)}
                , null
                , null
                , COL_ROUTE_POINT_SEQNUM + " ASC"  // sorted
        );
    }



    //////////////////////////////////////////////////
    // Begin/Commit Transactions
    //////////////////////////////////////////////////
    public void startTransaction() {
        // Issued as raw SQL on the helper's database, so later calls through that database run
        // inside it until commitTransaction or rollbackTransaction; SQLite rejects a second BEGIN
        // while one is open.
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        db.execSQL("BEGIN TRANSACTION");
    }

    public void commitTransaction() {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        db.execSQL("COMMIT TRANSACTION");
    }

    /**
     * Undoes every change made since startTransaction.
     */
    public void rollbackTransaction() {
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        db.execSQL("ROLLBACK TRANSACTION");
    }



    //////////////////////////////////////////////////
    // Utility functions
    //////////////////////////////////////////////////
    protected MyDBOpenHelper getDbHelper() {
        return mDatabaseOpenHelper;
    }

    /**
     * An inner class, so work() can call the enclosing database's methods; subclasses put their
     * steps in work() and callers use run().
     */
    protected abstract class Transaction {
        public abstract void work();
        /**
         * Runs BEGIN, work() and COMMIT in that order; any Exception from work() or the commit
         * triggers ROLLBACK and a false return, so none of the work's changes are kept.
         */
        public boolean run() {
            try {
                startTransaction();
                work();
                commitTransaction();
                return true;
            } catch (Exception e) {
                rollbackTransaction();
                return false;
            }
        }
    }

    /**
     * Saves a Route as one Route row plus its points, replacing any earlier route between the same
     * two POIs.
     */
    protected class CreateRouteTransaction extends Transaction{
        protected Route mRoute;
        public CreateRouteTransaction(Route route) {
            super();
            mRoute = route;
        }

        public void work() {
            final long startID = mRoute.getOriginPointID();
            final long endID = mRoute.getDestinationPointID();

            // delete any routes between these two points
            deleteRoutes(startID, endID);

            // add to routes row
            final long routeID = insertRoute(startID, endID);

            // add starting point
            final Point pointStart = mRoute.getFirstSegment().getStart();
            // The first segment's start becomes point 0 with no street name, so a route with n
            // segments is stored as n + 1 points.
            insertRoutePoint( routeID, 0, pointStart.getLatitude(), pointStart.getLongitude(), null);

            // to route_points row
            for (int i=0; i<mRoute.getNumSegments(); i++) {
                final RouteSegment seg = mRoute.getSegment(i);
                final Point p = seg.getEnd();
                final String streetName = seg.getStreetName();
                // Segment i's end is stored with SeqNum i + 1 and that segment's street; with
                // three segments this writes SeqNum 1, 2 and 3 after start point 0.
                insertRoutePoint(routeID, i + 1, p.getLatitude(), p.getLongitude(), streetName);
            }
        }
    }

    /**
     * Removes a POI and every route that starts or ends at it in one transaction, so a failure
     * leaves both in place.
     */
    protected class DeletePoiTransaction extends Transaction{
        protected PointOfInterest mPOI;
        public DeletePoiTransaction(PointOfInterest poi) {
            super();
            mPOI = poi;
        }
        public void work() {
            final long poiID = mPOI.getID();

            // delete the POI
            deletePOI(poiID);

            // delete all the routes originating or ending here
            deleteRoutesForPOI(poiID);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////
    // Public information
    //////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private static final int DATABASE_VERSION  = 1;
    /**
     * Same string as COL_POI_ID and COL_ROUTE_ID.
     */
    public static final String COLUMN_ROWID = "_id";

}
