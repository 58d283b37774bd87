/*
 * Bridges Facebook login, wall posting and friend listing to native code, sending each outcome
 * through Jni.OnEventMessage. Public entry points such as PostOnWall and GetFriends store their
 * arguments and a pending-action code in shared fields, then call Login. Login either runs the
 * action at once, when a session is open and a user ID is known, or starts a login whose status
 * callback runs it afterwards. The receiver half listens for a custom broadcast so that activity
 * results reach the active session, which lets login and permission dialogs complete. Posting may
 * first ask for publish permissions, and the token-update callback then runs the post again.
 */
package com.lorvibex.fuse.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.lorvibex.fuse.FuseMessage;
import com.lorvibex.fuse.Jni;
import com.lorvibex.fuse.billing.InAppBilling;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FuseFaceBook extends BroadcastReceiver {
	static final String	 LOG_TAG = "FuseFaceBook";
	private static boolean mDebug = Jni.IsLogging(Jni.kLogFacebook);

	/**
	 * Pending-action codes held in mPendingEvent; kNone means no action waits for login.
	 */
	private static final int kNone = 0;
	private static final int kPostOnWall = 1;
	private static final int kLike = 2;
	private static final int kGetFriends = 3;
	
	private Activity     mActivity;
	/**
	 * Read permissions requested at login; the publish permissions below are requested only when a
	 * post needs them.
	 */
	private String[]     mPermissions = { "read_stream", "email", "friends_birthday" };
	private String[]     mPostPermissions = { "status_update" };
	
	private Activity	mContext;
	/**
	 * mFBUID and mbLoggedin are set together once the me request succeeds, and Login treats the
	 * user as signed in only when both are set and the session is open.
	 */
	private String      mFBUID         = null;
	private String      mLikeID        = null;
	private Bundle      mPostBundle    = null;
	private String		mPostString	   = null;
	private boolean     mbLoggedin     = false;
	/**
	 * Holds one action to run after login; a newer request overwrites an older one.
	 */
	private int			mPendingEvent = 0;

	public FuseFaceBook(Activity context, String szAppID) {
		if (mDebug) {
			Log.i(LOG_TAG, "Initialize APPID=" + szAppID);
		}

		mContext = context;

		// Registers for the custom broadcast so that activity results and the destroy notice
		// arrive in onReceive, which is where this receiver is unregistered.
		InAppBilling.registerAppReceiver(mContext, this, new IntentFilter(
				FuseMessage.CUSTOM_INTENT));

		// With logging on, logs the Base64 SHA digest of each signing certificate of the named
		// package; any lookup or digest failure is only logged.
		if (mDebug) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						"com.lorvibex.rthunder2", PackageManager.GET_SIGNATURES);
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					String keyHash = new String(Base64.encode(md.digest(), 0));
					Log.e(LOG_TAG, keyHash);
				}
			} catch (Exception e) {
				Log.e("exception", e.toString());
			}
		}
	}

	public void Initialize(String szAppID) {
	}

	/**
	 * Builds a new session and opens it for reading only if a cached token was loaded or login UI
	 * is allowed; otherwise it returns null and leaves the active session unchanged. The only
	 * caller shown passes true, so the session is opened there.
	 */
	private static Session openActiveSession(Activity activity,
			boolean allowLoginUI, Session.StatusCallback callback,
			List<String> permissions) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity)
				.setPermissions(permissions).setCallback(callback);

		Session session = new Session.Builder(activity).build();

		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}

		return null;
	}

	/**
	 * The status callback can run several times as the session state changes; only OPENED,
	 * OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED are acted on.
	 */
	void login() {
		openActiveSession(mContext, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state,
					Exception exception) {
				if (mDebug) {
					Log.i(LOG_TAG, "call:" + state);
				}

				if (state == SessionState.OPENED) {
					// After a fresh open, fetches the user so that mFBUID is known before native
					// code gets the connect reply and before the pending action runs.
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									if (user != null) {
										mFBUID = user.getId();
										mbLoggedin = true;
										Jni.OnEventMessage(Jni.Event_Connect,
												Jni.Connect_Facebook,
												48,
												0,
												mFBUID);
										
										// Copies and clears the code before dispatch, because
										// processPost can set it to kPostOnWall again when it has
										// to ask for publish permissions.
										int pending = mPendingEvent;
										mPendingEvent = kNone;
										switch(pending) {
										case kPostOnWall:
											processPost();
											break;
										case kLike:
											break;
										case kGetFriends:
											processFriends();
											break;
										default:
											break;
										}
										
									} else {
										// A null user means the me request failed: the pending
										// action is dropped and native code gets -1 with an error
										// text.
										mPendingEvent = kNone;
										mbLoggedin = false;
										Jni.OnEventMessage(Jni.Event_Connect,
												Jni.Connect_Facebook,
												48,
												-1,
												"login error");
									}
								}
							});
				} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
					// Reached after a permission request extends the token; for example,
					// processPost queues kPostOnWall, asks for status_update, and the post runs
					// here. Here the code is cleared after dispatch rather than before.
					switch(mPendingEvent) {
					case kPostOnWall:
						processPost();
						break;
					case kLike:
						break;
					case kGetFriends:
						processFriends();
						break;
					default:
						break;
					}
					
					mPendingEvent = kNone;
				}
				else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					mPendingEvent = kNone;
					mbLoggedin = false;
					Jni.OnEventMessage(Jni.Event_Connect,
							Jni.Connect_Facebook,
							48,
							-1,
							"login error");
				}
			}
		}, Arrays.asList(mPermissions));
	}

	public void Login() {
		if (mDebug) {
			Log.i(LOG_TAG, "Login START");
		}

		// Posts the work to the UI thread, so this method returns before the session check or the
		// login has run.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
					Session session = Session.getActiveSession();
					// The shortcut needs an open session and a user ID from a completed me
					// request; otherwise a full login runs and the pending action waits for its
					// callback.
					if (session != null && session.isOpened() && (mFBUID != null) && (mbLoggedin)) {
						int pending = mPendingEvent;
						mPendingEvent = kNone;
						switch(pending) {
						// With nothing pending, the call just repeats the success reply with the
						// known user ID.
						case kNone:
							Jni.OnEventMessage(Jni.Event_Connect,
								Jni.Connect_Facebook,
								48,
								0,
								mFBUID);
							break;
						case kPostOnWall:
							processPost();
							break;
						case kLike:
							break;
						case kGetFriends:
							processFriends();
							break;
						default:
							break;
						}
					
					} else {
						login();
					}

			}
		});

		if (mDebug) {
			Log.i(LOG_TAG, "Login END");
		}
	}

	/**
	 * Closes the session and clears its cached token, then reports logout to native code with code
	 * 49 and result 0, even when there was no session. mFBUID keeps its value, but because Login
	 * also checks mbLoggedin, it starts a fresh login.
	 */
	public void Logout() {
		if (mDebug) {
			Log.i(LOG_TAG, "Logout START");
		}

		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		
		mbLoggedin = false;
		
		// send logged out answer to game
		Jni.OnEventMessage(Jni.Event_Connect,
				Jni.Connect_Facebook, 49, 0, "logout");

		if (mDebug) {
			Log.i(LOG_TAG, "Logout END");
		}
	}
	
	public void Like(final String postId) {
		mLikeID        = postId;
		mPendingEvent  = kLike;
		Login();
	}
	
	/**
	 * Queues a friends fetch behind Login; the result arrives later through processFriends.
	 */
	public void GetFriends(boolean apponly) {
		mPendingEvent = kGetFriends;
		Login();
	}
	
	/**
	 * Stores the post fields for processPost, with message going into caption and linkName into
	 * name. A second call made before the post runs replaces the bundle.
	 */
	public void PostOnWall(String message, String description, String pictureUrl, String linkUrl, String linkName) {
		if (mDebug) {
			Log.i(LOG_TAG, ">PostOnWall");
		}
		
		mPostBundle = new Bundle();
		mPostBundle.putString("name"        , linkName);
		mPostBundle.putString("link"        , linkUrl);
		mPostBundle.putString("caption"     , message);
		mPostBundle.putString("description" , description);
		mPostBundle.putString("picture"     , pictureUrl);
		
		mPendingEvent  = kPostOnWall;
		Login();
	}
	
	/**
	 * Returns true when each element of subset is found in superset, and true for an empty subset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Posts mPostBundle to the user's feed if the session already holds every publish permission.
	 * If it does not, it queues itself again and asks for them, and the token-update branch in
	 * login calls it once more. With no active session it does nothing and sends no reply.
	 */
	public void processPost() {
		Session session = Session.getActiveSession();
		
		if (session != null) {
			
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(Arrays.asList(mPostPermissions), permissions)) {
		        mPendingEvent = kPostOnWall;

		        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
		                mContext, Arrays.asList(mPostPermissions));
		        session.requestNewPublishPermissions(newPermissionsRequest);
		        return;
			}
		
			Request.Callback callback = new Request.Callback() {
				
				public void onCompleted(Response response) {
					JSONObject graphResponse = null;
					String postId            = null;
								
					try {
					  	graphResponse = response.getGraphObject().getInnerJSONObject();
					}catch(Exception e){
						if (mDebug) {
							Log.i(LOG_TAG, "JSON error "+ e.getMessage());
						}
						// A failed request has no graph object; its error is sent below.
						if (response.getError() == null)
							Jni.OnEventMessage(Jni.Event_Connect,
									Jni.Connect_Facebook, 51, -1, e.getMessage());
					}
						
					// Every post reply uses code 51: result 0 with the new post ID, or -1 with an
					// error text.
					if(graphResponse != null) {
						try {
							postId = graphResponse.getString("id");
	
						} catch (JSONException e) {
							if (mDebug) {
								Log.i(LOG_TAG, "JSON error "+ e.getMessage());
							}
							Jni.OnEventMessage(Jni.Event_Connect,
									Jni.Connect_Facebook, 51, -1, "JSON Error");
						}
					}
					
					FacebookRequestError error = response.getError();
					if (error != null) {
	
						if (mDebug) {
							Log.i(LOG_TAG, "FacebookRequestError "+ error.getErrorMessage());
						}
						Jni.OnEventMessage(Jni.Event_Connect,
								Jni.Connect_Facebook, 51, -1, error.getErrorMessage());
					} else if (postId != null) {
						// Keeps the ID of the last successful post.
						mPostString = postId;	
						Jni.OnEventMessage(Jni.Event_Connect,
									Jni.Connect_Facebook, 51, 0, postId);	
					}
				}
			};
			
			// Sends the POST through RequestAsyncTask, so the callback runs when the request
			// completes rather than before this method returns.
			Request request = new Request(session, "me/feed", mPostBundle,
			HttpMethod.POST, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}

	}

	public void processLike() {
		
		if (mDebug) {
			Log.i(LOG_TAG, "Like START");
		}

		if (mDebug) {
			Log.i(LOG_TAG, "Like END");
		}
	}
	
	/**
	 * Fetches the user's friends with the fields listed below and sends native code one string
	 * under code 50; a request error sends -1 with the error text instead. Without an active
	 * session it does nothing.
	 */
	public void processFriends() {
		if (mDebug) {
			Log.i(LOG_TAG, "Friends START");
		}
		
		Session session = Session.getActiveSession();
		
		if (session != null) {
			Request.Callback callback = new Request.Callback() {

				@Override
				public void onCompleted(Response response) {

					FacebookRequestError error = response.getError();
					if (error != null) {
						Jni.OnEventMessage(Jni.Event_Connect,
								Jni.Connect_Facebook, 50, -1, error.getErrorMessage());
						if (mDebug) {
							Log.i(LOG_TAG, "FacebookRequestError "+ error.getErrorMessage());
						}
					} 
					else {
						GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
	
						GraphObjectList<GraphObject> data = multiResult.getData();
						List<GraphUser> friends = data.castToListOf(GraphUser.class);
						
						// The reply is me:<uid>, followed for each friend by a comma and a record
						// whose fields are joined by &, e.g.
						// me:1,id:2&name:A&installed:false&picture:...&email:null. A property that
						// is absent is written as the text null, and a user with no friends gets
						// just me:<uid>.
						String retString    = "me:" + mFBUID;
						
						for (GraphUser friend : friends) {
							boolean installed = false;
							// A friend without the app may lack the installed property, so it
							// defaults to false; when present it is cast from Boolean.
							if (friend.getProperty("installed") != null) {
								installed = (Boolean)friend.getProperty("installed");
							}
							
							if (mDebug) {
								
								Log.i(LOG_TAG, "name = " + friend.getName());
								Log.i(LOG_TAG, "installed = " + installed);						
								Log.i(LOG_TAG, "picture = " + friend.getProperty("picture"));
								Log.i(LOG_TAG, "birthday = " + friend.getProperty("birthday"));
								Log.i(LOG_TAG, "country = " + friend.getProperty("locale"));
								Log.i(LOG_TAG, "link = " + friend.getProperty("link"));
								Log.i(LOG_TAG, "devices = " + friend.getProperty("devices"));
								Log.i(LOG_TAG, "email = " + friend.getProperty("email"));
							}
							
							retString += ",";
							
							retString +="id:";
							retString += friend.getId();
							
							retString +="&name:";
							retString += friend.getName();
							
							retString +="&installed:";
							retString += installed;
							
							retString +="&picture:";
							retString += friend.getProperty("picture");
							
							retString +="&birthday:";
							retString += friend.getProperty("birthday");
							
							retString +="&country:";
							retString += friend.getProperty("locale");
							
							retString +="&link:";
							retString += friend.getProperty("link");
							
							retString +="&devices:";
							retString += friend.getProperty("devices");
							
							retString +="&email:";
							retString += friend.getProperty("email");
						}
						
						Jni.OnEventMessage(Jni.Event_Connect,
								Jni.Connect_Facebook, 50, 0, retString);
						
						if (mDebug) {
							Log.i(LOG_TAG, "Get friends! returnstring: " + retString);
						}
					}
				}
			};

	        Bundle params = new Bundle();
	        // Asks the Graph API for exactly the properties that the reply loop reads for each
	        // friend.
	        params.putString("fields", "name, id, locale, installed, picture, birthday, link, devices, email");
	        Request request = new Request(session, "me/friends", params, HttpMethod.GET, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	/**
	 * Handles the shared custom broadcast. activityResult passes the request and result codes,
	 * which default to 0 when missing, to the active session so that its dialogs can finish.
	 * destroy unregisters this receiver, and any other type is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(FuseMessage.CUSTOM_INTENT)) {
			String type = intent.getStringExtra("type");
			if (mDebug) {
				Log.v(LOG_TAG, "onReceive type: " + type);
			}
			if (type.equals("activityResult")) {
				int requestCode = intent.getIntExtra("requestCode", 0);
				int resultCode  = intent.getIntExtra("resultCode", 0);

				Session session = Session.getActiveSession();
				if (session != null) {
					session.onActivityResult(mContext, requestCode, resultCode,
							intent);
				}
			} else if (type.equals("destroy")) {
				mContext.unregisterReceiver(this);
			}
		}
	}
}
