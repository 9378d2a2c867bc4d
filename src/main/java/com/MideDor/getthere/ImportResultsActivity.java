package com.MideDor.getthere;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * An activity to show the results of an import.
 *
 */
public class ImportResultsActivity extends MyListActivity {

	/**
	 * Intent extra key for the lines of text to show.
	 */
	public static final String EXTRA_TEXT = "text";
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setTitle(R.string.title_import_results);
        Intent intent = getIntent();

        // The starting intent must carry EXTRA_TEXT. Each string becomes one row of the list.
        String[] text = intent.getStringArrayExtra(EXTRA_TEXT);
        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, text));
	}
}
