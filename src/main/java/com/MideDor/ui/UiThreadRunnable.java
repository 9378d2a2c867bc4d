/*
 * Wraps a runnable so that running it from any thread posts the inner runnable to the given
 * activity's UI thread.
 */
package com.MideDor.ui;

import android.app.Activity;

public class UiThreadRunnable implements Runnable
{
	protected Activity mActivity;
	protected Runnable mInnerRunnable;
	
	public UiThreadRunnable(Activity activity, Runnable innerRunnable)
	{
		mActivity = activity;
		mInnerRunnable = innerRunnable;
	}

	@Override
	public void run()
	{
		mActivity.runOnUiThread(mInnerRunnable);
	}

}
