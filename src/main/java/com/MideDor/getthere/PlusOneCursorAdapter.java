/*
 * Turns a cursor into a list of string maps for SimpleAdapter, with one fixed row placed ahead of
 * the cursor's rows. createData copies each requested column by name and then closes the cursor,
 * so the adapter no longer depends on it.
 */
package com.MideDor.getthere;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlusOneCursorAdapter extends SimpleAdapter {

    public PlusOneCursorAdapter(Context context, int resourceId, Cursor cursor, String[] srcFrom, int[] dstTo, int flags, String[] firstTwoStrings) {
        super(context, createData( cursor, srcFrom, firstTwoStrings), resourceId, srcFrom, dstTo);
    }

    protected static List<HashMap<String, String>> createData(Cursor cursor, String[] srcFrom, String[] firstTwoStrings) {
        List<HashMap<String, String>> result = new ArrayList<>();

        // load first row
        HashMap<String, String> row = new HashMap<>();
        // Keys match PersonalDatabase.COL_POI_NAME and COL_POI_ADDRESS; firstTwoStrings must hold
        // at least two entries.
        row.put("PoiName", firstTwoStrings[0]);
        row.put("Address", firstTwoStrings[1]);
        result.add(row);

        // load cursor
        if (cursor.moveToFirst()) do {
            row = new HashMap<>();
            for (String colName : srcFrom) {
                int colIndex = cursor.getColumnIndex(colName);
                // A column missing from the cursor becomes an empty string instead of failing.
                String s = (colIndex >= 0)?cursor.getString(colIndex):"";
                row.put(colName, s);
            }
            result.add(row);
        } while (cursor.moveToNext());

        cursor.close();

        return result;
    }

}
