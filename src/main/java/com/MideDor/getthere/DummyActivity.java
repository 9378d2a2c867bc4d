/*
 * Finishes at once after the base setup, so it shows nothing of its own.
 */
package com.MideDor.getthere;

import android.os.Bundle;

public class DummyActivity extends BaseActivity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
