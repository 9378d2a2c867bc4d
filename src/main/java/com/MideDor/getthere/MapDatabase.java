/*
 * Provides read access to SQLite map files holding points, streets and the StreetPoint rows that
 * link them, with one instance at a time kept as the current database in a static field. The
 * static entry points open a file as the new current database, closing the old one, or attach
 * further files to it as schemas DB0, DB1 and so on. Lookups meant to span every map are built by
 * generateQuery: a plain query when nothing is attached, otherwise a UNION of one subquery per
 * attached schema plus MAIN. Fixed queries, counts, metadata and inserts use unqualified table
 * names, so they resolve to the main file.
 */
package com.MideDor.getthere;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each instance wraps one opened file plus the files attached to it; the static sMapDatabase
 * decides which instance the static helpers act on.
 */
public class MapDatabase {
    public static final String DEFAULT_DATABASE_NAME="MapDB";

    /**
     * warmUpDBcache starts a thread only while this is null and never clears it, so within this
     * class the warm-up runs at most once, whatever database is opened later.
     */
    static Thread sWarmCacheThread=null;

    private static final String TAG="GT";

    /**
     * Inner (non-static) holder built only by getMapMetadata; any of the three values is null when
     * the metadata table has no row for it.
     */
    public class MapMetadata {
        public static final String MAP_CREATION_DATE_FORMAT="yyyy-MM-dd";
        protected String mMapName;
        protected String mRegion;
        protected String mDateString;
        private MapMetadata(String mapName,String region,String dateString) {
            mMapName=mapName;
            mRegion=region;
            mDateString=dateString;
        }
        public String getMapName() {return mMapName;}
        public String getMapRegion() {return mRegion;}
        /**
         * Returns null both when no date row was stored and when the text does not parse with
         * MAP_CREATION_DATE_FORMAT.
         */
        public Date getMapDate() {
            if (mDateString==null) {
                return null;
            }
            // A new formatter per call keeps SimpleDateFormat instances from being shared across
            // threads; it uses the default locale and time zone, so the result is local midnight
            // of that day.
            SimpleDateFormat sdf=new SimpleDateFormat(MAP_CREATION_DATE_FORMAT);
            Date date=null;
            try {
                date=sdf.parse(mDateString);
                Log.d(TAG,"Parsing date for "+mMapName+": "+mDateString+"->"+date.getTime());
            } catch (ParseException e) {
                // date remains null;
            }
            return date;
        }
    }

