/*
 * Feeds an ArrayAdapter a copy of the given strings with one extra entry placed first, built by
 * createExpandedArray before the superclass constructor receives it.
 */
package com.MideDor.getthere;

import android.content.Context;
import android.widget.ArrayAdapter;

public class PlusOneArrayAdapter extends ArrayAdapter<String> {

    public PlusOneArrayAdapter(Context context, int textViewResourceId, String[] data, String firstEntry) {
        super(context, textViewResourceId, createExpandedArray(data, firstEntry));
    }


    /**
     * Shifts array one slot right behind the new entry: {"A","B"} with "Any" gives
     * {"Any","A","B"}, and an empty array gives just the extra entry.
     */
    public static String[] createExpandedArray(String[] array, String string) {
        final int numOrigArrayElements = array.length;
        final int numExpandedArrayElements = numOrigArrayElements + 1;
        final String[] result = new String[numExpandedArrayElements];
        result[0] = string;
        for (int i=0; i<numOrigArrayElements; i++)
            result[i+1] = array[i];
        return result;
    }
}
