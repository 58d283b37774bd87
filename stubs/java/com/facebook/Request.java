// Stand-in for the Facebook SDK's Request (com.facebook), and for Facebook's Graph servers, which are
// not here. A path answers only what a test's own setAnswer or setError call set for it, else an
// error; the me-request answers the user a test signed in (Session.signIn).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private static final Map<String, Object> sAnswers = new HashMap<String, Object>();
	private static Request sLastRequest;

	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	final Callback mCallback;

	/**
	 * The session is ignored here. The real SDK sends its access token with the request.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		mGraphPath = graphPath;
		mParameters = parameters;
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	/** Test call: the Graph object this path answers. */
	public static synchronized void setAnswer(String graphPath, JSONObject answer)
	{
		sAnswers.put(graphPath, answer);
	}

	/** Test call: the error this path answers. */
	public static synchronized void setError(String graphPath, String message)
	{
		sAnswers.put(graphPath, message);
	}

	/** Test call: no path answers, nothing was asked. */
	public static synchronized void clearAnswers()
	{
		sAnswers.clear();
		sLastRequest = null;
	}

	/** The request that was answered last. */
	public static synchronized Request getLastRequest()
	{
		return sLastRequest;
	}

	public String getGraphPath()
	{
		return mGraphPath;
	}

	public Bundle getParameters()
	{
		return mParameters;
	}

	public HttpMethod getHttpMethod()
	{
		return mHttpMethod;
	}

	Response answer()
	{
		synchronized (Request.class)
		{
			sLastRequest = this;
			Object answer = sAnswers.get(mGraphPath);
			if (answer instanceof JSONObject)
				return new Response(new JsonGraphObject((JSONObject) answer), null);
			return new Response(null, new FacebookRequestError(answer != null ? (String) answer : "Unknown path components: /" + mGraphPath));
		}
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JsonGraphObject user = null;
				try
				{
					if (session.isOpened())
						user = new JsonGraphObject(new JSONObject().put("id", Session.sUserId).put("name", Session.sUserName));
				}
				catch (JSONException e)
				{
				}
				callback.onCompleted(user, new Response(user, user == null ? new FacebookRequestError("An active access token must be used") : null));
			}
		});
	}
}