    /*
     * Database metadata.
     */
    private static final String TABLE_METADATA="GT_METADATA";
    /**
     * Metadata is stored as name/value rows rather than columns; getMapMetadata keeps only the
     * three names below and skips any other name.
     */
    private static final String COL_METADATA_NAME="NAME";
    private static final String COL_METADATA_VALUE="VALUE";
    private static final String METADATA_NAME_MAPNAME="MAPNAME";
    private static final String METADATA_NAME_REGION="REGION";
    private static final String METADATA_NAME_DATE="DATE";
    /**
     * Unqualified table name, so only the main file's metadata is read even when other maps are
     * attached.
     */
    private static final String QUERY_METADATA=
            "SELECT "+COL_METADATA_NAME+","+COL_METADATA_VALUE+
            " FROM "+TABLE_METADATA
            ;
    /*
     * Database schema for the Point table.
     */
    private static final String TABLE_POINT="Point";
    private static final String COL_POINT_ID="PointID";
    private static final String COL_POINT_LATITUDE="Latitude";
    private static final String COL_POINT_LONGITUDE="Longitude";
    /**
     * Declared as a typeless column in each CREATE TABLE below; in SQLite a declared column with
     * this name takes the place of the built-in rowid alias.
     */
    public  static final String COLUMN_ROWID="_rowid_";
    private static final String[] QUERY_POINT_SELECT={
            COL_POINT_LATITUDE,
            COL_POINT_LONGITUDE
    };
    private static final String[] QUERY_POINT_TABLES={
            TABLE_POINT
    };
    /**
     * ?1 is the point ID, bound as text by getPoint.
     */
    private static final String QUERY_POINT_WHERE=
            COL_POINT_ID+"=?1";
    /*
     * Database schema for the StreetPoint table.
     */
    private static final String TABLE_STREETPOINT="StreetPoint";
    private static final String COL_STREETPOINT_POINT="StreetPoint_PointID";
    private static final String COL_STREETPOINT_STREET="StreetPoint_StreetID";
    /**
     * Position of a point along its street; QUERY_STREET_ENDPOINTS treats 0 as the first point and
     * the highest value as the last.
     */
    private static final String COL_STREETPOINT_SEQ_NUM="StreetPoint_SeqNum";
    private static final String[] QUERY_STREETSATPOINT_SELECT={
        COL_STREETPOINT_STREET,
        COL_STREETPOINT_SEQ_NUM
    };
    private static final String[] QUERY_STREETSATPOINT_TABLES = {
        TABLE_STREETPOINT,
    };
    /**
     * ?1 is the point ID; each matching row is one (street, sequence) pairing at that point.
     */
    private static final String QUERY_STREETSATPOINT_WHERE=
            COL_STREETPOINT_POINT+"=?1";
    /**
     * Matches no rows, so the test query reads nothing yet still fails to compile when the schema
     * has no Street table.
     */
    private static final String QUERY_TEST_WHERE="false";
    /*
     * Database schema for the Street table.
     */
    private static final String TABLE_STREET="Street";
    private static final String COL_STREET_ID="StreetID";
    private static final String COL_STREET_NAME="StreetName";
    /**
     * SQLite identifiers are case-insensitive, so these uppercase names match the StreetName
     * column and Street table.
     */
    private static final String[] QUERY_TEST_SELECTLIST={
        " STREETNAME",
    };
    private static final String[] QUERY_TEST_TABLES = {
        "STREET",
        };
    private static final String[] QUERY_STREETNAME_SELECT={
        COL_STREET_NAME,
    };
    private static final String[] QUERY_STREETNAME_TABLES = {
        TABLE_STREET,
    };
    private static final String QUERY_STREETNAME_WHERE=
            COL_STREET_ID+"=?1";
    /*
     * Query with 3 joined tables.
     */
    private static final String[] QUERY_STREETNAME_AND_2POINTS_SELECT={
        COL_STREET_ID,
    };
    /**
     * Each entry is "Table" or "Table Alias"; the query builders split on spaces and use the first
     * word as the table and the last as its alias, so the same StreetPoint table is joined twice
     * as SP1 and SP2.
     */
    private static final String[] QUERY_STREETNAME_AND_2POINTS_TABLES = {
        TABLE_STREET,
        TABLE_STREETPOINT+" SP1",
        TABLE_STREETPOINT+" SP2",
        };
    /**
     * ?1 is the street name, ?2 and ?3 the two point IDs; a street ID comes back only if both
     * points are linked to that same street.
     */
    private static final String QUERY_STREETNAME_AND_2POINTS_WHERE=
            COL_STREET_NAME+"=?1"+" AND "+
            "SP1."+COL_STREETPOINT_STREET+"="+COL_STREET_ID+" AND "+
            "SP1."+COL_STREETPOINT_POINT+"=?2"+" AND "+
            "SP2."+COL_STREETPOINT_STREET+"="+COL_STREET_ID+" AND "+
            "SP2."+COL_STREETPOINT_POINT+"=?3";
    /*
     * Query to find points on a street.
     */
    private static final String[] QUERY_POINTSONSTREET_OUTERSELECT={
            COL_STREETPOINT_POINT,
    };
    /**
     * The inner select carries the sequence number so the outer ORDER BY of the union can sort on
     * it, while the outer select list returns only the point ID.
     */
    private static final String[] QUERY_POINTSONSTREET_SELECT={
        COL_STREETPOINT_POINT,
        COL_STREETPOINT_SEQ_NUM,
    };
    private static final String[] QUERY_POINTSONSTREET_TABLES = {
            TABLE_STREETPOINT,
    };
    private static final String QUERY_POINTSONSTREET_WHERE=
            COL_STREETPOINT_STREET+"=?1";
    private static final String[] QUERY_POINTSONSTREET_ORDERBY={
            COL_STREETPOINT_SEQ_NUM+" ASC ",
    };
    //
    // Looking for nearby points in the database.
    //
    static final double NEAREST_POINT_DELTA_LATITUDE=0.00005;
    /**
     * Half-width of the search box in degrees; 0.00005 degrees of latitude is about 5.6 m, and a
     * degree of longitude shrinks with the cosine of the latitude, so the box narrows in metres
     * away from the equator.
     */
    static final double NEAREST_POINT_DELTA_LONGITUDE=0.00005;
    /**
     * getMapPoint reads columns by position: 0 is the ID, 1 latitude, 2 longitude.
     */
    private static final String[] QUERY_NEARBY_SELECT={
            COL_POINT_ID,
            COL_POINT_LATITUDE,
            COL_POINT_LONGITUDE,
            COLUMN_ROWID,
    };
    private static final String[] QUERY_NEARBY_TABLES={
            TABLE_POINT,
    };
    /**
     * ?1..?4 are min latitude, max latitude, min longitude, max longitude; the bounds are bound as
     * text, and SQLite's REAL column affinity makes the comparison numeric.
     */
    private static final String QUERY_NEARBY_WHERE=
            "Latitude>= ?1 AND "+
            "Latitude<= ?2 AND "+
            "Longitude>= ?3 AND "+
            "Longitude<= ?4";
    /**
     * (?1+?2) is twice the box centre latitude, so each abs term is twice the offset from the
     * centre and the sum is a doubled Manhattan distance in degrees. Example: box 10.0..10.2 gives
     * 20.2; a point at 10.05 gives |20.2-20.1| = 0.1, twice its 0.05 offset.
     */
    private static final String[] QUERY_NEARBY_ORDERBY={
            // order by distance from the center of the box
            "abs( ?1 + ?2 "+
            " - 2 * "+COL_POINT_LATITUDE+") "+
            "+ abs( ?3 + ?4 "+
            " -2 * "+COL_POINT_LONGITUDE+") ASC ",
    };
    /*
     * Summarized static queries.
     */
    private static final String QUERY_FIND_STREET_FROM_NAME_AND_POINT=
            "SELECT "+COL_STREETPOINT_STREET+
                    " FROM "+TABLE_STREETPOINT+","+TABLE_STREET+
                    " WHERE "+COL_STREETPOINT_STREET+'='+COL_STREET_ID+
                    " AND "+COL_STREET_NAME+"= ?1"+
                    " AND "+COL_STREETPOINT_POINT+" =?2";
    /**
     * Same join as the generated two-point query, but with fixed unqualified names, so SQLite
     * looks in the main schema first, where the tables exist.
     */
    private static final String QUERY_FIND_STREET_FROM_NAME_AND_POINTS=
            "SELECT "+COL_STREET_ID+
                    " FROM "+TABLE_STREETPOINT+" SP1 ,"+TABLE_STREETPOINT+" SP2 ,"+TABLE_STREET+
                    " WHERE "+COL_STREET_NAME+"= ?1"+
                    " AND SP1."+COL_STREETPOINT_STREET+"="+COL_STREET_ID+
                    " AND SP1."+COL_STREETPOINT_POINT+" =?2"+
                    " AND SP2."+COL_STREETPOINT_STREET+"="+COL_STREET_ID+
                    " AND SP2."+COL_STREETPOINT_POINT+" =?3";
    /**
     * COUNT over the key column; with no rows the single result row holds 0.
     */
    private static final String QUERY_NUM_POINT=
            "SELECT COUNT("+COL_POINT_ID+")"+
                    " FROM "+TABLE_POINT;
    private static final String QUERY_NUM_STREET=
            "SELECT COUNT("+COL_STREET_ID+")"+
                    " FROM "+TABLE_STREET;
    private static final String QUERY_NUM_STREETPOINT=
            "SELECT COUNT(*)"+
                    " FROM "+TABLE_STREETPOINT;
    /**
     * ?1 is the street ID and is used twice, once for the street's own rows and once inside the
     * MAX subquery; a street whose only row has sequence 0 returns one row.
     */
    private static final String QUERY_STREET_ENDPOINTS=
            "SELECT "+
                    TABLE_POINT+"."+COL_POINT_LATITUDE+","+
                    TABLE_POINT+"."+COL_POINT_LONGITUDE+
                    " FROM "+TABLE_POINT+","+TABLE_STREETPOINT+
                    " WHERE "+TABLE_POINT+"."+COL_POINT_ID+" = "+TABLE_STREETPOINT+"."+COL_STREETPOINT_POINT+
                    " AND "+TABLE_STREETPOINT+"."+COL_STREETPOINT_STREET+"= ?1"+
                    " AND ("+TABLE_STREETPOINT+"."+COL_STREETPOINT_SEQ_NUM+"=0 OR "+TABLE_STREETPOINT+"."+COL_STREETPOINT_SEQ_NUM+
                    "=(SELECT MAX("+COL_STREETPOINT_SEQ_NUM+") FROM "+TABLE_STREETPOINT+" WHERE "+
                    COL_STREETPOINT_STREET+"=?1))"
                    ;

