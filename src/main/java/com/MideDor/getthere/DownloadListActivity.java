/*
 * Shows the entries of one download folder, taken from parallel arrays in the launching intent,
 * beneath a Cancel row at list id 0. Clicking Cancel returns to the map menu. Clicking a file
 * entry starts the download sequence for that file. Clicking a folder starts a
 * ReadFolderContentsThread for that folder's URL. Clicks do nothing while BaseActivity reports
 * that downloads are disabled.
 */
package com.MideDor.getthere;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class DownloadListActivity extends MyListActivity 
{
	public final String TAG="GT Download";

	public static final String EXTRA_FOLDER_DISPLAY_NAME = "folderDisplayName";
	/**
	 * These keys name parallel arrays: element i of names, filenames, urls, types and compressed
	 * all describe the same list entry.
	 */
	public static final String EXTRA_NAMES="names";
	public static final String EXTRA_CURRENT_FOLDER_URL="folderPath";
	public static final String EXTRA_FILENAMES="filenames";
	public static final String EXTRA_URLS="urls";
	public static final String EXTRA_TYPES="types";
	public static final String EXTRA_COMPRESSED="compressed";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list);

		Intent intent = getIntent();

		String location = intent.getStringExtra(EXTRA_FOLDER_DISPLAY_NAME);
		// An empty display name gives the choose-region title; any other name fills the parameter
		// of the in-region title.
		if ( location.equals("") ) {
			setTitle(R.string.title_download_map_choose_region);
		}
		else {
		
			NavMessage msg = new NavMessage(R.string.title_download_map_in_region);
			msg.addParameter(location);
			setTitle(msg.toString());
		}
				
		String[] names=intent.getStringArrayExtra(EXTRA_NAMES);
		String[] filenames=intent.getStringArrayExtra(EXTRA_FILENAMES);
		String[] urls=intent.getStringArrayExtra(EXTRA_URLS);
		boolean[] types=intent.getBooleanArrayExtra(EXTRA_TYPES);
		boolean[] compressed=intent.getBooleanArrayExtra(EXTRA_COMPRESSED);		

		int layout = android.R.layout.simple_list_item_1;
		Resources resources = getResources();
		final String cancelText = resources.getString(R.string.cancelFromMapDownloadList);
		// The adapter gets the names plus the cancel text, and the click handler treats id 0 as
		// the Cancel row.
		PlusOneArrayAdapter adapter
			= new PlusOneArrayAdapter(	this, 
										layout, 
										names, 
										cancelText
									);
		setListAdapter(adapter);
		
		ListView lv = getListView();
		// Only a MyListView gets scroll position descriptions; any other ListView is left
		// unchanged.
		if ( lv != null ) {
			if ( lv instanceof MyListView ) {
				MyListView myListView = (MyListView)lv;
				myListView.setDescribeScrollPositions(true);
				}
		}
		
		getListView().setOnItemClickListener
		(
			new	AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView parent, View v, int position, long id) 
				{
					
					// While downloads are disabled, every click is ignored, the Cancel row
					// included.
					if ( !BaseActivity.isDownloadEnabled() ) {
						return;
					}
					
					if ( id == 0 ) {	// if the user clicked on "Cancel"
						returnToMapMenu(R.string.noDownload);
						return;
					}
					
					suppressTitle();
					
					// Ids are shifted down by one to index the arrays; for example, id 3 gives
					// index 2, the third element of each array.
					final int chosenItemIndex = (int)id-1;
					
					Intent intent = getIntent();

					String[] names=intent.getStringArrayExtra(EXTRA_NAMES);
					String[] filenames=intent.getStringArrayExtra(EXTRA_FILENAMES);
					String[] urls=intent.getStringArrayExtra(EXTRA_URLS);
					boolean[] types=intent.getBooleanArrayExtra(EXTRA_TYPES);
					boolean[] compressed=intent.getBooleanArrayExtra(EXTRA_COMPRESSED);
					
					String name=names[chosenItemIndex];
					String url=urls[chosenItemIndex];
					String unmungedFilename=filenames[chosenItemIndex];

					if ( types[chosenItemIndex] ) {	// if it's a file (not a folder)
						// The full URL is the download site prefix followed by the entry's
						// relative URL; the relative URL is passed as well.
						String urlForNameWithoutExtension = Util.getDownloadSite(DownloadListActivity.this) + url;
						startUIsequenceToDownloadSelectedFile(
								name,
								unmungedFilename,
								url,
								urlForNameWithoutExtension,
								compressed[chosenItemIndex]);
					} else
					{ // if user clicked on a folder
						displaySelectedFolder(name, url);
					}
				}	// onItemClick
							
			}	// class AdapterView.onItemClickListener
		);		// setOnItemClickListener
		
	} // onCreate()
	
	/**
	 * The folder is read on a new thread, which gets this activity and a handler built with the
	 * folder's URL and display name.
	 */
	protected void displaySelectedFolder(String folderDisplayName, String folderUrl)
	{
		// Note: We get here only if the user selects a folder from
		// the download folder list.
		
		BaseActivity.RFHandler rfHandler = new BaseActivity.RFHandler(folderUrl, folderDisplayName);
		Thread readFolderContentsThread = new ReadFolderContentsThread(this, folderUrl, rfHandler);
		readFolderContentsThread.start();
	}
} // DownloadListActivity
