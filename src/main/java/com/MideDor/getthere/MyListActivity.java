package com.MideDor.getthere;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the app's list screens: a BaseActivity with the list calls of a ListActivity,
 * over the ListView of R.layout.activity_list (or of whatever layout a subclass sets).
 */
public class MyListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
	}

	public ListView getListView() {
		return (ListView)findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