    /**
     * PointID INTEGER PRIMARY KEY makes the point ID the table's integer key.
     */
    private static final String CREATE_POINT_TABLE=
            "CREATE TABLE "+" IF NOT EXISTS "+TABLE_POINT+"("+
                    COL_POINT_ID+" INTEGER PRIMARY KEY "+","+
                    COL_POINT_LATITUDE+" REAL"+","+
                    COL_POINT_LONGITUDE+" REAL"+","+
                    COLUMN_ROWID+
                    ")";
    private static final String INDEX_POINT_LAT="INDEX_POINT_LAT";
    private static final String CREATE_POINT_LAT_INDEX=
            "CREATE INDEX IF NOT EXISTS "+ INDEX_POINT_LAT +
            " ON "+ TABLE_POINT+"("+COL_POINT_ID+")";
    private static final String CREATE_STREET_TABLE=
            "CREATE TABLE IF NOT EXISTS "+TABLE_STREET+"("+
                    COL_STREET_ID+" INTEGER PRIMARY KEY "+","+
                    COL_STREET_NAME+" TEXT"+","+
                    COLUMN_ROWID+
                    ")";
    /**
     * No primary key, so the same point/street/sequence triple can be stored more than once.
     */
    private static final String CREATE_STREETPOINT_TABLE=
            "CREATE TABLE IF NOT EXISTS "+TABLE_STREETPOINT+"("+
                    COL_STREETPOINT_POINT+" INTEGER"+","+
                    COL_STREETPOINT_STREET+" INTEGER"+","+
                    COL_STREETPOINT_SEQ_NUM+" INTEGER"+","+
                    COLUMN_ROWID+
                    ")";
    private static final String INDEX_STREETPOINT_POINT="INDEX_SP_POINT";
    private static final String INDEX_STREETPOINT_STREET="INDEX_SP_STREET";
    /**
     * These two indexes serve the lookups by point (streets at a point) and by street (points on a
     * street).
     */
    private static final String CREATE_SP_POINT_INDEX=
            "CREATE INDEX IF NOT EXISTS "+ INDEX_STREETPOINT_POINT+
            " ON "+ TABLE_STREETPOINT+"("+ COL_STREETPOINT_POINT+")";
    private static final String CREATE_SP_STREET_INDEX=
            "CREATE INDEX IF NOT EXISTS "+ INDEX_STREETPOINT_STREET+
                    " ON "+ TABLE_STREETPOINT+"("+ COL_STREETPOINT_STREET+")";

    /**
     * Maintains the DB used by all other code.
     * There is only 1 DB used at any one time.
     */
    private static MapDatabase sMapDatabase=null;

    /**
     * Maintains the list of attached DB pathnames.
     */
    protected List<String> mOtherAttachedDBs=new ArrayList<>();

    /**
     * This instance's database.
     */
    protected MyDBOpenHelper mDatabaseOpenHelper;
    /**
     * File name without its folder, taken from the pathname in the constructor;
     * checkIfMapDatabaseUpdated compares a bare filename against it.
     */
    protected String mDatabaseName;
    protected String mDatabasePathname;



    /**
     * Database version.
     */
    private static final int DATABASE_VERSION=1;

