// Stand-in for the Facebook SDK's Session (com.facebook), and for Facebook's sign-in, which is not
// here. Nobody is signed in: opening a session fails unless a test's own signIn call signed a user
// in; then it opens with the asked permissions, and that user grants only the permissions given to
// signIn. Answers come later, on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setPermissions(List<String> permissions)
		{
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			mCallback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest
	{
		List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			mPermissions = permissions;
		}
	}

	public static class Builder
	{
		private final Context mContext;

		public Builder(Context context)
		{
			mContext = context;
		}

		public Session build()
		{
			return new Session(mContext);
		}
	}

	static String sUserId;
	static String sUserName;
	static List<String> sUserGrants = new ArrayList<String>();
	private static Session sActiveSession;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();
	private StatusCallback mCallback;

	public Session(Context context)
	{
	}

	/** Test call: this user is signed in on the device and grants these permissions. */
	public static synchronized void signIn(String id, String name, String... grants)
	{
		sUserId = id;
		sUserName = name;
		sUserGrants = Arrays.asList(grants);
	}

	/** Test call: nobody is signed in and no session is active. */
	public static synchronized void signOut()
	{
		sUserId = null;
		sUserName = null;
		sUserGrants = new ArrayList<String>();
		sActiveSession = null;
	}

	public static synchronized Session getActiveSession()
	{
		return sActiveSession;
	}

	public static synchronized void setActiveSession(Session session)
	{
		sActiveSession = session;
	}

	public SessionState getState()
	{
		return mState;
	}

	public boolean isOpened()
	{
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions()
	{
		return new ArrayList<String>(mPermissions);
	}

	public void openForRead(OpenRequest openRequest)
	{
		// The state is not checked here; the SDK throws when a session that is already opened is
		// opened again.
		mCallback = openRequest.mCallback;
		if (sUserId == null)
		{
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed."));
			return;
		}
		mPermissions.addAll(openRequest.mPermissions);
		changeState(SessionState.OPENED, null);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest)
	{
		for (String permission : newPermissionsRequest.mPermissions)
		{
			if (sUserGrants.contains(permission) && !mPermissions.contains(permission))
				mPermissions.add(permission);
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	/** No sign-in screen is started here, so no activity result belongs to this session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void closeAndClearTokenInformation()
	{
		mPermissions.clear();
		// Unlike the SDK, the state changes at once and no callback is told.
		mState = SessionState.CLOSED;
	}

	private void changeState(final SessionState state, final Exception exception)
	{
		mHandler.post(new Runnable() {
			public void run() {
				mState = state;
				if (mCallback != null)
					mCallback.call(Session.this, state, exception);
			}
		});
	}
}
