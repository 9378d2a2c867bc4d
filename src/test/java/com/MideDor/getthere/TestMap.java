package com.MideDor.getthere;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Builds a small street map, an SQLite .mapdb with the tables MapDatabase reads, in the app's
 * external files folder where the app looks for maps. Streets meet where they share a point.
 */
public class TestMap {

	private final SQLiteDatabase db;
	public final File file;

	public TestMap(Context context, String fileName) {
		file = new File(context.getExternalFilesDir(null), fileName);
		file.delete();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE Point(PointID INTEGER PRIMARY KEY, Latitude REAL, Longitude REAL)");
		db.execSQL("CREATE TABLE Street(StreetID INTEGER PRIMARY KEY, StreetName TEXT)");
		db.execSQL("CREATE TABLE StreetPoint(StreetPoint_PointID INTEGER, StreetPoint_StreetID INTEGER, StreetPoint_SeqNum INTEGER)");
		db.execSQL("CREATE TABLE GT_METADATA(NAME TEXT, VALUE TEXT)");
	}

	public TestMap point(long id, double latitude, double longitude) {
		ContentValues v = new ContentValues();
		v.put("PointID", id);
		v.put("Latitude", latitude);
		v.put("Longitude", longitude);
		db.insertOrThrow("Point", null, v);
		return this;
	}

	/** A street through the given points, in order. */
	public TestMap street(long id, String name, long... pointIds) {
		ContentValues v = new ContentValues();
		v.put("StreetID", id);
		v.put("StreetName", name);
		db.insertOrThrow("Street", null, v);
		for (int i = 0; i < pointIds.length; i++) {
			v = new ContentValues();
			v.put("StreetPoint_PointID", pointIds[i]);
			v.put("StreetPoint_StreetID", id);
			v.put("StreetPoint_SeqNum", i);
			db.insertOrThrow("StreetPoint", null, v);
		}
		return this;
	}

	public TestMap metadata(String name, String value) {
		ContentValues v = new ContentValues();
		v.put("NAME", name);
		v.put("VALUE", value);
		db.insertOrThrow("GT_METADATA", null, v);
		return this;
	}

	public File save() {
		db.close();
		return file;
	}
}
