// Stand-in for the Facebook SDK's RequestAsyncTask (com.facebook): runs a Graph request and answers
// its callback later, on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask
{
	private final Request mRequest;

	public RequestAsyncTask(Request request)
	{
		mRequest = request;
	}

	public void execute()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Answers on a main-thread post, with no request sent and without the SDK's
				// background thread.
				mRequest.mCallback.onCompleted(mRequest.answer());
			}
		});
	}
}