    private static final String ATTACH_1="ATTACH DATABASE ";
    /**
     * Also reused by the query builders to write "table AS alias".
     */
    private static final String ATTACH_2=" AS ";

    /**
     * Treats a null list as empty.
     */
    public int numOtherAttachedDBs() {
        return mOtherAttachedDBs==null?0:mOtherAttachedDBs.size();
    }
    public boolean anyOtherAttachedDBs() {
        return numOtherAttachedDBs()!=0;
    }
    /**
     * List order is schema order: attachToDB names a new schema from the count before the add, so
     * the n-th stored pathname is schema "DB" followed by n-1.
     */
    public void addOtherAttachedDB(String pathname) {
        if (mOtherAttachedDBs==null) {
            mOtherAttachedDBs=new ArrayList<>();
        }
        mOtherAttachedDBs.add(pathname);
    }
    /**
     * Linear scan using equals on the argument, so a null pathname throws NullPointerException
     * rather than returning false.
     */
    public boolean dbAlreadyAttached(String pathname) {
        if (mOtherAttachedDBs==null) {
            return false;
        }
        for (String thisPathname : mOtherAttachedDBs) {
            if (pathname.equals(thisPathname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The main file's pathname comes first, then each attached pathname in attach order; the array
     * length is the attached count plus one.
     */
    public String[] getAllMapPathnames() {
        String[] result=new String[numOtherAttachedDBs()+1];
        int c=0;
        result[c++]=getDatabasePathname();
        for (String thisPathname : getOtherAttachedDBs()) {
            result[c++]=thisPathname;
        }
        return result;
    }

    /**
     * Close current DB before opening new one.
     */
    private static void setCurrentDB(MapDatabase mapDatabase) {
        // Any current database is closed before the field is replaced; passing null therefore
        // closes and clears the current one.
        MapDatabase cdb=getCurrentDB();
        if (cdb!=null) {
            cdb.close();
        }
        sMapDatabase=mapDatabase;
    }

    /**
     * The pathname is only used when no database is current; otherwise the existing one is
     * returned unchanged. A failed open leaves nothing current and returns null.
     */
    public static MapDatabase getMapDatabase(String databasePathname) {
        try {
            if (getCurrentDB()==null) {
                if (databasePathname != null && !databasePathname.equals("")) {
                    setCurrentDB(new MapDatabase(databasePathname));
                }
            }
            return getCurrentDB();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the bare filename is compared, so a same-named file in a different folder also closes
     * the current database; attached files are not checked.
     */
    public static void checkIfMapDatabaseUpdated(String filename,String pathname) {
        if (getCurrentDB()==null) {
            return;
        }
        if (!getCurrentDB().getDatabaseName().equals(filename)) {
            return;
        }
        // same map database was modified -> need to close database
        getCurrentDB().close();
        setCurrentDB(null);
    }

    /**
     * Looks for the given file in the app folders and uses the first one found.
     */
    public static boolean useDatabaseFilename(Context context, String filename,boolean addOtherDB) {
        // Folders are tried in the order Util.getAppFolders returns them and the first existing
        // file wins; if none exists, the current database is left untouched and false is returned.
        File dir[]=getDBdirectories(context);
        for (File d:dir) {
            File definiteFile=new File(d,filename);
            if (definiteFile.exists()) {
                return useDatabasePath(definiteFile.getAbsolutePath(),addOtherDB);
            }
        }
        return false;
    }


    /**
     * Opens the given database, or attaches it to the current one if requested.
     * Returns false if the database could not be opened.
     */
    public static boolean useDatabasePath(String databasePathname,boolean addOtherDB) {
        // A new file opens normally when attaching was not asked for or nothing is open yet;
        // otherwise it is attached to the current instance as the next DBn schema.
        MapDatabase cdb=getCurrentDB();
        if (!addOtherDB || cdb==null) {
            // open normally
            try {
                // throws exception
                setCurrentDB(new MapDatabase(databasePathname));
                return true;
            } catch (SQLiteException e) {
                Log.e(TAG,"Error opening map database:"+e);
                setCurrentDB(null);
                return false;
            }
        } else {
            try {
                // already some database open -> attach to current
                cdb.attachToDB(databasePathname);
                return true;
            } catch (SQLiteException e) {
                Log.e(TAG,"Error opening map database:"+e);
                return false;
            }
        }
    }

    /**
     * Reports only that an instance is current, not whether its SQLite connection is still open.
     */
    public static boolean isOpen() {
        return getCurrentDB()!=null;
    }
    /**
     * Open database in constructor.
     */
    public MapDatabase(String databasePathname) {
        // Name and pathname are set first; the helper then opens the file and throws
        // SQLiteException if it cannot.
        setDatabasePathname(databasePathname);
        setDatabaseName(Util.stripOffFolderFromPath(databasePathname));
        mDatabaseOpenHelper = new MyDBOpenHelper(databasePathname);
    }
    /**
     * Does nothing when nothing is current; otherwise it closes the database and clears the static
     * field.
     */
    public static void closeIfOpen() {
        if (getCurrentDB()==null) {
            return;
        }
        getCurrentDB().close();
        setCurrentDB(null);
    }
    /*
     * Close this database.
     */
    public void close() {
        // Closes the one SQLite connection, which also drops its attached schemas; the helper and
        // the list of attached pathnames are kept, so the instance should not be queried
        // afterwards.
        MyDBOpenHelper m = getDbHelper();
        if (m==null) {
            return;
        }
        SQLiteDatabase db = m.getReadableDatabase();
        if (db==null) {
            return;
        }
        db.close();
    }
    /**
     * Throws SQLiteException either from the ATTACH itself, when nothing gets attached, or from
     * the schema test, after which the schema is detached again.
     */
    public void attachToDB(String pathname) throws SQLiteException {
        Cursor c = null;
        try {
            // The count before adding gives the name, e.g. DB0 for the first attached file and DB1
            // for the second, matching the "DB"+i names used by generateQueryMultipleSchemas.
            String schemaName = "DB" + numOtherAttachedDBs();
            // Doubling each single quote keeps a pathname containing ' valid inside the SQL string
            // literal.
            String sql = ATTACH_1 + "'" + pathname.replace("'", "''") + "'" + ATTACH_2 + schemaName;
            getDbHelper().getReadableDatabase().execSQL(sql);
            try {
                // Builds "SELECT STREETNAME FROM DBn.STREET AS STREET WHERE false", which fails
                // for a file without a Street table.
                c = getTestQueryCursor(schemaName);
                // next command will throw an error if attach to DB failed
                c.getCount();
            } catch (SQLiteException e) {
                // A file without that table is detached again, so the next map can take its name.
                getDbHelper().getReadableDatabase().execSQL("DETACH DATABASE " + schemaName);
                throw e;
            }
            // The pathname is recorded only after the test passes, so list positions and schema
            // names stay in step.
            addOtherAttachedDB(pathname);
        } finally {
            // The test cursor is closed on success and on failure.
            if (c!=null) {
                c.close();
            }
        }
    }

    /*
    Returns the folders where map databases may be found.
    */
    public static File[] getDBdirectories(Context context) {
        return Util.getAppFolders(context);
    }

    /**
     * Start a thread that reads database primary cache with all relevant
     * points.
     */
    public void warmUpDBcache() {
        if (sWarmCacheThread!=null) {
            // already running or did run
            return;
        }
        // The thread uses the instance that started it and ends early when no recent location is
        // known.
        sWarmCacheThread=new Thread() {
            public void run() {
                Location location=Util.getRecentLocation();
                if (location==null)
                    return;
                Cursor c=null;
                try {
                    double lat=location.getLatitude();
                    double lon=location.getLongitude();
                    // A box of 0.005 degrees each way, about 0.55 km in latitude, far wider than
                    // the nearest-point box; getCount makes SQLite run the whole query, reading
                    // the matching pages into its cache.
                    c=getNearbyPointsCursor(lat-0.005,
                            lat+0.005,
                            lon-0.005,
                            lon+0.005
                    );
                    c.getCount();
                } catch (Exception e) {
                    // ignored
                } finally {
                    if (c!=null)
                        c.close();
                }
            }
        };
        sWarmCacheThread.start();
    }

    /*
     * Data insert methods.
     */
    public void insertPoint(long id,double lat,double lon) {
        // Inserts go to the main schema's table; SQLiteDatabase.insert returns -1 instead of
        // throwing on a constraint failure such as a duplicate PointID, and that value is not
        // passed back.
        SQLiteDatabase db=getDbHelper().getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put(COL_POINT_ID,id);
        cv.put(COL_POINT_LATITUDE,lat);
        cv.put(COL_POINT_LONGITUDE,lon);
        db.insert(TABLE_POINT,null,cv);
    }
    public void insertStreet(long id,String name) {
        SQLiteDatabase db=getDbHelper().getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put(COL_STREET_ID,id);
        cv.put(COL_STREET_NAME,name);
        db.insert(TABLE_STREET,null,cv);
    }
    public void insertStreetPoint(long pointID,long streetID,int seqNum) {
        SQLiteDatabase db=getDbHelper().getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put(COL_STREETPOINT_POINT,pointID);
        cv.put(COL_STREETPOINT_STREET,streetID);
        cv.put(COL_STREETPOINT_SEQ_NUM,seqNum);
        db.insert(TABLE_STREETPOINT,null,cv);
    }
    public void deleteAllPoints() {
        // A null WHERE clause deletes every row of the main schema's table; attached maps are not
        // touched.
        getDbHelper().getWritableDatabase().delete(TABLE_POINT,null,null);
    }
    public void deleteAllStreetPoints() {
        getDbHelper().getWritableDatabase().delete(TABLE_STREETPOINT,null,null);
    }
    public void deleteAllStreets() {
        getDbHelper().getWritableDatabase().delete(TABLE_STREET,null,null);
    }
    /*
     * Row counts.
     */
    public int getNumPoint() {
        // COUNT always yields exactly one row, so moveToFirst succeeds and column 0 holds the
        // total, 0 for an empty table.
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(QUERY_NUM_POINT,new String[] {});
        c.moveToFirst();
        int result=c.getInt(0);
        c.close();
        return result;
    }
    public int getNumStreet() {
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(QUERY_NUM_STREET,new String[] {});
        c.moveToFirst();
        int result=c.getInt(0);
        c.close();
        return result;
    }
    public int getNumStreetPoint() {
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(QUERY_NUM_STREETPOINT,new String[] {});
        c.moveToFirst();
        int result=c.getInt(0);
        c.close();
        return result;
    }
    /**
     * Get useful information about the currently open Map Database.
     */
    public MapMetadata getMapMetadata() {
        // Reads the main schema only; if several rows share a name, the last one read wins.
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor c=null;
        String mapName=null;
        String region=null;
        String dateString=null;
        MapMetadata metadata=null;
        try {
            c=db.rawQuery(QUERY_METADATA,new String[] {});
            if (c.moveToFirst()) {
                do {
                    String name=c.getString(0);
                    String value=c.getString(1);
                    // A null name makes the switch throw; the catch below turns this, or a missing
                    // GT_METADATA table, into a null result.
                    switch (name) {
                        case METADATA_NAME_MAPNAME:
                            mapName=value;
                            break;
                        case METADATA_NAME_REGION:
                            region=value;
                            break;
                        case METADATA_NAME_DATE:
                            dateString=value;
                            break;
                    }
                } while (c.moveToNext());
            }
            // An existing but empty metadata table still yields an object, with all three fields
            // null.
            metadata = new MapMetadata(mapName,region,dateString);
        } catch (Exception e) {
            Log.e(TAG,"Could not read map metadata"+e);
        }
        if (c!=null)
            c.close();

        return metadata;
    }
    /*
     * Generate query String. If we have just 1 schema, use just the 1 schema.
     * Otherwise generate commands for each schema, and combine the results via UNION.
     */
    public String generateQuery(String outerSelectList[],String selectList[],String tables[],String where,String orderBy[]) {
        // With no attached files a plain query is enough; otherwise every schema must be queried
        // and the results merged.
        if (numOtherAttachedDBs()==0) {
            return generateQuery1schema(outerSelectList,selectList, tables, where,orderBy);
        } else {
            return generateQueryMultipleSchemas(outerSelectList,selectList,tables,where,orderBy);
        }
    }
    /*
     * Generate a query over the main schema and all attached schemas, combined via UNION.
     */
    public String generateQueryMultipleSchemas(String[] outerSelectList, String[] selectList, String[] tables, String where, String orderBy[]) {
        // Example with one attached file for the nearby lookup: SELECT
        // PointID,Latitude,Longitude,_rowid_ FROM (SELECT ... FROM DB0.Point AS Point WHERE ...
        // UNION SELECT ... FROM MAIN.Point AS Point WHERE ...) ORDER BY abs(...). Numbered
        // parameters such as ?1 appear in every subquery but are bound once.
        StringBuilder sb=new StringBuilder();
        sb.append("SELECT ");
        // A null outer list repeats the inner columns; the outer names must be columns produced by
        // the subqueries.
        if (outerSelectList==null) {
            outerSelectList=selectList;
        }
        int i,n;
        for (i=0, n=outerSelectList.length; i<n; i++) {
            sb.append(outerSelectList[i]);
            sb.append((i+1==n)?' ':',');
        }
        sb.append(" FROM (");

        int schemaIndex=0;
        int numSchema=numOtherAttachedDBs();
        // Runs numSchema+1 times: DB0 up to DB(n-1), then MAIN last, with UNION between each.
        while (schemaIndex<=numSchema) {
            String schemaName = schemaIndex<numSchema?"DB"+schemaIndex:"MAIN";
            String subquery = generateSubquery(schemaName,selectList,tables,where,orderBy);
            sb.append(subquery);
            if (schemaIndex<numSchema) {
                // UNION rather than UNION ALL drops identical rows, so a row present in two map
                // files appears once.
                sb.append(" UNION ");
            }
            schemaIndex++;
        }
        sb.append(")");
        // Sorting is applied once to the combined rows; the subqueries get the order list but do
        // not use it.
        if (orderBy!=null && orderBy.length>0) {
            sb.append(" ORDER BY ");
            int j, m;
            for (j = 0, m = orderBy.length; j < m; j++) {
                sb.append(orderBy[j]);
                if (j + 1 < m) {
                    sb.append(',');
                }
            }
        }
        return sb.toString();
    }
    /**
     * whichTable is a schema name prefixed to every table; e.g. "StreetPoint SP1" becomes
     * DB0.StreetPoint AS SP1 and "Street" becomes DB0.Street AS Street, since a lone word is both
     * name and alias.
     */
    public String generateSubquery(String whichTable, String[] selectList, String[] tables, String where, String orderBy[]) {
        StringBuilder sb=new StringBuilder();
        sb.append("SELECT ");
        int i,n;
        for (i=0, n=selectList.length; i<n; i++) {
            sb.append(selectList[i]);
            sb.append((i+1==n)?' ':',');
        }
        sb.append(" FROM ");
        for (i=0, n=tables.length; i<n; i++) {
            // Split on single spaces, so an entry with two spaces between name and alias yields an
            // empty middle word but still takes the first and last words.
            String[] stables=tables[i].split(" ");
            String tableName=stables[0];
            String tableAlias=stables[stables.length-1];
            sb.append(whichTable);
            sb.append('.');
            sb.append(tableName);
            sb.append(ATTACH_2);
            sb.append(tableAlias);
            sb.append((i+1==n)?' ':',');
        }
        if (where!=null && where.length()>0) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        return sb.toString();
    }

    /**
     * Same aliasing without a schema prefix, so SQLite resolves each table by its normal lookup,
     * starting with main.
     */
    public String generateQuery1schema(String outerSelectList[],String selectList[],String tables[],String where,String orderBy[]) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        if (outerSelectList==null) {
            outerSelectList=selectList;
        }
        int i, n;
        for (i = 0, n = outerSelectList.length; i < n; i++) {
            sb.append(outerSelectList[i]);
            sb.append((i + 1 == n) ? ' ' : ',');
        }
        sb.append(" FROM ");
        for (i = 0, n = tables.length; i < n; i++) {
            String[] stables = tables[i].split(" ");
            String tableName = stables[0];
            String tableAlias = stables[stables.length - 1];
            sb.append(tableName);
            sb.append(ATTACH_2);
            sb.append(tableAlias);
            sb.append((i + 1 == n) ? ' ' : ',');
        }
        if (where != null && where.length()>0) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        if (orderBy != null && orderBy.length>0) {
            sb.append(" ORDER BY ");
            int j, m;
            for (j = 0, m = orderBy.length; j < m; j++) {
                sb.append(orderBy[j]);
                if (j + 1 < m) {
                    sb.append(',');
                }
            }
        }
        return sb.toString();
    }
    /**
     * Throws SQLiteException if the named schema has no Street table; otherwise the cursor has no
     * rows and must be closed by the caller.
     */
    public Cursor getTestQueryCursor(String whichTable) {
        return getDbHelper().getReadableDatabase().
                rawQuery(generateSubquery(whichTable,QUERY_TEST_SELECTLIST,QUERY_TEST_TABLES,QUERY_TEST_WHERE,null),
                        new String[]{});
    }
    /**
     * Fixed query against the main schema; the caller owns and must close the cursor.
     */
    public Cursor getFindStreetFromStreetNameAndPointCursor(String streetName,long pointID) {
        return getDbHelper().getReadableDatabase().rawQuery(QUERY_FIND_STREET_FROM_NAME_AND_POINT,
                new String[]{streetName,Long.toString(pointID)});
    }
    public Cursor getFindStreetFromStreetNameAndPointsCursor(String streetName,long pointID1,long pointID2) {
        return getDbHelper().getReadableDatabase().rawQuery(QUERY_FIND_STREET_FROM_NAME_AND_POINTS,
                new String[]{streetName,Long.toString(pointID1),Long.toString(pointID2)});
    }
    /*
     * Returns a cursor containing points near the given coordinates.
     * Caller should call cursor.close() when finished.
     */
    public Cursor getNearbyPointsCursor(double minlat,double maxlat,double minlon,double maxlon) {
        // Bounds bind to ?1..?4 in the order min lat, max lat, min lon, max lon; rows come back
        // nearest the box centre first.
        return getDbHelper().getReadableDatabase().rawQuery(generateQuery(null,QUERY_NEARBY_SELECT,
                QUERY_NEARBY_TABLES,QUERY_NEARBY_WHERE,QUERY_NEARBY_ORDERBY),
                new String[]{Double.toString(minlat),Double.toString(maxlat),
                        Double.toString(minlon),Double.toString(maxlon)});
    }
    /*
     * Returns the ID of the street with the given name that passes through both points, or 0.
     */
    public long getStreetIdFromStreetNameAndPoints(String streetName,Point point1,Point point2) {
        // Returns the first matching row's ID, or 0 when nothing matches; with several maps the
        // union carries no ORDER BY, so which match comes first is not fixed by the query.
        Cursor c=null;
        long streetID=0;
        try {
            // A null point throws here, before any cursor exists, so the finally block has nothing
            // to close.
            long pointID1=point1.getPointID();
            long pointID2=point2.getPointID();
            c=getDbHelper().getReadableDatabase().rawQuery(generateQuery(null,QUERY_STREETNAME_AND_2POINTS_SELECT,QUERY_STREETNAME_AND_2POINTS_TABLES,QUERY_STREETNAME_AND_2POINTS_WHERE,null),
                    new String[]{streetName,Long.toString(pointID1),Long.toString(pointID2)});
            if (c.moveToFirst()) {
                streetID = c.getLong(0);
            }
        } finally {
            if (c!=null)
                c.close();
        }
        return streetID;
    }
    /*
     * Returns the ID of the street with the given name that passes through the point, or 0.
     */
    public long getStreetIdFromStreetNameAndPoint(String streetName,Point point) {
        Cursor c=null;
        long streetID=0;
        try {
            long pointID=point.getPointID();
            // Uses the fixed query, so only streets in the main schema are found.
            c=getDbHelper().getReadableDatabase().rawQuery(QUERY_FIND_STREET_FROM_NAME_AND_POINT,new String[]{streetName,Long.toString(pointID)});
            if (c.moveToFirst()) {
                streetID = c.getLong(0);
            }
        } finally {
            if (c!=null)
                c.close();
        }
        return streetID;
    }
    /*
     * Returns the streetIDs which pass through the given point.
     */
    public long[] getStreetIDsAtPoint(Point point) {
        return getStreetIDsAtPointID(point.getPointID());
    }
    /*
     * Returns the streetIDs which pass through the point with the given pointID.
     */
    public long[] getStreetIDsAtPointID(long pointID) {
        // The array is sized from getCount and filled from column 0, the street ID; a street
        // passing the point at two sequence numbers appears twice.
        final String query=generateQuery(null,QUERY_STREETSATPOINT_SELECT,QUERY_STREETSATPOINT_TABLES,QUERY_STREETSATPOINT_WHERE,null);
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(query,new String[]{Long.toString(pointID)});
        long[] results=new long[c.getCount()];
        if (c.moveToFirst()) {
            int i = 0;
            do {
                results[i]=c.getLong(0);
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return results;
    }
    /*
     * Returns the number of different streets that intersect the given point.
     */
    public int getNumStreetsAtPoint(Point point) {
        long pointID=point.getPointID();
        // Counts rows, not distinct street IDs: a street linked to the point at sequence numbers 3
        // and 9 counts as 2.
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(generateQuery(null,QUERY_STREETSATPOINT_SELECT,QUERY_STREETSATPOINT_TABLES,QUERY_STREETSATPOINT_WHERE,null),new String[]{Long.toString(pointID)});
        int result=c.getCount();
        c.close();
        return result;
    }
    /*
    Returns the given street's name.
     */
    public String getStreetName(long streetID) {
        // Returns the first row's name, or null when no row matches.
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(generateQuery(null,QUERY_STREETNAME_SELECT,QUERY_STREETNAME_TABLES,QUERY_STREETNAME_WHERE,null),new String[]{Long.toString(streetID)});
        if (c.moveToFirst()) {
            String result=c.getString(0);
            c.close();
            return result;
        }
        c.close();
        return null; // no such streetID
    }
    /*
     * Returns the point IDs on the given street in order of increasing sequence number.
     */
    public long[] getPointsOnStreet(long streetID) {
        // Point IDs come back in ascending sequence order, across the union of all schemas when
        // files are attached.
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(generateQuery(QUERY_POINTSONSTREET_OUTERSELECT,QUERY_POINTSONSTREET_SELECT,
                        QUERY_POINTSONSTREET_TABLES,QUERY_POINTSONSTREET_WHERE,QUERY_POINTSONSTREET_ORDERBY),
                new String[]{Long.toString(streetID)});
        long[] results=new long[c.getCount()];
        if (c.moveToFirst()) {
            int i = 0;
            do {
                results[i]=c.getLong(0);
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return results;
    }
    /**
     * Gives the straight-line distance in metres between the first and last points by sequence
     * number, not the length along the street; fewer than two points gives 0. Example: sequences
     * 0, 1, 2 measure from point 0 to point 2 only.
     */
    public double getStreetLength (long streetID) {
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(generateQuery(QUERY_POINTSONSTREET_OUTERSELECT,QUERY_POINTSONSTREET_SELECT,
                        QUERY_POINTSONSTREET_TABLES,QUERY_POINTSONSTREET_WHERE,QUERY_POINTSONSTREET_ORDERBY),
                new String[]{Long.toString(streetID)});
        if (c.getCount()<2) {
            c.close();
            return 0;
        }
        c.moveToFirst();
        long pointID1=c.getLong(0);
        c.moveToLast();
        long pointID2=c.getLong(0);
        c.close();
        Point p1=getPoint(pointID1);
        Point p2=getPoint(pointID2);
        double lat1=p1.getLatitude();
        double lon1=p1.getLongitude();
        double lat2=p2.getLatitude();
        double lon2=p2.getLongitude();
        float[] results=new float[1];
        // Location.distanceBetween writes the distance in metres on the WGS84 ellipsoid into
        // results[0].
        Location.distanceBetween(lat1,lon1,lat2,lon2,results);
        return results[0];
    }
    public Point getPoint(long pointID) {
        // ?1 is the point ID; reads the first matching row and returns null when there is none.
        Cursor c=getDbHelper().getReadableDatabase().rawQuery(generateQuery(null,QUERY_POINT_SELECT,QUERY_POINT_TABLES,QUERY_POINT_WHERE,null),new String[]{Long.toString(pointID)});
        if (c.moveToFirst()) {
            double lat=c.getDouble(0);
            double lon=c.getDouble(1);
            c.close();
            return new Point(pointID,lat,lon);
        }
        c.close();
        return null; //no such pointID;
    }
    /**
     * Snaps a position to a stored point: the first row of the nearby query is the one closest to
     * the box centre, or null when none lies within the box.
     */
    public Point getMapPoint(Point candidatePoint) {
        double candidateLatitude=candidatePoint.getLatitude();
        double candidateLongitude=candidatePoint.getLongitude();
        // use a crude box around the point
        Cursor c = getNearbyPointsCursor(candidateLatitude - NEAREST_POINT_DELTA_LATITUDE,
                candidateLatitude + NEAREST_POINT_DELTA_LATITUDE,
                candidateLongitude - NEAREST_POINT_DELTA_LONGITUDE,
                candidateLongitude + NEAREST_POINT_DELTA_LONGITUDE);
        // getCount runs the query, so an empty box is detected before any row is read.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        long mapPointID = c.getLong(0);
        double mapLatitude = c.getDouble(1);
        double mapLongitude = c.getDouble(2);
        Point mapPoint = new Point(mapPointID, mapLatitude, mapLongitude);
        c.close();
        return mapPoint;
    }




    /**************************************************************
     * Getters and setters, etc.
     **************************************************************/
    private static MapDatabase getCurrentDB() {
        return sMapDatabase;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }
    public String getDatabasePathname() {
        return mDatabasePathname;
    }
    protected MyDBOpenHelper getDbHelper() {
        return mDatabaseOpenHelper;
    }
    public List<String> getOtherAttachedDBs() { return mOtherAttachedDBs; }
    public void setDatabaseName(String databaseName) {
        this.mDatabaseName=databaseName;
    }
    public void setDatabasePathname(String databasePathname) {
        this.mDatabasePathname=databasePathname;
    }






    /*
     * The following classes are used for database access services.
     */
    private static class MyDBOpenHelper {
        /**
         * Opened with OPEN_READONLY in the constructor; both getters below return this same
         * handle, and openDatabase throws SQLiteException when the file cannot be opened.
         */
        protected SQLiteDatabase mDatabase;
        public MyDBOpenHelper(String databasePathname) {
            mDatabase=SQLiteDatabase.openDatabase(databasePathname,
                    null,
                    SQLiteDatabase.OPEN_READONLY);
        }
        public SQLiteDatabase getReadableDatabase() {
            return mDatabase;
        }
        public SQLiteDatabase getWritableDatabase() {
            return mDatabase;
        }
    }


}
