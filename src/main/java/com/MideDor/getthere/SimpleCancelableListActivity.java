/*
 * Base for screens that show a list of strings passed in the starting intent, with an extra cancel
 * entry whose label each subclass supplies. A tap on the cancel entry calls cancelFromList; a tap
 * on any other entry looks the string up again in the intent and passes it to selectFromList.
 */
package com.MideDor.getthere;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class SimpleCancelableListActivity extends MyListActivity {
    /**
     * Intent extra key under which the caller supplies the String array of items.
     */
    public static final String EXTRA_LIST = "list";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreTitle();

        Intent intent = getIntent();
        String [] stringArr = intent.getStringArrayExtra(EXTRA_LIST);

        int cancelID = getCancelTextResourceID();
        ListAdapter listAdapter = new PlusOneArrayAdapter(this,
                android.R.layout.simple_list_item_1, stringArr,
                getResources().getString(cancelID));

        setListAdapter(listAdapter);

        ListView listView = getListView();
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                // handle "plus one" which is supplied by PlusOneArrayAdapter
                if (id == 0) {
                    cancelFromList();
                } else {
                    Intent originalIntent = getIntent();
                    String [] itemList = originalIntent.getStringArrayExtra(EXTRA_LIST);
                    // Entries after the cancel one are offset by one, so id 3 maps to itemList[2],
                    // the third item.
                    String itemChosen = itemList[(int) (id - 1)];
                    selectFromList(itemChosen);
                }
            }
        });
    }

    public abstract void cancelFromList();

    public abstract int getCancelTextResourceID();

    public abstract void selectFromList(String item);
}
