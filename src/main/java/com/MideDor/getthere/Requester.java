package com.MideDor.getthere;

import android.app.Activity;

/*
 * Perform a request on a separate thread and deliver the result
 * back on the UI thread.
 */

public class Requester {

	// The requester will issue a request by doing the following:
	// 1. doRequest() saves the request, performer and callback.
	// 2. Requester starts a thread on which it will call performRequest()
	//    from RequestPerformer. That's where the actual work and waiting
	//    occurs. The original thread should be able to continue unaffected;
	//    final work to be done on that thread will be delivered via a runnable.
	// 3. The callback's processResponse() then receives the response
	//    and/or exception, and is executed on the UI thread.
	
	protected Activity mActivity;
	/**
	 * These hold what the latest doRequest call stored. Each RequesterThread copies them when it is
	 * made, so a later call does not change an earlier request.
	 */
	protected RequestPerformer mPerformer;
	protected RequesterCallback mCallback;
	protected Object mRequest; // a place to store the request
	
	// Type of callback to handle sending info back to the UI thread
	public interface RequesterCallback {
		// The request has been processed. The response is passed
		// in "response", or, if an error occurred, a non-null Exception
		// is supplied instead.
		public void processResponse(Object response, Exception result);
	}
	
	// Type of interface to relegate performing the actual request to a separate thread.
	public interface RequestPerformer {
		// Perform the request in "request", returning the response,
		// or throw an exception on failure.
		public Object performRequest(Object request) throws Exception;
	}
	
	// Set up to perform requests for the given Activity.
	public Requester(Activity activity) {
		mActivity = activity;
	}
	
	// Perform the request as described above. Results are delivered
	// via the given RequesterCallback. The "rpID" argument is not used.
	public void doRequest(Object request, RequestPerformer performer,
			RequesterCallback callback, String rpID) {
				
		// The fields are assigned before start(), so the new thread is guaranteed to see them.
		mRequest = request;
		mPerformer = performer;
		mCallback = callback;
		new RequesterThread().start();
	}
	
	// This requester thread calls the request performer, receiving
	// back a Response object. When it has one, it will report it back
	// to the UI thread via the response delivering class.
	protected class RequesterThread extends Thread {
		
		protected Object mRequest = Requester.this.mRequest;
		protected RequestPerformer mPerformer = Requester.this.mPerformer;
		protected RequesterCallback mCallback = Requester.this.mCallback;
		
		public RequesterThread() {
			super();
		}
		
		public void run() {
			// Make the call, getting either a response or an exception.
			Object response = null;
			// If performRequest returns null without throwing, both values reach the callback as
			// null.
			Exception exception = null;
			
			try {
				response = mPerformer.performRequest(mRequest);
			} catch (Exception rtExcept) {
				// Only Exception is caught. An Error thrown by the performer ends the thread with
				// no callback.
				exception = rtExcept;
			}
			
			// Submit the results on the Activity's UI thread.
			deliverResponse(response, exception, mCallback, mActivity);
		}
		
		protected void deliverResponse(Object response,
									Exception exception,
									RequesterCallback callback,
									Activity activity) {
			
			// Delivery is queued on the UI thread and happens after this thread's run() returns.
			activity.runOnUiThread(new ResponseDeliverer(response, exception));
		}
		
		protected class ResponseDeliverer implements Runnable {
			
			protected Object mResponse;
			protected Exception mException;
			
			public ResponseDeliverer(Object response, Exception exception) {
				mResponse = response;
				mException = exception;
			}
			
			public void run() {
				// Simply do the callback in the UI thread context.
				mCallback.processResponse(mResponse, mException);
			}
		}
	}
}
